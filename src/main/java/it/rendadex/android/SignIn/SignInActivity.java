/*
 * Runs a multi-step sign-up form: populate_and_reset_fields builds an ordered list of InputField
 * steps, each tagged with a section from 0 to 4, and currentIdx points at the step on screen.
 * updateUIWithCurrentValue redraws the title, hint, section progress and section labels, then
 * retriveFromUser shows a text box, a picker button or a checkbox and reloads any value already
 * stored in new_user. Input arrives through confirmAction for text steps, the showPicker and
 * showDatePicker callbacks for choice and date steps, and onCheckedChanged for checkbox steps, and
 * each of these paths ends by marking the step filled and incrementing currentIdx. The nation and
 * university lists used by the pickers are fetched from the server in onCreate.
 */
package it.rendadex.android.SignIn;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import helper.AlertManager;
import helper.LoaderManager;
import helper.RedoDialog;
import helper.TImeHelper;
import helper.currentSession.CurrentUsage;

import it.rendadex.android.R;
import it.rendadex.android.login_signup.LoginActivity;
import it.rendadex.android.profileInfo.Profile_Picker_Dialog;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import rendadex.entities.Autority;
import rendadex.entities.Nation;
import rendadex.entities.NewUser;
import rendadex.entities.University;
import rendadex.entities.User;
import rendadex.entities.exceptions.Pin_Too_short_exception;
import rendadex.entities.exceptions.Pin_too_long_exception;

/**
 * Step-by-step sign-up wizard. It shows one InputField at a time from fields, writes each accepted
 * value into new_user and moves currentIdx forward. Text steps advance through confirmAction,
 * picker steps through the picker callbacks, and the checkbox steps through onCheckedChanged.
 */
