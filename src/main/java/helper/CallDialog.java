package helper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;

import it.rendadex.android.R;

/**
 * Offers to call the support line, and places the call. Without CALL_PHONE the permission is
 * requested with code 3: every screen that shows this dialog answers that code in
 * onRequestPermissionsResult by calling show_call again.
 */
public class CallDialog {

    /** The support line, the same one HelpActivity dials. */
    private static final String SUPPORT_NUMBER = "tel:+390200000000";
    public static final int CALL_PERMISSION_REQUEST_CODE = 3;

    private static ConfirmDialog callDialog;

    public static void show_call_dialog(final Activity act)
    {
        // Only one offer is on screen at a time.
        if(callDialog != null) { callDialog.cancel(); callDialog = null; }

        callDialog = new ConfirmDialog(act, act.getResources().getString(R.string.call_dialog_msg), new ConfirmDialog.ConfirmDialogHandler() {
            @Override
            public void on_affermative_response() {
                callDialog.cancel();
                show_call(act);
            }

            @Override
            public void on_negative_response() {
                callDialog.cancel();
            }
        });
        callDialog.show();
    }

    /**
     * ACTION_CALL dials at once and needs CALL_PHONE granted at runtime. Without the grant, the
     * permission is requested and a short alert is shown, as HelpActivity does.
     */
    public static void show_call(Activity act)
    {
        if (ActivityCompat.checkSelfPermission(act, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent call = new Intent(Intent.ACTION_CALL);
            call.setData(Uri.parse(SUPPORT_NUMBER));
            act.startActivity(call);
        }
        else {
            ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSION_REQUEST_CODE);
            AlertManager.show_short_alert(act, act.getResources().getString(R.string.no_call_permission));
        }
    }
}
