/*
 * Lets a logged-in user change their password from three text fields. change_password_action
 * checks the input locally: no blank field, the old password equal to the locally stored
 * credential, both new entries identical and free of spaces. Only then does it show a loader and
 * call CurrentUsage.changePassword. On success the returned credential replaces the stored
 * password in memory and in the saved username/password, and the user is sent to the home map.
 * Server or network failures offer a retry that runs the whole action again. initializeUI must run
 * before any action, since the fields are null until then.
 */
package it.rendadex.android.change_password;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import helper.AlertManager;
import helper.LoaderManager;
import helper.RedoDialog;
import helper.currentSession.CurrentUsage;
import helper.currentSession.Nominal_Backend_Manager;
import helper.currentSession.User_not_logged_Exception;

import it.rendadex.android.R;
import it.rendadex.android.menu.MenuManager;

import rendadex.entities.LoggedUser;

public class ChangePassword extends AppCompatActivity {
    /**
     * Bound in initializeUI; read on every call to change_password_action, including retries.
     */
    EditText oldPSTX, newPS1, newPS2;






    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // Must follow setContentView, otherwise findViewById finds no views and the fields stay
        // null.
        initializeUI();
    }





    private void initializeUI(){
        oldPSTX = findViewById(R.id.old_ps_tx);
        newPS1 = findViewById(R.id.new_ps_tx);
        newPS2 = findViewById(R.id.new_ps_repeated_tx);
    }


    /**
     * The View argument is never read, which is why the retry dialogs can call this with null.
     */
    public void change_password_action(View view){
        final String old_ps = oldPSTX.getText().toString();
        final String new_ps_1 = newPS1.getText().toString();
        final String new_ps_2 = newPS2.getText().toString();

        // Trimming means a field holding only spaces counts as empty, but the untrimmed values are
        // what get compared and sent.
        if(old_ps.trim().isEmpty() || new_ps_1.trim().isEmpty() || new_ps_2.trim().isEmpty()){
            AlertManager.show_short_alert(ChangePassword.this, ChangePassword.this.getResources().getString(R.string.field_not_filled));
        }else{
            try{
                // get_logged_user_ throws User_not_logged_Exception when no user is logged in;
                // that case is handled by the catch at the end.
                String stored_ps = CurrentUsage.getShared().get_logged_user_().getCredential().password;

                // Exact, case-sensitive comparison with the locally stored password, so a wrong
                // old password is rejected here without any request.
                if(stored_ps.equals(old_ps)){
                    if(new_ps_1.equals(new_ps_2)){

                        // Only the literal space character is checked here; other rules for the
                        // new password are reported by the server through on_invalid_parameters.
                        if(!new_ps_1.contains(" ")){

                            LoaderManager.showLoadingDialog(this, ChangePassword.this.getResources().getString(R.string.waiting_title), ChangePassword.this.getResources().getString(R.string.changing_password_progress));

                            // Final reference to the activity so the anonymous handler and its
                            // retry dialogs can use it as context.
                            final ChangePassword currentCTX = this;

                            CurrentUsage.getShared().changePassword(old_ps, new_ps_1, currentCTX, new Nominal_Backend_Manager.Change_Password_Handler() {
                                @Override
                                public void on_success(String new_credential) {
                                    try{
                                        LoggedUser currUser = CurrentUsage.getShared().get_logged_user_();
                                        // The new credential is written into the in-memory user
                                        // first and then persisted with the user's email, so both
                                        // copies match the server.
                                        currUser.getCredential().password = new_credential;
                                        CurrentUsage.getShared().write_username_and_password(currentCTX, currUser.getEmail(), new_credential );
                                        LoaderManager.dismissLoadingDialog();
                                        AlertManager.show_short_alert(currentCTX, ChangePassword.this.getResources().getString(R.string.password_changed));
                                        MenuManager.home_map(currentCTX);
                                    }catch (Exception ex){
                                        MenuManager.back_login(currentCTX);
                                    }
                                }

                                @Override
                                public void on_error() {
                                    LoaderManager.dismissLoadingDialog();
                                    RedoDialog.show_redo_dialog(currentCTX, currentCTX.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                                        @Override
                                        public void repeat_button_clicked() {
                                            // A retry reads the three fields again and repeats
                                            // every local check, so edits made in the meantime are
                                            // used.
                                            change_password_action(null);
                                        }
                                    }, true);
                                }

                                @Override
                                public void on_network_error() {
                                    LoaderManager.dismissLoadingDialog();
                                    RedoDialog.show_redo_dialog(currentCTX, currentCTX.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                                        @Override
                                        public void repeat_button_clicked() {
                                            change_password_action(null);
                                        }
                                    }, true);
                                }

                                @Override
                                public void on_old_password_wrong() {
                                    LoaderManager.dismissLoadingDialog();
                                    // The server can still reject the old password after the local
                                    // comparison passed.
                                    AlertManager.show_short_alert(currentCTX, ChangePassword.this.getResources().getString(R.string.old_password_wrong));
                                }

                                @Override
                                public void on_invalid_parameters() {
                                    LoaderManager.dismissLoadingDialog();
                                    AlertManager.show_short_alert(currentCTX, ChangePassword.this.getResources().getString(R.string.new_password_requirements));
                                }
                            });
                        }else{
                            AlertManager.show_short_alert(this, ChangePassword.this.getResources().getString(R.string.new_password_whitespace));
                        }

                    }else{
                        AlertManager.show_short_alert(this, ChangePassword.this.getResources().getString(R.string.new_password_not_equals));
                    }
                }else{
                    AlertManager.show_short_alert(this, ChangePassword.this.getResources().getString(R.string.old_password_wrong));
                }
            }catch (User_not_logged_Exception ex){
                AlertManager.show_short_alert(this, ChangePassword.this.getResources().getString(R.string.user_not_logged));
                MenuManager.back_login(this);
            }
        }
    }




    public void menu_button_clicked(View view){
        MenuManager.show_menu(this);
    }
}
