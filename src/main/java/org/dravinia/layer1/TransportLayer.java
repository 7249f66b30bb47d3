package org.dravinia.layer1;

import java.net.InetAddress;

import org.dravinia.base.MBusConfiguration;
import org.dravinia.base.Message;

/**
 * Sends messages to one peer or to every peer of the bus.
 */
public interface TransportLayer {

  /**
   * Sends a message by unicast.
   * @param msg the message
   * @param toHostAddr the peer's host
   * @param toHostPort the peer's port
   */
  public void send( Message msg, InetAddress toHostAddr, int toHostPort );

  /**
   * Sends a message to the multicast group of the configuration.
   * @param msg the message
   */
  public void multicast( Message msg );

  public MBusConfiguration getConfiguration();
}
