/*
 * Produces random four-digit PINs, as a string array or a joined string, from one SecureRandom
 * held by a shared instance.
 */
package com.quatalor.embedded.profile;

import java.security.SecureRandom;

public final class PinGenerator {

    private static PinGenerator generator = new PinGenerator();

    private SecureRandom random;

    private PinGenerator() {
        random = new SecureRandom();
    }

    public final String[] generate() {
        String[] result = new String[4];

        for (int i = 0; i < result.length; i++) {
            // nextInt(10) returns 0 to 9, so each element is one digit.
            result[i] = String.valueOf(random.nextInt(10));
        }

        return result;
    }

    /**
     * Example: {"0","4","7","1"} becomes "0471", and the leading zero is kept because the digits
     * are joined as text.
     */
    public final String generatePinAsString() {
        String[] stringArray = generate();
        StringBuilder builder = new StringBuilder();
        for (String string : stringArray) {
            builder.append(string);
        }
        return builder.toString();
    }

    /**
     * Returns the same instance on every call, and it is created when the class loads.
     */
    public static PinGenerator getInstance() {
        if (generator == null) {
            generator = new PinGenerator();
        }
        return generator;
    }
}
