/*
 * Identifies a card's network from its number. fromNumber strips spaces and dashes and then tries
 * each constant's pattern in declaration order, returning the first match. The order matters
 * because the patterns overlap, and toString gives the display name that callers store.
 */
package com.quatalor.core.validator;

import java.util.regex.Pattern;

/**
 * Card networks by number prefix and length, in the order they are tried; toString gives the
 * display name stored as a card's Type.
 */
public enum CardType {
    /**
     * Must come before VISA: a 16-digit number starting 4026 also fits the VISA pattern and would
     * otherwise be reported as Visa.
     */
    VISA_ELECTRON("Visa Electron", "^4(026|17500|405|508|844|91[37])\\d{10,12}$"),
    /**
     * "4" plus 12 digits plus zero to two groups of three gives lengths 13, 16 or 19;
     * "4111111111111111" matches as Visa.
     */
    VISA("Visa", "^4\\d{12}(\\d{3}){0,2}$"),
    MASTERCARD("MasterCard", "^(5[1-5]\\d{2}|2(2[2-9]\\d|[3-6]\\d{2}|7[01]\\d|720))\\d{12}$"),
    AMERICAN_EXPRESS("American Express", "^3[47]\\d{13}$"),
    DINERS_CLUB("Diners Club", "^3(0[0-5]|[68]\\d)\\d{11,16}$"),
    DISCOVER("Discover", "^6(011|5\\d{2}|4[4-9]\\d)\\d{12,15}$"),
    JCB("JCB", "^35(2[89]|[3-8]\\d)\\d{12,15}$"),
    /**
     * Placed before MAESTRO, whose "50" prefix would otherwise claim 5019 numbers.
     */
    DANKORT("Dankort", "^5019\\d{12}$"),
    /**
     * Placed before MAESTRO, which accepts any number starting with 6 at these lengths.
     */
    LASER("Laser", "^(6304|6706|6709|6771)\\d{8,15}$"),
    MAESTRO("Maestro", "^(5[06-8]|6\\d)\\d{10,17}$");

    private final String displayName;
    private final Pattern pattern;

    CardType(String displayName, String pattern) {
        this.displayName = displayName;
        this.pattern = Pattern.compile(pattern);
    }

    /**
     * The type of a card number (spaces and dashes ignored), or null when none matches.
     */
    public static CardType fromNumber(String number) {
        if (number == null) {
            return null;
        }
        // "4111 1111-1111 1111" becomes 16 bare digits before matching; any other character makes
        // every pattern fail, giving null.
        String digits = number.replaceAll("[\\s-]", "");
        for (CardType type : values()) {
            if (type.pattern.matcher(digits).matches()) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
