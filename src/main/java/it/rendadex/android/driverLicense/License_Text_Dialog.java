/*
 * A full-width dialog for editing one driver-licence field. The item's label becomes the title and
 * its value fills the text box. OK closes the dialog and then gives the edited text to the
 * caller's License_Text_Handler. Cancel closes it without calling the handler.
 */
package it.rendadex.android.driverLicense;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.rendadex.android.R;

public class License_Text_Dialog extends Dialog {
    Context ctx;
    License_Text_Handler handler;

    String msg_to_show;
    DriverLicenseAdapter.DriverLicenseItem item;

    public License_Text_Dialog(Context context, int themeResId, DriverLicenseAdapter.DriverLicenseItem item, License_Text_Handler handler) {
        super(context, themeResId);
        ctx = context;
        this.item = item;
        this.handler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Layout
        LayoutInflater inflater = LayoutInflater.from(ctx);

        // Passing a null root inflates the layout without a parent; setContentView then attaches
        // it to the dialog window.
        View  view = inflater.inflate(R.layout.profileinfo_edit_alert, null, false);


        setContentView(view);
        // Config Window
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The window fills the width, takes only the height its content needs and sits at the
        // start edge.
        getWindow().setGravity(Gravity.START);

        // Setup Button
        Button cancel = findViewById(R.id.profileinfo_editalert_cancelbutton);
        Button ok = findViewById(R.id.profileinfo_editalert_okbutton);
        TextView title = findViewById(R.id.profileinfo_editalert_title);
        // Declared final so the OK listener can read it when clicked.
        final EditText editT = findViewById(R.id.profileinfo_editalert_toedit);

        title.setText(item.attribute_name);
        editT.setText(item.attribute_value);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog only; neither handler method is called on this path.
                cancel();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, then the handler gets the text, or "" if the EditText
                // was not found in the layout.
                cancel();
                handler.button_ok(editT==null ? "" : editT.getText().toString());
            }
        });
    }

    /**
     * Callers subclass this to receive the result; button_ok gets the edited text as a plain
     * string.
     */
    public static abstract  class License_Text_Handler {
        public abstract void button_ok(String text);
        public abstract void cancel_button();
    }


}
