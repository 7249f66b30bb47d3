/*
 * Runs as a daemon thread that loops until its socket is closed, receiving into one buffer. The
 * first line of each packet must be exactly 16 bytes long; the Authenticator checks the rest
 * against it, the Crypter decrypts it and DefaultMessage.parse builds the message handed to the
 * ReceiverListener with the sender's host and port. After a receive error or a runtime exception
 * from these steps the loop goes on with the next packet.
 */
package org.dravinia.layer1;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.util.Arrays;

import org.dravinia.base.DefaultMessage;
import org.dravinia.base.HexDumpMaker;
import org.dravinia.base.Logger;

/**
 * Reads packets from a socket: splits off the digest line, checks it, decrypts and parses the
 * message and hands it to the listener. A bad packet is logged and dropped.
 */
public class Receiver extends Thread {
  private ReceiverListener listener;
  private MulticastSocket socket;
  private Crypter crypter;
  private Authenticator authenticator;
  /** the port of the transport's own sending socket */
  private int ownPort;

  public Receiver( ReceiverListener listener, MulticastSocket socket, Crypter crypter,
      Authenticator authenticator, int ownPort ) {
    this.listener = listener;
    this.socket = socket;
    this.crypter = crypter;
    this.authenticator = authenticator;
    this.ownPort = ownPort;
    setDaemon( true );
  }

  public void run() {
    // Large enough for any UDP datagram.
    byte[] buffer = new byte[65536];
    while ( ! socket.isClosed() ) {
      DatagramPacket packet = new DatagramPacket( buffer, buffer.length );
      try {
        socket.receive( packet );
      } catch ( IOException e ) {
        Logger.log( Logger.ERROR, "Mbus: IOException while receiving: " + e );
        continue;
      }
      // Copied out because the shared buffer is overwritten by the next receive.
      byte[] data = Arrays.copyOf( packet.getData(), packet.getLength() );
      try {
        int newline = 0;
        while ( newline < data.length && data[newline] != '\n' )
          newline++;
        // Without any newline the index ends at the packet length and the packet is dropped the
        // same way.
        if ( newline != 16 ) {
          Logger.log( Logger.WARNING, "Packet without digest line from " + packet.getAddress() + ":" + packet.getPort() + "\n"
              + HexDumpMaker.makeHexDump( data ) );
          continue;
        }
        String digest = new String( data, 0, newline );
        byte[] body = Arrays.copyOfRange( data, newline + 1, data.length );
        // The digest covers the encrypted body, so it is checked before decryption.
        if ( ! authenticator.checkDigest( digest, body ) )
          continue;
        DefaultMessage msg = DefaultMessage.parse( new String( crypter.decrypt( body ) ), digest );
        if ( ! msg.isHello() )
          Logger.log( Logger.LVL1_DEBUG, "<---- from " + packet.getAddress() + ":" + packet.getPort()
              + ( packet.getPort() == ownPort ? " (own)" : "" ) + "----\n" + msg );
        listener.messageReceived( msg, packet.getAddress(), packet.getPort() );
      } catch ( RuntimeException e ) {
        Logger.log( Logger.ERROR, "Dropped packet from " + packet.getAddress() + ":" + packet.getPort() + ": " + e );
      }
    }
  }
}
