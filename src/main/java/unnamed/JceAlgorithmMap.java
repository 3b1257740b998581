/*
 * Translates algorithm OIDs to JCE algorithm names. The Properties table is loaded once, on the
 * first lookup, from the file named by the jcealg_map.path system property, or else from the
 * jcealg_map.conf class-path resource. An OID that is unknown or mapped to an empty entry comes
 * back unchanged.
 */
package unnamed;

import com.sun.messaging.smime.applet.AppletLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Properties;

public class JceAlgorithmMap {

	private static Properties mapping;
	private static String resourceName = "jcealg_map.conf";
	private static JceAlgorithmMap instance;

	/**
	 * instance is assigned only after the constructor succeeds, so a failed load is tried again on
	 * the next lookup.
	 */
	private static JceAlgorithmMap getInstance() throws GeneralSecurityException {
		if (instance == null) {
			instance = new JceAlgorithmMap();
		}
	
		return instance;
	}

	private JceAlgorithmMap() throws GeneralSecurityException {

		InputStream in = null;	
		if (System.getProperty("jcealg_map.path") != null) {
			try {
				in = new FileInputStream(System.getProperty("jcealg_map.path"));
			} catch (FileNotFoundException ex) {			
				throw new GeneralSecurityException("Failed to load OID to JCE algorith map "+ex.getMessage());
			}
		} else {
			in = getClass().getClassLoader().getResourceAsStream(resourceName);
		}
		
		mapping= new Properties();

		try {
			mapping.load(in);
		} catch (IOException ex) {
			throw new GeneralSecurityException("Failed to load OID to JCE algorith map "+ex.getMessage());
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException ex) {
			}
		}
	}

	public static String mapOidToAlgorithm(String oid) throws GeneralSecurityException {
		// The key is trimmed for the lookup, but the fallback returns oid untrimmed.
		String algorithm = getMapping().getProperty(oid.trim());
		if (algorithm != null && algorithm.length() > 0) {
			AppletLogger.log("Mapped "+oid+" to JCE "+algorithm);
		} else {
			algorithm = oid;
		}
		return algorithm;
	}

	private static Properties getMapping() throws GeneralSecurityException {
		getInstance();
		return mapping;
	}
}
