/*
 * Holds the shared configuration and certificate services of an abstract S/MIME mail applet.
 * Settings arrive one by one through setAppletParameter, which init feeds from the owner applet's
 * parameters. A final "applet.final.init" call freezes further changes and, when m_bUseLDAP is
 * set, loads the key/value config file named by the "ldap" parameter through readLdapIni.
 * Certificate lookups check a per-address cache first, then query either LDAP or a WMAP HTTP
 * service. verifyCertificate matches the certificate's address and then runs a lazily built chain
 * validator. Failures are mostly recorded in the last-error number and text fields instead of
 * being thrown, and callers read them back through the getters.
 */
package com.sun.messaging.smime.applet;

import com.sun.messaging.smime.applet.util.Base64;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import unnamed.CertValidator;
import unnamed.CertificateLookup;
import unnamed.CertificateWrapper;
import unnamed.CertPathValidator2;
import unnamed.CrlChecker;
import unnamed.CrlRevocationChecker;
import unnamed.LdapCertRetrieval;
import unnamed.LdapCertVerifier;
import unnamed.MailMessage;
import unnamed.SignatureValidator;
import unnamed.SslConfig;
import unnamed.SslException;
import unnamed.WmapRequest;
import unnamed.WmapResponse;

public abstract class SMIMEAppletBase extends Applet {
    /**
     * Set to true as the last step of init.
     */
    protected boolean m_bInBrowser;
    /**
     * URL of the config file that readLdapIni reads; validateAppletParams treats it as required.
     */
    protected String m_strLDAP = null;
    /**
     * Trusted-source URL strings. readLdapIni fails unless this holds at least one entry, and
     * verifyCertificate turns each entry into a trusted source when LDAP is in use.
     */
    protected Vector m_vTrustedLdapServer = null;
    /**
     * Created on the first certurl line in readLdapIni and extended by each further one, so
     * repeated certurl lines accumulate; handed to LdapCertVerifier for encryption certificate
     * retrieval.
     */
    protected Vector m_vCertLdapServer = null;
    /**
     * Bind DN from the config file; passed with m_loginpw to every LdapCertVerifier and
     * LdapCertRetrieval this class creates.
     */
    protected String m_logindn = "";
    /**
     * Holds the value returned by LDAPPasswordCrypto.decrypt for the loginpw config line, not the
     * raw config text.
     */
    protected String m_loginpw = "";
    /**
     * Mirrors the "logging" parameter and is passed on to AppletLogger.setLogging.
     */
    protected boolean	m_bLogging = false;
    protected Image 	m_image = null;
    /**
     * Timestamp tolerance in seconds, from the timestampdelta config line or the applet.timestamp
     * parameter, whichever is applied last; 0 makes getMessageTime use the received date.
     */
    protected int		m_iTSDelta = 0;

    // User Certificate filter
    protected String 	userCertFilter;

    /**
     * Default of 2,000,000, replaced by service.http.maxpostsize; a non-numeric value makes
     * Long.parseLong throw out of setAppletParameter.
     */
    protected long maxPostSize = 2000000;
    /**
     * Default of 2,000,000, replaced by service.http.maxmessagesize, with the same parsing rule as
     * maxPostSize.
     */
    protected long maxMessageSize = 2000000;

    /* send methods */
    protected int m_sendMethod = SEND_SMTP;    // default to native send
    /**
     * The four send-method codes below are the only values setAppletParameter assigns to
     * m_sendMethod; validateAppletParams reports any other value as a missing send method.
     */
    protected static final int SEND_SMTP = 0;
    protected static final int SEND_SMTPS = 1;
    protected static final int SEND_HTTP = 2;
    protected static final int SEND_HTTPS = 3;
    // if using SMTP or SMTPS this string contains mailhost
    protected String m_strSendURL = null;
    /**
     * Host part of mail.sendurl, i.e. the text before the first colon, or the whole value when
     * there is no colon.
     */
    protected String m_strSMTPServer = null;
    /**
     * Port after the first colon of mail.sendurl; reset to 25 when the value has no colon.
     */
    protected int m_nSMTPPort = 25;

    /**
     * From the smtpauth parameter; validateAppletParams logs that it is ignored for the HTTP(S)
     * send methods.
     */
    protected boolean m_bDoSmtpsAuth = false;
    // wmap session id if using HTTP or HTTPS
    protected String m_wmapSid = null;
    /**
     * Reset to an empty string whenever smtpauth is set to true.
     */
    protected String m_smtpLoginStr = "";

    // domains for which SMTP auth should not be attempted
    protected Vector m_vNonAuthDomains = new Vector();

    /**
     * Its suffix decides which CRL checker getCRLChecker builds; it is also passed to the LDAP
     * certificate lookup.
     */
    protected String m_crlRequestURL = null;
    // certificate request URL
    protected String m_certRequestURL = null;
    // OCSP request URL
    protected String m_OCSPRequestURL = null;

