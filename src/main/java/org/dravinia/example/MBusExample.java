/*
 * Opens two entities in one process: the ui sends the engine a remote command and asks it, by a
 * unicast RPC, to add two numbers. Reads the configuration as every bus program does (MBUS, else
 * ~/.mbus) and ends by itself.
 */
package org.dravinia.example;

import org.dravinia.base.Address;
import org.dravinia.base.Logger;
import org.dravinia.base.MDataType;
import org.dravinia.base.MString;
import org.dravinia.base.MSymbol;
import org.dravinia.layer3.CommandDefinition;
import org.dravinia.layer3.Layer3Command;
import org.dravinia.layer3.MBusInterface;
import org.dravinia.layer3.MetaInformation;
import org.dravinia.layer3.ParameterDefinition;
import org.dravinia.layer3.ParameterTypes;
import org.dravinia.layer3.RPCCommand;
import org.dravinia.layer3.RPCListener;
import org.dravinia.layer3.RPCReply;
import org.dravinia.layer3.RemoteCommand;

public class MBusExample {

	public static void main(String[] args) throws Exception {
		new Logger(); // the default log levels, without the transport's debug lines
		// Both entities get the same two definitions: a remote command with one string and an RPC
		// with two integers.
		CommandDefinition show = new CommandDefinition(Layer3Command.REMOTE_COMMAND, "demo.show",
				new ParameterDefinition[] { new ParameterDefinition("text", ParameterTypes.MSTRING, "what to show") });
		CommandDefinition add = new CommandDefinition(Layer3Command.RPC_COMMAND, "demo.add",
				new ParameterDefinition[] { new ParameterDefinition("a", ParameterTypes.MINTEGER, "first summand"),
						new ParameterDefinition("b", ParameterTypes.MINTEGER, "second summand") });
		CommandDefinition[] commands = { show, add };

		// Used as the destination of both calls, it matches only entities whose address holds both
		// app:demo and module:engine.
		Address engineAddress = new Address("(app:demo module:engine)");
		// A one-element array lets the RPC listener reach the engine's interface, which is
		// assigned only after the listener is built; handleRequest runs later, when the slot is
		// filled.
		final MBusInterface[] engine = new MBusInterface[1];
		engine[0] = new MBusInterface(engineAddress,
				(sender, receivedOver, command) -> System.out.println(
						"Engine got remote command " + command.getName() + " " + command.getParametersString() + " from " + sender),
				new RPCListener() {
					public boolean canRPCBeHandled(Address sender, RPCCommand request) {
						return true;
					}

					public void handleRequest(Address sender, Address receivedOver, RPCCommand request) {
						MDataType[] p = request.getParameters();
						// The ui sends the symbols 2 and 3, whose text parses to 5, returned as
						// the symbol 5.
						int sum = Integer.parseInt(p[0].toString()) + Integer.parseInt(p[1].toString());
						engine[0].rpcReply(request, new MDataType[] { new MSymbol("" + sum) }, true, "0", "");
					}
				}, null, commands);
		// The ui registers no listeners; it only sends and requests.
		MBusInterface ui = new MBusInterface(new Address("(app:demo module:ui)"), null, null, null, commands);

		ui.send((RemoteCommand) ui.createCommand(show, new MDataType[] { new MString("Hello, engine") }), engineAddress, true);
		// The request goes by unicast to the engine's address; its parameters are bare symbols,
		// matching what handleRequest parses.
		RPCReply reply = ui.request(ui.createCommand(add, new MDataType[] { new MSymbol("2"), new MSymbol("3") }),
				engineAddress, MetaInformation.MODE_UNICAST, 0);
		RPCCommand result = (RPCCommand) reply.getSuccessfulReplies().firstElement();
		System.out.println("demo.add 2 3 returned " + result.getParameters()[1]);
	}
}
