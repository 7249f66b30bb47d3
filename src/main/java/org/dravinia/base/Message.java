package org.dravinia.base;

import java.util.Enumeration;

/**
 * Represents a message within the messaging bus.
 */
public interface Message {

  public String getDigest();

  public boolean isReliable();

  public String getWithoutDigest();

  /**
   * Returns the message header.
   * @return the header
   */
  public Header getHeader();

  /**
   * Returns the commands in the message.
   * @return an Enumeration 
   */
  public Enumeration getCommands();

  /**
   * Returns the size of the message.
   * @return the size of the message
   */
  public int getSize();

  public String getFirstCommandName();

  public boolean isHello();

  public boolean isBye();

  public boolean isPing();


  public boolean isQuit();

  /**
   * Returns the size of the message.
   * @return the size
   */
  public int size();

  public void setByteData(byte[] newByteData);

  public byte[] getByteData();
}
