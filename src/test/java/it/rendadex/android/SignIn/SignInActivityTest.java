/*
 * Exercises the sign-up wizard one input step at a time, on a freshly built SignInActivity. The
 * helpers act on the step shown at that moment: label reads the step's title, type fills the text
 * field, confirms and returns the error label, and pick and pickDate answer the list and date
 * dialogs. newUser and goTo use reflection on the activity's private fields new_user, fields and
 * currentIdx and on its updateUIWithCurrentValue method, so renaming any of them breaks these
 * tests. goTo lets a test start at a later step without filling in the earlier ones.
 */
package it.rendadex.android.SignIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rendadex.entities.NewUser;

/** The sign-up wizard, started directly: its lists, its steps and their checks. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest extends WithBackend {

    private Activity screen;

    /**
     * Launching with no credentials first runs the normal start path, and only then is the wizard
     * built on its own.
     */
    @Before
    public void openTheWizard() {
        AppHost.launch(null, null);
        screen = Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    private String label() {
        return ((TextView) screen.findViewById(R.id.infoLabel)).getText().toString();
    }

    private String type(String text) {
        ((EditText) screen.findViewById(R.id.inputEditText)).setText(text);
        screen.findViewById(R.id.confirmButton).performClick();
        // An empty error label means the step accepted the value and the wizard moved on.
        return ((TextView) screen.findViewById(R.id.errorLabel)).getText().toString();
    }

    private void pick(int index) {
        screen.findViewById(R.id.openPickerButton).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(index);
        picker.findViewById(R.id.picker_buttonok).performClick();
    }

    private void pickDate(int year, int month, int day) {
        screen.findViewById(R.id.openPickerButton).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, as in Calendar, so 5 stands for June; the tests check the
        // stored dates by year and month only.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> true, 0); // the dialog's button click is handled on the looper
    }

    private NewUser newUser() throws Exception {
        Field field = SignInActivity.class.getDeclaredField("new_user");
        field.setAccessible(true);
        return (NewUser) field.get(screen);
    }

    /** Moves the wizard to the step, as if the steps before it were done. */
    private void goTo(InputField.NAME name) throws Exception {
        Field fields = SignInActivity.class.getDeclaredField("fields"), idx = SignInActivity.class.getDeclaredField("currentIdx");
        fields.setAccessible(true);
        idx.setAccessible(true);
        List<?> all = (List<?>) fields.get(screen);
        for (int i = 0; i < all.size(); i++)
            if (((InputField) all.get(i)).getName() == name) idx.setInt(screen, i);
        Method update = SignInActivity.class.getDeclaredMethod("updateUIWithCurrentValue");
        update.setAccessible(true);
        // Called after currentIdx is set, so that the step shown matches the new index.
        update.invoke(screen);
    }

    @Test
    public void aChosenUniversityIsKept() throws Exception {
        // Waits for the loading dialog to close, since the university list comes from the server.
        assertTrue(AppHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000)); // the lists are loaded
        goTo(InputField.NAME.UNIVERSITY_STUDENT);
        pick(2); // the second university the server lists
        assertEquals(screen.getString(R.string.sign_in_residence_address_title), label());
        // The stored choice is checked by the id the server gives it.
        assertEquals("2", newUser().getUniversity_selected().getId());
    }

    @Test
    public void eachConsentIsATickAndTheForeignStepStillShows() throws Exception {
        goTo(InputField.NAME.PRIVACY_1);
        CheckBox box = screen.findViewById(R.id.checkBox);
        // Four consent steps in a row each show a check box in place of the text field, and a
        // single tick moves on to the next step.
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, box.getVisibility());
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.inputEditText).getVisibility());
            assertFalse(box.isChecked());
            box.performClick();
        }
        assertEquals(screen.getString(R.string.sign_in_driver_license_number_title), label());
        // goTo still finds the foreign step by its name and shows its title.
        goTo(InputField.NAME.FOREGIN);
        assertEquals(screen.getString(R.string.sign_in_foregin_title), label());
    }

    @Test
    public void theLicenceDatesAreStored() throws Exception {
        goTo(InputField.NAME.DRIVER_LICENSE_RELEASE_DATE);
        pickDate(2010, 5, 1);
        assertEquals(screen.getString(R.string.sign_in_driver_license_exp_date_title), label());
        pickDate(2030, 5, 1);
        assertEquals(screen.getString(R.string.sign_in_driver_license_name_title), label());
        // Month 5 from the dialog is stored as 06, so stored dates use 1-based months in
        // year-month-day order.
        assertTrue(newUser().getDriver_license_release_date().startsWith("2010-06-"));
        assertTrue(newUser().getDriver_license_expire().startsWith("2030-06-"));
    }

    @Test
    public void notForeignIsConfirmedAsItIs() throws Exception {
        goTo(InputField.NAME.FOREGIN);
        // Confirming with the field as it is gives no error and moves on to the licence type step.
        screen.findViewById(R.id.confirmButton).performClick();
        assertEquals("", ((TextView) screen.findViewById(R.id.errorLabel)).getText().toString());
        assertEquals(screen.getString(R.string.sign_in_driver_license_type_title), label());
    }

    @Test
    public void theWizardLoadsItsListsAndStoresEachStepUnderItsName() throws Exception {
        // The loader text goes away once the wizard's lists have loaded.
        assertTrue(AppHost.waitUntil(() -> !AppHost.texts(screen).contains(screen.getString(R.string.signin_loader_msg)), 5000));
        assertEquals(screen.getString(R.string.sign_in_email_title), label());
        // The steps come in this order: email, its repeat, password, its repeat, then the
        // four-digit PIN.
        assertEquals("", type("giorgio.neri@example.com"));
        assertEquals("", type("giorgio.neri@example.com"));
        assertEquals("", type("Secret1"));
        assertEquals("", type("Secret1"));
        assertEquals("", type("4321"));
        assertEquals(screen.getString(R.string.sign_in_gender_title), label());
        pick(0);
        assertEquals("", type("Giorgio"));
        assertEquals("", type("Neri"));
        assertEquals(screen.getString(R.string.sign_in_birth_date_title), label());
        pickDate(1990, 4, 12);
        assertEquals(screen.getString(R.string.sign_in_born_state_title), label());
        pick(1); // the second country the server lists
        assertEquals("", type("NREGRG90E12F205X"));
        assertEquals("", type("3331112222"));
        // The step after the phone number accepts an empty value.
        assertEquals("", type(""));
        pick(0);
        assertEquals("", type("CA99999ZZ"));
        assertEquals(screen.getString(R.string.sign_in_document_expiry_date_title), label());
        pickDate(2031, 0, 20);
        assertEquals(screen.getString(R.string.sign_in_university_student_title), label());

        NewUser user = newUser();
        assertEquals("giorgio.neri@example.com", user.getEmail());
        assertEquals(4321, user.getPin());
        // Picker index 0 on the gender step is stored as "male", and index 1 on the birth country
        // step as "FR".
        assertEquals("male", user.getGender());
        assertEquals("FR", user.getBirth_country());
        assertNull(user.getCountry());
        assertEquals("CA99999ZZ", user.getDocument_number());
        assertTrue(user.getDocument_expiry_date().startsWith("2031-01-"));
        assertTrue(user.getBirth_date().startsWith("1990-05-"));
    }

    @Test
    public void eachStepRefusesWhatItsCheckRejects() {
        // The messages are compared as literal Italian strings, not resources, so changing their
        // wording means changing these asserts.
        assertEquals("Questo campo è richiesto", type(""));
        assertEquals("eMail non valida", type("giorgio.neri@"));
        // A rejected value keeps the wizard on the same step.
        assertEquals(screen.getString(R.string.sign_in_email_title), label());
        type("giorgio.neri@example.com");
        assertEquals("Mail non coincidono", type("giorgio.nero@example.com"));
        type("giorgio.neri@example.com");
        type("Secret1");
        assertEquals("Le password non coincidono", type("Secret2"));
        type("Secret1");
        // The PIN must be exactly four digits: too short, too long, a letter or a minus sign are
        // all refused with the same message.
        assertEquals("Il Pin deve contenere 4 numeri", type("123"));
        assertEquals("Il Pin deve contenere 4 numeri", type("12345"));
        assertEquals("Il Pin deve contenere 4 numeri", type("12a4"));
        assertEquals("Il Pin deve contenere 4 numeri", type("-123"));
        assertEquals(screen.getString(R.string.sign_in_pin_title), label());
        assertEquals("", type("4321"));
        assertEquals(screen.getString(R.string.sign_in_gender_title), label());
    }
}
