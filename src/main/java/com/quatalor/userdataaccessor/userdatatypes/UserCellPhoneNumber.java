/*
 * Immutable holder for a mobile number's country code and number; the constructor stores both
 * strings as given, with no checks, so either may be null or empty.
 */
package com.quatalor.userdataaccessor.userdatatypes;

/**
 * UserCellPhoneNumber.java
 *
 * @brief Encapsulation of a user's mobile phone number.
 *
 */
public final class UserCellPhoneNumber {

    private final String countryCode;

    private final String number;

    public UserCellPhoneNumber(String countryCode, String number) {
        this.countryCode = countryCode;
        this.number = number;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getNumber() {
        return number;
    }
}
