/*
 * Validates one profile value against the rules for its JSON key, through a single shared
 * instance. check_Attribute converts the value to a String, or passes an int for the PIN, and
 * dispatches to one private helper per key. Each helper checks for null first, then minimum
 * length, then maximum length. The first rule that fails picks which of the three exceptions is
 * thrown. Email and phone values also get a format check, and a value that passes every rule
 * returns normally.
 */
package it.rendadex.android.profileInfo;

import android.util.Log;
import android.util.Patterns;

import java.util.Objects;

public class ProfileInfoChecker {


    /**
     * Set on the first call to getShared and reused after that.
     */
    private static ProfileInfoChecker shared;

    /**
     * Minimum length for names, email, phones, home address fields, zip code, town, province and
     * tax code.
     */
    private final int MINIMUN_CHAR_STANDARD = 2;
    /**
     * Minimum for document and domicile fields, so any non-empty string passes.
     */
    private final int MINIMUN_CHAR_DOCUMENTS= 1;


    private final int MAX_CHAR_STANDARD = 255;
    /**
     * Fifteen characters stay below the digit count of Long.MAX_VALUE, so a value that passes this
     * check cannot overflow Long.parseLong.
     */
    private final int MAX_CHAR_NUMBER = 15; //for phone, mobile..

    /**
     * Only the length is limited; letters and spaces are allowed.
     */
    private final int MAX_CHAR_ZIPCODE = 10;
    /**
     * Applies to the length of the PIN's decimal form. So 1000 to 9999 pass, while a negative such
     * as -123 is refused as a wrong value.
     */
    private final int PIN_EXACT_LENGTH = 4;


    private ProfileInfoChecker() {
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static ProfileInfoChecker getShared() {
        if (shared == null) {
            shared = new ProfileInfoChecker();
        }
        return shared;
    }


    /**
     * Objects.toString keeps a null val null, so the helpers' null checks report it. PIN needs an
     * Integer val, because the cast throws on any other type or on null. Keys without a case are
     * accepted unchecked, and a null jsonName throws NullPointerException at the switch.
     */
    public void check_Attribute(ProfileInfoAdapter.ProfileItem.JsonEditedName jsonName, Object val) throws ParameterValueException,
            Parameter_too_short_exception,
            Parameter_too_long_exception,
            Email_not_valid_exception {

        switch (jsonName) {

            case NAME:
                check_Name(Objects.toString(val, null));
                break;
            case SURNAME:
                check_surname(Objects.toString(val, null));
                break;
            case EMAIL:
                valid_email(Objects.toString(val, null));
                break;
            // MOBILE and PHONE share one rule set.
            case MOBILE:
                check_mobile_or_phone(Objects.toString(val, null));
                break;
            case PHONE:
                check_mobile_or_phone(Objects.toString(val, null));
                break;
            case ADDRESS:
                check_address(Objects.toString(val, null));
                break;
            case ADDRESS_INFO:
                check_address_info(Objects.toString(val, null));
                break;
            case ZIP_CODE:
                check_zip_code(Objects.toString(val, null));
                break;
            case TOWN:
                check_town(Objects.toString(val, null));
                break;
            case PROVINCE:
                check_province(Objects.toString(val, null));
                break;
            case PIN:
                check_pin((int) val);
                break;
            case TAX_CODE:
                check_tax_code(Objects.toString(val, null));
                break;
            case DOCUMENT_TYPE:
                check_document_type(Objects.toString(val, null));
                break;
            case DOCUMENT_NUMBER:
                check_document_number(Objects.toString(val, null));
                break;
            case DOMICILE_TOWN:
                check_domicile_town(Objects.toString(val, null));
                break;
            case DOMICILE_ADDRESS_INFO:
                check_domicile_address_info(Objects.toString(val, null));
                break;
            case DOMICILE_ZIP_CODE:
                check_domicile_zip_code(Objects.toString(val, null));
                break;
        }


    }

    /**
     * The null check comes first so the length calls cannot throw. For example, "A" is too short
     * and a 256-character name is too long.
     */
    private void check_Name(String name) throws ParameterValueException, Parameter_too_short_exception, Parameter_too_long_exception {

        if (name == null) throw new ParameterValueException();
        if (name.length()<MINIMUN_CHAR_STANDARD) throw new Parameter_too_short_exception();
        if (name.length()>MAX_CHAR_STANDARD) throw new Parameter_too_long_exception();

    }

    private void check_surname(String surname) throws ParameterValueException, Parameter_too_short_exception, Parameter_too_long_exception {

        if (surname == null) throw new ParameterValueException();
        if (surname.length()<MINIMUN_CHAR_STANDARD) throw new Parameter_too_short_exception();
        if (surname.length()>MAX_CHAR_STANDARD) throw new Parameter_too_long_exception();


    }

    /**
     * The length checks run before the pattern, so "a" raises too short rather than not valid. The
     * pattern is the Android platform's Patterns.EMAIL_ADDRESS.
     */
    private void valid_email(String email) throws ParameterValueException, Parameter_too_long_exception, Email_not_valid_exception, Parameter_too_short_exception {

        if (email == null) throw new ParameterValueException();
        if (email.length()<MINIMUN_CHAR_STANDARD) throw new Parameter_too_short_exception();
        if (email.length()>MAX_CHAR_STANDARD) throw new Parameter_too_long_exception();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) throw new Email_not_valid_exception();


    }

