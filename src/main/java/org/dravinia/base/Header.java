/*
 * Read-only accessors for a message header's sequence number, addresses, acknowledgement list,
 * timestamp, digest and reliability flag.
 */
package org.dravinia.base;

public interface Header {

	public int getSequenceNumber();
	public Address getSourceAddress();
	public Address getDestinationAddress();
	public int[] getAckList();
	public long getTimeStamp();
	public String getDigest();
	public boolean isReliable();

}
