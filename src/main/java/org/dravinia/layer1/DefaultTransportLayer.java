/*
 * Builds the bus transport from the default configuration: it picks and initialises a MAC and a
 * cipher by algorithm ID, wraps them in an Authenticator and a Crypter, opens two multicast
 * sockets and starts a Receiver on each. Outgoing messages pass through prepareMessage, which
 * encrypts the text, puts a digest line in front of it and caches the result on the message. send
 * and multicast then differ only in destination and TTL handling. The receivers share the same
 * Crypter and Authenticator as the sending path, so the configured keys apply in both directions.
 */
package org.dravinia.layer1;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import javax.crypto.Cipher;
import javax.crypto.Mac;

import org.dravinia.base.HexDumpMaker;
import org.dravinia.base.Logger;
import org.dravinia.base.MBusConfiguration;
import org.dravinia.base.MBusException;
import org.dravinia.base.MBusKey;
import org.dravinia.base.MBusParsingException;
import org.dravinia.base.Message;

/**
 * Provides the default implementation of a transport layer to send and receive
 * messages between peers.
 */
public class DefaultTransportLayer implements TransportLayer {

  private static final boolean DEBUG = false;

  /** the configuration */
  private MBusConfiguration config;
  /** the crypter */
  private Crypter crypter;
  /** the authenticator */
  private Authenticator authenticator;
  /** the unicast receiver */
  private Receiver receiver;
  /** the multicast receiver */
  private Receiver mcReceiver;
  private InetAddress ipAddress;
  /**
   * Bound to the configured port and joined to the configured multicast group, so it receives the
   * bus-wide traffic.
   */
  private MulticastSocket rcvSocket;
  /**
   * Bound to an ephemeral port; it sends all outgoing packets and also receives packets unicast
   * back to that port.
   */
  private MulticastSocket sndSocket;
  
