/*
 * Lets a user request a password reset by email. onCreate inflates the layout and binds the email
 * field and button through setupUI. forgotPasswordAction checks that the field is not empty, then
 * checks its format, and only then shows a loading dialog and calls the backend. On success the
 * user returns to the login screen. On either kind of error a redo dialog offers to run the same
 * action again.
 */
package it.rendadex.android.ForgotPassword;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import helper.AlertManager;
import helper.LoaderManager;
import helper.RedoDialog;
import helper.currentSession.Nominal_Backend_Manager;

import it.rendadex.android.R;
import it.rendadex.android.login_signup.LoginActivity;

public class ForgotPassword extends AppCompatActivity {
    EditText emailInserted;
    Button proceedButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setupUI();
    }

    private void setupUI(){
        emailInserted = findViewById(R.id.emailForgot);
        proceedButton = findViewById(R.id.forgotBtn);
    }

    public void forgotPasswordAction(View view) {

        if(emailInserted.getText().toString().equals("")) AlertManager.show_short_alert(this,getResources().getString(R.string.forgot_email_notInserted));
        else if (!Email_Validate(emailInserted.getText().toString())) AlertManager.show_short_alert(this,getResources().getString(R.string.forgot_email_not_conformed));
        else {
            LoaderManager.showLoadingDialog(this,getResources().getString(R.string.waiting_title),getResources().getString(R.string.forgot_email_msg));
            // Inside the anonymous handler, this means the handler, so the activity is kept here
            // for the alerts and dialogs.
            final ForgotPassword ctx = this;
            Nominal_Backend_Manager.getShared().forgot_password_call(this, emailInserted.getText().toString(), new Nominal_Backend_Manager.ForgotPasswordHandler() {
                @Override
                public void onSuccess() {
                    // Each callback closes the loading dialog first, so it does not stay on screen
                    // over the alert or the redo dialog.
                    LoaderManager.dismissLoadingDialog();
                    AlertManager.show_short_alert(ctx,ctx.getResources().getString(R.string.forgot_email_changed));
                    back_to_login();
                }

                @Override
                public void onGenericError() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            // A retry reads and checks the field again, so any edit made after the
                            // failure is used.
                            forgotPasswordAction(null);
                        }
                    },true);
                }

                @Override
                public void onNetworkError() {
                    LoaderManager.dismissLoadingDialog();

                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            forgotPasswordAction(null);
                        }
                    },true);

                }
            });
        }
    }

    /**
     * matches() needs the whole text to fit the pattern, and the text is never trimmed, so an
     * address with a trailing space fails.
     */
    private boolean Email_Validate(String mail) {
        return Patterns.EMAIL_ADDRESS.matcher(mail).matches();
    }

    private void back_to_login(){
        Intent goToLogin = new Intent(this, LoginActivity.class);
        startActivity(goToLogin);
        // Finishing removes this screen, so pressing back from the login screen does not return
        // here.
        finish();
    }

    public void backButtonAction(View view) {
        back_to_login();
    }
}
