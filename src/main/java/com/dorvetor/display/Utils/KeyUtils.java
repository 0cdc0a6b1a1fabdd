package com.dorvetor.display.Utils;

/**
 * The key that NetworkUtils sends as the Authorization header. The real key is not part of the
 * sources: a deployment puts its own here.
 */
public class KeyUtils {
    public String API_KEY() {
        return "replace-with-the-queue-service-key";
    }
}
