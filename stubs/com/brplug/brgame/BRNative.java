// Stand-in for the brgame native security library, which these machines lack: the stored password is Base64 of its
// UTF-8 bytes, so d(e(x)) gives x back.
package com.brplug.brgame;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BRNative {

    private static String url = "";

    public static String e(String plain) {
        return plain == null ? "" : Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    public static String d(String stored) {
        try {
            return new String(Base64.getDecoder().decode(stored), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return "";
        }
    }

    public static void set(String value) {
        url = value;
    }

    public static String ddd() {
        return "ddd";
    }
}
