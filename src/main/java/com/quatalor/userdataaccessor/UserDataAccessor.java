package com.quatalor.userdataaccessor;

import android.content.Context;
import android.content.Intent;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.service.AddressImportService;
import com.quatalor.userdataaccessor.userdatatypes.UserAddress;
import com.quatalor.userdataaccessor.userdatatypes.UserCellPhoneNumber;
import com.quatalor.userdataaccessor.userdatatypes.UserCreditCard;
import com.quatalor.userdataaccessor.userdatatypes.UserTelephoneNumber;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.FillrSchemaConst;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;

/**
 * UserDataAccessor.java
 *
 * @brief Import users contact-information/saved-card-details into Fillr.
 *
 */
public final class UserDataAccessor {

    // Error message displayed when invalid parameters are passed
    private static final String ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE = "This method does not accept null as a parameter";

    private Context context;
    private ProfileStore profileStore;
    private ProfileManager profileManager;
    private AppPreferenceStore appPreferenceStore;
    private Schema schema;
    private FillrAnalyticsService fillrAnalyticsService;

    /**
     * Builds its own ProfileStore and analytics service from the context alone; the context must
     * be non-null or this throws before anything is loaded.
     */
    public UserDataAccessor(Context context) {
        if (context == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }

        this.context = context;
        // Access the generated ProfileStore class via helper API
        this.profileStore = ProfileStore_.getInstance_(context);
        // The schema is read once here, and every import looks up its array element in it.
        this.schema = this.profileStore.getSchema();
        // Load the pin of the fillr profile
        profileStore.loadStoredPin();
        // Create a Profile Manager to do the translations for us
        this.profileManager = new ProfileManager(this.profileStore);
        this.fillrAnalyticsService = FillrAnalyticsServiceBuilder.build();
    }

    /**
     * Lets the store and analytics service be supplied from outside; all three arguments must be
     * non-null.
     */
    public UserDataAccessor(Context context, ProfileStore profileStore, FillrAnalyticsService fillrAnalyticsService) {
        if (context == null || profileStore == null || fillrAnalyticsService == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }
        this.schema = profileStore.getSchema();
        this.context = context;
        this.profileStore = profileStore;

        // The pin is loaded before the ProfileManager is built and before any setData or store
        // call, the same order as the other constructor.
        this.profileStore.loadStoredPin();
        // Create a Profile Manager to do the translations for us
        this.profileManager = new ProfileManager(this.profileStore);
        this.fillrAnalyticsService = fillrAnalyticsService;
    }

    /**
     * @param firstName - first name of the user
     * @throws IllegalArgumentException if first name is null
     * @brief Import users first name into Fillr.
     */
    public void importFirstName(String firstName) throws IllegalArgumentException {

        if (firstName == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }

        profileStore.setData(FillrSchemaConst.FIRST_NAME_PATH,firstName);
        profileStore.store();

        // An event goes out only the first time this label is imported; see sendAnalyticEvent.
        sendAnalyticEvent("First Name");
    }

    /**
     * @param lastName - last name of the user
     * @throws IllegalArgumentException if last name is null
     * @brief Import users last name into Fillr.
     */
    public void importLastName(String lastName) throws IllegalArgumentException {

        if (lastName == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }

        profileStore.setData(FillrSchemaConst.LAST_NAME_PATH,lastName);
        profileStore.store();

        sendAnalyticEvent("Last Name");
    }

    /**
     * @param emails - a list containing all the emails of the user
     * @throws IllegalArgumentException if emails is null
     * @brief Import  users emails into Fillr.
     */
    public void importEmails(List<String> emails) throws IllegalArgumentException {

        if (emails == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }

        Element emailsElement = this.schema.getElement(FillrSchemaConst.EMAIL_ARRAY_PATH);
        // A schema without this element makes the call a no-op: existing emails stay, nothing is
        // written and no event is sent.
        if (emailsElement == null) {
            return;
        }

        // Clear all the existing emails
        this.profileManager.clearAllDataForArray(emailsElement);

        // Importing replaces rather than merges. After the clear, an empty list leaves no emails
        // but still sends the event.
        for(String email : emails) {
            // Get the index of the next email to add
            int index = this.profileManager.addNamespaceToProfile(emailsElement, false) - 1;
            // Use the index to build a string
            String key = String.format("ContactDetails.Emails.Email[%1$d].Address", index);

            // The add's result minus one is the slot written, so a result of 1 gives the key
            // ContactDetails.Emails.Email[0].Address.
            this.profileStore.setData(key, email);
            // Each entry is persisted on its own. A failure partway leaves the old entries already
            // cleared and the earlier new ones stored.
            this.profileStore.store();
        }

        sendAnalyticEvent("Emails");

    }

