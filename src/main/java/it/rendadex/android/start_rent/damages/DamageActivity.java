/*
 * Activity with no behaviour of its own, exposing one public string constant.
 */
package it.rendadex.android.start_rent.damages;

import android.support.v7.app.AppCompatActivity;

public class DamageActivity extends AppCompatActivity {

    public static final String HELMET_DESCRIPTION = "MISSING_HELMETS";

}
