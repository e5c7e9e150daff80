/*
 * Holds one user's personal, address, identity-document, university and driving-licence data as
 * strings, plus a PIN, a discount rate and two flags, and converts it to and from org.json
 * objects. An instance starts empty, as a field-by-field copy of another User, or from a
 * JSONObject in which absent or null keys get defaults. toJson writes back only the personal,
 * address and document keys: it omits the PIN, discount rate, enabled flag and every
 * driver-licence field. equals compares every field and treats null and empty text as different.
 * The setters for gender, country, university and birth country store a string taken from the
 * object passed in, not the object itself.
 */
package rendadex.entities;

import android.util.Log;

import rendadex.entities.exceptions.InitFromJSONException;
import rendadex.entities.exceptions.Pin_Too_short_exception;
import rendadex.entities.exceptions.Pin_too_long_exception;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

public class User extends RendadexEntity
{
    /*JSON Constant*/
    private final String NAME_JSON = "name";
    /**
     * These keys are shared by the JSON constructor and toJson, so renaming one changes both what
     * is read and what is written. The names must match the keys of the JSON this class exchanges.
     */
    private final String SURNAME_JSON = "surname";
    private final String GENDER_JSON = "gender";
    private final String COUNTRY_JSON = "country";
    private final String PROVINCE_JSON = "province";
    private final String TOWN_JSON = "town";
    private final String ADDRESS_JSON = "address";
    private final String ADDRESS_INFO_JSON = "address_info";
    private final String ZIP_CODE_JSON = "zip_code";
    private final String PHONE_JSON = "phone";
    private final String MOBILE_JSON = "mobile";
    private final String PIN_JSON = "pin";
    private final String DISCOUNT_RATE_JSON = "discount_rate";
    private final String EMAIL_JSON = "email";
    private final String ENABLED_JSON = "enabled";
    private final String TAX_CODE_JSON = "tax_code";
    private final String BIRTH_JSON = "birth_date";
    private final String DOCUMENT_TYPE_JSON = "document_type";
    private final String DOCUMENT_NUMBER_JSON = "document_number";
    private final String DOCUMENT_EXP_DATE_JSON = "document_expiry_date";
    private final String UNIVERSITY_JSON = "university";
    private final String DOMICILE_TOWN_JSON = "domicile_town";
    private final String DOMICILE_ADDRESS_JSON = "domicile_address";
    private final String DOMICILE_ADDRESS_INFO_JSON = "domicile_address_info";
    private final String DOMICILE_ZIP_CODE_JSON = "domicile_zip_code";
    private final String BITH_COUNTRY_JSON = "birth_country";
    //Driver license
    private final String DRIVER_LICENSE_JSON = "driver_license";
    /**
     * The driver-licence keys are only read by the JSON constructor; toJson never writes them, so
     * those values do not survive a toJson round trip.
     */
    private final String DRIVER_LICENSE_CATEGORIES_JSON = "driver_license_categories";
    private final String DRIVER_LICENSE_AUTHORITY_JSON = "driver_license_authority";
    private final String DRIVER_LICENSE_RELEASE_DATE_JSON = "driver_license_release_date";
    private final String DRIVER_LICENSE_EXPIRE_JSON = "driver_license_expire";
    private final String DRIVER_LICENSE_FIRST_NAME_JSON = "driver_license_firstname";
    private final String DRIVER_LICENSE_SURNAME_JSON = "driver_license_surname";
    private final String DRIVER_LICENSE_COUNTRY_JSON = "driver_license_country";
    private final String DRIVER_LICENSE_FOREGIN_JSON = "driver_license_foreign";
    /*Private Field*/
    private String name;
    /**
     * After JSON construction these text fields hold "" for missing keys. After the empty
     * constructor, or after a setter or the copy constructor is given null, they can hold null.
     */
    private String surname;
    /**
     * Holds the text of a GENDER value when set through setGender. The JSON constructor stores
     * whatever string arrives and defaults to the MALE text when the key is missing.
     */
    private String gender;
    /**
     * Holds a Nation code when set through setCountry. The JSON constructor stores the raw string.
     */
    private String country;
    private String province;
    private String town;
    private String address;
    private String address_info;
    private String zip_code;
    private String phone;
    private String mobile;
    /**
     * Zero until set from JSON or through setPin; setPin accepts only non-negative values whose
     * decimal text is exactly four characters long.
     */
    private int pin;
    /**
     * The JSON constructor sets this to 0 when the key is missing. The setter stores any int
     * without a range check.
     */
    private int discount_rate;
    private String email;
    /**
     * The JSON constructor sets this to false when the key is missing or null.
     */
    private boolean enabled;
    private String tax_code;
    private String birth_date;
    private String document_type;
    private String document_number;
    private String document_expiry_date;
    /**
     * Holds a University name when set through setUniversity, not the University object itself.
     */
    private String university;
    private String domicile_town;
    private String domicile_address;
    private String domicile_address_info;
    private String domicile_zip_code;
    /**
     * Like country, this holds a Nation code, or null after setBirth_country(null).
     */
    private String birth_country;
    private String driver_license;
    private String driver_license_categories;
    private String driver_license_authority;
    private String driver_license_release_date;
    private String driver_license_expire;
    private String driver_license_firstname;
    private String driver_license_surname;
    private String driver_license_country;
    /**
     * The JSON constructor sets this to false when the key is missing. toJson does not send it,
     * but equals compares it.
     */
    private boolean driver_license_foreign;


