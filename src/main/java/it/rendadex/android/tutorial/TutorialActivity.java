package it.rendadex.android.tutorial;

import android.support.v7.app.AppCompatActivity;

/**
 * Target of MenuManager.tutorial, which no menu item calls: the screen has no content.
 */
public class TutorialActivity extends AppCompatActivity {
}
