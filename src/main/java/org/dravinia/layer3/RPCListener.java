/*
 * Callbacks for incoming RPC requests: a check whether one can be handled, and its handler.
 */
package org.dravinia.layer3;

import org.dravinia.base.Address;

public interface RPCListener {

	boolean canRPCBeHandled(Address sender,RPCCommand request);

	void handleRequest(Address sender,Address receivedOver,RPCCommand request);
	
}
