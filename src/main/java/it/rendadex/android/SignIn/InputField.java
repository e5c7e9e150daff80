/*
 * Plain holder for one form field: its order number, its NAME key, display texts, input kind,
 * whether it is required, whether it has been filled, and the section it sits in. Every value
 * comes from the constructor, and all of them except section can be replaced through setters.
 */
package it.rendadex.android.SignIn;

public class InputField {

    /**
     * Input kind of the field, read back through getField_type and replaceable through
     * setField_type.
     */
    public enum FIELD_TYPE{DATE,TEXT,NUMBER,CHECK_BOX,EMAIL,PASSWORD,GENDER,STATE,TAX_CODE,DOCUMENT_TYPE,UNIVERSITY,AUTORITY_DRIVER_LICENSE,DRIVER_LICENSE_TYPE,PRIVACY_CHECKBOX}
    /**
     * Set only by the constructor. No setter exists, so a field cannot change section after it is
     * created.
     */
    private int section;
    /**
     * Order number supplied by the caller. The class itself does not check it for uniqueness or
     * range.
     */
    private int number_progressive;
    /**
     * Key naming which form value the field stands for, returned by getName.
     */
    public enum NAME {EMAIL,REPEAT_EMAIL,PASSWORD,REPEAT_PASSWORD,PIN,GENDER,NAME,SURNAME,BIRTH_DATE,BORN_STATE,TAX_CODE,MOBILE_PHONE,PHONE,DOCUMENT_TYPE,DOCUMENT_NUMBER,DOCUMENT_EXPIRY_DATE,UNIVERSITY_STUDENT,RESIDENCE_ADDRESS,RESIDENCE_CAP,RESIDENCE_CITY,RESIDENCE_ADDITIONAL_INFO,ZONE_EQUAL_ADDRESS,ZONE_CITY,ZONE_ADDRESS,ZONE_ADDITIONAL_INFO,ZONE_CAP,PROMO_CODE,PRIVACY_1,PRIVACY_2,CONDITIONS_1,CONDITIONS_2,DRIVER_LICENSE_NUMBER,DIRIVER_LICENSE_AUTORITY,DRIVER_LICENSE_RELEASE_DATE,DRIVER_LICENSE_EXP_DATE,DRIVER_LICENSE_NAME,DRIVER_LICENSE_SURNAME,FOREGIN,DRIVER_LICENSE_TYPE}
    private NAME name;
    private String description;
    private String title;
    private String placeholder;
    private boolean required;
    /**
     * Starts from the constructor argument and changes only through setFilled.
     */
    private boolean filled;


    private FIELD_TYPE field_type;

    /**
     * Arguments do not follow the field declaration order: field_type comes before required and
     * filled, and section comes last.
     */
    public InputField(int number_progressive,NAME name, String title, String description, String placeholder, FIELD_TYPE field_type, boolean required,boolean filled,int section) {
        // The assignments follow the argument order. A caller that swaps the required and filled
        // booleans still compiles, but the two flags are then stored crosswise.
        this.number_progressive = number_progressive;
        this.name = name;
        this.title = title;
        this.description = description;
        this.placeholder = placeholder;
        this.field_type = field_type;
        this.required = required;
        this.filled=filled;
        this.section=section;
    }

    public boolean isFilled() {
        return filled;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getNumber_progressive() {
        return number_progressive;
    }

    public void setNumber_progressive(int number_progressive) {
        this.number_progressive = number_progressive;
    }

    public NAME getName() {
        return name;
    }

    public void setName(NAME name) {
        this.name = name;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public int getSection() {
        return section;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public FIELD_TYPE getField_type() {
        return field_type;
    }

    public void setField_type(FIELD_TYPE field_type) {
        this.field_type = field_type;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
