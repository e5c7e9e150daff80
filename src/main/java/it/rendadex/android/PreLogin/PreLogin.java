/*
 * Entry screen that decides where the app opens. As task root it starts OneSignal push and Fabric
 * with Crashlytics and Answers; any exception there is only logged. It then looks for saved
 * credentials: with none it goes to login, otherwise it logs in with them, records the outcome
 * through FabricManager and stores the user in CurrentUsage. Next it asks for an active session
 * and routes to the home map, the rent-in-progress screen, the paused-rent screen or login. Each
 * outcome handled here finishes this activity, so it never stays in the back stack.
 */
package it.rendadex.android.PreLogin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.onesignal.OneSignal;

import fabric.FabricManager;

import helper.AlertManager;
import helper.LoaderManager;
import helper.currentSession.CurrentUsage;
import helper.currentSession.Nominal_Backend_Manager;
import helper.currentSession.User_not_logged_Exception;

import io.fabric.sdk.android.Fabric;

import it.rendadex.android.R;
import it.rendadex.android.menu.MenuManager;
import it.rendadex.android.start_rent.In_Pause.In_Pause_Activity;
import it.rendadex.android.start_rent.RentManager.RentManager;
import it.rendadex.android.start_rent.Rent_In_Progress_Activity;

import rendadex.entities.Credential;
import rendadex.entities.LoggedUser;
import rendadex.entities.Prenotation;
import rendadex.entities.Rent;

