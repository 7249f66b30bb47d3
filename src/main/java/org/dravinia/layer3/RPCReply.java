/*
 * Collects the replies received for one RPC request, in the order added, and judges their outcome.
 * Each test uses a reply's return status and the first symbol of its first parameter list. Only
 * code in this package can create one; replies are then appended with addReply.
 */
package org.dravinia.layer3;

import java.util.Enumeration;
import java.util.Vector;

import org.dravinia.base.MList;

public class RPCReply {

	private RPCCommand request;
	private Vector replies;

	RPCReply(RPCCommand cmd) {
		request = cmd;
		replies = new Vector();
	}

	public void addReply(RPCCommand reply) {
		replies.addElement(reply);
	}

	public RPCCommand getRequest() {
		return request;
	}

	public Enumeration replies() {
		return replies.elements();
	}

	public int size() {
		return replies.size();
	}

	/**
	 * Checks whether any of the replies failed.
	 * Returns FALSE if any of the replies had a failed return status.
	 */
	public boolean wasSuccessful() {
		// With no replies the loop never runs, so an empty reply set counts as successful.
		for (Enumeration e=replies.elements();e.hasMoreElements();) {
			RPCCommand reply = (RPCCommand) e.nextElement();
			if (reply.getMetaInformation().getReturnStatus() ==
							MetaInformation.STATUS_FAILED) 
				return false;
		}
		return true;
	}

	/**
	 * Returns TRUE if any of the replies has an OK return status
	 * and "OK" as the first symbol of its first parameter.
	 */
	public boolean hasSuccessfulReplies() {
		for (Enumeration e=replies.elements();e.hasMoreElements();) {
			RPCCommand reply = (RPCCommand) e.nextElement();
			// A reply whose first parameter is missing, not an MList or without a first symbol
			// raises an exception here; its trace is printed and the reply skipped.
			try {
				if (reply.getMetaInformation().getReturnStatus() ==
							MetaInformation.STATUS_OK) {
					if (((MList) reply.getParameters()[0]).
							getSymbol(0).equals("OK")) {
						return true;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Returns the first parameter list of the first reply that has an OK
	 * return status but no "OK" symbol, as an error code.
	 * If no error code is found, returns NULL.
	 */
	public String getErrorCode() {
		for (Enumeration e=replies.elements();e.hasMoreElements();) {
			RPCCommand reply = (RPCCommand) e.nextElement();
			try {
				if (reply.getMetaInformation().getReturnStatus() ==
							MetaInformation.STATUS_OK) {
					// The whole first parameter list, in string form, is returned as the error
					// code.
					MList ret = (MList) reply.getParameters()[0];
					if (!ret.getSymbol(0).equals("OK")) {
						return ret.toString();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Matches the status exactly, so -1 selects replies decoded without a recognised status.
	 */
	public Vector getReplies(int status) {
		Vector ret = new Vector();
		for (Enumeration e=replies.elements();e.hasMoreElements();) {
			RPCCommand reply = (RPCCommand) e.nextElement();
			if (reply.getMetaInformation().getReturnStatus() ==
						status) {
				ret.addElement(reply);
			}
		}
		return ret;
	}

	/**
	 * Returns a new vector with the replies that have the return status
	 * OK and "OK" as the first symbol of their first parameter.
	 */
	public Vector getSuccessfulReplies() {
		Vector ret = new Vector();
		for (Enumeration e=replies.elements();e.hasMoreElements();) {
			RPCCommand reply = (RPCCommand) e.nextElement();
			// Same OK test as hasSuccessfulReplies, but collecting every match; malformed replies
			// are skipped.
			try {
				if (reply.getMetaInformation().getReturnStatus() ==
							MetaInformation.STATUS_OK) {
					MList ml = (MList) reply.getParameters()[0];
					if (ml.getSymbol(0).equals("OK")) {
						ret.addElement(reply);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}
}
