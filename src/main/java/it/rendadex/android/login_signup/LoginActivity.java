/*
 * Login screen and entry router. On resume it fills in saved credentials unless a logout was just
 * flagged. Login checks the fields, calls the backend, records the outcome with Fabric and, on
 * success, stores the session and asks CurrentUsage which session is active. That answer picks the
 * next screen: the map, the running rent or the paused rent. Every failure path closes the loader
 * and either shows an alert or offers a retry dialog that runs the same step again. Guest access,
 * sign-up and password recovery branch off from here.
 */
package it.rendadex.android.login_signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import fabric.FabricManager;

import helper.AlertManager;
import helper.LoaderManager;
import helper.RedoDialog;
import helper.currentSession.CurrentUsage;
import helper.currentSession.Nominal_Backend_Manager;
import helper.currentSession.User_not_logged_Exception;

import io.fabric.sdk.android.Fabric;

import it.rendadex.android.ForgotPassword.ForgotPassword;
import it.rendadex.android.R;
import it.rendadex.android.maps_home.MapsActivity;
import it.rendadex.android.start_rent.In_Pause.In_Pause_Activity;
import it.rendadex.android.start_rent.RentManager.RentManager;
import it.rendadex.android.start_rent.Rent_In_Progress_Activity;

import rendadex.entities.Credential;
import rendadex.entities.LoggedUser;
import rendadex.entities.Prenotation;
import rendadex.entities.Rent;

public class LoginActivity extends AppCompatActivity {

    EditText email, password;
    CheckBox rememberME;

    /**
     * Public and static so other screens can set it before returning here; onResume reads it once
     * and resets it to false.
     */
    public static boolean user_just_logged_out = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fabric is started with Crashlytics and Answers before the layout, so the events logged
        // later have a running SDK.
        Fabric.with(this, new Crashlytics(), new Answers());
        setContentView(R.layout.activity_login);

        initialize_component();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Credential credential = CurrentUsage.getShared().get_credential_saved(this);
        // Saved credentials fill the fields only when they exist and no logout was just flagged.
        if (credential != null && user_just_logged_out == false) {
            email.setText(credential.username);
            password.setText(credential.password);
            Log.d("USER_INFO","Username: " + credential.username);
        }
        else {
            email.setText("");
            password.setText("");
            CurrentUsage.getShared().logout(this);
            user_just_logged_out = false;
        }
        // Remember-me is switched back on at every resume, whatever the user chose before.
        rememberME.setChecked(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows a loader, then asks CurrentUsage for the user's active session; each callback closes
     * the loader before leaving or offering a retry.
     */
    private void check_active_session() {
        try {
            LoaderManager.showLoadingDialog(this,
                    getResources().getString(R.string.waiting_title),
                    getResources().getString(R.string.checking_active_session));
            // The activity is kept in a final local so the anonymous handler and the retry dialogs
            // can use it as a Context.
            final Context currentCTX = this;
            CurrentUsage.getShared().check_active_session(this, new CurrentUsage.Check_Session_Handler() {
                @Override
                public void on_error() {
                    LoaderManager.dismissLoadingDialog();
                    // Retry calls check_active_session again, which shows a new loader and repeats
                    // the whole query.
                    RedoDialog.show_redo_dialog(currentCTX,currentCTX.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            check_active_session();
                        }
                    },true);
                }

                @Override
                public void on_networ_error() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(currentCTX,currentCTX.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            check_active_session();
                        }
                    },true);
                }

                @Override
                public void on_prenotation_active(Prenotation prenotation) {
                    Log.d("Check_session","prenotation active");
                    // A reservation is stored as the current one and any rent is closed before the
                    // map opens.
                    CurrentUsage.getShared().set_prenotation_in_use(prenotation);
                    RentManager.getShared().close_rent();
                    LoaderManager.dismissLoadingDialog();
                    enter_home_map();
                }

