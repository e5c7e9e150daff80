package it.rendadex.android.bonus;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.rendadex.android.R;

/**
 * Shows a full-width panel where the user types a bonus code, and passes the raw text to the
 * AddBonusHandler given at construction when the add button is tapped. The close button, or
 * cancelling, dismisses the panel without calling the handler. The handler receives the text
 * untrimmed, so any validation is up to it.
 */
public class BonusDialog extends Dialog {

    Context ctx;

    TextView title;
    EditText bonuscode;
    Button addBonusBtn;

    AddBonusHandler handler;


    public BonusDialog(@NonNull Context context, int themeResId, AddBonusHandler handler) {
        super(context, themeResId);
        ctx = context;

        this.handler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View dialog_view = LayoutInflater.from(ctx).inflate(R.layout.add_bonus_dialog,null,false);
        setContentView(dialog_view);
        // Width fills the screen and height wraps the content, with the window placed at the start
        // edge.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.START);
        setCancelable(true);

        title = dialog_view.findViewById(R.id.bonus_title);
        bonuscode = dialog_view.findViewById(R.id.damagesTX);
        addBonusBtn = dialog_view.findViewById(R.id.add_damages_button);

        addBonusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonAction();
            }
        });

        dialog_view.findViewById(R.id.close_bonus_dialog_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void buttonAction(){
        // Empty or blank text is passed on as it is. The dialog stays open until the handler or
        // the user closes it.
        String code = bonuscode.getText().toString();
        handler.on_button_pressed(code);
    }


    /**
     * Abstract class with a single callback, so callers supply it as an anonymous subclass.
     */
    public abstract static class AddBonusHandler{
        public  abstract void on_button_pressed(String code);
    }
}