    /**
     * Last trusted source built for the validator. Once it is non-null, later validator builds
     * reuse it instead of creating sources again.
     */
    protected  CertificateLookup m_ldapTrusted = null;
    /**
     * Built on the first verifyCertificate call that asks for chain or CRL checking, then reused
     * for every later call.
     */
    protected CertValidator m_certVerify = null;
    /**
     * Chooses LDAP or WMAP for lookups, LDAP URLs or the shared LdapCertRetrieval instance as
     * trusted sources, and whether final init reads the config file.
     */
    protected boolean m_bUseLDAP;
    /**
     * Code of the most recent failure; 0 means no error since the last reset.
     */
    protected int m_nLastErrorNumber = 0;
    protected String m_strLastErrorMsgText = "";
    /**
     * Stored here and handed to SslConfig when the wmap.cookie parameter is set.
     */
    protected String m_cookie = null;
    /**
     * Maps the exact address string to its certificate array. Differently cased spellings of one
     * address are separate keys, and lookups that found nothing are not stored, so they are
     * repeated each time.
     */
    private Hashtable certCache = new Hashtable();

    /**
     * Static, so every instance shares it. Each readLdapIni run with timeformat lines puts the new
     * formats in front of the current array, so repeated runs keep growing it.
     */
    public static SimpleDateFormat[] g_DateFormats = new SimpleDateFormat[] {
        new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss Z")
        };
        
    /**
     * Stays -1 until setLastUID is called.
     */
    protected int m_nlastUID = -1;
    
    /**
     * Once true, setAppletParameter ignores every further call and returns false.
     */
    protected boolean m_bFinalInitializationDone = false;

    /**
     * Collects every missing or inconsistent setting into one message instead of stopping at the
     * first. It returns true only when nothing was collected. For example, send method HTTP with
     * no wmap.sid records ERR_CFG_ERROR and returns false. Settings that are merely ignored for
     * the chosen method are only logged.
     */
    public boolean validateAppletParams() {
        boolean bValid = false;
        // Cleared here so that a successful check leaves code 0 and an empty message, not an error
        // from an earlier call.
        m_nLastErrorNumber = 0;
        m_strLastErrorMsgText = "";
        StringBuffer bufMissing = new StringBuffer();
        
        if( (m_strSendURL == null) || (m_strSendURL.length() == 0 )) {
            bufMissing.append("SMIMEAppletAPI.PARAM_SENDURL param is required ");
        }
        
        switch(m_sendMethod) {
            case SEND_SMTP:
            case SEND_SMTPS:
                // A session id is not used by the SMTP methods, so it only produces a log line,
                // not a failure.
                if(m_wmapSid != null && m_wmapSid.length() > 0 ) {
                    AppletLogger.log("SMIMEAppletAPI.PARAM_WMAPSID will be ignored SMTP(S) send method");
                }
                break;
            case SEND_HTTP:
            case SEND_HTTPS:
                if(m_wmapSid == null || m_wmapSid.length() == 0 ) {
                    bufMissing.append("\n SMIMEAppletAPI.PARAM_WMAPSID is required for HTTP(S) send method");
                }
                if(m_bDoSmtpsAuth) {
                    AppletLogger.log("SMIMEAppletAPI.PARAM_SMTPAUTH will be ignored HTTP(S) send method");
                }
                if(m_vNonAuthDomains.size() > 0) {
                    AppletLogger.log("SMIMEAppletAPI.PARAM_SMTPNOAUTH will be ignored HTTP(S) send method");
                }
                break;
            default:
                bufMissing.append("\n SMIMEAppletAPI.PARAM_SENDMETHOD param is required ");
                break;
        }
        
        if( (m_strLDAP == null) || (m_strLDAP.length() == 0 )) {
            bufMissing.append("\n SMIMEAppletAPI.PARAM_LDAP param is required ");
        }

        if( bufMissing.length() > 0 ) {
            setError(AppletConstants.ERR_CFG_ERROR, bufMissing.toString());
        } else {
            bValid = true;
        }
        return bValid;
    }
    
    /**
     * A null result is logged but not stored, so the next lookup for that address queries the
     * server again. A non-null array replaces any earlier entry for the same key.
     */
    protected void addtoCache(String sEmail, X509Certificate[] arrCerts ) {
        if(arrCerts == null ) {
            AppletLogger.log("addtoCache: caching no Certificates for "+sEmail );            
        } else {
            AppletLogger.log("addtoCache: caching "+arrCerts.length+" Certificates for "+sEmail );
            certCache.put(sEmail, arrCerts);
        }
    }

    /**
     * Returns null both for an address never looked up and for one whose lookups found nothing.
     */
    protected X509Certificate[] getCachedCerts(String sEmail) {
        return (X509Certificate[]) certCache.get(sEmail);
    }

