package org.dravinia.layer1;

import java.net.InetAddress;

import org.dravinia.base.Message;

/**
 * Takes the messages a <code>Receiver</code> has checked and parsed.
 */
public interface ReceiverListener {

  /**
   * @param msg the message
   * @param fromHost the host it came from
   * @param fromPort the port it was sent from
   */
  public void messageReceived( Message msg, InetAddress fromHost, int fromPort );
}