  /**
   * Instantiates a transport layer based on the default configuration.
   * 
   * @param listener the receiver listener
   * 
   * @throws MBusException if the transport layer cannot be set up
   */
  public DefaultTransportLayer( ReceiverListener listener ) throws MBusException {
    // Load default configuration
    try {
      config = new MBusConfiguration();
      // Access the JCE implementations through a wrapper
      JCEWrapper wrapper = new JCEWrapper();
      MBusKey hmacMethod = config.getHashKey();
      MBusKey cryptMethod = config.getEncryptionKey();

      Logger.log( Logger.LVL1_EVENT, "Use MAC   : " + hmacMethod );
      Logger.log( Logger.LVL1_EVENT, "Use Cipher: " + cryptMethod );
      // Get a MAC
      Mac mac = null;
      // Only IDs 5 and 6 are accepted; any other ID, or a wrapper returning null, ends
      // construction with an MBusException, so a finished instance always holds an initialised
      // MAC.
      switch ( hmacMethod.getAlgorithmID() ) {
      case 5 : // HMAC-MD5
        mac = wrapper.getHMacMD5();
        break;
      case 6 : // HMAC-SHA1
        mac = wrapper.getHMacSHA1();
        break;
      default :
        Logger.log( Logger.CRITICAL, "No MAC available - can't generate digests." );
        throw new MBusException( "No message digest available - can't work." );
      }
      if ( mac == null ) {
        throw new MBusException( "Found no HMAC for this digest (" + hmacMethod + ")" );
      }
      try {
        // The configured hash key serves as the HMAC key; an invalid key aborts construction.
        mac.init( hmacMethod );
      } catch ( Exception e ) {
        Logger.log( Logger.CRITICAL, "Failed initializing message authentication: " + e );
        throw new MBusException( "Failed initializing message authentication - can't work." );
      }

      // Get a Cipher
      Cipher cipher = null;
      // For ID 0 and for unknown IDs the cipher stays null; a Crypter whose cipher is null returns
      // the message bytes unchanged from encrypt and decrypt.
      switch ( cryptMethod.getAlgorithmID() ) {
      case 1 : // AES
        cipher = wrapper.getAES();
        break;
      case 2 : // DES
        cipher = wrapper.getDES();
        break;
      case 3 : // 3DES
        cipher = wrapper.get3DES();
        break;
      case 4 : // IDEA
        cipher = wrapper.getIDEA();
        break;
      case 0 : // no encryption
        cipher = null;
        break;
      default :
        Logger.log( Logger.CRITICAL, "No Cipher available - can't encrypt." );
        break;
      }
      // Both must exist before the receivers are created below, because each Receiver is handed
      // these same instances.
      crypter = new Crypter( config, cipher );
      authenticator = new Authenticator( config, mac );

      rcvSocket = new MulticastSocket( config.getPort() );
      rcvSocket.joinGroup( config.getMulticastGroup() );

      sndSocket = new MulticastSocket();

      // If the configured scope cannot be used as TTL and the scope is 0, TTL 1 is tried instead;
      // other failures are only logged and the socket keeps its default TTL.
      try {
        sndSocket.setTimeToLive( config.getScope() );
      } catch ( Exception e ) {
        if ( config.getScope() == 0 ) {
          try {
            sndSocket.setTimeToLive( 1 );
          } catch ( Exception e2 ) {
            Logger.log( Logger.CRITICAL, "Unable to set TTL to " + config.getScope() + " or 1: " + e2 );
          }
          Logger.log( Logger.ERROR, "Unable to set TTL to HOSTLOCAL - using LINKLOCAL" );
        } else {
          Logger.log( Logger.CRITICAL, "Unable to set TTL to " + config.getScope() + ": " + e );
        }
      }

      // Create two receivers: one for receiving multicasts,
      // and one for receiving the explicitely unicast messages
      // on the sending socket
      mcReceiver = new Receiver( listener, rcvSocket, crypter, authenticator, sndSocket.getLocalPort() );
      mcReceiver.start();
      // Listening on the sending socket lets replies addressed to its ephemeral port reach the
      // listener; both receivers get that port number as their last argument.
      receiver = new Receiver( listener, sndSocket, crypter, authenticator, sndSocket.getLocalPort() );
      receiver.start();

    } catch ( FileNotFoundException e ) {
      throw new MBusException( "Configuration file not found: " + e.getMessage() );
    } catch ( IOException e0 ) {
      throw new MBusException( e0.toString() );
    } catch ( MBusParsingException e1 ) {
      Logger.log( Logger.CRITICAL, e1 );
      throw new MBusException( e1.getMessage() );
    } catch ( Exception e2 ) {
      Logger.log( Logger.CRITICAL, e2 );
      throw new MBusException( e2.toString() );
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////
  public MBusConfiguration getConfiguration() {
    return config;
  }

  /////////////////////////////////////////////////////////////////////////////////////
  
  private byte[] prepareMessage( Message msg ){
    // Byte data already set on the message is reused as is, so sending the same message again
    // skips encryption and digesting and sends identical bytes.
    if ( msg.getByteData() != null )
      return msg.getByteData();
    Logger.log( Logger.LVL1_DETAIL, "--DefTL.send: unencrypted---------------\n" + HexDumpMaker.makeHexDump( msg.getWithoutDigest().getBytes() ) );
    byte[] bytes = crypter.encrypt( msg.getWithoutDigest() );
    Logger.log( Logger.LVL1_DETAIL, "--DefTL.send: without digest--------------\n" + HexDumpMaker.makeHexDump( bytes ) );
    // The digest covers the encrypted bytes, not the plain text, so it can be checked against the
    // packet contents as received before any decryption.
    String digest = authenticator.getBase64Digest( bytes );
    // Authenticator returns exactly 16 characters, so with the newline the prefix is 17 bytes: a
    // 48-byte encrypted body gives a 65-byte packet, prefix at 0–16 and body at 17–64.
    byte[] hashBytes = ( digest + "\n" ).getBytes();
    Logger.log( Logger.LVL1_DETAIL, "--DefTL.send3: digest--------------\n" + HexDumpMaker.makeHexDump( hashBytes ) + "  length = "
        + hashBytes.length );
    // Packet layout: digest line followed by the (encrypted) message
    byte[] send = new byte[bytes.length + hashBytes.length];
    System.arraycopy( hashBytes, 0, send, 0, hashBytes.length );
    System.arraycopy( bytes, 0, send, hashBytes.length, bytes.length );
    Logger.log( Logger.LVL1_DETAIL, "--DefTL.send2--------------\n" + HexDumpMaker.makeHexDump( send ) );
    // Caches the framed bytes; this is what the check at the top of this method relies on.
    msg.setByteData( send );
    return send;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see org.dravinia.layer1.TransportLayer#send(org.dravinia.base.Message,
   *      java.net.InetAddress, int)
   */
  public void send( Message msg, InetAddress toHostAddr, int toHostPort ) {
    if ( ! msg.isHello() )
      Logger.log( Logger.LVL1_DEBUG, "----" + msg.getHeader().getDestinationAddress() + " at " + toHostAddr + ":" + toHostPort + "---->\n" + msg + "\n" );
    byte[] send = prepareMessage(msg);
    DatagramPacket pkgSnd = new DatagramPacket( send, send.length, toHostAddr, toHostPort );
    try {
      // Unicast sends pass the configured scope as a per-packet TTL instead of relying on the TTL
      // set in the constructor.
      sndSocket.send( pkgSnd, config.getScope() );
    } catch ( IOException e ) {
      Logger.log( Logger.ERROR, "Mbus: IOException while sending unicast data: " + e );
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.dravinia.layer1.TransportLayer#multicast(org.dravinia.base.Message)
   */
  public void multicast( Message msg ) {
    if ( ! msg.isHello() )
      Logger.log( Logger.LVL1_DEBUG, "----" + msg.getHeader().getDestinationAddress() + " via multicast ---->\n" + msg + "\n" );
    byte[] send = prepareMessage(msg);
    DatagramPacket pkgSnd = new DatagramPacket( send, send.length, config.getMulticastGroup(), config.getPort() );
    try {
      // Uses the socket's TTL as set in the constructor; the destination is always the configured
      // group and port, the same pair rcvSocket listens on.
      sndSocket.send( pkgSnd );
    } catch ( IOException e ) {
      Logger.log( Logger.ERROR, "Mbus: IOException while sending unicast data: " + e );
    }
  }

}