    // populates the instance variables of this class from the ini file
    // using the LDAP parameter
    // to the applet.
    protected boolean readLdapIni() {
        // Each non-blank line not starting with '#' must have the form "key == value". The key is
        // matched case-insensitively and both sides are trimmed; for example "timestampdelta ==
        // 30" gives key "timestampdelta" and value "30". Bad values set an error and clear bOK,
        // but reading goes on with the next line.
        resetError();
        boolean bOK = true;
        AppletLogger.log("Begin readLdapIni");
        if( (m_strLDAP != null) && (m_strLDAP.length() != 0 )) {
            
            try {
                List listTimeFormats = new ArrayList();
                URL smimeConfURL = new URL(m_strLDAP);
                URLConnection urlConn = null;
                // For https the port in the config URL is replaced by the configured WMAP SSL
                // port, while host and path are kept. The socket factory comes from SslConfig for
                // that host.
                if(smimeConfURL.getProtocol().equalsIgnoreCase("https")) {
                    
                    int port = AppletParameters.getInstance().getWmapSSLPort();
                    URL sslURL = new URL("https",smimeConfURL.getHost(),port,smimeConfURL.getFile());
                    
                    SSLSocketFactory factory = SslConfig.getInstance().createSocketFactory(smimeConfURL.getHost());
                    
                    HttpsURLConnection sslConn = (HttpsURLConnection)sslURL.openConnection();
                    sslConn.setSSLSocketFactory(factory);
                    
                    urlConn = sslConn;                
                    
                } else {
                    urlConn = smimeConfURL.openConnection();
                }
                
                BufferedReader in =
      		  new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                String strLine = in.readLine();  // prime the pump
                while (strLine != null) {
                    strLine = strLine.trim();
                    // Trimming first means that indented comments and lines holding only
                    // whitespace are skipped too.
                    if( (strLine.length() > 0 ) && (strLine.charAt(0) != '#') ) {
                        // Found an configuration line - Look for the assignment
                        int index = strLine.indexOf("==");
                        // The first line without "==" stops reading altogether, so settings on
                        // later lines are never applied; the reader is still closed after the
                        // loop.
                        if (index == -1) {
                            setError(AppletConstants.ERR_LDAP_CFG_LINE, strLine );
                            bOK = false;
                            break;
                        }
                        
                        String identifier = strLine.substring(0, index).trim();
                        String strValue = strLine.substring(index+2,strLine.length()).trim();
                        AppletLogger.log("Evaluating Tokens ["+identifier+"]["+strValue+"]");
                        if( identifier.equalsIgnoreCase("certurl") ) {
                            String strLdap = strValue;
                            AppletLogger.log("readLdapIni: Adding LDAP Server string: " + strLdap);
                            if (m_vCertLdapServer == null) {
                                m_vCertLdapServer = new Vector();
                            }                         
                            m_vCertLdapServer.addElement(strLdap);
                        } else if( identifier.equalsIgnoreCase("logindn")) {
                            // LDAP login dn
                            m_logindn = strValue;
                        } else if( identifier.equalsIgnoreCase("loginpw")) {
                            // encrypted LDAP login password
                            try {
                                // A decryption failure only records ERR_LDAP_CFG_PW; m_loginpw
                                // keeps its earlier value.
                                LDAPPasswordCrypto pwCrypto = new LDAPPasswordCrypto();
                                m_loginpw = pwCrypto.decrypt(strValue);
                            } catch (Exception exp) {
                                setError(AppletConstants.ERR_LDAP_CFG_PW);
                                bOK = false;
                            }
                        } else if( identifier.equalsIgnoreCase("usercertfilter")) {
                            //
                            // LDAP usercertfilter says <usercertfilter>
                            //
                            userCertFilter = strValue;
                        } else if (identifier.equalsIgnoreCase("timestampdelta")) {
                            try {
                                // Same setting as the applet.timestamp parameter. A non-numeric
                                // value resets the delta to 0 and marks the read as failed.
                                m_iTSDelta = Integer.parseInt(strValue);
                            } catch (NumberFormatException exp ) {
                                setError(AppletConstants.ERR_LDAP_CFG_TSDELTA);
                                m_iTSDelta = 0;
                                bOK = false;
                            }
                            // timeformat tag
                        } else if (identifier.equalsIgnoreCase("timeformat"))  {
                            try {
                                // An invalid pattern makes the SimpleDateFormat constructor throw
                                // IllegalArgumentException; that pattern is dropped and the read
                                // is marked as failed.
                                SimpleDateFormat sdf = new SimpleDateFormat(strValue);
                                listTimeFormats.add(sdf);
                            } catch (IllegalArgumentException exp ) {
                                setError(AppletConstants.ERR_LDAP_CFG_TIME);
                                bOK = false;
                            }
                        } else {
                            // Unknown keys are only logged and do not make the read fail.
                            AppletLogger.log("readLdapIni: Unrecognized line in smime.conf");
                        }
                    }
                    strLine = in.readLine();
                }
                
                in.close();
                // New formats come first and the previous array follows. For example, two
                // timeformat lines with the one default format give a three-entry array in the
                // order custom1, custom2, default.
                if( listTimeFormats.size() > 0 ) {            // we have some custom formatters
                    listTimeFormats.addAll(Arrays.asList(g_DateFormats));
                    g_DateFormats =  (SimpleDateFormat[])listTimeFormats.toArray(new SimpleDateFormat[listTimeFormats.size()]);
                }// we have some custom formatters
            } catch (SslException exp) {
                setError( AppletConstants.ERR_LDAP_CFG_IO, exp.getMessage());
                AppletLogger.log(exp);
                bOK = false;           
            } catch (IOException ioe) {
                setError( AppletConstants.ERR_LDAP_CFG_IO, ioe.getMessage());
                AppletLogger.log(ioe);
                bOK = false;
            }
        } else {
            setError(AppletConstants.ERR_LDAP_CFG );
            bOK = false;
        }
        // These checks run even when reading failed, and each setError overwrites the previous
        // one. When both lists are empty, the combined message below is the one left.
        if( (m_vTrustedLdapServer == null) || (m_vTrustedLdapServer.size() == 0)) {
            setError(AppletConstants.ERR_LDAP_CFG_IO, "No trusted cert URL");
            bOK = false;
        }
        if( (m_vCertLdapServer == null) || (m_vCertLdapServer.size() == 0)) {
            setError(AppletConstants.ERR_LDAP_CFG_IO, "No LDAP URL for encryption cert retrieval");
            bOK = false;
        }
        if( ((m_vTrustedLdapServer == null) || (m_vTrustedLdapServer.size() == 0)) && (m_vCertLdapServer == null  || m_vCertLdapServer.size() == 0 )) {
            setError(AppletConstants.ERR_LDAP_CFG_IO, "No trusted cert URL; No LDAP URL for encryption cert retrieval");
            bOK = false;
        }
        return bOK;
    }

