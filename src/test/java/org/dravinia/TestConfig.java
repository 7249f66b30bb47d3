package org.dravinia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Points user.home at a new folder whose .mbus holds the given configuration; the bus classes
 * read it when they are created. The tests run without MBUS in the environment.
 */
public class TestConfig {

    public static final String MD5_KEY = key("HMAC-MD5-96", 16);

    public static String key(String algorithm, int length) {
        byte[] key = new byte[length];
        new java.util.Random().nextBytes(key);
        return "(" + algorithm + "," + Base64.getEncoder().encodeToString(key) + ")";
    }

    public static void use(int port, String hashKey, String encryptionKey, String extraLines) throws IOException {
        Path home = Files.createTempDirectory("mbus");
        Files.writeString(home.resolve(".mbus"), "[MBUS]\nCONFIG_VERSION=1\nHASHKEY=" + hashKey
                + "\nENCRYPTIONKEY=" + encryptionKey + "\nSCOPE=HOSTLOCAL\nADDRESS=224.255.222.239\nPORT=" + port
                + "\n" + extraLines);
        System.setProperty("user.home", home.toString());
    }

    public static void use(int port) throws IOException {
        use(port, MD5_KEY, "(NOENCR)", "");
    }
}
