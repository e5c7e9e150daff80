package helper;

import android.content.Context;
import android.widget.Toast;

/**
 * Short on-screen messages (validation errors, results) shown as a Toast.
 */
public class AlertManager {

    public static void show_short_alert(Context ctx, String message)
    {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }
}