    /**
     * @param message the message for which the signature time is desired
     * @return signature time
     */
    protected Date getMessageTime(MailMessage message ) {
        // Returns null unless both the sent and received dates exist. For example, with a delta of
        // 300 s, received at 12:10:00 and sent at 12:07:00, received minus delta is 12:05:00,
        // which is before the sent time, so the sent date is used. Had the message been sent at
        // 12:04:00, the received date would be returned.
        Date dateMsg = null;
        Date dateSent = message.getSentDate();
        Date dateReceived = message.getReceivedDate();
        if( (dateSent != null) && (dateReceived != null) ) {
            if( m_iTSDelta == 0 ) {
                dateMsg = dateReceived;
            } else {
                Date dateDiff = new Date(dateReceived.getTime() - m_iTSDelta*1000);
                if( dateDiff.before(dateSent)) {
                    dateMsg = dateSent;
                } else {
                    dateMsg = dateReceived;
                }
            }
        }
        
        return dateMsg;
    }

    /**
     * @param sEmail      Email address for which certificates are sought
     * @return an array (possibly null) of X509Certificates
     * @exception javax.mail.internet.AddressException if the address is not formatted properly.
     * @exception java.security.cert.CertificateException if an invalid certificate for the address is encountered.
     */
    protected X509Certificate[] lookupCert(String sEmail)
    throws AddressException, CertificateException {
        // The cache is consulted before either source, so a repeated lookup for the same string
        // makes no network call once certificates were found.
        X509Certificate[] arrCerts = null;
        
        arrCerts = getCachedCerts(sEmail);
        if( arrCerts == null ) {
            if( m_bUseLDAP ) {
                arrCerts = lookupCertLDAP(sEmail);
            } else {
                arrCerts = lookupCertWMAP(sEmail);
            }
            addtoCache(sEmail,arrCerts);
        } else {
            AppletLogger.log("lookupCert: using Cached Certificates for "+sEmail);
        }
        return arrCerts;
    }

    /**
     * @param sEmail      Email address for which certificates are sought
     * @return an array (possibly null) of X509Certificates
     * @exception javax.mail.internet.AddressException if the address is not formatted properly.
     * @exception java.security.cert.CertificateException if an invalid certificate for the address is encountered.
     */
    protected X509Certificate[] lookupCertWMAP(String sEmail)
    throws AddressException, CertificateException {
        // Builds the InternetAddress before any request, so a malformed address throws
        // AddressException to the caller instead of being caught below.
        WmapRequest request = new WmapRequest(m_certRequestURL,m_wmapSid);
        InternetAddress inetAddress = new InternetAddress(sEmail);
        List listCerts = null;
        WmapResponse response = null;
        java.security.cert.X509Certificate[] arrCerts = null;

        int attempt = 0;

        // Up to three tries with one-second pauses. After three failures, one more request is made
        // below; if it also fails, the catch there logs the exception and null is returned.
        for(attempt = 0; attempt < 3; attempt++) {
            try {
                response = request.queryKeyUsage(inetAddress.getAddress(),
                                                 "certUsage");
                break;
            } catch (Exception exp) {
                AppletLogger.log("Cert request attempt:"+attempt);
                AppletLogger.log("Failed to get response from server:"+exp);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException exp1 ) {
                    AppletLogger.log("in lookupCertWMAP:"+exp1);
                }
            }
        }