    /**
     * The value must be 2 to 15 characters and parse as a long. parseLong accepts a leading plus
     * or minus sign, so "+393331234567" passes, while "333 1234567" with a space fails.
     */
    private void check_mobile_or_phone(String mobile) throws ParameterValueException, Parameter_too_short_exception, Parameter_too_long_exception {

        if (mobile == null) throw new ParameterValueException();
        if (mobile.length()<MINIMUN_CHAR_STANDARD) throw new Parameter_too_short_exception();
        if (mobile.length()>MAX_CHAR_NUMBER) throw new Parameter_too_long_exception();

        try {
            Long.parseLong(mobile);
        }
        catch (Exception e) {
            // The failure is printed and logged with the rejected value, then reported as
            // ParameterValueException without the original cause attached.
            e.printStackTrace();
            Log.d("InfoCheccker", "Failed to convert: "+mobile);
            throw new ParameterValueException();
        }
    }


    /**
     * Only the length is checked: 2 to 255 characters.
     */
    private void check_address(String address) throws ParameterValueException, Parameter_too_short_exception, Parameter_too_long_exception {

        if (address == null) throw new ParameterValueException();
        if (address.length()<MINIMUN_CHAR_STANDARD) throw new Parameter_too_short_exception();
        if (address.length()>MAX_CHAR_STANDARD) throw new Parameter_too_long_exception();


    }

    private void check_address_info(String address_info) throws ParameterValueException, Parameter_too_short_exception, Parameter_too_long_exception {

        if (address_info == null) throw new ParameterValueException();
        if (address_info.length()<MINIMUN_CHAR_STANDARD) throw new Parameter_too_short_exception();
        if (address_info.length()>MAX_CHAR_STANDARD) throw new Parameter_too_long_exception();


    }

    /**
     * Only the length is checked, 2 to 10, so "AB-12 C" passes.
     */
    private void check_zip_code(String zip_code) throws ParameterValueException, Parameter_too_short_exception, Parameter_too_long_exception {

        if (zip_code == null) throw new ParameterValueException();
        if (zip_code.length()<MINIMUN_CHAR_STANDARD) throw new Parameter_too_short_exception();
        if (zip_code.length()>MAX_CHAR_ZIPCODE) throw new Parameter_too_long_exception();


    }

    private void check_town(String town) throws ParameterValueException, Parameter_too_short_exception, Parameter_too_long_exception {

        if (town == null) throw new ParameterValueException();
        if (town.length()<MINIMUN_CHAR_STANDARD) throw new Parameter_too_short_exception();
        if (town.length()>MAX_CHAR_STANDARD) throw new Parameter_too_long_exception();


    }

    private void check_province(String province) throws ParameterValueException, Parameter_too_short_exception, Parameter_too_long_exception {

        if (province == null) throw new ParameterValueException();
        if (province.length()<MINIMUN_CHAR_STANDARD) throw new Parameter_too_short_exception();
        if (province.length()>MAX_CHAR_STANDARD) throw new Parameter_too_long_exception();


    }

