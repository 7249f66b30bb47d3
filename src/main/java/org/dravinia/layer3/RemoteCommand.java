/*
 * A layer-3 command with type code 0 whose parameters pass unchanged into the base Command's data.
 */
package org.dravinia.layer3;

import org.dravinia.base.Address;
import org.dravinia.base.Command;
import org.dravinia.base.Header;
import org.dravinia.base.MDataType;

public class RemoteCommand extends Layer3Command {

	public RemoteCommand(String name, Header header, MDataType[] param,
			Address endpoint) {
		super(0, header, name, param, endpoint);
	}

	public Command toBaseCommand() {
		return new Command(name,param);
	}

}
