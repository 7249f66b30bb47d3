/*
 * Wraps an RPC as a layer-3 command carrying a MetaInformation. toBaseCommand turns it into a base
 * Command whose data is the encoded metadata followed by all parameters as one list.
 */
package org.dravinia.layer3;

import org.dravinia.base.Address;
import org.dravinia.base.Command;
import org.dravinia.base.Header;
import org.dravinia.base.MDataType;
import org.dravinia.base.MList;

public class RPCCommand extends Layer3Command {
	
	protected MetaInformation meta;

	public RPCCommand(String name, Header header, MDataType[] param,
			Address endpoint) {
		// RPC_COMMAND marks a plain RPC; the protected constructor lets subclasses pass their own
		// code.
		super(Layer3Command.RPC_COMMAND, header, name, param, endpoint);
		meta = new MetaInformation();
	}

	public RPCCommand(String name, Header header, MetaInformation meta,
			MDataType[] param, Address endpoint) {
		super(Layer3Command.RPC_COMMAND, header, name, param, endpoint);
		this.meta = meta;
	}

	protected RPCCommand(int type, String name, Header header,
			MDataType[] param, Address endpoint) {
		super(type, header, name, param, endpoint);
		meta = new MetaInformation();
	}	
	
	public Command toBaseCommand() {
		MDataType[] data = new MDataType[2];
		data[0] = meta.encode();
		// The parameters travel nested in a single MList, so the base command always has exactly
		// two data items.
		data[1] = new MList(param);
		return new Command(name,data);
	}

	public String toString() {
		return super.toString()+"\n"+getMetaInformation();
	}

	public String getRPCID() {
		return meta.getRPCID();
	}

	public void setRPCID(String nid) {
		meta.setRPCID(nid);
	}

	public int getDeliveryMode() {
		return meta.getDeliveryMode();
	}		
	public MetaInformation getMetaInformation(){
		return meta;
	}
	
	public boolean matchesByName(CommandDefinition command) {
		return this.name.equals(command.getCommandName());
	}

}
