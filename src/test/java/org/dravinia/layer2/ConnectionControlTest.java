/*
 * Exercises DefaultConnectionControlLayer: presence reports from hello, ping, quit and bye;
 * delivery of commands to interfaces whose address matches the destination; acknowledgement and
 * retransmission of reliable messages; and unicast to entities that are already known. Far plays
 * the remote entity on a plain transport and builds its messages by hand. Recorder turns each
 * callback into a line of text that the tests poll for. Each test uses its own port.
 */
package org.dravinia.layer2;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dravinia.TestConfig;
import org.dravinia.base.Address;
import org.dravinia.base.Command;
import org.dravinia.base.DefaultHeader;
import org.dravinia.base.DefaultMessage;
import org.dravinia.base.MDataType;
import org.dravinia.base.Message;
import org.dravinia.layer1.DefaultTransportLayer;
import org.dravinia.layer1.ReceiverListener;
import org.junit.jupiter.api.Test;

class ConnectionControlTest {

    /**
     * A is the address of the local interface. X is the address Far sends from, and Far filters X
     * out of its own inbox.
     */
    static final Address A = new Address("(app:l2 role:a)");
    static final Address X = new Address("(app:l2 role:x)");

    /** Records the layer's and the interfaces' callbacks as lines of text. */
    static class Recorder implements ConnectionControlListener, AddressInterfaceListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        final String name;

        Recorder(String name) {
            this.name = name;
        }

        public void newEntity(Address a) { events.add("new " + a); }
        public void entityDied(Address a) { events.add("died " + a); }
        public void entityShutdown(Address a) { events.add("bye " + a); }
        public void quitReceived(Address a) { events.add("quit " + a); }
        public void deliveryFailed(Message m) { events.add("failed " + m.getFirstCommandName()); }

        public void newMBusMessage(Message m) {
            // The suffix records delivery on the main thread. The exact event sets asserted for rb
            // require that delivery never happens on the thread that called send.
            events.add(m.getFirstCommandName() + (Thread.currentThread().getName().equals("main") ? " on main" : ""));
        }

