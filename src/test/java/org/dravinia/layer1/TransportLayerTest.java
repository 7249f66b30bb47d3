/*
 * Sends messages through pairs of DefaultTransportLayer instances on the multicast group that
 * TestConfig configures. Each test uses its own port so that sockets from other tests don't mix
 * in. Inbox passes received messages to the test thread through a blocking queue. The tests cover
 * five ciphers with each of two hashes, concurrent senders, digest checking, undecryptable input
 * and configuration errors that stop construction.
 */
package org.dravinia.layer1;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dravinia.TestConfig;
import org.dravinia.base.Address;
import org.dravinia.base.Command;
import org.dravinia.base.DefaultHeader;
import org.dravinia.base.DefaultMessage;
import org.dravinia.base.MBusConfiguration;
import org.dravinia.base.MBusException;
import org.dravinia.base.MDataType;
import org.dravinia.base.MString;
import org.dravinia.base.Message;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class TransportLayerTest {

    /** Collects what a transport receives, with the port it came from. */
    static class Inbox implements ReceiverListener {
        final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
        /**
         * volatile so that a port written by a receiving thread is seen by the test thread.
         */
        volatile int lastPort;

        public void messageReceived(Message msg, InetAddress fromHost, int fromPort) {
            lastPort = fromPort;
            messages.add(msg);
        }

        Message next() throws InterruptedException {
            // Returns null after two seconds without a message, so a lost message fails its
            // assertion instead of hanging the test.
            return messages.poll(2, TimeUnit.SECONDS);
        }
    }

    static Message message(String text) {
        return new DefaultMessage(new DefaultHeader(7, System.currentTimeMillis(), false, new Address("(app:test)"),
                new Address("()"), new int[0]),
                new Command[] { new Command("test.say", new MDataType[] { new MString(text) }) });
    }

    @ParameterizedTest
    @CsvSource({ "47101,NOENCR,0,HMAC-MD5-96", "47102,AES,16,HMAC-MD5-96", "47103,DES,8,HMAC-MD5-96",
            "47104,3DES,24,HMAC-MD5-96", "47105,IDEA,16,HMAC-MD5-96", "47106,NOENCR,0,HMAC-SHA1-96",
            "47107,AES,16,HMAC-SHA1-96", "47108,DES,8,HMAC-SHA1-96", "47109,3DES,24,HMAC-SHA1-96",
            "47110,IDEA,16,HMAC-SHA1-96" })
    void multicastAndUnicastArriveWhole(int port, String cipher, int keyLength, String hash) throws Exception {
        // The hash key is always 20 random bytes. A key length of 0 selects no encryption. Both
        // transports are built after this call, so they read the same keys.
        TestConfig.use(port, TestConfig.key(hash, 20),
                keyLength == 0 ? "(NOENCR)" : TestConfig.key(cipher, keyLength), "");
        Inbox a = new Inbox(), b = new Inbox();
        DefaultTransportLayer ta = new DefaultTransportLayer(a);
        DefaultTransportLayer tb = new DefaultTransportLayer(b);

        Message sent = message("multi \"cast\"\nline 2 " + cipher);
        ta.multicast(sent);
        // The check reads b, the other instance. a also receives its own multicast, which the loop
        // further down skips.
        Message got = b.next();
        assertNotNull(got, "multicast lost");
        assertEquals(sent.getWithoutDigest(), got.getWithoutDigest());
        assertNotNull(got.getDigest());

        Message unicast = message("unicast");
        // b.lastPort is the port that ta's multicast came from, so this unicast goes back to ta
        // and lands in a.
        tb.send(unicast, InetAddress.getLoopbackAddress(), b.lastPort);
        // Discards the multicast copies in a's queue until the unicast arrives or a two-second
        // poll comes back empty.
        while ((got = a.next()) != null && got.getWithoutDigest().contains("multi"))
            ;
        assertNotNull(got, "unicast lost");
        assertEquals(unicast.getWithoutDigest(), got.getWithoutDigest());
    }

    @Test
    void concurrentSendersAndReceiversShareTheDigestAndCipher() throws Exception {
        TestConfig.use(47113, TestConfig.MD5_KEY, TestConfig.key("AES", 16), "");
        Inbox a = new Inbox(), b = new Inbox();
        DefaultTransportLayer ta = new DefaultTransportLayer(a);
        // Four threads each send 50 messages, 200 in all, through one transport. Both inboxes must
        // receive all 200, the sender's own inbox included, which tests the shared digest and
        // cipher under concurrent use.
        new DefaultTransportLayer(b);
        Thread[] senders = new Thread[4];
        for (int t = 0; t < senders.length; t++) {
            senders[t] = new Thread(() -> {
                for (int i = 0; i < 50; i++)
                    ta.multicast(message("concurrent " + i));
            });
            senders[t].start();
        }
        for (Thread t : senders)
            t.join();
        for (Inbox inbox : new Inbox[] { a, b }) {
            // Each message gets up to two seconds, so a message dropped or garbled by concurrent
            // sends shows up as a null.
            for (int i = 0; i < 200; i++)
                assertNotNull(inbox.next(), "lost after " + i);
        }
    }

    @Test
    void foreignDigestIsDroppedUnlessTheCheckIsOff() throws Exception {
        // Three transports share port 47111. The first checks digests with the default MD5 key.
        // The second has the same key but CHECKDIGEST=false. The third sends with a new random
        // key, so its digest can't be verified by the first.
        TestConfig.use(47111);
        Inbox checking = new Inbox();
        new DefaultTransportLayer(checking);
        TestConfig.use(47111, TestConfig.MD5_KEY, "(NOENCR)", "CHECKDIGEST=false\n");
        Inbox trusting = new Inbox();
        new DefaultTransportLayer(trusting);
        TestConfig.use(47111, TestConfig.key("HMAC-MD5-96", 16), "(NOENCR)", "");
        Inbox foreignInbox = new Inbox();
        DefaultTransportLayer foreign = new DefaultTransportLayer(foreignInbox);

        foreign.multicast(message("forged"));
        assertNotNull(trusting.next());
        // The checking receiver must drop the forged message. A 300 ms silence is taken as proof
        // that it did.
        assertNull(checking.messages.poll(300, TimeUnit.MILLISECONDS));

        TestConfig.use(47111);
        // A sender with the shared key shows that the checking receiver still accepts genuine
        // messages.
        new DefaultTransportLayer(new Inbox()).multicast(message("genuine"));
        assertTrue(checking.next().getWithoutDigest().contains("genuine"));
    }

    @Test
    void undecryptableDataIsRefused() throws Exception {
        TestConfig.use(47114, TestConfig.MD5_KEY, TestConfig.key("AES", 16), "");
        Crypter crypter = new Crypter(new MBusConfiguration(), new JCEWrapper().getAES());
        // "not a block" is 11 bytes, not a whole number of 16-byte AES blocks, and decrypt must
        // refuse it with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> crypter.decrypt("not a block".getBytes()));
    }

    @Test
    void configurationErrorsStopTheTransport() throws Exception {
        TestConfig.use(47112);
        // Points user.home at a folder that doesn't exist, so no .mbus file can be found.
        System.setProperty("user.home", System.getProperty("user.home") + "/missing");
        MBusException e = assertThrows(MBusException.class, () -> new DefaultTransportLayer(new Inbox()));
        assertTrue(e.getMessage().startsWith("Configuration file not found"));

        // An unknown cipher name must stop the transport. A trailing PORT line without an equals
        // sign must make the configuration itself fail to parse.
        TestConfig.use(47112, TestConfig.MD5_KEY, "(ROT13,AAAA)", "");
        assertThrows(MBusException.class, () -> new DefaultTransportLayer(new Inbox()));
        TestConfig.use(47112, TestConfig.MD5_KEY, "(NOENCR)", "PORT");
        assertThrows(org.dravinia.base.MBusParsingException.class, () -> new org.dravinia.base.MBusConfiguration());
    }
}