    /**
     * @param cellPhoneNumbers - a list containing all the cell phone numbers of the user
     * @throws IllegalArgumentException if list of cell phone numbers is null
     * @brief Import users cell phone numbers into Fillr.
     */
    public void importCellPhoneNumbers(List<UserCellPhoneNumber> cellPhoneNumbers) throws IllegalArgumentException {

        if (cellPhoneNumbers == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }

        Element cellPhoneElement = this.schema.getElement(FillrSchemaConst.CELLPHONE_ARRAY_PATH);
        if (cellPhoneElement == null) {
            return;
        }

        // Clear all the existing cellphones
        this.profileManager.clearAllDataForArray(cellPhoneElement);

        for (UserCellPhoneNumber phoneNumber : cellPhoneNumbers) {
            // Same slot rule as for emails: the add's result minus one is the index used in every
            // key of the map.
            int index = this.profileManager.addNamespaceToProfile(cellPhoneElement, false) - 1;

            Map<String, String> phoneNumberSchemaMap = convertUserPhoneNumberToSchemaMapping(phoneNumber, index);

            this.profileStore.setData(phoneNumberSchemaMap);
            this.profileStore.store();
        }

        sendAnalyticEvent("Cell Phone Numbers");
    }

    /**
     * @param telephoneNumbers - a list containing all the telephone numbers of the user
     * @throws IllegalArgumentException if list of telephone numbers is null
     * @brief Import users telephone numbers into Fillr.
     */
    public void importTelephoneNumbers(List<UserTelephoneNumber> telephoneNumbers) throws IllegalArgumentException {

        if (telephoneNumbers == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }

        Element telephoneNumbersElement = this.schema.getElement(FillrSchemaConst.TELPHONE_ARRAY_PATH);
        if (telephoneNumbersElement == null) {
            return;
        }

        // Clear all the existing LandlinePhones
        this.profileManager.clearAllDataForArray(telephoneNumbersElement);

        for (UserTelephoneNumber telephoneNumber : telephoneNumbers) {
            int index = this.profileManager.addNamespaceToProfile(telephoneNumbersElement, false) - 1;

            Map<String, String> telephoneNumberSchemaMap = convertUserTelephoneNumberToSchemaMapping(telephoneNumber, index);
            this.profileStore.setData(telephoneNumberSchemaMap);
            this.profileStore.store();
        }

        sendAnalyticEvent("Telephone Numbers");
    }

    /**
     * @param creditCards - a list containing all the credit cards of the user
     * @throws IllegalArgumentException if list of credit cards is null
     * @brief Import users credit cards into Fillr.
     */
    public void importCreditCards(List<UserCreditCard> creditCards) throws IllegalArgumentException {

        if (creditCards == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }

        Element creditCardsElement = this.schema.getElement(FillrSchemaConst.CREDIT_CARDS_ARRAY_PATH);
        if (creditCardsElement == null) {
            return;
        }

        // Clear all the existing credit cards
        this.profileManager.clearAllDataForArray(creditCardsElement);

        // Every card needs a non-null type and expiry, or the mapping throws NullPointerException
        // after the existing cards were already cleared.
        for (UserCreditCard creditCard : creditCards) {
            // Get the index of the next credit card to add
            int index = this.profileManager.addNamespaceToProfile(creditCardsElement, false) - 1;

            Map<String, String> creditCardNumberSchemaMap = convertUserCreditCardToSchemaMapping(creditCard, index);

            this.profileStore.setData(creditCardNumberSchemaMap);
            this.profileStore.store();
        }

        sendAnalyticEvent("CreditCard Numbers");
    }

