/*
 * Tests for the layer-3 service types: MetaInformation encoding round trips, MMap ordering and
 * type rules, CommandDefinition parameter checks and text layout, RPCReply judging of replies, and
 * PropertyManager typed values. The static helpers viaWireText and reply build the inputs that two
 * of the tests share. Each test builds its own objects. The one test that redirects System.out
 * restores it before asserting.
 */
package org.dravinia.layer3;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;

import org.dravinia.base.Address;
import org.dravinia.base.Command;
import org.dravinia.base.DefaultMessage;
import org.dravinia.base.MBusParsingException;
import org.dravinia.base.MDataType;
import org.dravinia.base.MList;
import org.dravinia.base.MString;
import org.dravinia.base.MSymbol;
import org.dravinia.layer3.prop.PropertyDefinition;
import org.dravinia.layer3.prop.PropertyException;
import org.dravinia.layer3.prop.PropertyManager;
import org.junit.jupiter.api.Test;

class ServiceTypesTest {

    /**
     * Serialises meta into a command parameter, then parses the command back out of full message
     * text and decodes its first parameter, so fields are checked after a text round trip.
     */
    static MetaInformation viaWireText(MetaInformation meta) {
        Command c = new Command("x", new MDataType[] { meta.encode() });
        // The command's text is appended after a header line so that parse sees a whole message;
        // only the first command it yields is read back.
        Command back = (Command) DefaultMessage.parse("mbus/1.0 1 2 U (a:b) (c:d) ()\n" + c, null)
                .getCommands().nextElement();
        return MetaInformation.decode((MList) back.getParameters()[0]);
    }

    @Test
    void metaInformationTravelsThroughTheWireText() {
        MetaInformation meta = new MetaInformation();
        meta.setRPCID("42");
        meta.setDeliveryMode(MetaInformation.MODE_ANYCAST);
        meta.setReturnStatus(MetaInformation.STATUS_OK);
        meta.setReference(7);
        MetaInformation decoded = viaWireText(meta);
        assertEquals("42", decoded.getRPCID());
        assertEquals(MetaInformation.MODE_ANYCAST, decoded.getDeliveryMode());
        assertEquals("ANYCAST", decoded.getDeliveryModeName());
        assertEquals(MetaInformation.STATUS_OK, decoded.getReturnStatus());
        assertEquals(7, decoded.getReference());

        // The same object is reused, so the RPC ID and reference from the first round are still
        // set when the mode and status change and an extra field is added.
        meta.setDeliveryMode(MetaInformation.MODE_COORDINATED);
        meta.setReturnStatus(MetaInformation.STATUS_FAILED);
        meta.setOtherMetaField("ORIGIN", "ui");
        decoded = viaWireText(meta);
        assertEquals(MetaInformation.MODE_COORDINATED, decoded.getDeliveryMode());
        assertEquals(MetaInformation.STATUS_FAILED, decoded.getReturnStatus());
        assertEquals("ui", decoded.getOtherMetaField("ORIGIN"));
        // A field that was never set decodes to null.
        assertNull(decoded.getOtherMetaField("TARGET"));

        // A list holding only a type pair, with no RPC ID, must be rejected by decode.
        MList noID = new MList(new MDataType[] { new MPair(MetaInformation.TYPE, new MString("UNICAST")).toMDataType() });
        assertThrows(MBusParsingException.class, () -> MetaInformation.decode(noID));
    }

    @Test
    void mapKeepsItsRules() {
        MMap map = new MMap();
        map.set(new MString("a"), new MSymbol("1"));
        map.set(new MString("b"), new MSymbol("2"));
        map.set(new MString("c"), new MSymbol("3"));
        // Setting key b again replaces its value and moves the entry to the end, giving the order
        // a, c, b in toString below.
        map.set(new MString("b"), new MSymbol("4"));
        assertEquals("((\"a\" 1) (\"c\" 3) (\"b\" 4))", map.toString());
        assertEquals(new MSymbol("4"), map.getValue(new MString("b")));
        // A symbol key is rejected, and so is a string value under a string key.
        assertThrows(IllegalArgumentException.class, () -> map.set(new MSymbol("d"), new MSymbol("5")));
        assertThrows(IllegalArgumentException.class, () -> map.set(new MString("d"), new MString("5")));
        // Building a map from a list whose element is not a pair fails as a parsing error.
        assertThrows(MBusParsingException.class, () -> new MMap(new MList(new MDataType[] { new MString("x") })));
    }

