/*
 * This screen has two actions: start the rent now or make a call. Starting records
 * Analytics.start_rend_end, opens Rent_In_Progress_Activity and finishes this screen. The call
 * button shows CallDialog's dialog, and a granted call permission result places the call through
 * CallDialog.show_call.
 */
package it.rendadex.android.start_rent;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import helper.CallDialog;

import it.rendadex.android.R;
import it.rendadex.android.start_rent.Analytics.Analytics;

public class Red_button_activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_button_activity);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // CallDialog's code is handled as the call permission result; the call is placed only if the first
        // permission was granted, and an empty result does nothing.
        switch (requestCode) {
            // call permission
            case CallDialog.CALL_PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    CallDialog.show_call(this);


                }

                break;
            }
        }


    }

    /**
     * Public, with a View parameter, so it can act as a click handler; the view is not used.
     */
    public void start_now_clicked(View v)
    {
        go_to_on_rent();
    }

    public void callButtonAction(View v)
    {
        CallDialog.show_call_dialog(this);
    }

    private void go_to_on_rent()
    {
        // The analytics event is recorded before navigation, on each start.
        Analytics.start_rend_end();

        Intent intent = new Intent(this, Rent_In_Progress_Activity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack once the rent screen is open.
        finish();
    }
}
