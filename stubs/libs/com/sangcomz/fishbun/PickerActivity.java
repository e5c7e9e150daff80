// Stand-in for FishBun's picker screen: opens the system's image chooser (ACTION_GET_CONTENT,
// image/*) and returns the chosen Uri to its caller as RESULT_OK with an ArrayList<Uri> extra
// "intent_path"; anything else returns RESULT_CANCELED.
package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

public class PickerActivity extends Activity {

    private static final int CHOOSE_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), CHOOSE_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CHOOSE_IMAGE)
            return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            ArrayList<Uri> path = new ArrayList<>();
            path.add(data.getData());
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("intent_path", path));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
