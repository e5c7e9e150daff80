package helper.currentSession;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley RequestQueue of the app. It is made from the application context, so it
 * does not keep any activity alive.
 */
public class VolleyRequestQueueManager {

    private static VolleyRequestQueueManager instance = null;
    private RequestQueue requestQueue;

    private VolleyRequestQueueManager(Context ctx) {
        requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
    }

    public static synchronized VolleyRequestQueueManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new VolleyRequestQueueManager(ctx);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