        boolean await(String event, int seconds) throws InterruptedException {
            // Polls every 50 ms, so seconds * 20 rounds give the wait in seconds. For example, 2
            // seconds allows 40 polls.
            for (int i = 0; i < seconds * 20 && !events.contains(event); i++)
                Thread.sleep(50);
            return events.contains(event);
        }
    }

    /** The far side: a plain transport whose messages the test builds. */
    static class Far implements ReceiverListener {
        final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
        final DefaultTransportLayer transport;

        Far() throws Exception {
            transport = new DefaultTransportLayer(this);
        }

        public void messageReceived(Message msg, InetAddress fromHost, int fromPort) {
            // Drops its own multicasts, which come back to it, so the inbox holds only what the
            // layer sends.
            if (!msg.getHeader().getSourceAddress().equals(X))
                inbox.add(msg);
        }

        /**
         * With no commands this builds an ack-only message, which carries only its ack list.
         */
        Message from(int seq, boolean reliable, Address to, int[] acks, Command... commands) {
            return new DefaultMessage(new DefaultHeader(seq, System.currentTimeMillis(), reliable, X, to, acks),
                    commands);
        }

        /** The messages with the given first command name that arrive within the time, or the first. */
        List<Message> collect(String name, int millis, boolean first) throws InterruptedException {
            List<Message> got = new Vector<>();
            long end = System.currentTimeMillis() + millis;
            // The loop ends at the deadline, because a poll past it returns at once, or after the
            // first match when first is set. Messages with other names are taken from the queue
            // and lost. String.valueOf turns a missing command name into "null".
            for (Message m; (!first || got.isEmpty())
                    && (m = inbox.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
                if (String.valueOf(m.getFirstCommandName()).equals(name))
                    got.add(m);
            }
            return got;
        }

        List<Message> collect(String name, int millis) throws InterruptedException {
            return collect(name, millis, false);
        }
    }

    static Command command(String name) {
        return new Command(name, new MDataType[0]);
    }

    @Test
    void presenceIsReported() throws Exception {
        TestConfig.use(47201);
        Recorder layer = new Recorder("layer");
        DefaultConnectionControlLayer l2 = new DefaultConnectionControlLayer(layer);
        l2.addInterface(new ActiveAddressInterface(A, new Recorder("a")));
        Far far = new Far();
        Address silent = new Address("(app:l2 role:silent)");
        // A hello from an address that never speaks again. It must be reported as died within
        // eight seconds.
        far.transport.multicast(new DefaultMessage(new DefaultHeader(0, 0, false, silent, new Address("()"),
                new int[0]), new Command[] { Command.HELLO }));

        // Two hellos from X must produce only one new-entity event, as the count at the end
        // checks.
        far.transport.multicast(far.from(0, false, new Address("()"), new int[0], Command.HELLO));
        far.transport.multicast(far.from(1, false, new Address("()"), new int[0], Command.HELLO));
        assertTrue(layer.await("new " + X, 2));

        // A ping addressed to A must be answered by a hello from A to X. Hellos sent to other
        // destinations are filtered out.
        far.transport.multicast(far.from(2, false, A, new int[0], Command.PING));
        Message hello = far.collect("mbus.hello", 1500).stream()
                .filter(m -> m.getHeader().getDestinationAddress().equals(X)).findFirst().orElse(null);
        assertNotNull(hello, "ping not answered");
        assertEquals(A, hello.getHeader().getSourceAddress());

        // quit goes to A and bye goes to everyone. Each must reach the layer's listener with X's
        // address.
        far.transport.multicast(far.from(3, false, A, new int[0], Command.QUIT));
        assertTrue(layer.await("quit " + X, 2));
        far.transport.multicast(far.from(4, false, new Address("()"), new int[0], Command.BYE));
        assertTrue(layer.await("bye " + X, 2));

        assertTrue(layer.await("died " + silent, 8));
        assertEquals(1, layer.events.stream().filter(e -> e.equals("new " + X)).count());
        // The layer's own interface must never be reported as a new entity.
        assertFalse(layer.events.contains("new " + A), "own interface reported");
    }

    @Test
    void commandsReachTheMatchingInterfacesOnly() throws Exception {
        TestConfig.use(47202);
        // d lists the same pairs as c's side in another order, and both must match the side:2
        // pattern.
        Address b = new Address("(app:l2d side:1 role:b)"), c = new Address("(app:l2d side:2 role:c)"),
                d = new Address("(role:d side:2 app:l2d)");
        Recorder ra = new Recorder("a"), rb = new Recorder("b"), rc = new Recorder("c"), rd = new Recorder("d");
        DefaultConnectionControlLayer one = new DefaultConnectionControlLayer(new Recorder("one"));
        DefaultConnectionControlLayer two = new DefaultConnectionControlLayer(new Recorder("two"));
        ActiveAddressInterface a = new ActiveAddressInterface(new Address("(app:l2d side:1 role:a)"), ra);
        one.addInterface(a);
        one.addInterface(new ActiveAddressInterface(b, rb));
        two.addInterface(new ActiveAddressInterface(c, rc));
        two.addInterface(new ActiveAddressInterface(d, rd));
        // Waits up to three seconds until layer one has learned both side-2 entities, so the sends
        // below can find them.
        for (int i = 0; i < 60 && one.getEntitiesListeningTo(new Address("(side:2)")).size() < 2; i++)
            Thread.sleep(50);
        assertEquals(new HashSet<>(List.of(c, d)),
                new HashSet<>(one.getEntitiesListeningTo(new Address("(app:l2d side:2)"))));

        // t.one matches only c. t.two goes reliably to b, which sits on the same layer as a. t.all
        // matches every interface, yet a, the sender, must not get it.
        a.send(command("t.one"), new Address("(role:c app:l2d)"), false);
        a.send(command("t.two"), b, true);
        a.send(command("t.all"), new Address("(app:l2d)"), false);
        assertTrue(rc.await("t.one", 2));
        assertTrue(rb.await("t.two", 2));
        for (Recorder r : List.of(rb, rc, rd))
            assertTrue(r.await("t.all", 2), r.name);
        // Gives stray or duplicate deliveries time to arrive before the negative checks.
        Thread.sleep(300);
        assertEquals(Set.of(), new HashSet<>(ra.events), "sender got its own message");
        assertFalse(rd.events.contains("t.one"));
        assertEquals(Set.of("t.two", "t.all"), new HashSet<>(rb.events));
        // Exactly two events show that the reliable t.two was delivered once and that nothing was
        // delivered on the main thread.
        assertEquals(2, rb.events.size());
    }

    @Test
    void reliableMessagesAreAcknowledgedAndRetransmitted() throws Exception {
        TestConfig.use(47203);
        Recorder ra = new Recorder("a");
        DefaultConnectionControlLayer l2 = new DefaultConnectionControlLayer(new Recorder("layer"));
        ActiveAddressInterface a = new ActiveAddressInterface(A, ra);
        l2.addInterface(a);
        Far far = new Far();

        // The first copy is acked with an ack-only message naming its sequence number. After that
        // ack, no further copy may arrive within 600 ms.
        a.send(command("t.acked"), X, true);
        List<Message> got = far.collect("t.acked", 1000, true);
        assertEquals(1, got.size());
        far.transport.multicast(far.from(0, false, A, new int[] { got.get(0).getHeader().getSequenceNumber() }));
        assertEquals(0, far.collect("t.acked", 600).size(), "retransmitted after the ack");

        // Without an ack, four copies with the same sequence number arrive within 700 ms.
        // deliveryFailed must then reach the sender's listener, but only for the unacked message.
        a.send(command("t.lost"), X, true);
        got = far.collect("t.lost", 700);
        assertEquals(4, got.size());
        assertEquals(1, got.stream().map(m -> m.getHeader().getSequenceNumber()).distinct().count());
        assertTrue(ra.await("failed t.lost", 1));
        assertFalse(ra.events.contains("failed t.acked"));

        // The same reliable message, multicast twice, must be acked twice but handed to the
        // interface once.
        Message twice = far.from(5, true, A, new int[0], command("t.twice"));
        far.transport.multicast(twice);
        far.transport.multicast(twice);
        // null + "" is "null", the name collect gives to messages without commands, so this
        // gathers the ack-only replies.
        List<Message> acks = far.collect(null + "", 500);
        assertEquals(2, acks.stream().filter(m -> m.getHeader().getAckList().length == 1
                && m.getHeader().getAckList()[0] == 5 && m.getHeader().getDestinationAddress().equals(X)).count());
        assertEquals(List.of("t.twice"), ra.events.stream().filter(e -> e.startsWith("t.")).toList());
    }

    @Test
    void knownEntityIsReachedByUnicast() throws Exception {
        // The layer listens on 47204. Far is created on 47205, so only unicasts sent to it can
        // reach it.
        TestConfig.use(47204);
        DefaultConnectionControlLayer l2 = new DefaultConnectionControlLayer(new Recorder("layer"));
        ActiveAddressInterface a = new ActiveAddressInterface(A, new Recorder("a"));
        l2.addInterface(a);
        TestConfig.use(47205);
        Far far = new Far(); // listens to another port: only unicasts reach it

        // While X is unknown, the send goes out as multicast on 47204, which Far doesn't hear.
        a.send(command("t.before"), X, false);
        assertEquals(0, far.collect("t.before", 300).size());
        // A hello sent straight to the layer's port makes X known. After a 300 ms pause, a send to
        // X must reach Far on its own port.
        far.transport.send(far.from(0, false, new Address("()"), new int[0], Command.HELLO),
                InetAddress.getLoopbackAddress(), 47204);
        Thread.sleep(300);
        a.send(command("t.after"), X, false);
        assertEquals(1, far.collect("t.after", 1000).size());
    }
}
