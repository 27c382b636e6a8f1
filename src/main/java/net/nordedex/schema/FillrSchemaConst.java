/*
 * Holds dotted path strings that name person fields in an output schema: personal details,
 * e-mails, cell and landline phones, addresses, passwords, usernames and credit cards. Plain paths
 * name a field with no position. Every "_NAMEPATH" entry except ADDRESSES_OBJECT_NAMEPATH carries
 * a %1$d placeholder that String.format fills with an index. The e-mail, phone, address and credit
 * card groups also derive "Count" and "All" paths from a container path. All values are
 * compile-time constants, so code using them inlines the strings and must be recompiled after a
 * change.
 */
package net.nordedex.schema;

/**
 * Constants and static values for output schema, related to various person objects in the fields path.
 */
public class FillrSchemaConst {
    // Personal details paths
    public static final String FIRST_NAME_PATH                          = "PersonalDetails.FirstName";
    public static final String LAST_NAME_PATH                           = "PersonalDetails.LastName";
    /**
     * The birth date is split into separate Day, Month and Year leaves under one BirthDate node
     * rather than held in a single path.
     */
    public static final String BIRTH_DATE_DAY                           = "PersonalDetails.BirthDate.Day";
    public static final String BIRTH_DATE_MONTH                         = "PersonalDetails.BirthDate.Month";
    public static final String BIRTH_DATE_YEAR                          = "PersonalDetails.BirthDate.Year";
    public static final String GENDER                                   = "PersonalDetails.Gender";
    public static final String HONORIFIC                                = "PersonalDetails.Honorific";
    // Email paths
    public static final String EMAIL                                    = "ContactDetails.Emails.Email";
    /**
     * EMAIL names the single element, while this container is the base for the Count, All and
     * indexed forms; for example EMAIL_COUNT is "ContactDetails.Emails.Count".
     */
    public static final String EMAIL_ARRAY_PATH                         = "ContactDetails.Emails";
    public static final String EMAIL_COUNT                              = EMAIL_ARRAY_PATH + ".Count";
    public static final String EMAIL_ALL                                = EMAIL_ARRAY_PATH + ".All";
    // Email paths - indexed
    public static final String EMAIL_ADDRESS_NAMEPATH                  = EMAIL_ARRAY_PATH + ".Email[%1$d].Address";
    // Cellphone paths
    public static final String CELLPHONE                                = "ContactDetails.CellPhones.CellPhone";
    /**
     * Unindexed, so this gives "ContactDetails.CellPhones.CellPhone.Number", unlike
     * CELLPHONE_NUMBER_NAMEPATH, which needs an index.
     */
    public static final String CELLPHONE_NUMBER                         = CELLPHONE + ".Number";
    public static final String CELLPHONE_ARRAY_PATH                     = "ContactDetails.CellPhones";
    public static final String CELLPHONE_COUNT                          = CELLPHONE_ARRAY_PATH + ".Count";
    public static final String CELLPHONE_ALL                            = CELLPHONE_ARRAY_PATH + ".All";
    // Cellphone object paths - indexed
    public static final String CELLPHONE_NUMBER_NAMEPATH                = CELLPHONE_ARRAY_PATH + ".CellPhone[%1$d].Number";
    /**
     * String.format(CELLPHONE_COUNTRY_CODE_NAMEPATH, 1) gives
     * "ContactDetails.CellPhones.CellPhone[1].CountryCode"; %1$d always reads the first argument,
     * so one index fills the placeholder.
     */
    public static final String CELLPHONE_COUNTRY_CODE_NAMEPATH          = CELLPHONE_ARRAY_PATH + ".CellPhone[%1$d].CountryCode";