    /**
     * @param addresses - a list containing all the addresses of the user
     * @throws IllegalArgumentException if list of addresses is null
     * @brief Import users addresses into Fillr.
     */
    public void importAddresses(List<UserAddress> addresses) throws IllegalArgumentException {

        if (addresses == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }

        Element addressDetailsElement = this.schema.getElement(FillrSchemaConst.ADDRESSES_ARRAY_PATH);
        if (addressDetailsElement == null) {
            return;
        }

        // Clear all the existing addresses
        this.profileManager.clearAllDataForArray(addressDetailsElement);

        for (UserAddress address : addresses) {
            // Get the index of the next address to add
            int index = this.profileManager.addNamespaceToProfile(addressDetailsElement, false) - 1;

            Map<String, String> creditCardNumberSchemaMap = convertUserAddressToSchemaMapping(address, index);

            this.profileStore.setData(creditCardNumberSchemaMap);
            this.profileStore.store();
        }

        sendAnalyticEvent("Addresses");
    }

    /**
     * @param addresses - a list containing all the unparsed addresses of the user
     * @throws IllegalArgumentException if list of addresses is null
     * @brief Import users addresses into Fillr.
     */
    public void importRawAddresses(List<String> addresses) throws IllegalArgumentException {

        if (addresses == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }

        // A schema without AddressDetails makes this a no-op, with no clear and no event.
        Element addressDetailsElement = this.schema.getElement(FillrSchemaConst.ADDRESSES_ARRAY_PATH);
        if (addressDetailsElement == null) {
            return;
        }

        // Clear all the existing addresses
        this.profileManager.clearAllDataForArray(addressDetailsElement);



        // Parsing and storing happen in AddressImportService, not here. When this returns, the old
        // addresses are already cleared and the new ones may not be stored yet.
        Intent addressAddingService = new Intent(context, AddressImportService.class);
        // The list travels as an Object[] extra under the key "ADDRESSES"; changing the key or the
        // type changes what the service receives.
        addressAddingService.putExtra(AddressImportService.EXTRA_ADDRESSES, addresses.toArray());
        context.startService(addressAddingService);

        // The event marks the hand-off to the service, not a completed import.
        sendAnalyticEvent("Unparsed Addresses");
    }

    /**
     * Index 2 gives ContactDetails.CellPhones.CellPhone[2].Number. Getter values go in unchanged,
     * null included.
     */
    private Map<String, String> convertUserPhoneNumberToSchemaMapping(UserCellPhoneNumber phoneNumber, int index) {
        Map<String, String> phoneNumberSchemaMap = new HashMap<String, String>();
        phoneNumberSchemaMap.put(String.format("ContactDetails.CellPhones.CellPhone[%1$d].Number", index), phoneNumber.getNumber());
        phoneNumberSchemaMap.put(String.format("ContactDetails.CellPhones.CellPhone[%1$d].CountryCode", index), phoneNumber.getCountryCode());
        return phoneNumberSchemaMap;
    }

    private Map<String, String> convertUserTelephoneNumberToSchemaMapping(UserTelephoneNumber telephoneNumber, int index) {
        Map<String, String> telephoneNumberSchemaMap = new HashMap<String, String>();
        telephoneNumberSchemaMap.put(String.format("ContactDetails.LandlinePhones.LandlinePhone[%1$d].CountryCode", index), telephoneNumber.getCountryCode());
        telephoneNumberSchemaMap.put(String.format("ContactDetails.LandlinePhones.LandlinePhone[%1$d].AreaCode", index), telephoneNumber.getAreaCode());
        telephoneNumberSchemaMap.put(String.format("ContactDetails.LandlinePhones.LandlinePhone[%1$d].Number", index), telephoneNumber.getNumber());
        telephoneNumberSchemaMap.put(String.format("ContactDetails.LandlinePhones.LandlinePhone[%1$d].Extension", index), telephoneNumber.getExtension());
        return telephoneNumberSchemaMap;
    }

