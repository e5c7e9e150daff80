/*
 * Drives the FAQ screen under Robolectric and checks its list of questions. questions reads the
 * ListView's adapter item by item, casting each item to FAQ, so it reflects whatever filter the
 * adapter applies at that moment. search sets the search bar's text and dispatches an Enter press
 * and release. One test reaches the screen from the map menu after logging in, the other builds
 * the activity directly, and both compare against the 28 questions the full list holds.
 */
package it.rendadex.android.FAQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.rendadex.android.AppHost;
import it.rendadex.android.WithBackend;
import it.rendadex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The FAQ screen: every question, and the search on questions and answers. */
@RunWith(RobolectricTestRunner.class)
public class FAQActivityTest extends WithBackend {

    /**
     * Reads the adapter rather than the rows on screen, so questions scrolled out of view still
     * count.
     */
    private static List<String> questions(Activity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.faq_listview)).getAdapter();
        List<String> questions = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            questions.add(((FAQ) adapter.getItem(i)).getQuestion());
        return questions;
    }

    /** Types the text in the search bar and presses Enter. */
    private static void search(Activity screen, String text) {
        EditText bar = screen.findViewById(R.id.search_faq_tx);
        bar.setText(text);
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // A zero-limit wait on a condition that is already true, so the Enter key's handling has
        // had its turn before the list is read.
        AppHost.waitUntil(() -> true, 0);
    }

    @Test
    public void faqFromTheMenuShowsAllAndSearches() {
        Activity map = AppHost.launch("mario.rossi@example.com", "Password1");
        map.findViewById(R.id.map_menu_button).performClick();
        Activity screen = AppHost.clickMenuEntry(map.getString(R.string.FAQ));
        assertTrue(screen instanceof FAQActivity);
        assertEquals(28, questions(screen).size());
        assertTrue(AppHost.texts(screen).contains(screen.getString(R.string.q_1)));
        assertTrue(AppHost.texts(screen).contains(screen.getString(R.string.a_1)));

        // A word that matches only entry 2 narrows the list to that one question, and its answer
        // is still shown.
        search(screen, "registro");
        assertEquals(Arrays.asList(screen.getString(R.string.q_2)), questions(screen));
        assertTrue(AppHost.texts(screen).contains(screen.getString(R.string.a_2)));

        search(screen, "");
        assertEquals(28, questions(screen).size());
    }

    @Test
    public void searchLooksInAnswersIgnoringCase() {
        Activity screen = Robolectric.buildActivity(FAQActivity.class).setup().get();
        // "patente" is only in answers 2, 3 and 24
        search(screen, "PATENTE");
        assertEquals(Arrays.asList(screen.getString(R.string.q_2), screen.getString(R.string.q_3), screen.getString(R.string.q_24)),
                questions(screen));
        // A phrase that no question or answer holds leaves an empty list, not the full one.
        search(screen, "nessuna domanda parla di questo");
        assertEquals(0, questions(screen).size());
        // Blanks alone count as no search, so all 28 questions come back rather than none.
        search(screen, "   ");
        assertEquals(28, questions(screen).size());
    }
}