public class PreLogin extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_login);
        // If other activities already sit below this one in the task, it closes and leaves them in
        // place instead of repeating start-up.
        if (!isTaskRoot()) {
            finish();
        }else {
            // Both set-ups share one try, so an exception from OneSignal also skips Fabric. The
            // login check runs either way.
            try {
                initialize_one_signal();
                initialize_fabric();
            }catch (Exception e){
                Log.d("INITIALIZATION","Exception generated");
            }
            check_if_logged();
        }
    }
    private void initialize_one_signal(){
        // Notifications that arrive while the app is in front are shown as system notifications.
        // The device unsubscribes when the user turns notifications off. Notifications already
        // posted by OneSignal are cleared after init.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
        Log.d("ONESIGNAL","One signal configured");
        OneSignal.clearOneSignalNotifications();
    }

    private void initialize_fabric() {
        Fabric.with(this, new Crashlytics(), new Answers());
        Log.d("FABRIC","Fabric configured");
    }

    private void check_if_logged(){
        // A null result means no credentials are stored, and the user is sent to the normal login
        // path.
        if(CurrentUsage.getShared().get_credential_saved(this) == null){
            MenuManager.back_login(this);
            finish();
        } else {
            checkActiveSessionAndPerformLogin(CurrentUsage.getShared().get_credential_saved(this));
        }
    }
    private void checkActiveSessionAndPerformLogin(final Credential credentials){
        final PreLogin ctx = this;
        // Logs in again with the stored username and password, and the handler below picks the
        // next screen from the outcome.
        Nominal_Backend_Manager.getShared().login(this, credentials.username, credentials.password, new Nominal_Backend_Manager.LoginHandler() {
                    @Override
                    public void loginSuccessfull(LoggedUser user) {
                        FabricManager.register_login_event(FabricManager.LoginEventStatus.SUCCESS,FabricManager.LoginEvent.PRE_LOGIN, credentials.username);
                        // The user is registered in CurrentUsage before the session check, which
                        // relies on a logged user.
                        CurrentUsage.getShared().login(ctx, user, credentials.username, credentials.password, true);
                        try {
                            CurrentUsage.getShared().check_active_session(ctx, new CurrentUsage.Check_Session_Handler() {
                                @Override
                                public void on_error() {
                                    // Session-check failures use the login variant without logout.
                                    // Permission denial, a disabled user and a missing logged user
                                    // use back_login instead.
                                    MenuManager.back_login_without_logout(ctx);
                                    finish();
                                }

                                @Override
                                public void on_networ_error() {
                                    MenuManager.back_login_without_logout(ctx);
                                    finish();
                                }

                                @Override
                                public void on_prenotation_active(Prenotation prenotation) {
                                    // An active booking is stored and any open rent in RentManager
                                    // is closed before the map is opened.
                                    CurrentUsage.getShared().set_prenotation_in_use(prenotation);
                                    RentManager.getShared().close_rent();
                                    enter_with_prenotation();
                                    finish();
                                }

                                @Override
                                public void on_rent_active(Rent rent) {
                                    // An active rent clears any stored booking. Its parking flag
                                    // then chooses between the paused screen and the in-progress
                                    // screen.
                                    CurrentUsage.getShared().set_prenotation_in_use(null);
                                    if(rent.isParking()) {
                                        enter_on_pause_activity();
                                        finish();
                                    } else {
                                        enter_rent_activity();
                                        finish();
                                    }
                                }

                                @Override
                                public void on_no_sessions_active() {
                                    MenuManager.home_map(ctx);
                                    finish();
                                }

                                @Override
                                public void on_no_communication_with_cup() {
                                    MenuManager.back_login_without_logout(ctx);
                                    finish();
                                }
                            });
                        } catch (User_not_logged_Exception e) {
                            AlertManager.show_short_alert(ctx, getResources().getString(R.string.user_not_logged));
                            MenuManager.back_login(ctx);
                            finish();
                        }
                    }

                    @Override
                    public void permissionDenied() {
                        FabricManager.register_login_event(FabricManager.LoginEventStatus.PERMISSION_DENIED,FabricManager.LoginEvent.PRE_LOGIN, credentials.username);
                        AlertManager.show_short_alert(ctx, getResources().getString(R.string.permission_denied));
                        MenuManager.back_login(ctx);
                        finish();
                    }

                    @Override
                    public void networkError() {
                        FabricManager.register_login_event(FabricManager.LoginEventStatus.NETWORK_ERROR,FabricManager.LoginEvent.PRE_LOGIN, credentials.username);
                        MenuManager.back_login_without_logout(ctx);
                        finish();
                    }

                    @Override
                    public void genericError() {
                        FabricManager.register_login_event(FabricManager.LoginEventStatus.GENERIC_ERROR,FabricManager.LoginEvent.PRE_LOGIN, credentials.username);
                        MenuManager.back_login_without_logout(ctx);
                        finish();
                    }

                    @Override
                    public void onUserDisabled() {
                        // A disabled account is recorded, the loading dialog is closed, the user
                        // is alerted, and the screen returns to login through back_login.
                        FabricManager.register_login_event(FabricManager.LoginEventStatus.USER_DISABLED,FabricManager.LoginEvent.PRE_LOGIN, credentials.username);
                        LoaderManager.dismissLoadingDialog();
                        AlertManager.show_short_alert(ctx,getResources().getString(R.string.user_disabled));
                        MenuManager.back_login(ctx);

                        finish();
                    }
                });
    }

    /**
     * Opens the rent-in-progress screen and closes this one.
     */
    private void enter_rent_activity() {
        Intent intent = new Intent(this, Rent_In_Progress_Activity.class);
        Log.d("Enter rent", "intent to enter into rent activity");
        startActivity(intent);
        finish();
    }

    /**
     * Opens the paused-rent screen and closes this one.
     */
    private void enter_on_pause_activity() {
        Intent intent = new Intent(this, In_Pause_Activity.class);
        Log.d("Enter rent", "intent to enter into rent activity");
        startActivity(intent);
        finish();
    }
    /**
     * Goes to the same home map as the no-session case; the only difference is that the booking
     * was stored in CurrentUsage beforehand.
     */
    private void enter_with_prenotation() {
        MenuManager.home_map(this);
        finish();
    }
}
