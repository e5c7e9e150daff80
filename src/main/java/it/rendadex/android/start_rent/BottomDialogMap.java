/*
 * A dialog with no title bar that shows the on-rent map bottom sheet and closes when its close
 * button is tapped. Whenever the dialog stops, it calls stopLocalization on the shared
 * MMLocationManager instance.
 */
package it.rendadex.android.start_rent;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import it.rendadex.android.R;
import it.rendadex.android.maps_home.MMLocationManager;

public class BottomDialogMap extends Dialog {

    Context ctx;

    LayoutInflater inflater;

    public BottomDialogMap(Context context){
        super(context);

        this.ctx = context;

        // The window feature has to be requested before setContentView below, because Android
        // rejects feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        inflater = LayoutInflater.from(context);

        View v = inflater.inflate(R.layout.bottomsheet_map_onrent, null);

        // Set the content view of the dialog
        setContentView(v);

        ImageButton closeButton = v.findViewById(R.id.bottomsheet_map_closebutton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();

        MMLocationManager.getInstance().stopLocalization();
    }
}