    /**
     * getValue returns the lowercase text that the gender field stores and that the JSON
     * constructor uses as its default.
     */
    public static enum GENDER {
        FEMALE("female"),
        MALE("male");
        private final String gender;

        GENDER(String gender)
        {
            this.gender = gender;
        }


        public String getValue()
        {
            return gender;
        }
    }

    /**
     * Leaves every reference field null, the ints 0 and the booleans false, which is not the ""
     * state the JSON constructor produces.
     */
    public User()
    {

    }

    /**
     * The source must be non-null, or the first field read throws NullPointerException. Strings
     * are immutable, so sharing the references with the source is enough. After the copy,
     * equals(user) holds because every compared field is copied. A debug line is logged after each
     * field is assigned.
     */
    public User(User user)
    {
        this.name = user.name;
            Log.d("User_COPY", "name");
        this.surname = user.surname;
            Log.d("User_COPY", "surname");
        this.gender = user.gender;
            Log.d("User_COPY", "gender");
        this.country = user.country;
            Log.d("User_COPY", "country");
        this.province = user.province;
            Log.d("User_COPY", "province");
        this.town = user.town;
            Log.d("User_COPY", "town");
        this.address = user.address;
            Log.d("User_COPY", "address");
        this.address_info = user.address_info;
            Log.d("User_COPY", "address_info");
        this.zip_code = user.zip_code;
            Log.d("User_COPY", "zip_code");
        this.phone = user.phone;
            Log.d("User_COPY", "phone");
        this.mobile = user.mobile;
            Log.d("User_COPY", "mobile");
        // The PIN is copied directly and does not pass through setPin, so whatever value the
        // source held, even one setPin would reject, is carried over.
        this.pin = user.pin;
            Log.d("User_COPY", "pin");
        this.discount_rate = user.discount_rate;
            Log.d("User_COPY", "discount_rate");
        this.email = user.email;
            Log.d("User_COPY", "email");
        this.enabled = user.enabled;
            Log.d("User_COPY", "enabled");
        this.tax_code = user.tax_code;
            Log.d("User_COPY", "tax_code");
        this.birth_date = user.birth_date;
            Log.d("User_COPY", "birth_date");
        this.document_type = user.document_type;
            Log.d("User_COPY", "document_type");
        this.document_number = user.document_number;
            Log.d("User_COPY", "document_number");
        this.document_expiry_date = user.document_expiry_date;
            Log.d("User_COPY", "document_expiry_date");
        this.university = user.university;
            Log.d("User_COPY", "university");
        this.domicile_town = user.domicile_town;
            Log.d("User_COPY", "domicile_town");
        this.domicile_address = user.domicile_address;
            Log.d("User_COPY", "domicile_address");
        this.domicile_address_info = user.domicile_address_info;
            Log.d("User_COPY", "domicile_address_info");
        this.domicile_zip_code = user.domicile_zip_code;
            Log.d("User_COPY", "domicile_zip_code");
        this.birth_country = user.birth_country;
            Log.d("User_COPY", "birth_country");
        this.driver_license = user.driver_license;
            Log.d("User_COPY", "driver_license");
        this.driver_license_categories = user.driver_license_categories;
            Log.d("User_COPY", "driver_license_categories");
        this.driver_license_authority = user.driver_license_authority;
            Log.d("User_COPY","driver_license_authority");
        this.driver_license_release_date = user.driver_license_release_date;
            Log.d("User_COPY","driver_license_release_date");
        this.driver_license_expire = user.driver_license_expire;
            Log.d("User_COPY", "driver_license_expire");
        this.driver_license_firstname = user.driver_license_firstname;
            Log.d("User_COPY","driver_license_firstname");
        this.driver_license_surname = user.driver_license_surname;
            Log.d("User_COPY", "driver_license_surname");
        this.driver_license_country = user.driver_license_country;
            Log.d("User_COPY", "driver_license_country");
        this.driver_license_foreign = user.driver_license_foreign;
            Log.d("User_COPY", "driver_license_foreign");
    }