    @Test
    void commandDefinitionChecksParameters() throws Exception {
        CommandDefinition def = new CommandDefinition(Layer3Command.RPC_COMMAND, "demo.calc",
                new ParameterDefinition[] { new ParameterDefinition("a", ParameterTypes.MINTEGER, "first"),
                        new ParameterDefinition("b", ParameterTypes.MSTRING, "second") });
        // A symbol "1" is accepted for the integer parameter, and the checked array equals the
        // input.
        MDataType[] two = { new MSymbol("1"), new MString("x") };
        assertArrayEquals(two, def.checkParameters(two));
        // With too few arguments, the message names the first parameter that is missing.
        Exception e = assertThrows(IllegalArgumentException.class, () -> def.checkParameters(new MDataType[] { two[0] }));
        assertEquals("Parameter b missing.", e.getMessage());
        assertThrows(IllegalArgumentException.class,
                () -> def.checkParameters(new MDataType[] { two[0], two[1], two[0] }));
        // The layout is the name with the parameter names in parentheses, a blank line, then each
        // parameter's type name and its indented description.
        assertEquals("demo.calc (a b)\n\na: Integer\n    first\nb: String\n    second", def.toString());

        // main prints to standard output, so output is captured in a buffer and restored in
        // finally, even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ParameterDefinition.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("outer2: List of (String,Integer,)\n    Wert aussen 2"));
    }

    /**
     * Builds a reply carrying the given return status whose single parameter is a list holding one
     * symbol.
     */
    static RPCCommand reply(int status, String symbol) {
        MetaInformation meta = new MetaInformation();
        meta.setReturnStatus(status);
        return new RPCCommand("r.return", null, meta,
                new MDataType[] { new MList(new MDataType[] { new MSymbol(symbol) }) }, new Address("(a:b)"));
    }

    @Test
    void rpcReplyJudgesReplies() {
        RPCReply replies = new RPCReply(new RPCCommand("r", null, new MDataType[0], new Address("(a:b)")));
        // The reply has an OK status but the symbol E17. The set still counts as successful, yet
        // this reply is not a successful reply, and its list text becomes the error code.
        replies.addReply(reply(MetaInformation.STATUS_OK, "E17"));
        assertTrue(replies.wasSuccessful());
        assertFalse(replies.hasSuccessfulReplies());
        assertEquals("(E17)", replies.getErrorCode());
        RPCCommand ok = reply(MetaInformation.STATUS_OK, "OK");
        replies.addReply(ok);
        assertTrue(replies.hasSuccessfulReplies());
        assertEquals(List.of(ok), replies.getSuccessfulReplies());
        RPCCommand failed = reply(MetaInformation.STATUS_FAILED, "OK");
        // One failed-status reply makes the whole set unsuccessful, even though its symbol is OK.
        replies.addReply(failed);
        assertFalse(replies.wasSuccessful());
        assertEquals(List.of(failed), replies.getReplies(MetaInformation.STATUS_FAILED));
        // All three added replies are enumerated, whatever their status.
        assertEquals(3, Collections.list(replies.replies()).size());
    }

    @Test
    void propertyManagerKeepsTypedProperties() {
        PropertyManager pm = new PropertyManager();
        pm.addProperty(new PropertyDefinition("volume", PropertyDefinition.INTEGER), 1);
        pm.addProperty(new PropertyDefinition("title", PropertyDefinition.STRING), "");
        pm.changeLocalProperty("volume", 5);
        pm.changeLocalProperty("title", "news");
        assertTrue(pm.hasProperty("title"));
        // A value of the wrong type is rejected, and the exception names the property.
        PropertyException e = assertThrows(PropertyException.class, () -> pm.changeLocalProperty("volume", "loud"));
        assertEquals("volume", e.getPropertyName());
        assertThrows(PropertyException.class, () -> pm.changeLocalProperty("title", 3));
        // Changing a property that was never added also throws.
        assertThrows(PropertyException.class, () -> pm.changeLocalProperty("color", "red"));
    }
}
