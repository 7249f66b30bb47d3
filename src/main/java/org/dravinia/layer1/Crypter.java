package org.dravinia.layer1;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

import org.dravinia.base.HexDumpMaker;
import org.dravinia.base.MBusConfiguration;
import org.dravinia.base.MBusException;
import org.dravinia.base.MBusKey;

/**
 * Encrypts and decrypts data.
 */
public class Crypter {
  private KeyGenerator kg;
  private Cipher cipher;

  private MBusKey key;
  private int blockLength;
  private MBusConfiguration config;
  
  public Crypter( MBusConfiguration config, Cipher cipher ) throws MBusException {
    this.config = config;
    key = config.getEncryptionKey();
    String cipherName = config.getEncryptionKey().getAlgorithm();
    if ( null == cipherName || cipherName.equals( "NOENCR" ) ) {
      this.cipher = null;
    } else {
      // Apply the given cipher
      this.cipher = cipher;
      switch ( key.getAlgorithmID() ) {
      case 1: // AES
        blockLength = 16;
        break;
      default:
        blockLength = 8;
        break;
      }
    }
  }

  /** 
   * Encrypts the given string using the configured encryption key in the
   * configured encryption mode.
   * @param in   the string to encrypt
   * @return  the encrypted data
   */
  public synchronized byte[] encrypt( String in ) {
    if ( cipher == null ) {
      return in.getBytes();
    }
    byte[] toProcess = null;
    // TODO improve: don't use getBytes() twice
    int unused = in.getBytes().length % blockLength;
    if ( unused > 0 ) {
      int toFill = blockLength - unused;
      toProcess = new byte[in.getBytes().length + toFill];
      System.arraycopy( in.getBytes(), 0, toProcess, 0, in.getBytes().length );
      // Rest is initialized automatically with 0
    } else {
      toProcess = in.getBytes();
    }
    // TODO: make IV configurable
    IvParameterSpec iv = new IvParameterSpec( new byte[blockLength] );
    try {
      cipher.init( Cipher.ENCRYPT_MODE, key, iv );
      return cipher.doFinal( toProcess );
    } catch ( Exception e ) {
      e.printStackTrace();
    }
    return new byte[0];
  }
  
  /**
   * Decrypts the given byte array.
   * TODO: eliminate copying here
   * @param in the byte array
   * @return  the decrypted byte array
   * @throws IllegalArgumentException when the data can't be decrypted
   */
  public synchronized byte[] decrypt( byte[] in ) {
    if ( cipher == null ) {
      return in;
    }
    byte[] res = null;
    // TODO: make IV configurable
    IvParameterSpec iv = new IvParameterSpec( new byte[blockLength] );
    try {
      cipher.init( Cipher.DECRYPT_MODE, key, iv );
      res = cipher.doFinal( in );
    } catch ( Exception e ) {
      e.printStackTrace();
      throw new IllegalArgumentException( "Cannot decrypt the data: " + e, e );
    }
    // Remove trailing bytes with value 0
    int ix = res.length - 1;
    while ( ix >=0 && res[ix] == 0 ) {
      ix--;
    }
    byte[] short_res = new byte[ix + 1];
    System.arraycopy( res, 0, short_res, 0, ix + 1 );
    return short_res;
  }

  void testIt( String in ) {
    for ( int ix = 0; ix < 20; ix++ ) {
      try {
        long a = System.currentTimeMillis();
        byte[] toProcess = in.getBytes();
        // Round up to next blocklength
        int toBlock = ( ( toProcess.length + ( blockLength -1 ) ) / blockLength ) * blockLength;
        byte[] toProcess2 = new byte[toBlock];
        System.arraycopy( toProcess, 0, toProcess2, 0, toProcess.length );
        cipher.init( Cipher.ENCRYPT_MODE, key );
        byte[] res = cipher.doFinal( toProcess2 );
        long b = System.currentTimeMillis();
        byte[] res2 = null;
        cipher.init( Cipher.DECRYPT_MODE, key );
        res2 = cipher.doFinal( res );
        // Remove trailing bytes with value 0
        int a1 = res2.length - 1;
        while ( a1 >=0 && res2[a1] == 0 ) {
          a1--;
        }
        byte[] short_res = new byte[a1 + 1];
        System.arraycopy( res2, 0, short_res, 0, a1 + 1 );
        long c = System.currentTimeMillis();
        String s = new String( res2 );
        int trenn = s.indexOf( '\n' );
        if ( trenn != 16 ) {
          System.out.println( "Old: " + in );
          System.out.println( "New:\n" + HexDumpMaker.makeHexDump( res2, res2.length / 16 * 16 ) );
        }
        if ( trenn != 16 ) {
          System.out.println( "Trenn = " + trenn );
        }
        String t1 = s.substring( 0, trenn );
        String t2 = s.substring( trenn + 1, s.length() );
      } catch ( Exception e ) {
        e.printStackTrace();
        System.exit( 1 );
      }
    }
    System.out.println( "Tested succesful" );
  }
}
