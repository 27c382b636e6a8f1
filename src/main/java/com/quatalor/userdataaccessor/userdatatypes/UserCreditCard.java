/*
 * Holds one saved card's details in final fields that the constructor sets and the getters read.
 * UserDataAccessor maps each instance to CreditCards.CreditCard[i] keys, calling toString on the
 * type and reading the expiry's month and year, so neither may be null there.
 */
package com.quatalor.userdataaccessor.userdatatypes;

import com.quatalor.core.validator.CardType;

import java.util.Calendar;

/**
 * UserCreditCard.java
 *
 * @brief Encapsulation of a credit card's data.
 *
 */
public final class UserCreditCard {

    private final String nickname;

    private final String number;

    private final CardType type;

    /**
     * The same Calendar object is stored and returned, so changes the caller makes later show
     * through getExpiry. The importer adds one to Calendar.MONTH, so March (2) is stored as "3".
     */
    private final Calendar expiry;

    private final String ccv;

    private final String nameOnCard;

    public UserCreditCard(String nickname,
                          String number,
                          CardType type,
                          Calendar expiry,
                          String ccv,
                          String nameOnCard) {

        this.nickname = nickname;
        this.number = number;
        this.type = type;
        this.expiry = expiry;
        this.ccv = ccv;
        this.nameOnCard = nameOnCard;
    }

    public String getNickname() {
        return nickname;
    }

    public String getNumber() {
        return number;
    }

    public CardType getType() {
        return type;
    }

    public Calendar getExpiry() {
        return expiry;
    }

    public String getCCV() {
        return ccv;
    }

    public String getNameOnCard() {
        return nameOnCard;
    }
}
