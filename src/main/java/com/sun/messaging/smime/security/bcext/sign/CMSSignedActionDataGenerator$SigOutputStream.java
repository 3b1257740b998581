package com.sun.messaging.smime.security.bcext.sign;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Bytes written here are not stored; they only update the signature, and SignatureException is
 * rethrown as IOException to fit the OutputStream contract.
 */
class CMSSignedActionDataGenerator$SigOutputStream extends OutputStream {

    Signature signature;

    public void write(int b) throws IOException {
      try {
	signature.update((byte) b);
      } catch (SignatureException e) {
      	throw new IOException("signature problem: " + e);
      }
    }

    public void write(byte[] b, int off, int len) throws IOException {
      try {
	signature.update(b, off, len);
      } catch (SignatureException e) {
        throw new IOException("signature problem: " + e);
      }
    }
    
    public CMSSignedActionDataGenerator$SigOutputStream(Signature sig) {
      super();
      signature = sig;
    }
}
