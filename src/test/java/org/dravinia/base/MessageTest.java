/*
 * Checks the text form of bus messages. A message built from a header and commands must print to
 * the expected text and parse back into equal parts. Malformed text must raise
 * MBusParsingException. Addresses must match by their key:value pairs in any order. The Logger
 * must write each entry its mask admits to every target.
 */
package org.dravinia.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class MessageTest {

    /**
     * The header fields in the order the test builds them: protocol, sequence number 17,
     * timestamp, R for the reliable flag, source address, destination address and the ack list of
     * 15 and 16.
     */
    static final String HEADER = "mbus/1.0 17 1734350000123 R (app:demo module:ui) (app:demo module:engine) (15 16)\n";

    @Test
    void messagePrintsAsRfcTextAndParsesBack() {
        MList nested = new MList(new MDataType[] { new MSymbol("12"), new MList(), new MSymbol("<AAEC>") });
        // The string holds a quote, a backslash, a space and a newline, so the printed form must
        // escape the quote, the backslash and the newline. The symbols print as they are.
        Command c = new Command("demo.set", new MDataType[] { new MString("say \"hi\"\\ \nbye"), nested,
                new MSymbol("OK"), new MSymbol("-1.5") });
        DefaultHeader h = new DefaultHeader(17, 1734350000123L, true, new Address("(app:demo module:ui)"),
                new Address("(app:demo module:engine)"), new int[] { 15, 16 });
        // Command.HELLO as a second command checks that a message with several commands prints
        // each one on its own line.
        Message m = new DefaultMessage(h, new Command[] { c, Command.HELLO });

        // getWithoutDigest is the text without any digest, which is why the parse below takes the
        // digest as a separate argument.
        String text = m.getWithoutDigest();
        assertEquals(HEADER + "demo.set (\"say \\\"hi\\\"\\\\ \\nbye\" (12 () <AAEC>) OK -1.5)\nmbus.hello ()\n", text);

        // The digest is only carried along, as getDigest shows. Any string of the expected length
        // will do here.
        Message back = DefaultMessage.parse(text, "digestdigestdige");
        Header bh = back.getHeader();
        assertEquals(17, bh.getSequenceNumber());
        assertEquals(1734350000123L, bh.getTimeStamp());
        assertTrue(bh.isReliable());
        assertEquals(h.getSourceAddress(), bh.getSourceAddress());
        assertEquals(h.getDestinationAddress(), bh.getDestinationAddress());
        assertArrayEquals(new int[] { 15, 16 }, bh.getAckList());
        assertEquals("digestdigestdige", back.getDigest());
        List<Object> commands = Collections.list(back.getCommands());
        assertEquals(2, commands.size());
        Command bc = (Command) commands.get(0);
        assertEquals("demo.set", bc.getCommand());
        assertArrayEquals(c.getParameters(), bc.getParameters());
        assertEquals("say \"hi\"\\ \nbye", ((MString) bc.getParameters()[0]).getData());
        // Printing the parsed message again must give the same text, so parsing drops nothing that
        // the printer writes.
        assertEquals(text, back.getWithoutDigest());
        assertEquals("demo.set", back.getFirstCommandName());
        // mbus.hello is only the second command here, and isHello is expected to be false.
        assertFalse(back.isHello());

        // A header line with no commands is valid as an ack-only message. U gives an unreliable
        // header, and a null digest is accepted.
        Message ackOnly = DefaultMessage.parse("mbus/1.0 1 2 U () (app:x) (3)\n", null);
        assertFalse(ackOnly.getCommands().hasMoreElements());
        assertFalse(ackOnly.isReliable());
    }

    /**
     * Each string breaks one rule: a parenthesis in a command name, an unclosed string, an
     * unclosed list, a command without a parameter list, a backslash-t escape, two parameter
     * lists, another protocol version, a non-numeric sequence number, a flag other than R or U, an
     * address element without a value, and a header without its ack list.
     */
    @ParameterizedTest
    @ValueSource(strings = { "mbus/1.0 1 2 R (app:a) (app:b) ()\nerror(\"Unsupported command\") ()",
            "mbus/1.0 1 2 R (app:a) (app:b) ()\ncmd (\"open)", "mbus/1.0 1 2 R (app:a) (app:b) ()\ncmd (a b",
            "mbus/1.0 1 2 R (app:a) (app:b) ()\ncmd", "mbus/1.0 1 2 R (app:a) (app:b) ()\ncmd (\"\\t\")",
            "mbus/1.0 1 2 R (app:a) (app:b) ()\ncmd () ()", "mbus/2.0 1 2 R (app:a) (app:b) ()",
            "mbus/1.0 x 2 R (app:a) (app:b) ()", "mbus/1.0 1 2 X (app:a) (app:b) ()",
            "mbus/1.0 1 2 R (app) (app:b) ()", "mbus/1.0 1 2 R (app:a) (app:b)" })
    void malformedTextIsRejected(String text) {
        assertThrows(MBusParsingException.class, () -> DefaultMessage.parse(text, null));
    }

    @Test
    void addressMatching() {
        Address entity = new Address("(app:demo module:ui instance:1)");
        // A pattern matches when each of its pairs is in the entity's address, in any order. The
        // empty pattern has no pairs, so it matches. The reverse check fails because the entity
        // has pairs that the shorter address lacks.
        assertTrue(new Address("(module:ui app:demo)").matches(entity));
        assertFalse(new Address("(app:demo module:engine)").matches(entity));
        assertTrue(new Address("()").matches(entity));
        assertFalse(entity.matches(new Address("(app:demo)")));
        // Equality ignores the order of the pairs.
        assertEquals(new Address("(b:2 a:1)"), new Address("(a:1 b:2)"));
    }

    @Test
    void loggerPrintsLevelsTheMaskLetsThrough() {
        StringWriter one = new StringWriter(), two = new StringWriter();
        // Only the mask matters here. The instance is discarded, and the static log calls below
        // are expected to follow its ERROR and LVL2_EVENT bits, so LVL1_DEBUG is held back.
        new Logger(Logger.ERROR | Logger.LVL2_EVENT);
        Logger.addTarget(new PrintWriter(one, true));
        Logger.addTarget(new PrintWriter(two, true));
        Logger.log(Logger.ERROR, "shown");
        Logger.log(Logger.LVL1_DEBUG, "hidden");
        // Each target gets the same single line: the level name padded to width, wrapped in the
        // escape sequences shown. The debug entry appears in neither target.
        for (StringWriter w : List.of(one, two))
            assertEquals("\033[0;31mERROR  shown\033[0;0m" + System.lineSeparator(), w.toString());
    }
}
