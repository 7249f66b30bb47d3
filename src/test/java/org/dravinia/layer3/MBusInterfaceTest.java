/*
 * Exercises MBusInterface through Entity objects. Each Entity owns an interface and records every
 * callback it gets as text. Command definitions decide which commands an entity can create and
 * which it supports. The tests cover remote commands, RPCs with modes 1, 2 and 3, answers to
 * unsupported or unreadable requests, transactions and presence. openBus sets the configuration
 * once before any entity is built, and caller issues every request.
 */
package org.dravinia.layer3;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dravinia.TestConfig;
import org.dravinia.base.Address;
import org.dravinia.base.Command;
import org.dravinia.base.DefaultMessage;
import org.dravinia.base.MBusException;
import org.dravinia.base.MDataType;
import org.dravinia.base.MList;
import org.dravinia.base.MString;
import org.dravinia.base.MSymbol;
import org.dravinia.base.Message;
import org.dravinia.layer2.ActiveAddressInterface;
import org.dravinia.layer2.DefaultConnectionControlLayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** All entities of this class share the one layer 2 that the first MBusInterface creates. */
class MBusInterfaceTest {

    /**
     * NOTE is a one-way remote command with a string parameter. CALC is an RPC whose symbol
     * parameter tells the callee how to answer.
     */
    static final CommandDefinition NOTE = new CommandDefinition(Layer3Command.REMOTE_COMMAND, "l3.note",
            new ParameterDefinition[] { new ParameterDefinition("text", ParameterTypes.MSTRING, "a note") });
    static final CommandDefinition CALC = new CommandDefinition(Layer3Command.RPC_COMMAND, "l3.calc",
            new ParameterDefinition[] { new ParameterDefinition("op", ParameterTypes.MSYMBOL, "what to answer") });
    static final CommandDefinition[] BOTH = { NOTE, CALC };

    static Entity first;
    static Entity caller;

    /** Records what reaches it; answers an RPC as its first parameter says. */
    static class Entity implements RPCListener, RemoteCommandListener, PresenceListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        final MBusInterface bus;
        final Address address;

        Entity(String address, CommandDefinition... definitions) {
            this.address = new Address(address);
            bus = new MBusInterface(this.address, this, this, this, definitions);
        }

        public boolean canRPCBeHandled(Address sender, RPCCommand request) {
            return true;
        }

        public void handleRequest(Address sender, Address receivedOver, RPCCommand request) {
            events.add(request.getName() + " mode " + request.getDeliveryMode());
            // ok replies successfully with the symbol 3. fail replies unsuccessfully with code E1.
            // error reports the call as failed. Any other value, such as silent, leaves the
            // request unanswered, so the caller times out.
            switch (request.getParameters()[0].toString()) {
            case "ok" -> bus.rpcReply(request, new MDataType[] { new MSymbol("3") }, true, "0", "");
            case "fail" -> bus.rpcReply(request, new MDataType[0], false, "E1", "refused");
            case "error" -> bus.rpcFailed(request, "broken");
            }
        }

        public void handleRemoteCommand(Address sender, Address receivedOver, RemoteCommand command) {
            // The recorded text shows the parameters in braces, the form the remote-command test
            // waits for.
            events.add(command.getName() + " " + command.getParametersString() + " from " + sender);
        }

        public void newEntity(Address a) { events.add("new " + a); }
        public void entityDied(Address a) { events.add("died " + a); }
        public void entityShutdown(Address a) { events.add("bye " + a); }
        public void quitReceived(Address a) { events.add("quit " + a); }

