package helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Classe di supporto utilizzata per l'esecuzione di task sul thread principale dell'applicazione
 *
 * Viene richiamata attraverso un'istanza di tipo Handler (punta al Main Thread) nella quale viene inviato un Runnable.
 */

public class MainThreadExecutor {

    /**
     * Callback run on the main thread by execute_on_main_thread.
     */
    public abstract static class ThreadHandler {

        public ThreadHandler() {
        }

        public abstract void toExecute();

    }

    /**
     * Always posts, even from the main thread, so the callback runs after the current work rather
     * than immediately.
     */
    public static void execute_on_main_thread(Context ctx, final ThreadHandler handler) {
        new Handler(ctx.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.toExecute();
            }
        });
    }

    /**
     * Same as above for callers without a context, using the process-wide main looper.
     */
    public static void execute_on_main_thread_without_context(final ThreadHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.toExecute();
            }
        });
    }
}