public class SignInActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * The one text box shared by every text step; retriveFromUser overwrites it on each step
     * change and confirmAction reads it, so its content always belongs to the step at currentIdx.
     */
    private EditText inputText;
    private TextView infoText;
    /**
     * Cleared at the start of each confirmAction and set with a validation message when a step is
     * rejected, in which case currentIdx does not move.
     */
    private TextView errorText;

    private Button confirmButton;
    private ImageButton prevButton;

    /**
     * Shows the percentage of filled steps in the current section only, as computed by
     * getPercentuageCurrentSection, so it can fall back when a new section begins.
     */
    private ProgressBar progress;

    /**
     * Shown instead of the text box for picker and date steps; openPickerAction chooses which
     * picker to open from the current step, and the button text shows either the prompt or a
     * stored choice.
     */
    private Button openPickerButton;

    /**
     * One label per section, from 0 to 4; updateMacroUI paints the labels up to and including the
     * current section black and the rest grey.
     */
    private Button macro1,macro2,macro3,macro4,macro5;

    /**
     * Shared by the FOREGIN step and the four consent steps. This activity is its change listener,
     * so any change of its checked state advances the wizard unless the listener is detached
     * first, as retriveFromUser does.
     */
    private CheckBox checkBox;

    /**
     * Collects every accepted value; reset_all replaces it with a fresh object, and backAction
     * leaves it behind when the activity finishes.
     */
    private NewUser new_user;

    /**
     * Ordered steps of the wizard; each is built with fields.size() as its first argument, so that
     * value matches its position in this list.
     */
    private ArrayList<InputField> fields;
    /**
     * Index into fields of the step on screen; only prevAction decreases it, and only while it is
     * above 0.
     */
    private int currentIdx = 0;

    /**
     * Stay null until the onSuccess callback in retriveListValues assigns them; openPickerAction
     * reads the sizes of allNations and allUniversities to build the BORN_STATE and
     * UNIVERSITY_STUDENT pickers.
     */
    private ArrayList<Nation> allNations;
    private ArrayList<Autority> allAuthorities;
    private ArrayList<University> allUniversities;
    /**
     * Rebuilt on each successful load from the two localized gender labels.
     */
    private ArrayList<String> genders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        // Runs before the views are looked up so that fields and new_user exist by the time
        // onResume calls updateUIWithCurrentValue, which reads fields.get(currentIdx).
        reset_all();

        inputText = findViewById(R.id.inputEditText);
        infoText = findViewById(R.id.infoLabel);
        errorText = findViewById(R.id.errorLabel);
        confirmButton = findViewById(R.id.confirmButton);
        prevButton = findViewById(R.id.prevButton);
        progress = findViewById(R.id.signin_progress);
        openPickerButton = findViewById(R.id.openPickerButton);
        checkBox = findViewById(R.id.checkBox);
        // Registered here for the first time; retriveFromUser detaches and reattaches it on every
        // redraw.
        checkBox.setOnCheckedChangeListener(this);

        macro1 = findViewById(R.id.macro1);
        macro2 = findViewById(R.id.macro2);
        macro3 = findViewById(R.id.macro3);
        macro4 = findViewById(R.id.macro4);
        macro5 = findViewById(R.id.macro5);

        // Starts the server request behind a loading dialog; the first step is drawn later, in
        // onResume.
        retriveListValues();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the current step on the first start and again whenever the activity returns to
        // the foreground, reloading the shown value from new_user.
        updateUIWithCurrentValue();
    }

    // Load nations, authorities and universities for the pickers
    private void retriveListValues() {
        String loader_title = getResources().getString(R.string.damages_loader_title);
        String loader_msg = getResources().getString(R.string.signin_loader_msg);
        // onSuccess is the only callback below that dismisses this dialog; the error paths show a
        // retry dialog instead.
        LoaderManager.showLoadingDialog(this, loader_title, loader_msg);

        // Captured because inside the anonymous handler classes below, this refers to the handler
        // object rather than the activity.
        final Context ctx = this;

        CurrentUsage.getShared().get_univerity_autority_and_state_list(this, new CurrentUsage.NewUSerInfoHandler() {
            @Override
            public void onSuccess(ArrayList<Nation> states, ArrayList<Autority> autorities, ArrayList<University> universities) {
                // The three lists are replaced together, so after a retry the pickers see only the
                // latest server response.
                allNations = states;
                allAuthorities = autorities;
                allUniversities = universities;
                genders = new ArrayList<String>();
                genders.add(getResources().getString(R.string.edit_info_man));
                genders.add(getResources().getString(R.string.edit_info_woman));

                LoaderManager.dismissLoadingDialog();
            }

            @Override
            public void onError() {
                String error_msg = getResources().getString(R.string.redo_msg_generic_error);
                // Choosing to repeat calls retriveListValues again, which shows a new loader and
                // repeats the whole request for all three lists.
                RedoDialog.show_redo_dialog(ctx, error_msg, new RedoDialog.Redo_Handler() {
                    @Override
                    public void repeat_button_clicked() {
                        retriveListValues();
                    }
                }, false);
            }

            @Override
            public void onNetworkError() {
                // Same retry flow as onError, differing only in the message, which names a network
                // problem.
                String error_msg = getResources().getString(R.string.redo_msg_network_error);
                RedoDialog.show_redo_dialog(ctx, error_msg, new RedoDialog.Redo_Handler() {
                    @Override
                    public void repeat_button_clicked() {
                        retriveListValues();
                    }
                }, false);
            }
        });
    }

    /**
     * Order matters: the title, hint and progress come from the step at currentIdx, and
     * retriveFromUser runs last so that it decides which input control is visible. currentIdx must
     * be a valid index into fields.
     */
    private void updateUIWithCurrentValue() {
        InputField current_input = fields.get(currentIdx);
        infoText.setText(current_input.getTitle());
        inputText.setHint(current_input.getPlaceholder());
        // For example, with section 0 holding eight steps of which two are filled, the bar shows
        // (2 * 100) / 8 = 25.
        progress.setProgress(getPercentuageCurrentSection());
        updateMacroUI();
        retriveFromUser();
    }

    private void updateMacroUI() {
        // A section outside 0 to 4 matches no case and leaves the label colors as they were.
        InputField current_field = fields.get(currentIdx);

        int colorBlack = Color.parseColor("#000000");
        int colorGrey = Color.parseColor("#a1a1a1");

        // For example, a step in section 2 turns macro1, macro2 and macro3 black and leaves macro4
        // and macro5 grey.
        switch (current_field.getSection()) {
            case 0:
                macro1.setTextColor(colorBlack);
                macro2.setTextColor(colorGrey);
                macro3.setTextColor(colorGrey);
                macro4.setTextColor(colorGrey);
                macro5.setTextColor(colorGrey);
                break;
            case 1:
                macro1.setTextColor(colorBlack);
                macro2.setTextColor(colorBlack);
                macro3.setTextColor(colorGrey);
                macro4.setTextColor(colorGrey);
                macro5.setTextColor(colorGrey);
                break;
            case 2:
                macro1.setTextColor(colorBlack);
                macro2.setTextColor(colorBlack);
                macro3.setTextColor(colorBlack);
                macro4.setTextColor(colorGrey);
                macro5.setTextColor(colorGrey);
                break;
            case 3:
                macro1.setTextColor(colorBlack);
                macro2.setTextColor(colorBlack);
                macro3.setTextColor(colorBlack);
                macro4.setTextColor(colorBlack);
                macro5.setTextColor(colorGrey);
                break;
            case 4:
                macro1.setTextColor(colorBlack);
                macro2.setTextColor(colorBlack);
                macro3.setTextColor(colorBlack);
                macro4.setTextColor(colorBlack);
                macro5.setTextColor(colorBlack);
                break;
        }
    }

    /**
     * Prepares the controls for the step at currentIdx. It first restores the default layout (text
     * box and confirm button visible, picker button and checkbox hidden), then each case hides or
     * shows controls and copies the matching value from new_user into them.
     */
    private void retriveFromUser() {

        InputField inputField = fields.get(currentIdx);

        // Cleared first so that steps with no case below, such as ZONE_EQUAL_ADDRESS, start empty.
        inputText.setText("");

        inputText.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        openPickerButton.setVisibility(View.INVISIBLE);
        checkBox.setVisibility(View.INVISIBLE);
        // Resets the picker button to the prompt; only GENDER and BIRTH_DATE put a stored value
        // back below, so the other picker steps always show the prompt when revisited.
        openPickerButton.setText(getResources().getText(R.string.tap_to_choose));
        // Detached until the end of this method, so that setting the checkbox below does not
        // fill and skip the step being shown.
        checkBox.setOnCheckedChangeListener(null);


        switch (inputField.getName()) {
            case PIN:
                String pin = "";
                // The PIN is held as an int, and 0 is treated as not set, so a first visit shows
                // an empty box rather than "0".
                if (new_user.getPin() != 0) {
                    pin = Integer.toString(new_user.getPin());
                }
                inputText.setText(pin);
            break;

            case NAME:
                // Each text step follows this pattern: a null field in new_user becomes an empty
                // box, otherwise the stored text is shown for editing.
                String name = new_user.getName() == null ? "" : new_user.getName();
                inputText.setText(name);
            break;

            case EMAIL:
                String email = new_user.getEmail() == null ? "" : new_user.getEmail();
                inputText.setText(email);
            break;

            case PHONE:
                String phone = new_user.getPhone() == null ? "" :new_user.getPhone();
                inputText.setText(phone);
            break;

            case GENDER:
                inputText.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                openPickerButton.setVisibility(View.VISIBLE);
                // Shows the stored gender value on the button as new_user returns it.
                if (new_user.getGender() != null) {
                    String genderName = new_user.getGender();
                    openPickerButton.setText(genderName);
                }
            break;

            case FOREGIN:
                inputText.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                openPickerButton.setVisibility(View.INVISIBLE);
                checkBox.setVisibility(View.VISIBLE);

                checkBox.setText("Foreign");
                // Restores the stored flag while the listener is detached. The confirm button
                // stays visible here, so the step can also be passed without touching the box:
                // confirmAction skips its empty check because the text box is hidden.
                checkBox.setChecked(new_user.isForegin());
            break;

            case PRIVACY_1:
            case PRIVACY_2:
            case CONDITIONS_1:
            case CONDITIONS_2:
                // Consent is given by ticking the box, which advances through onCheckedChanged.
                inputText.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                checkBox.setVisibility(View.VISIBLE);

                checkBox.setText(inputField.getDescription());
                // Consent boxes always start unchecked, so stepping back and forward again asks
                // for each consent a second time.
                checkBox.setChecked(false);
            break;

            case SURNAME:
                String surname = new_user.getSurname() == null ? "" : new_user.getSurname();
                inputText.setText(surname);
            break;

            case PASSWORD:
                String pass = new_user.getPassword() == null ? "" : new_user.getPassword();
                inputText.setText(pass);
            break;

            case TAX_CODE:
                String tax_code = new_user.getTax_code() == null ? "" : new_user.getTax_code();
                inputText.setText(tax_code);
            break;

            case ZONE_CAP:
                String zip_code = new_user.getZip_code() == null ? "" : new_user.getZip_code();
                inputText.setText(zip_code);
            break;

            case ZONE_CITY:
                String town = new_user.getTown() == null ? "" : new_user.getTown();
                inputText.setText(town);
            break;

            case BIRTH_DATE:
                inputText.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                openPickerButton.setVisibility(View.VISIBLE);
                if (new_user.getBirth_date() != null) {
                    // The stored birth date is the ISO 8601 string written by showDatePicker, so a
                    // revisited step shows that form, while a fresh pick shows the day/month/year
                    // text.
                    openPickerButton.setText(new_user.getBirth_date());
                }
            break;

            case BORN_STATE:
                inputText.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                openPickerButton.setVisibility(View.VISIBLE);
            break;

            case PROMO_CODE:
                String promo_code = new_user.getPromocode() == null ? "" : new_user.getPromocode();
                inputText.setText(promo_code);
            break;

            case MOBILE_PHONE:
                String mobile_phone = new_user.getMobile() == null ? "" : new_user.getMobile();
                inputText.setText(mobile_phone);
            break;

            case REPEAT_EMAIL:
                String repeat  = "";
                if (new_user.getEmail() != null) {
                    // The stored email is shown again only when this step was passed before, so on
                    // the first visit the box is empty and the address must be typed a second
                    // time.
                    if (inputField.isFilled()) {
                        repeat  = new_user.getEmail();
                    }
                }
                inputText.setText(repeat);
            break;

            case ZONE_ADDRESS:
                String zone_address = new_user.getAddress() == null ? "" : new_user.getAddress();
                inputText.setText(zone_address);
            break;

            case DOCUMENT_TYPE:
                inputText.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                openPickerButton.setVisibility(View.VISIBLE);
            break;

            case RESIDENCE_CAP:
                String residence_cap = new_user.getDomicile_zip_code() == null ? "" : new_user.getDomicile_zip_code();
                inputText.setText(residence_cap);
            break;

            case RESIDENCE_CITY:
                String residence_city = new_user.getDomicile_town() == null ? "" : new_user.getDomicile_town();
                inputText.setText(residence_city);
            break;

            case DOCUMENT_NUMBER:
                String document_number = new_user.getDocument_number() == null ? "" : new_user.getDocument_number();
                inputText.setText(document_number);
            break;

            case REPEAT_PASSWORD:
                String repeat_password  = "";
                if (new_user.getPassword() != null) {
                    // As with REPEAT_EMAIL, the stored password is shown only when this
                    // confirmation step was already passed.
                    if (inputField.isFilled()) {
                        repeat_password  = new_user.getPassword();
                    }
                }
                inputText.setText(repeat_password);
            break;

            case RESIDENCE_ADDRESS:
                String residence_address = new_user.getDomicile_address() == null ? "" : new_user.getDomicile_address();
                inputText.setText(residence_address);
            break;

            case UNIVERSITY_STUDENT:
                inputText.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                openPickerButton.setVisibility(View.VISIBLE);
            break;

            case DRIVER_LICENSE_NAME:
                String license_name = new_user.getDriver_license_firstname() == null ? "" : new_user.getDriver_license_firstname();
                inputText.setText(license_name);
            break;

            case DRIVER_LICENSE_TYPE:
                inputText.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                openPickerButton.setVisibility(View.VISIBLE);
            break;

            case DOCUMENT_EXPIRY_DATE:
                inputText.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                openPickerButton.setVisibility(View.VISIBLE);
            break;

            case ZONE_ADDITIONAL_INFO:
                String zone_add_info = new_user.getAddress_info() == null ? "" : new_user.getAddress_info();
                inputText.setText(zone_add_info);
            break;

            case DRIVER_LICENSE_NUMBER:
                String license_number = new_user.getDriver_license() == null ? "" : new_user.getDriver_license();
                inputText.setText(license_number);
            break;

            case DRIVER_LICENSE_SURNAME:
                String license_surname = new_user.getDriver_license_surname() == null ? "" : new_user.getDriver_license_surname();
                inputText.setText(license_surname);
            break;

            case DRIVER_LICENSE_EXP_DATE:
                inputText.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                openPickerButton.setVisibility(View.VISIBLE);
            break;

            case DIRIVER_LICENSE_AUTORITY:
                String license_authority = new_user.getDriver_license_authority() == null ? "" : new_user.getDriver_license_authority();
                inputText.setText(license_authority);
            break;

            case RESIDENCE_ADDITIONAL_INFO:
                String residence_add_info = new_user.getDomicile_address_info() == null ? "" : new_user.getDomicile_address_info();
                inputText.setText(residence_add_info);
            break;

            case DRIVER_LICENSE_RELEASE_DATE:
                inputText.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                openPickerButton.setVisibility(View.VISIBLE);
            break;

            default:
            break;
        }
        // Reattached only after every setChecked call above, so restoring a checkbox state never
        // triggers onCheckedChanged.
        checkBox.setOnCheckedChangeListener(this);

        // When the step has no text box, the soft keyboard opened for a previous text step is
        // closed, so it does not stay over the picker or checkbox controls.
        if (inputText.getVisibility() != View.VISIBLE) {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
        }
    }

    // Create the input fields and initialize the structure
    private void populate_and_reset_fields() {
        // Builds a new list, and with it new InputField objects, so every filled flag and
        // therefore all section progress starts from zero.
        fields = new ArrayList<InputField>();

        // Shared by every step; only the four consent steps pass their own description, which
        // retriveFromUser shows as the checkbox text.
        String placeholder = getResources().getString(R.string.sign_in_no_placeholder);
        String description = getResources().getString(R.string.sign_in_no_description);

        // Account data
        fields.add(new InputField(fields.size(), InputField.NAME.EMAIL,getResources().getString(R.string.sign_in_email_title),description, placeholder, InputField.FIELD_TYPE.EMAIL,true,false,0));
        // REPEAT_EMAIL must come after EMAIL because confirmAction compares its input with the
        // email already stored in new_user.
        fields.add(new InputField(fields.size(), InputField.NAME.REPEAT_EMAIL,getResources().getString(R.string.sign_in_repeat_email_title),description, placeholder, InputField.FIELD_TYPE.EMAIL,true,false,0));
        fields.add(new InputField(fields.size(), InputField.NAME.PASSWORD,getResources().getString(R.string.sign_in_password_title),description, placeholder, InputField.FIELD_TYPE.PASSWORD,true,false,0));
        // REPEAT_PASSWORD must come after PASSWORD for the same reason: confirmAction calls
        // getPassword on new_user and compares it with the typed text.
        fields.add(new InputField(fields.size(), InputField.NAME.REPEAT_PASSWORD,getResources().getString(R.string.sign_in_repeat_password_title),description, placeholder, InputField.FIELD_TYPE.PASSWORD,true,false,0));
        // The PIN is entered in the text box and parsed to an int in confirmAction.
        fields.add(new InputField(fields.size(), InputField.NAME.PIN,getResources().getString(R.string.sign_in_pin_title),description, placeholder, InputField.FIELD_TYPE.NUMBER,true,false,0));

        // Personal data
        fields.add(new InputField(fields.size(), InputField.NAME.GENDER,getResources().getString(R.string.sign_in_gender_title),description, placeholder, InputField.FIELD_TYPE.GENDER,true,false,0));
        fields.add(new InputField(fields.size(), InputField.NAME.NAME,getResources().getString(R.string.sign_in_name_title),description, placeholder, InputField.FIELD_TYPE.TEXT,true,false,0));
        fields.add(new InputField(fields.size(), InputField.NAME.SURNAME,getResources().getString(R.string.sign_in_surname_title),description, placeholder, InputField.FIELD_TYPE.TEXT,true,false,0));
        // Section 1 starts here, which turns macro2 black and restarts the progress bar for the
        // new group of steps.
        fields.add(new InputField(fields.size(), InputField.NAME.BIRTH_DATE,getResources().getString(R.string.sign_in_birth_date_title),description, placeholder, InputField.FIELD_TYPE.DATE,true,false,1));
        fields.add(new InputField(fields.size(), InputField.NAME.BORN_STATE,getResources().getString(R.string.sign_in_born_state_title),description, placeholder, InputField.FIELD_TYPE.STATE,true,false,1));
        fields.add(new InputField(fields.size(), InputField.NAME.TAX_CODE,getResources().getString(R.string.sign_in_tax_code_title),description, placeholder, InputField.FIELD_TYPE.TAX_CODE,true,false,1));
        fields.add(new InputField(fields.size(), InputField.NAME.MOBILE_PHONE,getResources().getString(R.string.sign_in_mobile_phone_title),description, placeholder, InputField.FIELD_TYPE.NUMBER,true,false,1));
        fields.add(new InputField(fields.size(), InputField.NAME.PHONE,getResources().getString(R.string.sign_in_phone_title),description, placeholder, InputField.FIELD_TYPE.NUMBER,false,false,1));

        fields.add(new InputField(fields.size(), InputField.NAME.DOCUMENT_TYPE,getResources().getString(R.string.sign_in_document_type_title),description, placeholder, InputField.FIELD_TYPE.DOCUMENT_TYPE,true,false,1));
        fields.add(new InputField(fields.size(), InputField.NAME.DOCUMENT_NUMBER,getResources().getString(R.string.sign_in_document_number_title),description, placeholder, InputField.FIELD_TYPE.TEXT,true,false,1));
        fields.add(new InputField(fields.size(), InputField.NAME.DOCUMENT_EXPIRY_DATE,getResources().getString(R.string.sign_in_document_expiry_date_title),description, placeholder, InputField.FIELD_TYPE.DATE,true,false,1));
        fields.add(new InputField(fields.size(), InputField.NAME.UNIVERSITY_STUDENT,getResources().getString(R.string.sign_in_university_student_title),description, placeholder, InputField.FIELD_TYPE.UNIVERSITY,true,false,1));

        fields.add(new InputField(fields.size(), InputField.NAME.RESIDENCE_ADDRESS,getResources().getString(R.string.sign_in_residence_address_title),description, placeholder, InputField.FIELD_TYPE.TEXT,true,false,1));
        fields.add(new InputField(fields.size(), InputField.NAME.RESIDENCE_CAP,getResources().getString(R.string.sign_in_residence_cap_title),description, placeholder, InputField.FIELD_TYPE.NUMBER,true,false,1));
        fields.add(new InputField(fields.size(), InputField.NAME.RESIDENCE_CITY,getResources().getString(R.string.sign_in_residence_city_title),description, placeholder, InputField.FIELD_TYPE.TEXT,true,false,1));
        fields.add(new InputField(fields.size(), InputField.NAME.RESIDENCE_ADDITIONAL_INFO,getResources().getString(R.string.sign_in_residence_additional_info_title),description, placeholder, InputField.FIELD_TYPE.TEXT,false,false,1));

        // retriveFromUser has no case for this step and confirmAction stores nothing for it, so it
        // is passed through the text box like a text step.
        fields.add(new InputField(fields.size(), InputField.NAME.ZONE_EQUAL_ADDRESS,getResources().getString(R.string.sign_in_zone_equal_address_title),description, placeholder, InputField.FIELD_TYPE.CHECK_BOX,true,false,1));

        fields.add(new InputField(fields.size(), InputField.NAME.ZONE_CITY,getResources().getString(R.string.sign_in_zone_city_title),description, placeholder, InputField.FIELD_TYPE.TEXT,true,false,1));
        fields.add(new InputField(fields.size(), InputField.NAME.ZONE_ADDRESS,getResources().getString(R.string.sign_in_zone_address_title),description, placeholder, InputField.FIELD_TYPE.TEXT,true,false,1));
        fields.add(new InputField(fields.size(), InputField.NAME.ZONE_ADDITIONAL_INFO,getResources().getString(R.string.sign_in_zone_additional_info_title),description, placeholder, InputField.FIELD_TYPE.TEXT,false,false,1));
        fields.add(new InputField(fields.size(), InputField.NAME.ZONE_CAP,getResources().getString(R.string.sign_in_zone_cap_title),description, placeholder, InputField.FIELD_TYPE.NUMBER,true,false,1));

        // PROMO_CODE is the only step in section 2, so that section's progress is either 0 or 100.
        fields.add(new InputField(fields.size(), InputField.NAME.PROMO_CODE,getResources().getString(R.string.sign_in_promo_code_title),description, placeholder, InputField.FIELD_TYPE.TEXT,true,false,2));

        // Section 3 holds the four consent steps; each is passed by ticking its checkbox.
        fields.add(new InputField(fields.size(), InputField.NAME.PRIVACY_1,getResources().getString(R.string.sign_in_privacy1_title),getResources().getString(R.string.sign_in_privacy1_description), placeholder, InputField.FIELD_TYPE.PRIVACY_CHECKBOX,true,false,3));
        fields.add(new InputField(fields.size(), InputField.NAME.PRIVACY_2,getResources().getString(R.string.sign_in_privacy2_title),getResources().getString(R.string.sign_in_privacy2_description), placeholder, InputField.FIELD_TYPE.PRIVACY_CHECKBOX,true,false,3));
        fields.add(new InputField(fields.size(), InputField.NAME.CONDITIONS_1,getResources().getString(R.string.sign_in_conditions1_title),getResources().getString(R.string.sign_in_conditions1_description), placeholder, InputField.FIELD_TYPE.PRIVACY_CHECKBOX,true,false,3));
        fields.add(new InputField(fields.size(), InputField.NAME.CONDITIONS_2,getResources().getString(R.string.sign_in_conditions2_title),getResources().getString(R.string.sign_in_conditions2_description), placeholder, InputField.FIELD_TYPE.PRIVACY_CHECKBOX,true,false,3));

        // Section 4 holds the driver license steps plus the foreign flag.
        fields.add(new InputField(fields.size(), InputField.NAME.DRIVER_LICENSE_NUMBER,getResources().getString(R.string.sign_in_driver_license_number_title),description, placeholder, InputField.FIELD_TYPE.TEXT,true,false,4));
        fields.add(new InputField(fields.size(), InputField.NAME.DIRIVER_LICENSE_AUTORITY,getResources().getString(R.string.sign_in_driver_license_autority_title),description, placeholder, InputField.FIELD_TYPE.AUTORITY_DRIVER_LICENSE,true,false,4));
        fields.add(new InputField(fields.size(), InputField.NAME.DRIVER_LICENSE_RELEASE_DATE,getResources().getString(R.string.sign_in_driver_license_release_date_title),description, placeholder, InputField.FIELD_TYPE.DATE,true,false,4));
        fields.add(new InputField(fields.size(), InputField.NAME.DRIVER_LICENSE_EXP_DATE,getResources().getString(R.string.sign_in_driver_license_exp_date_title),description, placeholder, InputField.FIELD_TYPE.DATE,true,false,4));
        fields.add(new InputField(fields.size(), InputField.NAME.DRIVER_LICENSE_NAME,getResources().getString(R.string.sign_in_driver_license_name_title),description, placeholder, InputField.FIELD_TYPE.TEXT,true,false,4));
        fields.add(new InputField(fields.size(), InputField.NAME.DRIVER_LICENSE_SURNAME,getResources().getString(R.string.sign_in_driver_license_surname_title),description, placeholder, InputField.FIELD_TYPE.TEXT,true,false,4));
        // FOREGIN is the only CHECK_BOX step with a case in retriveFromUser and onCheckedChanged,
        // which store its flag in new_user.
        fields.add(new InputField(fields.size(), InputField.NAME.FOREGIN,getResources().getString(R.string.sign_in_foregin_title),description, placeholder, InputField.FIELD_TYPE.CHECK_BOX,true,false,4));
        fields.add(new InputField(fields.size(), InputField.NAME.DRIVER_LICENSE_TYPE,getResources().getString(R.string.sign_in_driver_license_type_title),description, placeholder, InputField.FIELD_TYPE.DRIVER_LICENSE_TYPE,true,false,4));
    }

    // Reset the data
    private void reset_all() {
        // new_user is replaced before the fields are rebuilt, so no value or filled flag survives
        // a reset.
        new_user = new NewUser();
        populate_and_reset_fields();
    }

    private int getPercentuageCurrentSection() {
        // Counts every step that shares the current step's section and how many of them are
        // filled.
        int section = fields.get(currentIdx).getSection();
        int filled = 0;
        int totale = 0;

        for (InputField input: fields) {
            if (input.getSection() == section) {
                totale++;
                if (input.isFilled()) filled++;
            }
        }
        // The current step is always counted, so totale is at least 1. Integer division rounds
        // down: for example, with 5 of the 18 section 1 steps filled, 500 / 18 gives 27.
        return (filled * 100) / totale;
    }

    // Check if all the component are filled
    private boolean check_all_components_filled() {
        // Optional steps are skipped, so only a required step that is not filled makes the result
        // false.
        for (InputField input: fields) {
            if (input.isRequired() && !input.isFilled()) {
                return false;
            }
        }
        return true;
    }

    /**
     *  UI INTERACTION
     */
    public void backAction(View v) {
        // Opens the login screen and finishes this activity, so the collected new_user data and
        // progress end with it.
        Intent intent = new Intent(this, LoginActivity.class );
        startActivity(intent);
        finish();
    }


    /**
     * Handles the confirm button for the step at currentIdx. It rejects an empty required text
     * box, then validates or stores the text in new_user according to the step name. Any failure
     * sets errorText and returns early; only on success is the step marked filled and the wizard
     * moved forward.
     */
    public void confirmAction(View v) {

        /** Check input */

        InputField inputField = fields.get(currentIdx);
        // Clears the message of a previous attempt so it is not shown next to a newly accepted
        // value.
        errorText.setText("");

        // An empty required text box clears its filled flag, so the section progress can drop. An
        // empty optional field passes through and stores "". A step that hides the text box, such
        // as the foreign checkbox, is not checked here.
        if (inputField.isRequired() && inputText.getVisibility() == View.VISIBLE && inputText.getText().toString().equals("")) {
            errorText.setText("Questo campo è richiesto");
            inputField.setFilled(false);
            return;
        }


        switch (inputField.getName()) {
            case PIN:
                // Three failures share one message: Integer.valueOf throws NumberFormatException
                // for text that is not an int, such as "12a" or a number beyond int range, and
                // setPin throws its own exceptions for a PIN that is too long or too short. In
                // each case the step stays where it is.
                try {
                    int value = Integer.valueOf(inputText.getText().toString());
                    try {
                        new_user.setPin(value);
                    } catch (Pin_too_long_exception e) {
                        errorText.setText("Il Pin deve contenere 4 numeri");
                        return;
                    } catch (Pin_Too_short_exception e) {
                        errorText.setText("Il Pin deve contenere 4 numeri");
                        return;
                    }
                } catch (NumberFormatException e) {
                    errorText.setText("Il Pin deve contenere 4 numeri");
                    return;
                }
            break;

            case NAME:
                new_user.setName(inputText.getText().toString());
            break;

            case EMAIL:
                String email = inputText.getText().toString();
                // Uses Android's built-in email address pattern; an address that does not match
                // the whole pattern keeps the user on this step.
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    new_user.setEmail(inputText.getText().toString());
                }
                else {
                    errorText.setText("eMail non valida");
                    return;
                }
            break;

            case PHONE:
                new_user.setPhone(inputText.getText().toString());
            break;

            case SURNAME:
                new_user.setSurname(inputText.getText().toString());
            break;

            case PASSWORD:
                new_user.setPassword(inputText.getText().toString());
            break;

            case TAX_CODE:
                new_user.setTax_code(inputText.getText().toString());
            break;

            case ZONE_CAP:
                new_user.setZip_code(inputText.getText().toString());
            break;

            case ZONE_CITY:
                new_user.setTown(inputText.getText().toString());
            break;

            case BIRTH_DATE:
                new_user.setBirth_date(inputText.getText().toString());
            break;

            case PROMO_CODE:
                new_user.setPromocode(inputText.getText().toString());
            break;

            case MOBILE_PHONE:
                new_user.setMobile(inputText.getText().toString());
            break;

            case REPEAT_EMAIL:
                // Stores nothing itself; it only checks that the typed text equals the stored
                // email exactly, so a difference in letter case also fails. A null stored email is
                // rejected as well.
                String mail = new_user.getEmail();
                String inputMail = inputText.getText().toString();
                if (mail == null || !mail.equals(inputMail)) {
                    errorText.setText("Mail non coincidono");
                    return;
                }
            break;

            case ZONE_ADDRESS:
                new_user.setAddress(inputText.getText().toString());
            break;

            case RESIDENCE_CAP:
                new_user.setDomicile_zip_code(inputText.getText().toString());
            break;

            case RESIDENCE_CITY:
                new_user.setDomicile_town(inputText.getText().toString());
            break;

            case DOCUMENT_NUMBER:
                new_user.setDocument_number(inputText.getText().toString());
            break;

            case REPEAT_PASSWORD:
                String pass = new_user.getPassword();
                String inputPass = inputText.getText().toString();

                // Exact, case-sensitive comparison with the password stored by the PASSWORD step.
                if (!pass.equals(inputPass)) {
                    errorText.setText("Le password non coincidono");
                    return;
                }
            break;

            case RESIDENCE_ADDRESS:
                new_user.setDomicile_address(inputText.getText().toString());
            break;

            case DRIVER_LICENSE_NAME:
                new_user.setDriver_license_firstname(inputText.getText().toString());
            break;

            case DOCUMENT_EXPIRY_DATE:
                new_user.setDriver_license_expire(inputText.getText().toString());
            break;

            case ZONE_ADDITIONAL_INFO:
                new_user.setAddress_info(inputText.getText().toString());
            break;

            case DRIVER_LICENSE_NUMBER:
                new_user.setDriver_license(inputText.getText().toString());
            break;

            case DRIVER_LICENSE_SURNAME:
                new_user.setDriver_license_surname(inputText.getText().toString());
            break;

            case DRIVER_LICENSE_EXP_DATE:
                new_user.setDriver_license_expire(inputText.getText().toString());
            break;

            case RESIDENCE_ADDITIONAL_INFO:
                new_user.setDomicile_address_info(inputText.getText().toString());
            break;

            case DRIVER_LICENSE_RELEASE_DATE:
                new_user.setDriver_license_release_date(inputText.getText().toString());
            break;

            default:
            break;
        }

        // Reached only when every check above passed; the redraw then loads the next step's stored
        // value from new_user.
        inputField.setFilled(true);
        currentIdx++;
        updateUIWithCurrentValue();
    }


    public void prevAction(View v) {
        // At the first step the tap does nothing. Going back clears neither the filled flags nor
        // the stored values, so they are shown again for editing.
        if (currentIdx > 0) {
            currentIdx--;
            updateUIWithCurrentValue();
        }
    }

    public void openPickerAction(View v) {
        // Opens the picker that matches the step at currentIdx; a step with no branch below, such
        // as DRIVER_LICENSE_TYPE, opens nothing.
        InputField input = fields.get(currentIdx);

        if (input.getName().equals(InputField.NAME.GENDER)) {
            String [] titles = new String[2];
            titles[0] = getResources().getString(R.string.edit_info_man);
            titles[1] = getResources().getString(R.string.edit_info_woman);

            String [] ids = new String[2];
            // The ids are the gender enum values, which showPicker maps back to User.GENDER when a
            // choice is confirmed.
            ids[0] = User.GENDER.MALE.getValue();
            ids[1] = User.GENDER.FEMALE.getValue();

            showPicker(titles,ids);
        }

        else if (input.getName().equals(InputField.NAME.BIRTH_DATE)) {
            showDatePicker(new_user.getBirth_date());
        }

        else if (input.getName().equals(InputField.NAME.BORN_STATE)) {
            // Two parallel arrays in list order: titles are displayed and the id at the same index
            // is returned as the code to showPicker.
            String [] titles = new String[allNations.size()];
            String [] ids = new String[allNations.size()];

            int i = 0;
            for (Nation state: allNations) {
                titles[i] = state.getName();
                ids[i] = state.getCode();
                i++;
            }
            showPicker(titles,ids);
        }

        else if (input.getName().equals(InputField.NAME.DOCUMENT_TYPE)) {
            String [] ids = new String[2];
            String [] titles = new String[2];

            // The picker returns the code at the same index as the chosen title, and showPicker
            // stores that code in new_user as given.
            ids[0] = "ci";
            ids[1] = "p";

            titles[0] = "Carta identità";
            titles[1] = "Passaporto";

            showPicker(titles, ids);
        }

        else if (input.getName().equals(InputField.NAME.DOCUMENT_EXPIRY_DATE)) {
            showDatePicker(new_user.getDocument_expiry_date());
        }

        else if (input.getName().equals(InputField.NAME.UNIVERSITY_STUDENT)) {
            // One extra slot at index 0 holds the "none" entry, so the universities occupy indexes
            // 1 to size.
            String [] titles = new String[allUniversities.size()+1];
            String [] ids = new String[allUniversities.size()+1];

            titles[0] = getResources().getString(R.string.profileinfo_univ_null);
            ids[0] = "none";

            // i is incremented on both paths, so every university keeps its own slot and no slot
            // is left null.
            int i = 1;
            for (University uni: allUniversities) {
                try {
                    // Encodes the name as ISO-8859-1 bytes and decodes those bytes as UTF-8.
                    // Characters outside ISO-8859-1 become '?', and byte runs that are not valid
                    // UTF-8 become U+FFFD.
                    titles[i] = new String(uni.getName().getBytes("ISO-8859-1"), "UTF-8");
                    ids[i] = uni.getId();
                    i++;
                } catch (UnsupportedEncodingException e) {
                    // If the charset is not supported, the name is shown unchanged.
                    titles[i] = uni.getName();
                    ids[i] = uni.getId();
                    i++;
                }
            }

            showPicker(titles, ids);
        }

        else if (input.getName().equals(InputField.NAME.DRIVER_LICENSE_RELEASE_DATE)) {
            showDatePicker(new_user.getDriver_license_release_date());
        }

        else if (input.getName().equals(InputField.NAME.DRIVER_LICENSE_EXP_DATE)) {
            showDatePicker(new_user.getDriver_license_expire());
        }
    }

    private void showDatePicker(String date) {
        // The step is captured when the dialog opens, so the chosen date is written to this step
        // even if it is no longer the one at currentIdx.
        final InputField dateField = fields.get(currentIdx);

        final Context ctx = this;

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                try {
                    // Builds an unpadded day/month/year text; monthOfYear is zero-based, so it
                    // gets +1. For example, 5 March 2001 arrives as 2001, 2, 5 and becomes
                    // "5/3/2001", which TImeHelper parses and converts to an ISO 8601 string for
                    // storage.
                    String new_date = Integer.toString(dayOfMonth) + "/" + Integer.toString(monthOfYear+1)+"/"+Integer.toString(year);
                    String iso_8601 = TImeHelper.toISO8601ITC(TImeHelper.date_from_String(new_date, TImeHelper.Format_Date.only_date_1));


                    if (dateField.getName().equals(InputField.NAME.BIRTH_DATE)) {
                        new_user.setBirth_date(iso_8601);
                    }

                    else if (dateField.getName().equals(InputField.NAME.DOCUMENT_EXPIRY_DATE)) {
                        new_user.setDocument_expiry_date(iso_8601);
                    }

                    else if (dateField.getName().equals(InputField.NAME.DRIVER_LICENSE_RELEASE_DATE)) {
                        new_user.setDriver_license_release_date(iso_8601);
                    }

                    else if (dateField.getName().equals(InputField.NAME.DRIVER_LICENSE_EXP_DATE)) {
                        new_user.setDriver_license_expire(iso_8601);
                    }

                    // The button shows the day/month/year text, then the step is marked filled and
                    // the wizard advances, just as a confirmed text step would.
                    openPickerButton.setText(new_date);
                    dateField.setFilled(true);
                    currentIdx++;
                    updateUIWithCurrentValue();

                } catch (ParseException e) {
                    // On a parse failure nothing is stored, a short alert is shown and the step
                    // stays on screen.
                    e.printStackTrace();
                    AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.error_updating_value));
                }
            }
        };

        // The dialog opens on today's date unless a stored date can be parsed below.
        Calendar cal = Calendar.getInstance();

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // Any failure while parsing the stored date, such as no date having been stored yet,
        // leaves today's date as the starting value.
        try {
            cal.setTime(TImeHelper.fromISO8601UTC(date));
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
        } catch (Exception e) {
            // keep the current date
        }



        // DatePickerDialog takes a zero-based month, matching the Calendar.MONTH value read above.
        DatePickerDialog pickerDialog = new DatePickerDialog(this, listener, year, month, day);
        pickerDialog.show();
    }

    private void showPicker(String [] titles, String [] ids) {
        // The handler reads fields.get(currentIdx) when a choice is confirmed, not when the dialog
        // opens, unlike showDatePicker, which captures its step in advance.
        Profile_Picker_Dialog picker_dialog = new Profile_Picker_Dialog(this, R.style.LoaderDialogSheet, titles, ids, null,  new Profile_Picker_Dialog.PickerHandler() {
            @Override
            public void button_ok(String name_selected, String code) {
                openPickerButton.setText(name_selected);


                InputField input = fields.get(currentIdx);

                if (input.getName().equals(InputField.NAME.GENDER)) {
                    // Any code other than the male value maps to FEMALE.
                    User.GENDER gender = User.GENDER.MALE.getValue().equals(code) ? User.GENDER.MALE : User.GENDER.FEMALE;
                    new_user.setGender(gender);
                }

                else if (input.getName().equals(InputField.NAME.BORN_STATE)) {
                    // Linear search by code. If no nation matches, the birth country is left unchanged
                    // but the step still advances.
                    for (Nation state: allNations) {
                        if (state.getCode().equals(code)) {
                            new_user.setBirth_country(state);
                            break;
                        }
                    }

                    // Same filled, advance and redraw sequence as the common tail below, followed
                    // by an early return so it does not run twice.
                    input.setFilled(true);
                    currentIdx++;
                    updateUIWithCurrentValue();
                    return;
                }

                else if (input.getName().equals(InputField.NAME.DOCUMENT_TYPE)) {
                    // Stores the raw picker code, for example the id given for the identity card
                    // entry in openPickerAction.
                    new_user.setDocument_type(code);
                }

                else if (input.getName().equals(InputField.NAME.UNIVERSITY_STUDENT)) {
                    // The "none" choice matches no university, so none is set.
                    for (University uni: allUniversities) {
                        if (uni.getId().equals(code)) {
                            new_user.setUniversity_selected(uni);
                            break;
                        }
                    }
                }


                // Common tail for GENDER, DOCUMENT_TYPE and UNIVERSITY_STUDENT, and for any other
                // step whose picker reports a choice: mark it filled and move on.
                input.setFilled(true);
                currentIdx++;
                updateUIWithCurrentValue();
            }

            @Override
            public void cancel_button() {
            }
        });
        picker_dialog.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Fires for both ticking and unticking. Only FOREGIN stores the flag; for a consent step
        // the tick itself is the answer, so the step is only marked filled. Consent boxes always
        // start unchecked, so there a change can only be a tick. Either way the wizard advances,
        // and changes made inside retriveFromUser do not reach here because the listener is
        // detached there.
        InputField input = fields.get(currentIdx);

        if (input.getName().equals(InputField.NAME.FOREGIN)) {
            new_user.setForegin(isChecked);
        }

        input.setFilled(true);
        currentIdx++;
        updateUIWithCurrentValue();
    }
}