    /**
     * Each optional key is tested with isNull, which is true both when the key is absent and when
     * it maps to JSON null. Missing text fields become "", missing booleans false and the discount
     * rate 0. Fields are filled in declaration order, and the first failure stops the rest.
     */
    public User(JSONObject json) throws InitFromJSONException {
        try {
            this.name = json.isNull(NAME_JSON) ? "" : json.getString(NAME_JSON);
            this.surname = json.isNull(SURNAME_JSON) ? "" : json.getString(SURNAME_JSON);
            // A missing or null gender defaults to the MALE text ("male"), not to "". A present
            // value is stored as is, even if it matches neither GENDER value.
            this.gender = json.isNull(GENDER_JSON) ? GENDER.MALE.getValue() : json.getString(GENDER_JSON);
            this.country = json.isNull(COUNTRY_JSON) ? "" : json.getString(COUNTRY_JSON);
            this.province = json.isNull(PROVINCE_JSON) ? "" : json.getString(PROVINCE_JSON);
            this.town = json.isNull(TOWN_JSON) ? "" : json.getString(TOWN_JSON);
            this.address = json.isNull(ADDRESS_JSON) ? "" : json.getString(ADDRESS_JSON);
            this.address_info = json.isNull(ADDRESS_INFO_JSON) ? "" : json.getString(ADDRESS_INFO_JSON);
            this.zip_code = json.isNull(ZIP_CODE_JSON) ? "" : json.getString(ZIP_CODE_JSON);
            this.phone = json.isNull(PHONE_JSON) ? "" : json.getString(PHONE_JSON);
            this.mobile = json.isNull(MOBILE_JSON) ? "" : json.getString(MOBILE_JSON);
            // pin is the only key read without an isNull check, so a missing or non-numeric pin
            // makes getInt throw and the whole construction fails. No four-digit check is done
            // here: a pin of 12 is stored as 12, although setPin would reject it.
            this.pin = json.getInt(PIN_JSON);
            this.discount_rate = json.isNull(DISCOUNT_RATE_JSON) ? 0 : json.getInt(DISCOUNT_RATE_JSON);
            this.email = json.isNull(EMAIL_JSON) ? "" : json.getString(EMAIL_JSON);
            // getBoolean also throws for a value that is neither a boolean nor the text "true" or
            // "false", which again ends construction through the catch below.
            this.enabled = json.isNull(ENABLED_JSON) ? false : json.getBoolean(ENABLED_JSON);
            this.tax_code = json.isNull(TAX_CODE_JSON) ? "" : json.getString(TAX_CODE_JSON);
            this.birth_date = json.isNull(BIRTH_JSON) ? "" : json.getString(BIRTH_JSON);
            this.document_type = json.isNull(DOCUMENT_TYPE_JSON) ? "" : json.getString(DOCUMENT_TYPE_JSON);
            this.document_number = json.isNull(DOCUMENT_NUMBER_JSON) ? "" : json.getString(DOCUMENT_NUMBER_JSON);
            this.document_expiry_date = json.isNull(DOCUMENT_EXP_DATE_JSON) ? "" : json.getString(DOCUMENT_EXP_DATE_JSON);
            this.university = json.isNull(UNIVERSITY_JSON) ? "" : json.getString(UNIVERSITY_JSON);
            this.domicile_town = json.isNull(DOMICILE_TOWN_JSON) ? "" : json.getString(DOMICILE_TOWN_JSON);
            this.domicile_address = json.isNull(DOMICILE_ADDRESS_JSON) ? "" : json.getString(DOMICILE_ADDRESS_JSON);
            this.domicile_address_info = json.isNull(DOMICILE_ADDRESS_INFO_JSON) ? "" : json.getString(DOMICILE_ADDRESS_INFO_JSON);
            this.domicile_zip_code = json.isNull(DOMICILE_ZIP_CODE_JSON) ? "" : json.getString(DOMICILE_ZIP_CODE_JSON);
            this.birth_country = json.isNull(BITH_COUNTRY_JSON) ? "" : json.getString(BITH_COUNTRY_JSON);
            this.driver_license = json.isNull(DRIVER_LICENSE_JSON) ? "" : json.getString(DRIVER_LICENSE_JSON);
            this.driver_license_categories = json.isNull(DRIVER_LICENSE_CATEGORIES_JSON) ? "" : json.getString(DRIVER_LICENSE_CATEGORIES_JSON);
            this.driver_license_authority = json.isNull(DRIVER_LICENSE_AUTHORITY_JSON) ? "" : json.getString(DRIVER_LICENSE_AUTHORITY_JSON);
            this.driver_license_release_date = json.isNull(DRIVER_LICENSE_RELEASE_DATE_JSON) ? "" : json.getString(DRIVER_LICENSE_RELEASE_DATE_JSON);
            this.driver_license_expire = json.isNull(DRIVER_LICENSE_EXPIRE_JSON) ? "" : json.getString(DRIVER_LICENSE_EXPIRE_JSON);
            this.driver_license_firstname = json.isNull(DRIVER_LICENSE_FIRST_NAME_JSON) ? "" : json.getString(DRIVER_LICENSE_FIRST_NAME_JSON);
            this.driver_license_surname = json.isNull(DRIVER_LICENSE_SURNAME_JSON) ? "" : json.getString(DRIVER_LICENSE_SURNAME_JSON);
            this.driver_license_country = json.isNull(DRIVER_LICENSE_COUNTRY_JSON) ? "" : json.getString(DRIVER_LICENSE_COUNTRY_JSON);
            this.driver_license_foreign = json.isNull(DRIVER_LICENSE_FOREGIN_JSON) ? false : json.getBoolean(DRIVER_LICENSE_FOREGIN_JSON);
        }
        catch (Exception e)
        {
            // Any exception, from a JSONException on a bad type to a NullPointerException on a
            // null json, is logged by message and then replaced by InitFromJSONException without
            // the original cause. The caller gets no partly filled object.
            Log.d("User-Init", "Init from json exception: " +e.getMessage());
            throw new InitFromJSONException();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getGender() {
        return gender;
    }

    /**
     * A null gender is ignored and the previous value is kept, unlike setCountry, which clears the
     * field on null.
     */
    public void setGender(GENDER gender) {
        if(gender != null) {
            this.gender = gender.getValue();
        }
    }

    public String getCountry() {
        return country;
    }

    /**
     * A null Nation sets the field to null, so toJson then leaves the country key out of its
     * output.
     */
    public void setCountry(Nation country) {
        if(country == null) {
            this.country = null;
        } else {
            this.country = country.getCode();
        }
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress_info() {
        return address_info;
    }

    public void setAddress_info(String address_info) {
        this.address_info = address_info;
    }

    public String getZip_code() {
        return zip_code;
    }

    public void setZip_code(String zip_code) {
        this.zip_code = zip_code;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getPin() {
        return pin;
    }

    /**
     * The length is taken on the int's decimal text. A PIN entered as 0123 arrives here as 123 and
     * is rejected as too short, and a negative such as -123 is rejected as too short too, so only
     * 1000 to 9999 pass as four-digit codes.
     */
    public void setPin(int pin) throws Pin_too_long_exception, Pin_Too_short_exception {
        // Trace: 1234 gives "1234", length 4, which passes. 999 gives "999", length 3, which is
        // too short. 12345 gives length 5, which is too long. -123 gives "-123", also four
        // characters, so only the pin < 0 test rejects it.
        String digits = String.valueOf(pin);
        if(digits.length() < 4 || pin < 0)
        {
            throw new Pin_Too_short_exception();
        }
        else if(digits.length() > 4)
        {
            // Any int of five or more characters, up to the ten of Integer.MAX_VALUE, ends here.
            throw new Pin_too_long_exception();
        }
        // Reached only when neither exception was thrown, so a rejected PIN leaves the previous
        // value in place.
        this.pin = pin;
    }

    public int getDiscount_rate() {
        return discount_rate;
    }

    /**
     * No range check is applied: negative values and values over 100 are stored unchanged.
     */
    public void setDiscount_rate(int discount_rate) {
        this.discount_rate = discount_rate;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTax_code() {
        return tax_code;
    }

    public void setTax_code(String tax_code) {
        this.tax_code = tax_code;
    }

    public String getBirth_date() {
        return birth_date;
    }

    public void setBirth_date(String birth_date) {
        this.birth_date = birth_date;
    }

    public String getDocument_type() {
        return document_type;
    }

    public void setDocument_type(String document_type) {
        this.document_type = document_type;
    }

    public String getDocument_number() {
        return document_number;
    }

    public void setDocument_number(String document_number) {
        this.document_number = document_number;
    }

    public String getDocument_expiry_date() {
        return document_expiry_date;
    }

    public void setDocument_expiry_date(String document_expiry_date) {
        this.document_expiry_date = document_expiry_date;
    }

    public String getUniversity() {
        return university;
    }

    /**
     * A null University is ignored and the previous name is kept. Only the name is stored, so
     * other University data is not held here.
     */
    public void setUniversity(University university) {
        if(university != null) {
            this.university = university.getName();
        }

    }

    public String getDomicile_town() {
        return domicile_town;
    }

    public void setDomicile_town(String domicile_town) {
        this.domicile_town = domicile_town;
    }

    public String getDomicile_address() {
        return domicile_address;
    }

    public void setDomicile_address(String domicile_address) {
        this.domicile_address = domicile_address;
    }

    public String getDomicile_address_info() {
        return domicile_address_info;
    }

    public void setDomicile_address_info(String domicile_address_info) {
        this.domicile_address_info = domicile_address_info;
    }

    public String getDomicile_zip_code() {
        return domicile_zip_code;
    }

    public void setDomicile_zip_code(String domicile_zip_code) {
        this.domicile_zip_code = domicile_zip_code;
    }

    public String getBirth_country() {
        return birth_country;
    }

    /**
     * Behaves like setCountry: null clears the field, otherwise the Nation code is stored.
     */
    public void setBirth_country(Nation birth_country) {
        if(birth_country == null) {
            this.birth_country = null;
        } else {
            this.birth_country = birth_country.getCode();
        }

    }

    public String getDriver_license() {
        return driver_license;
    }

    public void setDriver_license(String driver_license) {
        this.driver_license = driver_license;
    }

    public String getDriver_license_categories() {
        return driver_license_categories;
    }

    public void setDriver_license_categories(String driver_license_categories) {
        this.driver_license_categories = driver_license_categories;
    }

    public String getDriver_license_authority() {
        return driver_license_authority;
    }

    public void setDriver_license_authority(String driver_license_authority) {
        this.driver_license_authority = driver_license_authority;
    }

    public String getDriver_license_release_date() {
        return driver_license_release_date;
    }

    public void setDriver_license_release_date(String driver_license_release_date) {
        this.driver_license_release_date = driver_license_release_date;
    }

    public String getDriver_license_expire() {
        return driver_license_expire;
    }

    public void setDriver_license_expire(String driver_license_expire) {
        this.driver_license_expire = driver_license_expire;
    }

    public String getDriver_license_firstname() {
        return driver_license_firstname;
    }

    public void setDriver_license_firstname(String driver_license_firstname) {
        this.driver_license_firstname = driver_license_firstname;
    }

    public String getDriver_license_surname() {
        return driver_license_surname;
    }

    public void setDriver_license_surname(String driver_license_surname) {
        this.driver_license_surname = driver_license_surname;
    }

    public String getDriver_license_country() {
        return driver_license_country;
    }

    public void setDriver_license_country(String driver_license_country) {
        this.driver_license_country = driver_license_country;
    }

    public boolean isDriver_license_foreign() {
        return driver_license_foreign;
    }

    public void setDriver_license_foreign(boolean driver_license_foreign) {
        this.driver_license_foreign = driver_license_foreign;
    }

    /**
     * String concatenation turns a null part into the text "null". For example, name "A" with
     * surname null gives "A null", and an empty User gives "null null".
     */
    public String get_complete_name()
    {
        return name + " " + surname;
    }

    /**
     * Writes 23 keys. The pin, discount_rate, enabled and all driver-licence keys are left out.
     * Because the JSON constructor requires a pin key, this output cannot be passed back to that
     * constructor as it stands.
     */
    @Override
    public JSONObject toJson() throws JSONException
    {
        try {
            JSONObject json_data = new JSONObject();
            // A null field is passed to put as null, and JSONObject.put removes the key for a null
            // value. A null field is therefore absent from the output rather than written as JSON
            // null, and the JSON constructor would read it back as "".
            json_data.put(NAME_JSON, name == null ? null : name);
            json_data.put(SURNAME_JSON, surname == null ? null : surname);
            json_data.put(GENDER_JSON, gender == null ? null : gender);
            json_data.put(COUNTRY_JSON, country == null ? null : country);
            json_data.put(PROVINCE_JSON, province == null ? null : province);
            json_data.put(TOWN_JSON, town == null ? null : town);
            json_data.put(ADDRESS_JSON, address == null ? null : address);
            json_data.put(ADDRESS_INFO_JSON, address_info == null ? null : address_info);
            json_data.put(ZIP_CODE_JSON, zip_code == null ? null : zip_code);
            json_data.put(PHONE_JSON, phone == null ? null : phone);
            json_data.put(MOBILE_JSON, mobile == null ? null : mobile);
            json_data.put(EMAIL_JSON, email == null ? null : email);
            json_data.put(TAX_CODE_JSON, tax_code == null ? null : tax_code);
            json_data.put(BIRTH_JSON, birth_date == null ? null : birth_date);
            json_data.put(DOCUMENT_TYPE_JSON, document_type == null ? null : document_type);
            json_data.put(DOCUMENT_NUMBER_JSON, document_number == null ? null : document_number);
            json_data.put(DOCUMENT_EXP_DATE_JSON, document_expiry_date == null ? null : document_expiry_date);
            json_data.put(UNIVERSITY_JSON, university == null ? null : university);
            json_data.put(DOMICILE_TOWN_JSON, domicile_town == null ? null : domicile_town);
            json_data.put(DOMICILE_ADDRESS_JSON, domicile_address == null ? null : domicile_address);
            json_data.put(DOMICILE_ADDRESS_INFO_JSON, domicile_address_info == null ? null : domicile_address_info);
            json_data.put(DOMICILE_ZIP_CODE_JSON, domicile_zip_code == null ? null : domicile_zip_code);
            json_data.put(BITH_COUNTRY_JSON, birth_country == null ? null : birth_country);

            // We don't send driver license fields

            return json_data;
        }
        catch (Exception e)
        {
            // Any exception is logged and null is returned instead of being thrown, so callers
            // must check for a null result as well as for JSONException.
            Log.d("User", "Exception while generating to Json");
            return null;
        }
    }

    /**
     * Any User, subclasses included, passes the instanceof test. All 35 fields are compared, and
     * the chain stops at the first mismatch. Null and "" count as different, so an empty User does
     * not equal one built from JSON with the same keys missing.
     */
    @Override
    public boolean equals(Object o)
    {
        if(o == null) return false;
        if(!(o instanceof User)) return false;
        User other = (User) o;
        boolean result =
                compareString(this.name, other.name) &&
                compareString(this.surname, other.surname) &&
                compareString(this.gender, other.gender) &&
                compareString(this.country, other.country) &&
                compareString(this.province, other.province) &&
                compareString(this.town, other.town) &&
                compareString(this.address, other.address) &&
                compareString(this.address_info, other.address_info) &&
                compareString(this.zip_code, other.zip_code) &&
                compareString(this.phone, other.phone) &&
                compareString(this.mobile, other.mobile) &&
                this.pin == other.pin &&
                this.discount_rate == other.discount_rate &&
                compareString(this.email, other.email) &&
                this.enabled == other.enabled &&
                compareString(tax_code, other.tax_code) &&
                compareString(birth_date, other.birth_date) &&
                compareString(document_type, other.document_type) &&
                compareString(document_number, other.document_number) &&
                compareString(document_expiry_date, other.document_expiry_date) &&
                compareString(university, other.university) &&
                compareString(domicile_town, other.domicile_town) &&
                compareString(domicile_address, other.domicile_address) &&
                compareString(domicile_address_info, other.domicile_address_info) &&
                compareString(domicile_zip_code, other.domicile_zip_code) &&
                compareString(birth_country, other.birth_country) &&
                compareString(driver_license, other.driver_license) &&
                compareString(driver_license_categories, other.driver_license_categories) &&
                compareString(driver_license_authority, other.driver_license_authority) &&
                compareString(driver_license_release_date, other.driver_license_release_date) &&
                compareString(driver_license_expire, other.driver_license_expire) &&
                compareString(driver_license_firstname, other.driver_license_firstname) &&
                compareString(driver_license_surname, other.driver_license_surname) &&
                compareString(driver_license_country, other.driver_license_country) &&
                this.driver_license_foreign == other.driver_license_foreign;
        // Logs the outcome on every call, so equality checks made by collections also produce log
        // lines.
        Log.d("User", result == true ? "Equals" : "Not Equals");
        return result;
    }

    /**
     * Built from fields that equals compares, so equal users give equal hashes.
     */
    @Override
    public int hashCode()
    {
        // Objects.hash accepts null elements. Users that differ only in fields other than name,
        // surname and email share a hash value but are still unequal.
        return Objects.hash(name, surname, email);
    }

    /**
     * Returns true when both are null and false when only one is. Otherwise String.equals decides,
     * so the comparison is case-sensitive and "" does not equal null.
     */
    private Boolean compareString(String first, String second)
    {
        if(first == null || second == null)
        {
            // In this branch at least one argument is null, so the reference test is true only
            // when both are null.
            if(first == second)
                return true;
            else
                return false;
        }
        else
        {
            return first.equals(second);
        }
    }
}
