/*
 * Parses one header line of the form name: value; attr=val into a name, a trimmed value and a
 * table of parameters, and prints it back. splitToken drives all the parsing: it scans from a
 * position to a delimiter, keeps quoted text whole, and returns the text together with the index
 * after the delimiter. The constructor and parseAttribute feed that index into their next call.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class HeaderField {

	protected String value; //can be empty string for the null value
	/**
	 * Maps each opening quote or bracket to its closer. splitToken and unquote both use it.
	 */
	protected static Hashtable closers=new Hashtable();
	protected Hashtable params=null;
	protected String name=null;

	static {
		closers.put(new Character('{'),new Character('}'));
		closers.put(new Character('('),new Character(')'));
		closers.put(new Character('"'),new Character('"'));
		closers.put(new Character('['),new Character(']'));
		closers.put(new Character('<'),new Character('>'));
	}

	/**
	 * For Content-Type: text/plain; charset="x;y", the ':' split gives the name and position 13,
	 * and the ';' split gives the value text/plain. The loop then passes charset="x;y" on with its
	 * quoted ';' intact. A line without ':' becomes a name with an empty value.
	 */
	public HeaderField(String headerLine) throws ConfigException {
		value = null;
		params=null;
		String line=headerLine.trim();

		int position=0;
		Object[] parts=splitToken(line,':',position);
		name=(parts[0]==null)?null:((String)parts[0]).trim();

		if (name==null)
			throw new ConfigException("Header field name could not be read in '"+headerLine+"'.");
		position=((Integer)parts[1]).intValue();
		parts=splitToken(line,';',position);

		if (parts == null) throw new ConfigException("Header line is null!");
		if (parts.length<2) throw new ConfigException("Invalid Header Field!");
		if (parts[1]==null) throw new ConfigException("Invalid Header Field!");

		//value should not be null, allow empty but not null
		if (parts[0] == null)
			value = "";
		else
			value = ((String)parts[0]).trim();

		if (value==null)
			throw new ConfigException("Header field value could not be read in '"+headerLine+"'.");

		position=((Integer)parts[1]).intValue();

		//add params
		while((position<line.length())){

			parts=splitToken(line,';',position);
			String attr=(String)parts[0];
			// An empty segment, as in a;;b=c, stops parameter parsing.
			if (attr==null) break;
			position=((Integer)parts[1]).intValue();
			parseAttribute(attr);
		}
	}

	public HeaderField() {
		value = null;
		params=null;
	}

	/**
	 * Splits a Header line at a given character without breaking parts that are
	 * enclosed quoting characters.
	 */
	protected static Object[] splitToken(String text, char token, int pos) throws ConfigException {

		// Returns the collected text, or null if none, together with the index after the
		// delimiter, or the text length. A double-quoted run is kept with its quotes, and an
		// unclosed one throws. A backslash copies the next character. A { or ( run up to its
		// closer is left out; without a closer, only the opener is dropped.
		StringBuffer sb =new StringBuffer();
		boolean done=false;
		int end=-1;
		int i = pos;
		
		for(;(i<text.length());i++){
			if (text.charAt(i)==token) {
				done=true;
				i++;
				break;
			}

			switch(text.charAt(i)){
				case '"':
				end=text.indexOf(
				getCloser(text.charAt(i)),i+1);
				if (end>0) {
					sb.append(text.substring(i,end+1));
					i=end;
				} else {
					throw new ConfigException("Unclosed quote in header!");
				}
				break;
				case '\\': i++; if (i>=text.length()) throw new ConfigException("Unfinished escape in header!"); sb.append(text.charAt(i));break;
				case '{':
				case '(':
				end=text.indexOf(
				getCloser(text.charAt(i)),i+1);
				if (end>0) {
					i=end;
				}
				break;
				default: sb.append(text.charAt(i));
			}
		}

		if (sb.length()>0){
			Object[] ret={sb.toString(),new Integer(i)};
			return ret;
		} else {
			Object[] ret={null,new Integer(i)};
			return ret;
		}

	}

	public void setValue(String newValue){
		value=newValue.trim();
	}

	public String getName(){
		return name;
	}

	public void putParam(String name, String value) throws ConfigException {
		if (this.params==null) {
			this.params=new Hashtable();
		}
		
		// Lowercasing keys lets getParam's lowercase lookup match. A repeated name replaces the
		// earlier value.
		this.params.put(name.toLowerCase().trim(),value.trim());
	}

	public String toString(){
		StringBuffer sb=new StringBuffer();
		// Parameters appear in Hashtable order, with values as stored, quotes included.
		sb.append(getName()+": "+getValue());
		if (params!=null) {
			Enumeration keys=params.keys();
			while(keys.hasMoreElements()){
				String field=(String)keys.nextElement();
				String paramValue=(String)params.get(field);
				sb.append(";"+field+"="+paramValue);

			}
		}
		return sb.toString();
	}

	protected String unquote(String text){
		text.trim();
		// "x;y" gives x;y, but <abc is returned unchanged because its last character is not '>'.
		if (text.length()<2) return text;
		char start=text.charAt(0);
		Character term=(Character)closers.get(new Character(start));

		if (term!=null){
			if (text.lastIndexOf(term.charValue())==text.length()-1){

				return text.substring(1,text.length()-1);

			} else {

				return text;
			}
		} else {
			return text;
		}
	}

	public String getParam(String name){
		if (params==null) return null;
		String paramValue=(String)params.get(name.toLowerCase());
		if (paramValue==null) return null;
		return unquote(paramValue);
	}


	protected void parseAttribute(String attribute) throws ConfigException {
		//By now the attribute should not contain ;
		//So we split this at =and extract out parameter and attribute name pairs
		int position=0;
		String attrName=null;
		String attrValue=null;

		// An attribute without '=' is taken whole by this split, which leaves nothing for the
		// value split, so it is dropped silently.
		Object[] parts=splitToken(attribute,'=',position);

		if (parts==null) return;
		if (parts.length<2) return;
		if (parts[0]==null) return;
		if (parts[1]==null) return;



		attrName=((String)parts[0]).trim();


		if (attrName==null)
			throw new ConfigException("Attribute name could not be read in '"+attribute+"'.");

		position=((Integer)parts[1]).intValue();


		parts=splitToken(attribute,';',position);


		if (parts==null) return;
		if (parts.length<2) return;

		if (parts[0]==null) return;
		if (parts[1]==null) return;

		attrValue=((String)parts[0]).trim();

		if (attrValue==null)
			throw new ConfigException("Attribute value could not be read in '"+attribute+"'.");

		position=((Integer)parts[1]).intValue();

		this.putParam(attrName,attrValue);
	}

	public HeaderField(String field, String value) {
		this.params=null;
		this.name=field.trim();
		this.value=value.trim();
	}

	protected static char getCloser(char opener){
		return ((Character)closers.get(new Character(opener))).charValue();
	}

	public String getValue(){
		return this.value;
	}

	public void setName(String newName) {
		this.name=newName.trim().toLowerCase();
	}

}