    /**
     * Writes both the separate month and year fields and a combined Expiry field for the same
     * card.
     */
    private Map<String, String> convertUserCreditCardToSchemaMapping(UserCreditCard creditCard, int index) {
        Map<String, String> creditCardSchemaMap = new HashMap<String, String>();
        creditCardSchemaMap.put(String.format("CreditCards.CreditCard[%1$d].NickName", index), creditCard.getNickname());
        creditCardSchemaMap.put(String.format("CreditCards.CreditCard[%1$d].Number", index), creditCard.getNumber());
        creditCardSchemaMap.put(String.format("CreditCards.CreditCard[%1$d].Type", index), creditCard.getType().toString());
        // Calendar.MONTH is zero-based, so March (2) is stored as "3", without a leading zero.
        creditCardSchemaMap.put(String.format("CreditCards.CreditCard[%1$d].Expiry.Month", index), Integer.toString(creditCard.getExpiry().get(Calendar.MONTH) + 1));
        creditCardSchemaMap.put(String.format("CreditCards.CreditCard[%1$d].Expiry.Year", index), Integer.toString(creditCard.getExpiry().get(Calendar.YEAR)));

        // Unlike the Month field, this one is zero-padded: March becomes "03-" followed by the
        // four-digit year.
        SimpleDateFormat expiryDateFormat = new SimpleDateFormat("MM-yyyy");
        creditCardSchemaMap.put(String.format("CreditCards.CreditCard[%1$d].Expiry", index), expiryDateFormat.format(creditCard.getExpiry().getTime()));

        creditCardSchemaMap.put(String.format("CreditCards.CreditCard[%1$d].CCV", index), creditCard.getCCV());
        creditCardSchemaMap.put(String.format("CreditCards.CreditCard[%1$d].NameOnCard", index), creditCard.getNameOnCard());
        return creditCardSchemaMap;
    }

    /**
     * Only these twelve fields are written; the company name held by UserAddress has no place in
     * the schema and is not stored.
     */
    private Map<String, String> convertUserAddressToSchemaMapping(UserAddress address, int index) {
        Map<String, String> addressSchemaMap = new HashMap<String, String>();
        addressSchemaMap.put(String.format("AddressDetails.Address[%1$d].AdministrativeArea", index), address.getAdministrativeArea());
        addressSchemaMap.put(String.format("AddressDetails.Address[%1$d].BuildingName", index), address.getBuildingName());
        addressSchemaMap.put(String.format("AddressDetails.Address[%1$d].LevelNumber", index), address.getLevelNumber());
        addressSchemaMap.put(String.format("AddressDetails.Address[%1$d].POBox", index), address.getPoBox());
        addressSchemaMap.put(String.format("AddressDetails.Address[%1$d].PostalCode", index), address.getPostalCode());
        addressSchemaMap.put(String.format("AddressDetails.Address[%1$d].Quadrant", index), address.getQuadrant());
        addressSchemaMap.put(String.format("AddressDetails.Address[%1$d].StreetName", index), address.getStreetName());
        addressSchemaMap.put(String.format("AddressDetails.Address[%1$d].StreetNumber", index), address.getStreetNumber());
        addressSchemaMap.put(String.format("AddressDetails.Address[%1$d].StreetType", index), address.getStreetType());
        addressSchemaMap.put(String.format("AddressDetails.Address[%1$d].Suburb", index), address.getSuburb());
        addressSchemaMap.put(String.format("AddressDetails.Address[%1$d].UnitNumber", index), address.getUnitNumber());
        addressSchemaMap.put(String.format("AddressDetails.Address[%1$d].Country", index), address.getCountry());
        return addressSchemaMap;
    }

    /**
     * Sends at most one event per label. The label is recorded only after sendEvent returns, so a
     * send that throws leaves it unrecorded and the next import of that type tries again.
     */
    private void sendAnalyticEvent(String eventLabel) {

        if(!getUserDataImportEventLogged(eventLabel)) {
            AnalyticsEvent event = new AnalyticsEvent();
            event.setCategory("User Data Import");
            event.setAction(eventLabel);
            event.setLabel(eventLabel);
            event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);

            fillrAnalyticsService.sendEvent(context, event);
            setUserDataImportEventLogged(eventLabel);
        }
    }

    /**
     * Matching is exact on the label text, so changing a label passed to sendAnalyticEvent makes
     * its event go out once more.
     */
    private boolean getUserDataImportEventLogged(String eventLabel) {
        appPreferenceStore = new AppPreferenceStore(context);
        return appPreferenceStore.getUserDataImportLoggedDataTypes().contains(eventLabel);
    }

    private void setUserDataImportEventLogged(String eventLabel) {
        appPreferenceStore = new AppPreferenceStore(context);
        appPreferenceStore.addUserDataImportLoggedDataTypes(eventLabel);
    }
}
