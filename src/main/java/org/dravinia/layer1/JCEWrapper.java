package org.dravinia.layer1;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.Mac;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.dravinia.base.Logger;

/**
 * Hands out the JCE implementations of the MACs and ciphers, or null where none is to be had.
 * IDEA comes from Bouncy Castle, all others from the JDK. Ciphers run in CBC mode without padding.
 */
public class JCEWrapper {

  public Mac getHMacMD5() {
    return getMac( "HmacMD5" );
  }

  public Mac getHMacSHA1() {
    return getMac( "HmacSHA1" );
  }

  public Cipher getAES() {
    return getCipher( "AES", null );
  }

  public Cipher getDES() {
    return getCipher( "DES", null );
  }

  public Cipher get3DES() {
    return getCipher( "DESede", null );
  }

  public Cipher getIDEA() {
    return getCipher( "IDEA", new BouncyCastleProvider() );
  }

  private Mac getMac( String name ) {
    try {
      return Mac.getInstance( name );
    } catch ( Exception e ) {
      Logger.log( Logger.ERROR, "No MAC " + name + ": " + e );
      return null;
    }
  }

  private Cipher getCipher( String name, Provider provider ) {
    String transformation = name + "/CBC/NoPadding";
    try {
      return provider == null ? Cipher.getInstance( transformation ) : Cipher.getInstance( transformation, provider );
    } catch ( Exception e ) {
      Logger.log( Logger.ERROR, "No cipher " + transformation + ": " + e );
      return null;
    }
  }
}
