/*
 * Runs the example program on a fresh configuration while capturing standard output. It then
 * checks that the output shows the remote command reaching the engine and demo.add returning 5.
 */
package org.dravinia.example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.dravinia.TestConfig;
import org.junit.jupiter.api.Test;

class MBusExampleTest {

    @Test
    void examplePrintsTheRemoteCommandAndTheReply() throws Exception {
        TestConfig.use(47401);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            MBusExample.main(new String[0]);
        } finally {
            // Restoring System.out in finally keeps a failing main from leaving later tests
            // writing into the buffer.
            System.setOut(out);
        }
        assertTrue(printed.toString().contains(
                "Engine got remote command demo.show {\"Hello, engine\"} from (app:demo module:ui)"));
        assertTrue(printed.toString().contains("demo.add 2 3 returned (5)"));
    }
}