    /**
     * The landline constants use a TELPHONE prefix in their names, but their path segments say
     * LandlinePhones and LandlinePhone.
     */
    public static final String TELPHONE                                     = "ContactDetails.LandlinePhones.LandlinePhone";
    /**
     * Written as a literal, though it equals TELPHONE + ".Number"; editing TELPHONE does not
     * change this value.
     */
    public static final String LANDLINE_NUMBER                              = "ContactDetails.LandlinePhones.LandlinePhone.Number";
    public static final String TELPHONE_ARRAY_PATH                          = "ContactDetails.LandlinePhones";
    public static final String TELPHONE_COUNT                               = TELPHONE_ARRAY_PATH + ".Count";
    public static final String TELPHONE_ALL                                 = TELPHONE_ARRAY_PATH + ".All";
    // Landline Phone object paths - indexed
    public static final String TELPHONE_COUNTRY_CODE_NAMEPATH           = TELPHONE_ARRAY_PATH + ".LandlinePhone[%1$d].CountryCode";
    /**
     * The four indexed landline fields share the "LandlinePhone[%1$d]" segment; for example, index
     * 0 with the extension path yields "ContactDetails.LandlinePhones.LandlinePhone[0].Extension".
     */
    public static final String TELPHONE_AREA_CODE_NAMEPATH              = TELPHONE_ARRAY_PATH + ".LandlinePhone[%1$d].AreaCode";
    public static final String TELPHONE_NUMBER_NAMEPATH                 = TELPHONE_ARRAY_PATH + ".LandlinePhone[%1$d].Number";
    public static final String TELPHONE_EXTENSION_NAMEPATH              = TELPHONE_ARRAY_PATH + ".LandlinePhone[%1$d].Extension";
    // Addresses paths
    public static final String ADDRESSES                                = "AddressDetails.Address";
    /**
     * The address container is the top-level "AddressDetails", so the count path is
     * "AddressDetails.Count", one level shallower than the contact groups.
     */
    public static final String ADDRESSES_ARRAY_PATH                     = "AddressDetails";
    /**
     * Holds the same value as ADDRESSES and has no placeholder; the per-field address constants
     * append "[%1$d]." and a field name to it.
     */
    public static final String ADDRESSES_OBJECT_NAMEPATH                = ADDRESSES_ARRAY_PATH + ".Address";
    public static final String ADDRESSES_COUNT                          = ADDRESSES_ARRAY_PATH + ".Count";
    public static final String ADDRESSES_ALL                            = ADDRESSES_ARRAY_PATH + ".All";
    // Address object paths - based on one of the multiple address child objects
    public static final String ADDRESS_ADMINISTRATIVE_AREA_NAMEPATH     = ADDRESSES_OBJECT_NAMEPATH + "[%1$d].AdministrativeArea";
    public static final String ADDRESS_BUILDING_NAME_NAMEPATH           = ADDRESSES_OBJECT_NAMEPATH + "[%1$d].BuildingName";
    public static final String ADDRESS_LEVEL_NUMBER_NAMEPATH            = ADDRESSES_OBJECT_NAMEPATH + "[%1$d].LevelNumber";
    public static final String ADDRESS_POBOX_NAMEPATH                   = ADDRESSES_OBJECT_NAMEPATH + "[%1$d].POBox";
    public static final String ADDRESS_POSTAL_CODE_NAMEPATH             = ADDRESSES_OBJECT_NAMEPATH + "[%1$d].PostalCode";
    public static final String ADDRESS_QUADRANT_NAMEPATH                = ADDRESSES_OBJECT_NAMEPATH + "[%1$d].Quadrant";
    public static final String ADDRESS_UNIT_NUMBER_NAMEPATH             = ADDRESSES_OBJECT_NAMEPATH + "[%1$d].UnitNumber";
    public static final String ADDRESS_STREET_NUMBER_NAMEPATH           = ADDRESSES_OBJECT_NAMEPATH + "[%1$d].StreetNumber";
    public static final String ADDRESS_STREET_NAME_NAMEPATH             = ADDRESSES_OBJECT_NAMEPATH + "[%1$d].StreetName";
    public static final String ADDRESS_STREET_TYPE_NAMEPATH             = ADDRESSES_OBJECT_NAMEPATH + "[%1$d].StreetType";
    public static final String ADDRESS_SUBURB_NAMEPATH                  = ADDRESSES_OBJECT_NAMEPATH + "[%1$d].Suburb";
    /**
     * String.format(ADDRESS_COUNTRY_NAMEPATH, 3) yields "AddressDetails.Address[3].Country".
     */
    public static final String ADDRESS_COUNTRY_NAMEPATH                 = ADDRESSES_OBJECT_NAMEPATH + "[%1$d].Country";

