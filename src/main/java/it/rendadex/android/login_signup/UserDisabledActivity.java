package it.rendadex.android.login_signup;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import it.rendadex.android.R;

/**
 * Opened by LoginActivity when the backend answers that the user is disabled. It only tells the
 * user so; Back returns to the login screen.
 */
public class UserDisabledActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_disabled);
    }
}
