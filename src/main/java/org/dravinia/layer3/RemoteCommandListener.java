/*
 * Callback receiving a remote command with its sender and the address it arrived over.
 */
package org.dravinia.layer3;

import org.dravinia.base.Address;

public interface RemoteCommandListener {
	
	void handleRemoteCommand(Address sender, Address receivedOver, RemoteCommand command);

}
