package org.dravinia.layer1;

import java.security.Key;

import javax.crypto.Mac;

import org.dravinia.base.Base64Codec;
import org.dravinia.base.HexDumpMaker;
import org.dravinia.base.Logger;
import org.dravinia.base.MBusConfiguration;
import org.dravinia.base.MBusException;

/**
 * Checks and computes hash digests.
 */
public class Authenticator {
  private Mac mac;
  private boolean checkDigest;
  private Key key;

  public Authenticator( MBusConfiguration config, Mac mac ) throws MBusException {
    this.checkDigest = config.getCheckDigest();
    this.mac = mac;
    Logger.log( Logger.LVL1_DEBUG, "Configure authenticator with " + mac );
    this.key = config.getHashKey();
  }

  /**
   * Computes the digest.
   * @param data the data on which to compute the digest
   * @return the digest as the Base64 encoded computed HMAC, truncated to 16 characters
   */
  public synchronized String getBase64Digest( byte[] data ) {
    if ( mac == null )
      return "NoDigestAvailabl";
    mac.reset();
    mac.update( data );
    byte[] hmac = mac.doFinal();
    return new String( Base64Codec.encode( hmac ) ).substring( 0, 16 );
  }
  
  /**
   * Check a digest.
   * Returns true if the computed digest for the data
   * equals the given hash
   * @param hash the hash
   * @param data the data whose hash yields the hash to compare with
   * @return true if the hash matches the data
   */
  public boolean checkDigest( String hash, byte[] data ) {
    if ( ! checkDigest ) {
      return true;
    }
    String digest = getBase64Digest( data );
    if ( ! hash.equals( digest ) ) {
      Logger.log( Logger.WARNING, "Authentication failure for\n" + HexDumpMaker.makeHexDump( data ) );
      Logger.log( Logger.WARNING, "  Compared " + hash + " with generated " + digest );
      return false;
    }
    return true;
  }

}
