/*
 * Keeps one app-wide loading dialog and shows, retitles or dismisses it on the main thread. Show
 * and dismiss requests are both posted to the main looper, so they run in the order they were
 * posted. The static fields are shared state: progress is the current dialog, currentCtx is the
 * context it was built for, and title is the last title requested, which getTitle returns. A show
 * for the same context reuses the dialog, while a show for another context closes the old dialog
 * and builds a new one.
 */
package helper;

import android.app.Activity;
import android.content.Context;

import it.rendadex.android.R;

public class LoaderManager {

    private static RendaDexLoader progress = null;
    private static String title = null;
    private static Context currentCtx = null;

    /**
     * Callable from any thread because the work is posted to the main looper of ctx, so ctx must
     * not be null.
     */
    public static void showLoadingDialog(final Context ctx, final String title, final String message)
    {
        MainThreadExecutor.execute_on_main_thread(ctx, new MainThreadExecutor.ThreadHandler(){

            @Override
            public void toExecute() {
                loadingDialogHelper(ctx, title, message);
            }
        });
    }
    private static void loadingDialogHelper(Context ctx, String title, String message)
    {
        // Reuse path: the same context keeps its dialog and only gets new text, and the dialog is
        // shown again if it was hidden.
        if(!(progress==null) && currentCtx.equals(ctx))
        {
            if(progress.isShowing())
            {
                progress.setTitle(title);
                progress.setMessage(message);
                LoaderManager.title = title;
            }
            else
            {
                progress.setTitle(title);
                progress.setMessage(message);
                LoaderManager.title = title;
                if(ctx != null && ctx instanceof Activity)
                {
                    Activity activity = (Activity) ctx;
                    if(!activity.isFinishing() && !activity.isDestroyed())
                    {
                        progress.show();
                    }
                }
            }
        }
        else
        {
            // A loader still showing on an earlier screen is closed first, so it does not stay there.
            if(progress!=null && progress.isShowing() && !((Activity) currentCtx).isDestroyed())
            {
                progress.dismiss();
            }
            progress = new RendaDexLoader(ctx, R.style.LoaderDialogSheet);
            progress.setTitle(title);
            progress.setMessage(message);
            // Back presses and outside touches cannot close it, so it stays up until
            // dismissLoadingDialog runs.
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            if(ctx instanceof Activity)
            {
                Activity activity = (Activity) ctx;
                if(!activity.isFinishing() && !activity.isDestroyed())
                {
                    progress.show();
                }
            }
            LoaderManager.title = title;
        }

        // Recorded after both paths, so the next call compares against this context.
        currentCtx = ctx;

    }

    public static void dismissLoadingDialog()
    {
        // The context and its Activity state are checked inside the posted task: it runs after a
        // show posted before this call, and the activity can finish between posting and running.
        try {
            MainThreadExecutor.execute_on_main_thread_without_context(new MainThreadExecutor.ThreadHandler() {

                @Override
                public void toExecute() {
                    if(!(progress==null) && progress.isShowing() && currentCtx != null && currentCtx instanceof Activity && !((Activity) currentCtx).isFinishing() && !((Activity) currentCtx).isDestroyed())
                    {
                        progress.dismiss();
                    }
                    progress = null;
                }
            });
        }catch(Exception ex){}
    }

    public static String getTitle() {
        return title;
    }

}
