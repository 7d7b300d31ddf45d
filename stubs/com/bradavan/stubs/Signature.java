// Part of the stand-ins for the native engine and the maker's web server (neither can be had
// here): the request signature both of them compute, an HMAC-SHA256 over the method, the decoded
// body, the date and the path, keyed with a key of these stand-ins' own.
package com.bradavan.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Signature {
    /**
     * The key that the engine stand-in signs with and the server stand-in checks by default.
     */
    public static final String DEFAULT_KEY = "stand-in signing key";

    private Signature() {}

    public static String sign(String key, String method, String body, String date, String path) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String message = method + "\n" + body + "\n" + date + "\n" + path;
            return Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
