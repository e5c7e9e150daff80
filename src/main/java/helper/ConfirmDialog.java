/*
 * Shows a message with a yes and a no button and passes each click on to the handler given at
 * construction. The constructor only stores the activity, message and handler; onCreate reads them
 * when the dialog first builds its view. That is why the message must be set before show, since
 * nothing here updates the text afterwards. CallDialog is one caller: its handler cancels the
 * dialog in both answers.
 */
package helper;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import it.rendadex.android.R;

/**
 * Dialog with a message and yes/no buttons. The buttons only call the handler: closing the dialog
 * is left to the handler, which keeps a reference to it.
 */
public class ConfirmDialog extends Dialog {

    /**
     * Used to inflate the layout and given to Dialog as its context, so the dialog belongs to this
     * activity's window.
     */
    Activity act;
    String msg_to_show;
    ConfirmDialogHandler handler;

    public ConfirmDialog(Activity act, String msg_to_show, ConfirmDialogHandler handler) {
        super(act);
        this.act = act;
        this.msg_to_show = msg_to_show;
        this.handler = handler;
    }

    /**
     * Callers subclass this anonymously and must implement both answers, because a click on either
     * button calls exactly one of them.
     */
    public abstract static class ConfirmDialogHandler
    {
        public abstract void on_affermative_response();
        public abstract void on_negative_response();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView: Android refuses window features requested after content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(act).inflate(R.layout.confirm_dialog, null, false);
        setContentView(view);

        TextView msg = view.findViewById(R.id.confirm_dialog_msg);
        msg.setText(msg_to_show);

        Button yes_button = view.findViewById(R.id.confirm_dialog_yes_button);
        yes_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays open after the call, so a handler that does not close it can be
                // called again by another click.
                handler.on_affermative_response();
            }
        });

        Button no_button = view.findViewById(R.id.confirm_dialog_no_button);
        no_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.on_negative_response();
            }
        });
    }
}
