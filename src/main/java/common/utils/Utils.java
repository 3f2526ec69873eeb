package common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The stored form of passwords: Base64 of their UTF-8 bytes. */
public class Utils {

    public static String encrypt(String plain) {
        return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    public static String decrypt(String stored) {
        return new String(Base64.getDecoder().decode(stored), StandardCharsets.UTF_8);
    }

    /** Reads a password as xy.properties keeps it, in the form that encrypt writes. */
    public static String decrypt2(String stored) {
        return decrypt(stored);
    }
}
