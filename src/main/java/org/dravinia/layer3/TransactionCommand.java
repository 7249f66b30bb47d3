/*
 * An RPC command of class TRANSACTION that keeps its metadata in its own field. When converted to a
 * base Command, its parameters follow the metadata as separate items.
 */
package org.dravinia.layer3;

import org.dravinia.base.Address;
import org.dravinia.base.Command;
import org.dravinia.base.Header;
import org.dravinia.base.MDataType;

public class TransactionCommand extends RPCCommand {

	// hides the meta field of RPCCommand
	protected MetaInformation meta;
	
	public TransactionCommand(String name,Header header,
			MDataType[] param,Address endpoint) {
		super(Layer3Command.TRANSACTION, name,header,param, endpoint);
		meta = new MetaInformation();
	}

	public TransactionCommand(String name,Header header,MetaInformation meta,
			MDataType[] param,Address endpoint) {
		super(Layer3Command.TRANSACTION, name, header,param, endpoint);
		this.meta = meta;
	}

	public Command toBaseCommand() {
		// One slot more than the parameters, since slot 0 holds the metadata, so two parameters
		// give a three-element array.
		MDataType[] data = new MDataType[param.length+1];
		data[0] = meta.encode();
		System.arraycopy(param,0,data,1,param.length);
		return new Command(name,data);
	}

	public String toString() {
		// RPCCommand.toString prints the metadata that getMetaInformation returns, this class's own.
		return super.toString();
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