    /**
     * An int cannot keep leading zeros, so a PIN typed as 0123 arrives as 123 and is too short.
     * 10000 has five digits and is too long.
     */
    private void check_pin(int pin) throws ParameterValueException, Parameter_too_short_exception, Parameter_too_long_exception {

        String pin_digits = String.valueOf(pin);

        if (pin < 0) throw new ParameterValueException();
        if (pin_digits.length()<PIN_EXACT_LENGTH) throw new Parameter_too_short_exception();
        if (pin_digits.length()>PIN_EXACT_LENGTH) throw new Parameter_too_long_exception();


    }
    /**
     * Length-only check from 2 to 255, with no format rule.
     */
    private void check_tax_code(String tax_code) throws ParameterValueException, Parameter_too_short_exception, Parameter_too_long_exception {

        if (tax_code == null) throw new ParameterValueException();
        if (tax_code.length()<MINIMUN_CHAR_STANDARD) throw new Parameter_too_short_exception();
        if (tax_code.length()>MAX_CHAR_STANDARD) throw new Parameter_too_long_exception();


    }

    /**
     * The minimum is one, so only the empty string fails as too short.
     */
    private void check_document_type(String document_type) throws ParameterValueException, Parameter_too_short_exception, Parameter_too_long_exception {

        if (document_type == null) throw new ParameterValueException();
        if (document_type.length()<MINIMUN_CHAR_DOCUMENTS) throw new Parameter_too_short_exception();
        if (document_type.length()>MAX_CHAR_STANDARD) throw new Parameter_too_long_exception();


    }

    private void check_document_number(String document_number) throws ParameterValueException, Parameter_too_short_exception, Parameter_too_long_exception {

        if (document_number == null) throw new ParameterValueException();
        if (document_number.length()<MINIMUN_CHAR_DOCUMENTS) throw new Parameter_too_short_exception();
        if (document_number.length()>MAX_CHAR_STANDARD) throw new Parameter_too_long_exception();


    }

    /**
     * The domicile helpers use a minimum of 1, while the home address helpers use 2. So "X" passes
     * here but would fail check_town.
     */
    private void check_domicile_town(String domicile_town) throws ParameterValueException, Parameter_too_short_exception, Parameter_too_long_exception {

        if (domicile_town == null) throw new ParameterValueException();
        if (domicile_town.length()<MINIMUN_CHAR_DOCUMENTS) throw new Parameter_too_short_exception();
        if (domicile_town.length()>MAX_CHAR_STANDARD) throw new Parameter_too_long_exception();


    }

    /**
     * Same rule as the other domicile fields: 1 to 255 characters.
     */
    private void check_domicile_address(String domicile_address) throws ParameterValueException, Parameter_too_short_exception, Parameter_too_long_exception {

        if (domicile_address == null) throw new ParameterValueException();
        if (domicile_address.length()<MINIMUN_CHAR_DOCUMENTS) throw new Parameter_too_short_exception();
        if (domicile_address.length()>MAX_CHAR_STANDARD) throw new Parameter_too_long_exception();


    }

    private void check_domicile_address_info(String domicile_address_info) throws ParameterValueException, Parameter_too_short_exception, Parameter_too_long_exception {

        if (domicile_address_info == null) throw new ParameterValueException();
        if (domicile_address_info.length()<MINIMUN_CHAR_DOCUMENTS) throw new Parameter_too_short_exception();
        if (domicile_address_info.length()>MAX_CHAR_STANDARD) throw new Parameter_too_long_exception();


    }

    private void check_domicile_zip_code(String domicile_zip_code) throws ParameterValueException, Parameter_too_short_exception, Parameter_too_long_exception {

        if (domicile_zip_code == null) throw new ParameterValueException();
        if (domicile_zip_code.length()<MINIMUN_CHAR_DOCUMENTS) throw new Parameter_too_short_exception();
        if (domicile_zip_code.length()>MAX_CHAR_STANDARD) throw new Parameter_too_long_exception();


    }

    /**
     * Length-only check from 1 to 255 characters.
     */
    private void check_country_code(String country_code) throws ParameterValueException, Parameter_too_short_exception, Parameter_too_long_exception {

        if (country_code == null) throw new ParameterValueException();
        if (country_code.length()<MINIMUN_CHAR_DOCUMENTS) throw new Parameter_too_short_exception();
        if (country_code.length()>MAX_CHAR_STANDARD) throw new Parameter_too_long_exception();


    }

    /**
     * Length-only check from 1 to 255 characters.
     */
    private void check_birth_country_codee(String birth_country_code) throws ParameterValueException, Parameter_too_short_exception, Parameter_too_long_exception {

        if (birth_country_code == null) throw new ParameterValueException();
        if (birth_country_code.length()<MINIMUN_CHAR_DOCUMENTS) throw new Parameter_too_short_exception();
        if (birth_country_code.length()>MAX_CHAR_STANDARD) throw new Parameter_too_long_exception();


    }
}
