/*
 * The header line of a message:
 * mbus/1.0 SeqNum TimeStamp R|U (source) (destination) (acknowledged sequence numbers)
 */
package org.dravinia.base;

public class DefaultHeader implements Header {

	private int sequenceNumber;
	private long timeStamp;
	private boolean reliable;
	private Address source;
	private Address destination;
	/**
	 * Sequence numbers of the destination's reliable messages that this message acknowledges;
	 * toString reads every element, so it must not be null, and an empty array prints as ().
	 */
	private int[] ackList;
	private String digest;

	public DefaultHeader(int sequenceNumber, long timeStamp, boolean reliable, Address source,
			Address destination, int[] ackList) {
		this.sequenceNumber = sequenceNumber;
		this.timeStamp = timeStamp;
		this.reliable = reliable;
		this.source = source;
		this.destination = destination;
		this.ackList = ackList;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public Address getSourceAddress() {
		return source;
	}

	public Address getDestinationAddress() {
		return destination;
	}

	public int[] getAckList() {
		return ackList;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * The digest the message arrived with; null for a message built here.
	 */
	public String getDigest() {
		return digest;
	}

	/**
	 * Package-private, so only code of this package, such as DefaultMessage.parse, can attach the
	 * received digest.
	 */
	void setDigest(String digest) {
		this.digest = digest;
	}

	public boolean isReliable() {
		return reliable;
	}

	public String toString() {
		// For sequence 12, reliable, acks {4, 7} the line ends in "R (app:demo module:ui)
		// (module:engine) (4 7)", each address printing the text it was built from.
		StringBuffer acks = new StringBuffer("(");
		for (int i = 0; i < ackList.length; i++)
			acks.append(i > 0 ? " " : "").append(ackList[i]);
		return "mbus/1.0 " + sequenceNumber + " " + timeStamp + " " + (reliable ? "R" : "U") + " "
				+ source + " " + destination + " " + acks + ")";
	}
}