                @Override
                public void on_rent_active(Rent rent) {
                    Log.d("Check_session","rent active");
                    LoaderManager.dismissLoadingDialog();
                    // A parked rent opens the pause screen; otherwise the running-rent screen
                    // opens.
                    if (rent.isParking()) {
                        enter_on_pause_activity();
                    }
                    else {  // Rent is running
                        enter_rent_activity();
                    }
                }

                @Override
                public void on_no_sessions_active() {
                    Log.d("Check_session","no sessions active");
                    LoaderManager.dismissLoadingDialog();
                    enter_home_map();
                }

                @Override
                public void on_no_communication_with_cup() {
                    Log.d("Check_session","no serror communicating with cup");
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(currentCTX,currentCTX.getResources().getString(R.string.redo_msg_not_communicating_with_cup), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            check_active_session();
                        }
                    },true);
                }
            });

        }
        catch (User_not_logged_Exception e){
            // With no logged user the check cannot run, so the user sees the denied notice and
            // enters the map.
            Log.d("Check_session","user not logged exp");
            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(this, getResources().getString(R.string.access_denied_as_logged));
            enter_home_map();
        }

    }

    private void initialize_component(){
        this.email = findViewById(R.id.emailInput);
        this.password = findViewById(R.id.passwordInput);
        this.rememberME = findViewById(R.id.remember_me_cB);
    }

    /**
     * Also called with a null view by the retry dialogs, and it reads both fields again each time.
     */
    public void login_action(View view) {
        Log.d("Login Button", "Clicked");

        final String inputEmail = this.email.getText().toString();
        final String passwordInput = this.password.getText().toString();
        // Example: a blank password stops here with the missing-fields alert; "user@x" with a
        // password goes on to the format check; both empty also stop here, before the format
        // check.
        if (inputEmail.trim().isEmpty() || passwordInput.trim().isEmpty()) {
            AlertManager.show_short_alert(this, getResources().getString(R.string.not_all_field_compiled));
            return;
        }
        else if (Patterns.EMAIL_ADDRESS.matcher(inputEmail).matches() == false) {

            AlertManager.show_short_alert(this, getResources().getString(R.string.login_email_not_valid));
            return;
        }
        else {
            // Kept final so the backend callbacks can pass it to CurrentUsage, the alerts and the
            // dialogs.
            final Activity activity = this;
            LoaderManager.showLoadingDialog(this,
                    getResources().getString(R.string.entering_title_message),
                    getResources().getString(R.string.waiting_title));
            // Exactly one LoginHandler callback is expected per attempt; each one logs a Fabric
            // login event with the outcome and the entered email.
            Nominal_Backend_Manager.getShared().login(this, inputEmail, passwordInput, new Nominal_Backend_Manager.LoginHandler() {
                @Override
                public void loginSuccessfull(LoggedUser user) {
                    FabricManager.register_login_event(FabricManager.LoginEventStatus.SUCCESS, FabricManager.LoginEvent.LOGIN, inputEmail);
                    Log.d("CHECK","Check value: " + rememberME.isChecked());
                    // Saves the user and credentials, with the remember-me state deciding whether
                    // they persist. The loader is not closed here: check_active_session's
                    // callbacks close it.
                    CurrentUsage.getShared().login(activity, user,inputEmail , passwordInput ,rememberME.isChecked());
                    check_active_session();
                }

                @Override
                public void permissionDenied() {
                    FabricManager.register_login_event(FabricManager.LoginEventStatus.PERMISSION_DENIED, FabricManager.LoginEvent.LOGIN, inputEmail);
                    LoaderManager.dismissLoadingDialog();
                    AlertManager.show_short_alert(activity,getResources().getString(R.string.error_email_or_pass_incorrect));
                    // Each failed attempt logs out so no partial session is left behind.
                    CurrentUsage.getShared().logout(activity);
                }

                @Override
                public void networkError() {
                    FabricManager.register_login_event(FabricManager.LoginEventStatus.NETWORK_ERROR, FabricManager.LoginEvent.LOGIN, inputEmail);
                    LoaderManager.dismissLoadingDialog();
                    getResources().getString(R.string.error_network);
                    CurrentUsage.getShared().logout(activity);

                    // Retrying calls login_action again, so validation and the backend call both
                    // run again.
                    RedoDialog.show_redo_dialog(
                            activity, activity.getResources().getString(R.string.redo_msg_network_error),
                            new RedoDialog.Redo_Handler() {
                                @Override
                                public void repeat_button_clicked(){
                                    login_action(null);
                                }
                            },
                            true);
                }
                @Override
                public void genericError() {
                    FabricManager.register_login_event(FabricManager.LoginEventStatus.GENERIC_ERROR, FabricManager.LoginEvent.LOGIN, inputEmail);
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(
                            activity, activity.getResources().getString(R.string.redo_msg_generic_error),
                            new RedoDialog.Redo_Handler() {
                                @Override
                                public void repeat_button_clicked(){
                                    login_action(null);
                                }
                            },
                            true);
                    CurrentUsage.getShared().logout(activity);
                }

                @Override
                public void onUserDisabled() {
                    FabricManager.register_login_event(FabricManager.LoginEventStatus.USER_DISABLED, FabricManager.LoginEvent.LOGIN, inputEmail);
                    LoaderManager.dismissLoadingDialog();
                    AlertManager.show_short_alert(activity, getResources().getString(R.string.user_disabled));
                    CurrentUsage.getShared().logout(activity);
                    // The login screen stays in the back stack because false is passed, so back
                    // returns here.
                    go_to_user_disabled_activity(false);
                }


            });
        }
    }

    public void guest_button_action(View view) {
        // Guest entry logs a success event with no email and clears any saved session before
        // opening the map.
        FabricManager.register_login_event(FabricManager.LoginEventStatus.SUCCESS, FabricManager.LoginEvent.GUEST_ACCESS, null);
        CurrentUsage.getShared().logout(this);
        enter_home_map();
    }

    /**
     * Each enter_* helper finishes this activity, so back from the next screen does not return to
     * login.
     */
    private void enter_home_map() {
        Intent successfullLoginPageIntent = new Intent(LoginActivity.this,MapsActivity.class);

        startActivity(successfullLoginPageIntent);
        finish();
    }

    private void enter_rent_activity() {
        Intent successfullLoginPageIntent = new Intent(LoginActivity.this,Rent_In_Progress_Activity.class);
        Log.d("Enter rent","intent to enter into rent activity");
        startActivity(successfullLoginPageIntent);
        finish();
    }

    private void enter_on_pause_activity() {
        Intent successfullLoginPageIntent = new Intent(LoginActivity.this, In_Pause_Activity.class);
        Log.d("Enter rent","intent to enter into rent activity");
        startActivity(successfullLoginPageIntent);
        finish();
    }

    /**
     * Sign-up opens on top without finishing, so back returns to login.
     */
    public void register_button_action(View v) {
        FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.REGISTER_ACTION, FabricManager.Event_Without_login_required_STATUS.SUCCESS);
        Intent signUpPage = new Intent(this,SignUpActivity.class);
        startActivity(signUpPage);
    }

    /**
     * Unlike sign-up, this closes login, so leaving the recovery screen does not return here.
     */
    public void forgotPasswordAction(View view) {
        Intent forgotPasswordPage = new Intent(this, ForgotPassword.class);
        startActivity(forgotPasswordPage);
        finish();
    }

    /**
     * Only true closes the login screen; the disabled-user path passes false.
     */
    private void go_to_user_disabled_activity(boolean close_current) {
        Intent intent = new Intent(this, UserDisabledActivity.class);
        startActivity(intent);
        if (close_current) {
            finish();
        }
    }
}
