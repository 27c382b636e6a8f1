/*
 * Returns the display name of the type matched by CardType.fromNumber, or null when no type
 * matches.
 */
package com.quatalor.core.validator;

public class CreditcardTypeValidator {

    /**
     * The display name of the card's type ("Visa", "MasterCard", ...), or null when unknown.
     */
    public static String getCreditcardType(String number) {
        CardType type = CardType.fromNumber(number);
        return type == null ? null : type.toString();
    }
}
