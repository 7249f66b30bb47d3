/*
 * A layer-3 command of class REMOTE_COMMAND whose parameters pass unchanged into the base
 * Command's data.
 */
package org.dravinia.layer3;

import org.dravinia.base.Address;
import org.dravinia.base.Command;
import org.dravinia.base.Header;
import org.dravinia.base.MDataType;

public class RemoteCommand extends Layer3Command {

	public RemoteCommand(String name, Header header, MDataType[] param,
			Address endpoint) {
		super(Layer3Command.REMOTE_COMMAND, header, name, param, endpoint);
	}

	public Command toBaseCommand() {
		return new Command(name,param);
	}

}
