/*
 * Checked exception that carries an optional message and adds nothing else.
 */
package unnamed;

public class ConfigException extends Exception {
      
    public ConfigException(){
    }
    
    public ConfigException(String message) {
        super(message);
    }  
}
