/*
 * Shows a full-width dialog where the user types a damage description. The confirm button passes
 * the typed text to the handler given to the constructor, then closes the dialog. The close button
 * only dismisses it and never calls the handler.
 */
package it.rendadex.android.start_rent.PreDamages;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import it.rendadex.android.R;

public class DamagesDialog extends Dialog {

    /**
     * Called from the confirm click before dismiss(), so it runs while the dialog is still on
     * screen.
     */
    private DamagesDialogHandler handler;
    private Context ctx;

    private EditText textF;

    public DamagesDialog(@NonNull Context context, int themeResId, DamagesDialogHandler handler) {
        super(context, themeResId);
        this.ctx = context;
        this.handler = handler;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated from the constructor's context with no parent view, so the window settings
        // below decide the size.
        View v = LayoutInflater.from(ctx).inflate(R.layout.damages_dialog, null, false);
        setContentView(v);


        //setting dimensions
        getWindow().setLayout( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.START);

        ImageButton closeButton = v.findViewById(R.id.close_damages_dialog);
        Button addDamageButton = v.findViewById(R.id.add_damages_button);
        textF = v.findViewById(R.id.damagesTX);

        // The text is read at tap time, so the handler gets an empty string when nothing was
        // typed; callers must check for empty text themselves.
        addDamageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send the input to the handler
                handler.onConfirm(textF.getText().toString());
                dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //just close the window
                dismiss();
            }
        });


    }

    /**
     * An abstract class, not an interface, so callers pass an anonymous subclass that overrides
     * onConfirm.
     */
    public abstract static class DamagesDialogHandler {
        public abstract void onConfirm(String inputText);
    }
}
