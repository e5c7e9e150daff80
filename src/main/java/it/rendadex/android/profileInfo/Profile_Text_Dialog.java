/*
 * Shows a full-width dialog, anchored to the start edge, that lets the user edit one profile
 * attribute. The item's name becomes the title and its current value fills the text field. The
 * caller supplies a Profile_Text_Handler when constructing the dialog. The OK button closes the
 * dialog and passes the edited text to the handler's button_ok, while the cancel button only
 * closes the dialog.
 */
package it.rendadex.android.profileInfo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.rendadex.android.R;

//class that shows the dialog to edit a profile info
public class Profile_Text_Dialog extends Dialog {
    /**
     * Callback the caller implements to receive the outcome of the edit; the dialog itself does
     * not keep the edited value.
     */
    public abstract static class Profile_Text_Handler{
        public abstract void button_ok(String new_value);
        public abstract void cancel_button();
    }

    String msg_to_show;
    Context ctx;
    ProfileInfoAdapter.ProfileItem item;

    Profile_Text_Handler handler;
    public Profile_Text_Dialog(Context ctx, int themeResId, ProfileInfoAdapter.ProfileItem item, Profile_Text_Dialog.Profile_Text_Handler handler) {
        super(ctx, themeResId);
        this.ctx = ctx;
        this.item = item;
        this.handler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(ctx).inflate(R.layout.profileinfo_edit_alert, null, false);
        setContentView(view);

        Window window = this.getWindow();
        // Runs after setContentView, so the window already holds the inflated layout; it stretches
        // the dialog to screen width, with a height that fits its content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.START);

        //intialize the two button
        Button button_cancel = this.findViewById(R.id.profileinfo_editalert_cancelbutton);
        Button button_ok = this.findViewById(R.id.profileinfo_editalert_okbutton);
        TextView title = this.findViewById(R.id.profileinfo_editalert_title);
        final EditText editText = this.findViewById(R.id.profileinfo_editalert_toedit);

        //intialize the alert text
        title.setText(this.item.attribute_name);
        editText.setText(item.attribute_value);

        //add handler on cancel
        button_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Profile_Text_Dialog.this.cancel();

            }
        });

        //add button on ok
        button_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The dialog is closed first, but the EditText keeps its text, so the value read
                // on the next line is still what the user typed.
                Profile_Text_Dialog.this.cancel();

                //call handler with new value
                Profile_Text_Dialog.this.handler.button_ok((editText==null)?"":editText.getText().toString());

            }
        });
    }
}