        boolean await(String event) throws InterruptedException {
            for (int i = 0; i < 40 && !events.contains(event); i++)
                Thread.sleep(50);
            return events.contains(event);
        }
    }

    @BeforeAll
    static void openBus() throws Exception {
        TestConfig.use(47301);
        first = new Entity("(app:l3 role:first)");
        // Only caller knows both definitions. first supports none and is the entity whose presence
        // events are checked last.
        caller = new Entity("(app:l3 role:caller)", BOTH);
    }

    static RPCReply call(String op, Address to, int mode, int timeout) throws MBusException {
        // Creates a CALC RPC with op as its only parameter and hands it to request with the given
        // mode and timeout. The RPCReply collects the answers.
        return caller.bus.request(caller.bus.createCommand(CALC, new MDataType[] { new MSymbol(op) }), to, mode, timeout);
    }

    @Test
    void remoteCommandReachesTheListener() throws Exception {
        Entity callee = new Entity("(app:l3 role:notes)", NOTE);
        // Both a reliable and an unreliable send must reach the callee.
        for (boolean reliable : new boolean[] { true, false }) {
            RemoteCommand c = (RemoteCommand) caller.bus.createCommand(NOTE, new MDataType[] { new MString("hi " + reliable) });
            caller.bus.send(c, callee.address, reliable);
            assertTrue(callee.await("l3.note {\"hi " + reliable + "\"} from " + caller.address), callee.events.toString());
        }
    }

    @Test
    void commandsAreCreatedFromTheirDefinitions() throws Exception {
        assertTrue(caller.bus.listSupportedCommands().contains(CALC.toString()));
        MDataType[] op = { new MSymbol("ok") };
        assertInstanceOf(RemoteCommand.class, caller.bus.createCommand(NOTE, op));
        RPCCommand one = (RPCCommand) caller.bus.createCommand(CALC, op);
        RPCCommand two = (RPCCommand) caller.bus.createCommand(CALC, op);
        // Each created RPC gets its own RPC id.
        assertNotEquals(one.getRPCID(), two.getRPCID());
        // A TRANSACTION definition is refused with MBusException. A parameter count that doesn't
        // match CALC's definition raises IllegalArgumentException.
        assertThrows(MBusException.class, () -> caller.bus.createCommand(new CommandDefinition(Layer3Command.TRANSACTION, "t"), new MDataType[0]));
        assertThrows(IllegalArgumentException.class, () -> caller.bus.createCommand(CALC, new MDataType[0]));
    }

    @Test
    void unicastRpc() throws Exception {
        Entity callee = new Entity("(app:l3 role:unicast)", CALC);
        // Mode 1 asks the one callee. The reply's name adds .return, and its second parameter
        // holds the result list.
        RPCReply reply = call("ok", callee.address, 1, 0);
        assertTrue(reply.hasSuccessfulReplies());
        RPCCommand result = (RPCCommand) reply.getSuccessfulReplies().firstElement();
        assertEquals("l3.calc.return", result.getName());
        assertEquals(new MList(new MDataType[] { new MSymbol("3") }), result.getParameters()[1]);
        // fail and error must raise MBusException with some other message. Only silent may end in
        // a timeout.
        for (String op : new String[] { "fail", "error", "silent" }) {
            MBusException e = assertThrows(MBusException.class, () -> call(op, callee.address, 1, 0));
            assertEquals(op.equals("silent"), e.getMessage().startsWith("Timeout"), op + ": " + e.getMessage());
        }
    }

    @Test
    void multicastAndAnycastRpc() throws Exception {
        Entity one = new Entity("(app:l3 group:calc n:1)", CALC);
        Entity two = new Entity("(app:l3 group:calc n:2)", CALC);
        // Mode 2 with 800 ms must collect one successful reply from each of the two group members.
        assertEquals(2, call("ok", new Address("(group:calc)"), 2, 800).getSuccessfulReplies().size());

        // Mode 3 yields a single reply even though two entities match the group.
        RPCReply reply = call("ok", new Address("(group:calc)"), 3, 0);
        assertEquals(1, reply.size());
        RPCCommand result = (RPCCommand) reply.replies().nextElement();
        assertEquals("l3.calc.return", result.getName());
        assertTrue(reply.hasSuccessfulReplies());
        List<String> asked = new CopyOnWriteArrayList<>(one.events);
        asked.addAll(two.events);
        Collections.sort(asked);
        // The sorted list fixes how often the members were asked in each mode. The multicast
        // reaches both with mode 2, and the anycast leaves two mode 3 requests and one mode 1
        // request between them.
        assertEquals(List.of("l3.calc mode 1", "l3.calc mode 2", "l3.calc mode 2", "l3.calc mode 3", "l3.calc mode 3"), asked);
    }

    @Test
    void unsupportedRpcIsAnswered() throws Exception {
        Entity other = new Entity("(app:l3 role:other)", NOTE);
        // A callee without CALC must answer with a failure, so the call ends without a timeout.
        MBusException e = assertThrows(MBusException.class, () -> call("ok", other.address, 1, 0));
        assertFalse(e.getMessage().startsWith("Timeout"), e.getMessage());
        // the plain nack for a request whose meta information can't be read
        Message nack = DefaultMessage.parse("mbus/1.0 1 2 U " + other.address + " " + caller.address
                + " ()\nl3.calc.return (\"Failed: no ID\")", null);
        // The nack names no pending call, yet handling it must not throw.
        assertDoesNotThrow(() -> caller.bus.newMBusMessage(nack));
    }

    @Test
    void transactionIsDeliveredAndWaitedFor() throws Exception {
        Entity callee = new Entity("(app:l3 role:tx)", new CommandDefinition(Layer3Command.REMOTE_COMMAND, "l3.tx"));
        // The RPC id tx1 appears in the delivered parameters as an ID pair before go.
        TransactionCommand tc = new TransactionCommand("l3.tx", null, new MDataType[] { new MSymbol("go") }, caller.address);
        tc.setRPCID("tx1");
        long start = System.currentTimeMillis();
        // send returns only after at least a second, as the timing check shows.
        caller.bus.send(tc, callee.address);
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertTrue(callee.await("l3.tx {((\"ID\" \"tx1\")) go} from " + caller.address), callee.events.toString());
    }

    @Test
    void presenceReachesTheFirstListener() throws Exception {
        Address outside = new Address("(app:l3 role:outside)");
        // The second layer and its interface report to caller.bus. Presence events are still
        // expected at first, the entity whose MBusInterface was created first.
        ActiveAddressInterface iface = new ActiveAddressInterface(outside, caller.bus);
        new DefaultConnectionControlLayer(caller.bus).addInterface(iface);
        assertTrue(first.await("new " + outside));
        iface.send(Command.QUIT, first.address, false);
        assertTrue(first.await("quit " + outside));
        iface.send(Command.BYE, new Address("()"), false);
        assertTrue(first.await("bye " + outside));
        // caller belongs to the shared bus and must never be announced to first as a new entity.
        assertFalse(first.events.contains("new " + caller.address));
    }

    @Test
    void contextHoldsItsCommand() {
        ContextCommand command = new ContextCommand("l3.context") {
            public Command toBaseCommand() {
                return new Command(name, new MDataType[0]);
            }
        };
        // createContext must keep the very command object that was passed in.
        assertSame(command, first.bus.createContext(command, first.address).getCommand());
    }
}
