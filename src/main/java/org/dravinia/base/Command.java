/*
 * Pairs a command name with an array of MDataType parameters. The shared constants carry fixed
 * names and empty parameter arrays. toString prints the name followed by an MList built from the
 * parameters.
 */
package org.dravinia.base;

public class Command {

	/**
	 * These instances are shared, so calling setParameters on one changes it for every user.
	 */
	public final static Command HELLO = new Command("mbus.hello",new MDataType[] {});
	public final static Command QUIT = new Command("mbus.quit",new MDataType[] {});
	public final static Command BYE = new Command("mbus.bye",new MDataType[] {});
	public final static Command PING = new Command("mbus.ping",new MDataType[] {});
	
	private String command;
	private MDataType[] params;
	
	public Command(String command,MDataType[] params) {
		this.command=command;
		this.params=params;
	}
	public String getCommand() {
		return command;
	}
	public MDataType[] getParameters() {
		return params;
	}
	public void setParameters(MDataType[] params) {
		this.params=params;
	}
	public String toString() {
		return command+" "+new MList(params);
	}
}