        try {
            if( response == null ) {
                response = request.queryKeyUsage(inetAddress.getAddress(),
                                                 "certUsage");
            }
            listCerts = response.getCerts();
            // An errno other than -1 is recorded as the last error, but any certificates in the
            // same response are still decoded and returned.
            if( response.getErrno() != -1 ) {
                m_nLastErrorNumber = response.getErrno();
                m_strLastErrorMsgText = response.getErrorText();
                AppletLogger.log("WMAP error in lookupCertWMAP for "+sEmail+" :  "+m_strLastErrorMsgText);
            }
            if((listCerts != null) && (listCerts.size() > 0) ) {
                arrCerts = new java.security.cert.X509Certificate[listCerts.size()];
                for( int idx = 0; idx < listCerts.size(); idx++) {
                    // Each list entry is a Base64 string, decoded to bytes and parsed through
                    // CertificateWrapper.
                    String cstr = (String) listCerts.get(idx);
                    byte[] bits = Base64.decode(cstr);
                    arrCerts[idx] = new CertificateWrapper(bits).getCertificate();
                }
            }
        } catch (Exception exp) {
            AppletLogger.log(exp);
        }
        return arrCerts;
    }


    /**
     * @param sEmail      Email address for which certificates are sought
     * @return an array (possibly null) of X509Certificates
     * @exception javax.mail.internet.AddressException if the address is not formatted properly.
     * @exception java.security.cert.CertificateException if an invalid certificate for the address is encountered.
     */
    protected X509Certificate[] lookupCertLDAP(String sEmail)
    throws AddressException, CertificateException {
        // The verifier is configured only for retrieval: no CRL checker and no chain verification,
        // since chain and CRL checks happen separately in verifyCertificate.
        LdapCertVerifier verifier = new LdapCertVerifier(true,true,m_logindn,m_loginpw);
        verifier.setCertLdapServers(m_vCertLdapServer);
        verifier.setTrustedLdapServers(m_vTrustedLdapServer);
        verifier.setCrlChecker(null);
        verifier.setVerifyChain(false);
        verifier.setUserCertFilter(userCertFilter);
        
        InternetAddress inetAddress = new InternetAddress(sEmail);
        
        List listCerts =
            verifier.getCertificateFromLdap(inetAddress.getAddress(),
                                            m_crlRequestURL);
        
        X509Certificate[] arrCerts = null;
        
        if( (listCerts != null) && (listCerts.size() != 0) ) {
            arrCerts = new X509Certificate[listCerts.size()];
            for( int idx = 0; idx < listCerts.size(); idx++) {
                arrCerts[idx] = ((CertificateWrapper) listCerts.get(idx)).getCertificate();
            }
        } else {
            // An empty result copies the verifier's error. The check below also copies a non-zero
            // error code when certificates were found, so the last error can be set alongside a
            // non-null result.
            m_nLastErrorNumber = verifier.getErrorCode();
            m_strLastErrorMsgText = verifier.getErrorMessage();
        }
        if( verifier.getErrorCode() != 0 ) {
            m_nLastErrorNumber = verifier.getErrorCode();
            m_strLastErrorMsgText = verifier.getErrorMessage();
        }
        return arrCerts;
    }

    /**
     * Result codes produced here are 7 when the certificate's address differs from sEmail and 3
     * when any exception is caught. Otherwise it returns whatever validateChain returns, or 0 when
     * neither bVerify nor bCRLCheck is set. A null sEmail skips the address comparison.
     */
    public int verifyCertificate(CertificateWrapper cert, boolean bVerify, boolean bCRLCheck,String sEmail, java.util.Date dateMsg) {
        int iVerified = 0;

        try {
            if( sEmail != null ) {
                // Uses the RFC 822 subject alternative name first and falls back to the email
                // attribute of the subject DN. The match ignores case, so "A@x" equals "a@x".
                String sCertAddr = X509CertWrapper.getSubjectAltName(cert.getCertificate(), X509CertWrapper.ALT_NAME_RFC822NAME);
                if( (sCertAddr == null)|| (sCertAddr.length() == 0) ) {
                    sCertAddr = X509CertWrapper.getSubjectDNValue(cert.getCertificate(), X509CertWrapper.SUBJECT_DN_EMAIL);
                }
                if( !sEmail.equalsIgnoreCase(sCertAddr) ) {
                    iVerified = 7;
                }
            }
            
            if( iVerified == 0 ) {
                if( bVerify || bCRLCheck ) {
                    // The validator is built once and reused. Trusted sources are added only on
                    // this first build, and later calls only update the chain-check flag and the
                    // CRL validator.
                    if( m_certVerify == null ) {
                        m_certVerify = new CertPathValidator2();
                        // On the first build the CRL validator is set only when requested; the
                        // branch below clears it on later calls that do not request it.
                        m_certVerify.setChainCheckEnabled(bVerify);
                        if( bCRLCheck )
                        {m_certVerify.setCrlValidator(getCRLChecker());}
                        if(m_ldapTrusted  == null ) {
                            if(m_bUseLDAP) {
                                // Every URL in m_vTrustedLdapServer becomes a trusted source:
                                // each pass adds the one before it, and the last one is added
                                // below. If the vector is null, an exception is raised and the
                                // result is 3.
                                Enumeration e = m_vTrustedLdapServer.elements();
                                while (e.hasMoreElements()) {
                                    String strTrusted = (String) e.nextElement();
                                    if (m_ldapTrusted != null) {
                                        m_certVerify.addTrustedSource(m_ldapTrusted);
                                    }
                                    m_ldapTrusted =
                                        new LdapCertRetrieval(strTrusted,m_logindn,m_loginpw);
                                }
                            } else {
                                m_ldapTrusted = LdapCertRetrieval.getInstance();
                            }
                        }
                        m_certVerify.addTrustedSource(m_ldapTrusted);
                    } else {
                        // Later calls never touch the trusted sources, so changes to the trusted
                        // server list after the first build have no effect on the validator.
                        m_certVerify.setChainCheckEnabled(bVerify);
                        if( bCRLCheck ) {
                            m_certVerify.setCrlValidator(getCRLChecker());
                        } else {
                            m_certVerify.setCrlValidator(null);
                        }
                    }
                    AppletLogger.log("isCertificateVerified: extracting info");
                    iVerified = m_certVerify.validateChain(cert, dateMsg);
                }
            }
        } catch (Exception exp) {
            AppletLogger.log(exp);
            AppletLogger.log("verifyCertificate: caught exception: verify cert failed: "+sEmail
                                    +" message: "+exp.getMessage());
            setError(AppletConstants.ERR_CERT_VERIFY, exp.getMessage());
            iVerified = 3;
        }
        return iVerified;
    }


    /**
     * URLs ending in "crl.msc" or "crlcheck.jsp" get a CrlChecker that also carries the WMAP
     * session id; any other URL gets a CrlRevocationChecker. A null URL throws
     * NullPointerException here, which verifyCertificate turns into result 3.
     */
    protected SignatureValidator getCRLChecker() {
        if( (!m_crlRequestURL.endsWith("crl.msc") )&& (!m_crlRequestURL.endsWith("crlcheck.jsp")) ) {
            return new CrlRevocationChecker(m_crlRequestURL);
        } else {
            return new CrlChecker(m_crlRequestURL,m_wmapSid);
        }
    }


    /*
     * set last error number and message
     */
    protected void setError(AppletConstants.ErrorValue error, String sError ) {
        // Every setError overload funnels into the int version, which logs the text and overwrites
        // both last-error fields.
        setError(error.m_iCode,sError);
    }
    protected void setError(AppletConstants.ErrorValue error, Throwable cause ) {
        // The stored text is the error's own message followed by " Exception : " and the cause's
        // message.
        setError(error.m_iCode,error.m_sError+" Exception : "+cause.getMessage());
    }
    protected void setError(AppletConstants.ErrorValue error){
        setError(error.m_iCode,error.m_sError);
    }
    
    protected void setError(int nError, String sError ) {
        AppletLogger.log(sError);
        m_nLastErrorNumber = nError;
        m_strLastErrorMsgText = sError;
    }
    public int getLastUID() {
        return m_nlastUID;
    }
    protected void setLastUID(int nUID) {
        m_nlastUID = nUID;
    }
    
    protected void setImage(Image newImage) {
        m_image = newImage;
    }
    public int getLastErrorNumber() {
        return m_nLastErrorNumber;
    }
    public String getLastErrorMsgText() {
        return m_strLastErrorMsgText;
    }

    /**
     * The text becomes null, not empty, so callers that read it right after a reset get null.
     */
    public void resetError() {
        m_nLastErrorNumber = 0;
        m_strLastErrorMsgText = null;
    }

    protected Image getImage() {
        return m_image;
    }

    /**
     * Names are matched case-insensitively. It returns false after final initialization, for a
     * null value, for an unknown name (such as "color", "image" and "throw", which init passes),
     * or when the value cannot be used. Some numeric parameters throw instead of returning false.
     */
    public boolean setAppletParameter(String sParam, String sValue) {
        boolean bOK = false;
        AppletLogger.log("Set Applet param "+sParam+" = "+sValue);
        
        if( m_bFinalInitializationDone ) {
            AppletLogger.log("Set Applet param called after Final Initialization: cmd ignored");
            return bOK;
        }
        
        if( sValue != null ) {
            if( "wmap.sid".equalsIgnoreCase(sParam) ) {
                m_wmapSid = sValue;
                // The session id is copied into SslConfig as well, so both places must be set
                // through this method to stay in step.
                SslConfig.getInstance().setWmapSid(sValue);
                bOK = true;
            } else if("mail.sendmethod".equalsIgnoreCase(sParam)) { // either 'smtp', 'smtps', 'http' or 'https'
                if(sValue != null) {
                    if(sValue.equalsIgnoreCase("smtp")) {
                        m_sendMethod = SEND_SMTP;
                        AppletLogger.log("Send method smtp");
                    } else if(sValue.equalsIgnoreCase("smtps") ) {
                        m_sendMethod = SEND_SMTPS;
                        AppletLogger.log("Send method smtps");
                    } else if(sValue.equalsIgnoreCase("http") ) {
                        m_sendMethod = SEND_HTTP;
                        AppletLogger.log("Send method http");
                    } else if(sValue.equalsIgnoreCase("https") ) {
                        m_sendMethod = SEND_HTTPS;
                        AppletLogger.log("Send method https");
                    } else {
                        AppletLogger.log("Unknown send method");
                        // Any value other than the four names throws NullPointerException out of
                        // this method, and out of init when it comes from there, so the parameters
                        // init would set after it stay unset.
                        throw new NullPointerException("No mail.sendmethod parameter defined.");
                    }
                }
                bOK = true;
            } else if("mail.sendurl".equalsIgnoreCase(sParam)) {
                m_strSendURL = sValue;
                bOK = true;
                // For example, "host:465" gives server "host" and port 465, while "host" alone
                // gives port 25. A non-numeric port throws before m_strSMTPServer is set. That
                // failure returns false only for the SMTP methods, so mail.sendmethod must be set
                // first, as init does.
                try {
                    if( m_strSendURL.indexOf(':') >= 0 ) {
                        int colon = m_strSendURL.indexOf(':');
                        String strSMTPPort = m_strSendURL.substring(colon + 1);
                        AppletLogger.log("init: SMTP Port is " + strSMTPPort);
                        m_nSMTPPort = Integer.parseInt(strSMTPPort);
                        m_strSMTPServer = m_strSendURL.substring(0, colon);
                        AppletLogger.log("init: SMTP Server is " + m_strSendURL);
                    } else {
                        m_nSMTPPort = 25;
                        m_strSMTPServer = m_strSendURL;
                    }
                } catch( Exception exp) {
                    if((m_sendMethod == SEND_SMTPS) || (m_sendMethod == SEND_SMTP ) ){
                        AppletLogger.log(exp);
                        bOK = false;
                    }
                }
            } else if ("smtpauth".equalsIgnoreCase(sParam)) { // either 'true' or 'false' 
                // The Boolean(String) constructor yields true only for "true" in any case; every
                // other value, such as "yes" or "1", gives false.
                m_bDoSmtpsAuth = (new Boolean(sValue)).booleanValue();
                if(m_bDoSmtpsAuth) {
                    m_smtpLoginStr = new String("");
                }
                bOK = true;
            } else if ("smtp.nonauth".equalsIgnoreCase(sParam)) { // either 'none' or comma separated list of mail domains
                // Each call replaces the list. "none" leaves it empty; otherwise comma-separated
                // entries are trimmed and empty ones dropped, so "d1, ,d2" gives d1 and d2. A
                // single value without a comma is stored untrimmed.
                m_vNonAuthDomains.clear();
                if((sValue == null) || sValue.equalsIgnoreCase("none")) {
                    AppletLogger.log("init: SMTP auth for all domains");
                } else {
                    if(sValue.indexOf(",") >= 0) {
                        // tokenize
                        StringTokenizer tokens = new StringTokenizer(sValue,",");
                        while(tokens.hasMoreTokens()) {
                            String sToken = tokens.nextToken().trim();
                            if(sToken.length() > 0){
                                AppletLogger.log("init: SMTP No auth for  " + sToken);
                                m_vNonAuthDomains.add(sToken);
                            }
                        }
                    } else {
                        if(sValue.trim().length() > 0) {
                            AppletLogger.log("init: SMTP No auth for  " + sValue);
                            m_vNonAuthDomains.add(sValue);
                        }
                    }
                }
                bOK = true;
            } else if ("ldap".equalsIgnoreCase(sParam)) { // mandatory
                m_strLDAP = sValue;
                bOK = true;
            } else if ("logging".equalsIgnoreCase(sParam)) { 
                m_bLogging = (new Boolean(sValue)).booleanValue();
                AppletLogger.setLogging(m_bLogging);
                System.out.println("logging = " + m_bLogging);
                bOK = true;
            } else if ("crl.request.url".equalsIgnoreCase(sParam)) { 
                m_crlRequestURL = sValue;
                SslConfig.getInstance().setCrlProxyUrl(sValue);
                bOK= true;                                              
            } else if ("cert.request.url".equalsIgnoreCase(sParam)) { 
                m_certRequestURL = sValue;
                SslConfig.getInstance().setCertProxyUrl(sValue);
                bOK= true;                                              
            } else if ("ocsp.request.url".equalsIgnoreCase(sParam)) { 
                m_OCSPRequestURL = sValue;
                SslConfig.getInstance().setOcspProxyUrl(sValue);
                bOK= true;                                              
            } else if ("service.http.maxpostsize".equalsIgnoreCase(sParam)) { 
                maxPostSize = Long.parseLong(sValue);
                bOK= true;                                              
            } else if ("service.http.maxmessagesize".equalsIgnoreCase(sParam)) { 
                maxMessageSize = Long.parseLong(sValue);
                bOK= true;                                              
            } else if ("service.http.sslport".equalsIgnoreCase(sParam)) { 
                // Parsed as a short, so a port above 32767 or a non-numeric value throws
                // NumberFormatException out of this method.
                AppletParameters.getInstance().setWmapSSLPort(Short.parseShort(sValue));
                bOK= true;                                              
            } else if ("local.webmail.smime.crl.checkoverssl".equalsIgnoreCase(sParam)) { 
                // Only "0" or "false" in any case turn the check off; any other text turns it on.
                if( sValue.equals("0") || sValue.equalsIgnoreCase("false") ) {
                    AppletParameters.getInstance().setCrlCheckOverSSL(false);
                } else {
                    AppletParameters.getInstance().setCrlCheckOverSSL(true);
                }
                bOK= true;                                              
            } else if ("applet.login.prompt".equalsIgnoreCase(sParam)) { 
                // PINDialog's texts are static, so this changes the prompt for every instance.
                SMIMEAppletAPI.PINDialog.promptText = sValue;
                bOK= true;                                              
            } else if ("applet.login.accept".equalsIgnoreCase(sParam)) { 
                SMIMEAppletAPI.PINDialog.okText = sValue;
                bOK= true;                                              
            } else if ("applet.login.cancel".equalsIgnoreCase(sParam)) { 
                SMIMEAppletAPI.PINDialog.cancelText = sValue;
                bOK= true;                                              
            } else if ("applet.trust.ssl.rootca".equalsIgnoreCase(sParam)) { // list of semi-colon separated trusted SSL CA certs
                // Each semicolon-separated token is a Base64 X.509 certificate. The array keeps
                // one slot per token, and a token that fails to parse leaves its slot null and
                // makes the result false. The array is still passed to SslConfig afterwards.
                if( (sValue != null) && (sValue.length() > 0 ) ) {
                    StringTokenizer tokens = new StringTokenizer(sValue,";");
                    X509Certificate[] cacerts = new X509Certificate[tokens.countTokens()];
                    int certIndex = 0;
                    bOK = true;
                    
                    while( tokens.hasMoreTokens() ) {
                        String certStr = (String) tokens.nextElement();
                        byte[] bits = Base64.decode(certStr);
                        ByteArrayInputStream in = new ByteArrayInputStream(bits);
                        BufferedInputStream inStream = new BufferedInputStream(in);
                        X509Certificate cert = null;
                        try {
                            CertificateFactory cf = CertificateFactory.getInstance("X.509");
                            cert = (X509Certificate) cf.generateCertificate(inStream);
                        } catch (java.lang.Exception e) {
                            AppletLogger.log("SSL Root Certs: Cannot read root cert["+certIndex+"] "+e);
                            bOK = false;
                        }
                        
                        cacerts[certIndex++] = cert;
                    }

                    SslConfig.getInstance().setTrustedRoots(cacerts);
                    AppletLogger.log("SSL Root Certs: "+certIndex+" SSL certificates detected");
                }
            } else if ("applet.trust.chain.rootca".equalsIgnoreCase(sParam)) { // semi-colon separate trusted chain CA certs
                if( (sValue != null) && (sValue.length() > 0 ) ) {
                    StringTokenizer tokens = new StringTokenizer(sValue,";");
                    // Same token format as the SSL roots. Slots for tokens that fail stay null,
                    // and the whole array goes to the shared LdapCertRetrieval instance used as
                    // trusted source when LDAP is off.
                    CertificateWrapper[] certs = new CertificateWrapper[tokens.countTokens()];
                    int certIndex = 0;
                    bOK = true;
                    
                    while( tokens.hasMoreTokens() ) {
                        String certStr = (String) tokens.nextElement();
                        byte[] bits = Base64.decode(certStr);
                        CertificateWrapper cert = null;
                        try {
                            cert = new CertificateWrapper(bits);
                        } catch (java.lang.Exception e) {
                            AppletLogger.log("TrustedCerts: Failed to create cert["+certIndex+"] "+e);
                            bOK = false;
                        }
                        
                        certs[certIndex++] = cert;
                    }
                    
                    LdapCertRetrieval.getInstance().setCerts(certs);
                    AppletLogger.log("TrustedCerts: "+certIndex+" trusted certificates detected");
                }
            } else if ("applet.timestamp".equalsIgnoreCase(sParam)) { // in seconds
                try {
                    // Same seconds value as the timestampdelta config line; whichever is applied
                    // last wins.
                    m_iTSDelta = Integer.parseInt(sValue);
                    bOK = true;
                } catch (NumberFormatException exp ) {
                    setError(AppletConstants.ERR_LDAP_CFG_TSDELTA);
                    m_iTSDelta = 0;
                    bOK = false;
                }
            } else if ("wmap.cookie".equalsIgnoreCase(sParam)) { 
                AppletLogger.log("Setting Cookie:"+sValue);
                m_cookie = sValue;
                SslConfig.getInstance().setCookie(sValue);
                bOK = true;
            } else if ("applet.final.init".equalsIgnoreCase(sParam)) { 
                // The flag is set before the config file is read, so even a failed read blocks all
                // later parameter changes. The config file is read only when m_bUseLDAP is set;
                // otherwise this step simply succeeds.
                m_bFinalInitializationDone = true;
                if( m_bUseLDAP ) {
                    bOK = readLdapIni();
                } else {
                    bOK = true;
                }
            }
        } 		
        
        return bOK;
    }
    /**
     * Needs a color parameter, which Color.decode must accept, for example "#RRGGBB" or
     * "0xRRGGBB"; without it a NullPointerException ends init. applet.final.init is not among the
     * parameters passed here, so callers must send it themselves.
     */
    public void init() {
        
        String color = getOwner().getParameter("color");
        if (color == null) {
            throw new NullPointerException("No color parameter defined.");
        }
        setBackground(Color.decode(color));
        String image = getOwner().getParameter("image");
        if (image != null) {
            try {
                // The image is read as a system class loader resource sized by available(). Any
                // failure, including a missing resource, leaves the image unset without an error.
                InputStream in= ClassLoader.getSystemResourceAsStream(image);
                byte[] b = new byte[in.available()];
                new DataInputStream(in).readFully(b);
                in.close();
                setImage(Toolkit.getDefaultToolkit().createImage(b));
            } catch (Exception e) {
                /* no image */
            }
        }
        // Logging is applied first so that the log lines of the later calls appear.
        // mail.sendmethod comes before mail.sendurl because the port-parsing failure rule depends
        // on the send method.
        setAppletParameter("logging",getOwner().getParameter("logging"));	
        setAppletParameter("color",getOwner().getParameter("color"));	
        setAppletParameter("image",getOwner().getParameter("image"));	
        setAppletParameter("wmap.sid",getOwner().getParameter("wmap.sid"));
        setAppletParameter("mail.sendmethod",getOwner().getParameter("mail.sendmethod"));	
        setAppletParameter("mail.sendurl",getOwner().getParameter("mail.sendurl"));
        setAppletParameter("smtpauth",getOwner().getParameter("smtpauth"));
        setAppletParameter("smtp.nonauth",getOwner().getParameter("smtp.nonauth"));
        setAppletParameter("ldap",getOwner().getParameter("ldap"));
        setAppletParameter("throw",getOwner().getParameter("throw"));
        setAppletParameter("crl.request.url",getOwner().getParameter("crl.request.url"));
        m_bInBrowser = true;
    }
    public SMIMEAppletBase() {
        // Replaces the map already created by the field initializer with another empty one.
        certCache = new Hashtable();
    }
    /**
     * Applet whose parameters init reads; getParameter is always called on it, never on this
     * object.
     */
    protected abstract Applet getOwner();
}
