/*
 * Help screen that shows the app version and offers phone, email and FAQ actions. Public methods
 * that take a View are click targets bound from the layout. The call action needs the CALL_PHONE
 * permission. If it is missing, the activity asks for it and shows a notice, and
 * onRequestPermissionsResult retries the call once the user grants it. The version label is
 * rebuilt each time the screen resumes.
 */
package it.rendadex.android.help;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import helper.AlertManager;

import it.rendadex.android.R;
import it.rendadex.android.menu.MenuManager;
import it.rendadex.android.start_rent.Rent_In_Progress_Activity;

public class HelpActivity extends AppCompatActivity {

    ImageButton menuButton;

    /**
     * Sent with the permission request and matched again in onRequestPermissionsResult so the
     * grant is linked to the call action.
     */
    private final int MAKE_CALL_PERMISSION_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done in onResume, so the label is set again each time the screen comes back to the
        // front.
        setup_version_tx();
    }

    private void setup_version_tx() {
        // Stays empty if the package lookup throws, which leaves the version label blank.
        String versionStr = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionStr = getResources().getString(R.string.version) + " " + pInfo.versionName;
        }
        catch (Exception e) {}
        ((TextView)findViewById(R.id.appVersionTX)).setText(versionStr);
    }

    public void call_action(View view) {
        // Also called with a null view from onRequestPermissionsResult after the permission is
        // granted.
        show_call(this);
    }

    public void show_call(Activity ctx) {
        // With the permission granted, the dialer call starts at once through ACTION_CALL.
        if (ActivityCompat.checkSelfPermission(ctx,android.Manifest.permission.CALL_PHONE)== PackageManager.PERMISSION_GRANTED) {
            Intent chiamata = new Intent(Intent.ACTION_CALL);
            chiamata.setData(Uri.parse("tel:+390200000000"));
            ctx.startActivity(chiamata);
        }
        else {
            // The request is asynchronous: the call is not placed here but in
            // onRequestPermissionsResult if the user grants it.
            ActivityCompat.requestPermissions(ctx, new String[]{android.Manifest.permission.CALL_PHONE}, MAKE_CALL_PERMISSION_REQUEST_CODE);
            AlertManager.show_short_alert(ctx,ctx.getResources().getString(R.string.no_call_permission));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MAKE_CALL_PERMISSION_REQUEST_CODE:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    call_action(null);
                }
                break;
        }
    }


    private void show_menu() {
        MenuManager.show_menu(this);
    }

    private void back_on_rent() {
        Intent intent = new Intent(this, Rent_In_Progress_Activity.class);
        startActivity(intent);
        finish();
    }

    private void send_email() {
        // ACTION_SEND with text/plain and a chooser lets the user pick any mail-capable app;
        // subject and body start empty.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@company.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(intent, "Send"));
    }

    /**
     * Click targets from the layout: email opens the chooser, the top bar opens the menu and the
     * FAQ entry goes through MenuManager.
     */
    public void emailAction(View view) { send_email(); }
    public void top_click(View view) {
        show_menu();
    }
    public void goToFAQ(View view) { MenuManager.faq(this); }
}
