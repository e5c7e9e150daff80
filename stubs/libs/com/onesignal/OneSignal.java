// Stand-in for OneSignal's OneSignal: no push service here. startInit(...).init() only keeps the
// application context, which clearOneSignalNotifications uses to clear the app's notifications.
package com.onesignal;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Both Builder options ignore their argument and init() only keeps the application context, unlike
 * the real SDK, which registers the device for push.
 */
public class OneSignal {

    private static Context appContext;

    public enum OSInFocusDisplayOption { Notification }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void clearOneSignalNotifications() {
        if (appContext == null)
            return;
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancelAll();
    }

    public static class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public void init() {
            appContext = context.getApplicationContext();
        }
    }
}