    /**
     * Passwords and usernames have only a plain path and a container path here, with no Count, All
     * or indexed forms.
     */
    public static final String PASSWORDS                                = "Passwords.Password";
    public static final String PASSWORDS_ARRAY_PATH                     = "Passwords";

    public static final String USERNAMES                                = "Usernames.Username";
    public static final String USERNAMES_ARRAY_PATH                     = "Usernames";

    // Credit card object paths
    public static final String CREDIT_CARDS                             = "CreditCards.CreditCard";
    public static final String CREDIT_CARDS_ARRAY_PATH                  = "CreditCards";
    public static final String CREDIT_CARDS_COUNT                       = CREDIT_CARDS_ARRAY_PATH + ".Count";
    public static final String CREDIT_CARDS_ALL                         = CREDIT_CARDS_ARRAY_PATH + ".All";
    // Credit card object paths - indexed
    public static final String CREDIT_CARD_NICKNAME_NAMEPATH            = CREDIT_CARDS_ARRAY_PATH + ".CreditCard[%1$d].NickName";
    public static final String CREDIT_CARD_NUMBER_NAMEPATH              = CREDIT_CARDS_ARRAY_PATH + ".CreditCard[%1$d].Number";
    public static final String CREDIT_CARD_TYPE_NAMEPATH                = CREDIT_CARDS_ARRAY_PATH + ".CreditCard[%1$d].Type";
    public static final String CREDIT_CARD_EXPIRY_NAMEPATH              = CREDIT_CARDS_ARRAY_PATH + ".CreditCard[%1$d].Expiry";
    /**
     * Month and year nest under the indexed expiry and inherit its placeholder, so
     * String.format(CREDIT_CARD_EXPIRY_MONTH_NAMEPATH, 0) gives
     * "CreditCards.CreditCard[0].Expiry.Month".
     */
    public static final String CREDIT_CARD_EXPIRY_MONTH_NAMEPATH        = CREDIT_CARD_EXPIRY_NAMEPATH + ".Month";
    public static final String CREDIT_CARD_EXPIRY_YEAR_NAMEPATH         = CREDIT_CARD_EXPIRY_NAMEPATH + ".Year";
    public static final String CREDIT_CARD_CCV_NAMEPATH                 = CREDIT_CARDS_ARRAY_PATH + ".CreditCard[%1$d].CCV";
    public static final String CREDIT_CARD_NAME_ON_CARD_NAMEPATH        = CREDIT_CARDS_ARRAY_PATH + ".CreditCard[%1$d].NameOnCard";
    /**
     * This suffix has no leading dot, unlike NICKNAME_SUFFIX and TYPE, so a suffix match with it
     * also accepts any path whose last segment merely ends in "NameOnCard".
     */
    public static final String CREDIT_CARD_NAME_ON_CARD_SUFFIX          = "NameOnCard";

    /**
     * The unindexed type path, "CreditCards.CreditCard.Type".
     */
    public static final String CREDITCARDS_TYPE                          = CREDIT_CARDS_ARRAY_PATH + ".CreditCard" + ".Type";
    public static final String CREDITCARDS_ENDS_TYPE                     = ".Type";
    /**
     * Fixes index 0 in the literal, giving the same string as
     * String.format(CREDIT_CARD_TYPE_NAMEPATH, 0).
     */
    public static final String CREDITCARDS_TYPE_POS1                     = CREDIT_CARDS_ARRAY_PATH + ".CreditCard[0]" + ".Type";
    public static final String NICKNAME_SUFFIX                           = ".NickName";
    /**
     * Holds the same ".Type" string as CREDITCARDS_ENDS_TYPE, so either constant matches the same
     * paths.
     */
    public static final String TYPE                                      = ".Type";
}
