/*
 * Holds one postal address as thirteen string parts, set once in the constructor and read through
 * getters; with no setters, an instance does not change after construction. UserDataAccessor turns
 * each instance into AddressDetails.Address[i] schema keys and reads every part except the company
 * name.
 */
package com.quatalor.userdataaccessor.userdatatypes;

/**
 * UserAddress.java
 *
 * @brief Encapsulation of a physical user address.
 *
 */
public final class UserAddress {

    private String poBox;
    private String levelNumber;
    private String UnitNumber;
    private String streetNumber;
    private String streetName;
    private String streetType;
    private String quadrant;
    private String suburb;
    private String administrativeArea;
    private String postalCode;
    private String country;
    private String buildingName;
    /**
     * Kept and returned by getCompanyName, but the address import in UserDataAccessor never reads
     * it.
     */
    private String companyName;

    /**
     * All thirteen parameters are Strings taken by position, so swapping two arguments still
     * compiles and stores a value under the wrong schema key. No argument is checked, so a null
     * reaches the matching getter and goes on into the profile map.
     */
    public UserAddress(String poBox,
                       String levelNumber,
                       String unitNumber,
                       String streetNumber,
                       String streetName,
                       String streetType,
                       String quadrant,
                       String suburb,
                       String administrativeArea,
                       String postalCode,
                       String country,
                       String buildingName,
                       String companyName) {

        this.poBox = poBox;
        this.levelNumber = levelNumber;
        // No this. prefix is needed because the field name UnitNumber differs in case from the
        // parameter unitNumber.
        UnitNumber = unitNumber;
        this.streetNumber = streetNumber;
        this.streetName = streetName;
        this.streetType = streetType;
        this.quadrant = quadrant;
        this.suburb = suburb;
        this.administrativeArea = administrativeArea;
        this.postalCode = postalCode;
        this.country = country;
        this.buildingName = buildingName;
        this.companyName = companyName;
    }

    public String getPoBox() {
        return poBox;
    }

    public String getLevelNumber() {
        return levelNumber;
    }

    public String getUnitNumber() {
        return UnitNumber;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public String getStreetName() {
        return streetName;
    }

    public String getStreetType() {
        return streetType;
    }

    public String getQuadrant() {
        return quadrant;
    }

    public String getSuburb() {
        return suburb;
    }

    public String getAdministrativeArea() {
        return administrativeArea;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountry() {
        return country;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public String getCompanyName() {
        return companyName;
    }

}
