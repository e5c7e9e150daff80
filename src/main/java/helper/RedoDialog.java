/*
 * Shows a retry dialog with a message and a repeat button whose click runs a handler supplied by
 * the caller. Only one instance exists at a time: show_redo_dialog keeps it in a static field,
 * closes the previous one when its activity is still alive, then builds and shows a new one. Each
 * time it is shown on a live activity, a custom event naming the screen class and the message is
 * logged with Crashlytics Answers. The cancelable flag, given at creation, decides in onCreate
 * whether back presses and the close button can dismiss it.
 */
package helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import it.rendadex.android.R;

public class RedoDialog extends Dialog {

    String msg_to_show;
    TextView title,msg;
    Button repeat_button;
    Context ctx;
    Redo_Handler handler;
    boolean cancelable;

    private static RedoDialog sharedDialog = null;

    /**
     * Any failure is swallowed, including an old context that is not an Activity, and the old
     * reference is cleared regardless. The new dialog is stored even when ctx is not a live
     * Activity, but it is shown only when it is.
     */
    public static void show_redo_dialog(Context ctx, String message, RedoDialog.Redo_Handler handler, boolean cancelable)
    {
        try {
            if(sharedDialog != null) {
                try {
                    Activity activity = (Activity) sharedDialog.get_custom_context();
                    if (sharedDialog.isShowing() && (activity != null && !activity.isDestroyed() && !activity.isFinishing())) {
                        sharedDialog.dismiss();
                    }
                }
                catch(Exception ex){}
                sharedDialog = null;
            }
            sharedDialog = new RedoDialog(ctx, R.style.LoaderDialogSheet, handler, message, cancelable);

            if ((ctx instanceof Activity) && !((Activity) ctx).isFinishing() && !((Activity) ctx).isDestroyed()) {
                sharedDialog.show();

                // Logging errors are caught here and only written to the debug log.
                try {
                    String eventMessage = "Redo dialog showed - " + ctx.getClass().getSimpleName() + " - " + message;
                    Answers.getInstance().logCustom(new CustomEvent(eventMessage));
                    Log.d("Fabric","Redo dialog event registered: " + eventMessage);
                }
                catch(Exception ex)
                {
                    Log.d("Fabric","Redo dialog event excp: " + ex.getMessage());
                }
            }
        }
        catch(Exception exc){}

    }

    /**
     * Private, so instances are made only through show_redo_dialog, which keeps the shared
     * reference.
     */
    private RedoDialog(Context ctx, int themeResId, RedoDialog.Redo_Handler handler, String msg_to_show, boolean cancelable) {
        super(ctx, themeResId);
        this.ctx = ctx;
        this.handler = handler;
        this.msg_to_show = msg_to_show;
        this.cancelable = cancelable;
    }


    public abstract static class Redo_Handler
    {
        public abstract void repeat_button_clicked();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(ctx).inflate(R.layout.redo_operation_dialog, null, false);
        setContentView(view);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.START);
        this.setCancelable(cancelable);

        title = view.findViewById(R.id.redo_title);
        msg = view.findViewById(R.id.redo_dialog_msg);
        msg.setText(msg_to_show);
        repeat_button = view.findViewById(R.id.redo_button);
        // Closes this dialog before running the handler's retry.
        repeat_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RedoDialog.this.cancel();
                handler.repeat_button_clicked();
            }
        });

        ImageButton close_btn = view.findViewById(R.id.close_redo_btn);

        // INVISIBLE rather than GONE keeps the close button's space, so the layout is the same in
        // both modes.
        if(!cancelable)
        {
            close_btn.setVisibility(View.INVISIBLE);
        }
        else {
            close_btn.setVisibility(View.VISIBLE);
            close_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RedoDialog.this.cancel();
                }
            });
        }
    }

    public Context get_custom_context()
    {
        return ctx;
    }


}
