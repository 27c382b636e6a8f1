/*
 * Immutable holder for a landline number split into country code, area code, number and extension.
 * The constructor stores each string exactly as given and checks nothing, so any part may be null
 * or empty. Callers must decide how to treat such parts when joining them.
 */
package com.quatalor.userdataaccessor.userdatatypes;

/**
 * UserTelephoneNumber.java
 *
 * @brief Encapsulation of a user's landline phone number.
 *
 */
public final class UserTelephoneNumber {

    private final String countryCode;

    private final String areaCode;

    private final String number;

    private final String extension;

    public UserTelephoneNumber(String countryCode, String areaCode, String number, String extension) {
        this.countryCode = countryCode;
        this.areaCode = areaCode;
        this.number = number;
        this.extension = extension;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getNumber() {
        return number;
    }

    public String getExtension() {
        return extension;
    }
}
