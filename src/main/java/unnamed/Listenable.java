/*
 * Lets SignatureCipher objects be registered as listeners and removed again.
 */
package unnamed;

public interface Listenable{

	public void addListener(SignatureCipher listener);

	public void removeListener(SignatureCipher listener);

}
