/*
 * Invite-a-friend screen: it reads an email address from one text field and checks it before
 * handing it to perform_invite_network_call. The checks run in a fixed order, with an empty-input
 * alert first and a format alert second. Only input that passes both reaches the network step. The
 * menu button opens the shared app menu.
 */
package it.rendadex.android.inivite_friend;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import helper.AlertManager;

import it.rendadex.android.R;
import it.rendadex.android.menu.MenuManager;

public class Invite_Friend_activity extends AppCompatActivity {

    EditText input_email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);

        setupUI();
    }

    private void setupUI() {
        input_email = findViewById(R.id.input_email_tx);
    }

    public void menu_clicked_friend(View view) {
        MenuManager.show_menu(this);
    }

    public void send_mail_button_clicked(View view) {
        String email_input = input_email.getText().toString();

        if (email_input.trim().equals("")) {
            AlertManager.show_short_alert(this,getResources().getString(R.string.invite_friend_email_empty));
        }
        else if (!Email_Validate(email_input)) {
            AlertManager.show_short_alert(this,getResources().getString(R.string.invite_friend_email_not_conformed));
        }
        else {
            perform_invite_network_call(email_input);
        }
    }

    private boolean Email_Validate(String email) {
        // matches() requires the whole string to fit Android's EMAIL_ADDRESS pattern, so untrimmed
        // surrounding spaces make it fail.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void perform_invite_network_call(String email) {
    }
}
