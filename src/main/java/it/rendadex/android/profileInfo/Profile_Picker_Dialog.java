/*
 * Shows a full-width dialog with a NumberPicker over datalist and reports the outcome to a
 * PickerHandler. datalist and ids are parallel arrays indexed by the picker's value. OK dismisses
 * the dialog and passes the chosen name and id to the handler. Cancel dismisses it and calls
 * cancel_button.
 */
package it.rendadex.android.profileInfo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;

import it.rendadex.android.R;

public class Profile_Picker_Dialog extends Dialog {


    String[] datalist;
    String[] dataIds;
    Context ctx;
    String msg_to_show;
    ProfileInfoAdapter.ProfileItem item;
    PickerHandler handler;


    public Profile_Picker_Dialog(Context context, int theme, String[] datalist, String[] ids, ProfileInfoAdapter.ProfileItem item, PickerHandler handler) {
        super(context, theme);


        this.ctx = context;
        this.dataIds = ids;
        this.datalist = datalist;
        this.item = item;
        this.handler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View mainView = LayoutInflater.from(ctx).inflate(R.layout.custom_picker_dialog, null, false);

        this.setTitle("Picker");

        this.setContentView(mainView);

        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        this.getWindow().setGravity(Gravity.START);

        Button btn_ok = findViewById(R.id.picker_buttonok);
        Button btn_cancel = findViewById(R.id.picker_buttoncancel);
        final NumberPicker np = findViewById(R.id.numberPicker1);

        // datalist must be non-empty, because NumberPicker rejects a negative maximum. The picker
        // shows indexes 0 to length-1 with the strings as labels, and the wheel does not wrap.
        np.setMaxValue(datalist.length - 1);
        np.setMinValue(0);
        np.setWrapSelectorWheel(false);
        np.setDisplayedValues(datalist);


        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons close the dialog with cancel(), so any OnCancelListener also runs
                // after OK. The picker value is read after the close, and the view keeps its
                // value.
                Profile_Picker_Dialog.this.cancel();
                String name = datalist[np.getValue()];
                // dataIds must be at least as long as datalist and in the same order, so an index
                // picks the matching id.
                String id = dataIds[np.getValue()];
                handler.button_ok(name, id);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Profile_Picker_Dialog.this.cancel();
                handler.cancel_button();
            }
        });


    }


    /**
     * Callback for the dialog's two buttons. button_ok receives the shown label and its id.
     */
    public static abstract class PickerHandler {
        public abstract void button_ok(String selected_item, String id);

        public abstract void cancel_button();

    }

}
