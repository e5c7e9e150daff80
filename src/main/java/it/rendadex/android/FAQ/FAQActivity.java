/*
 * Shows a searchable list of frequently asked questions. onCreate loads 28 question and answer
 * pairs from string resources into all_faq, shows them all, and makes Enter in the search field
 * run searchAction. searchAction sets searched_faq to the entries whose question or answer
 * contains the typed text, ignoring case, or back to all_faq when the field is blank.
 * add_list_items then attaches a fresh FAQ_Adapter over searched_faq to the list view.
 */
package it.rendadex.android.FAQ;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import it.rendadex.android.R;
import it.rendadex.android.menu.MenuManager;

import java.util.ArrayList;

public class FAQActivity extends AppCompatActivity {
    ListView faqListview;
    /**
     * Filled once in onCreate and never changed afterwards; it is the source for every search.
     */
    ArrayList<FAQ> all_faq = new ArrayList<>();
    /**
     * The entries currently displayed; it may be the very same list object as all_faq.
     */
    ArrayList<FAQ> searched_faq = new ArrayList<>();

    EditText search_bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        faqListview= this.findViewById(R.id.faq_listview);

        //search set up

        search_bar= this.findViewById(R.id.search_faq_tx);

        search_bar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down half of Enter triggers a search, so one press does not search
                // twice.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    searchAction();
                }
                // Returning false leaves the key event to the EditText's own handling.
                return false;
            }
        });

        populate_faq_array();
        // This shares the reference instead of copying; searchAction builds a new list rather than
        // editing this one, so all_faq stays intact.
        searched_faq=all_faq;
        add_list_items();
    }

    public void menu_clicked(View view) {
        MenuManager.show_menu(this);
    }

    private void searchAction() {
        // Text made only of spaces counts as empty and shows every entry.
        if(search_bar.getText().toString().trim().isEmpty()){
            searched_faq=all_faq;
        } else{
            // The untrimmed text is used for matching, so typing "fee" matches an answer
            // containing "Fee", but " fee" with a leading space only matches text that has the
            // space.
            String search_string = search_bar.getText().toString();
            // A new list is built so filtering never removes entries from all_faq.
            searched_faq= new ArrayList<>();
            for (FAQ faq:all_faq) {
                if( faq.getAnswer().toLowerCase().contains(search_string.toLowerCase()) || faq.getQuestion().toLowerCase().contains(search_string.toLowerCase()))
                {
                    searched_faq.add(faq);
                }
            }
        }
        // A new adapter is set after each search instead of updating the old one.
        add_list_items();
    }

    /**
     * Entries are added in resource order q_1 to q_28, which is the order shown, and each question
     * is paired with the answer of the same number.
     */
    private void populate_faq_array() {
        FAQ faq1= new FAQ(getResources().getString(R.string.q_1),getResources().getString(R.string.a_1));
        all_faq.add(faq1);
        FAQ faq2= new FAQ(getResources().getString(R.string.q_2),getResources().getString(R.string.a_2));
        all_faq.add(faq2);
        FAQ faq3= new FAQ(getResources().getString(R.string.q_3),getResources().getString(R.string.a_3));
        all_faq.add(faq3);
        FAQ faq4= new FAQ(getResources().getString(R.string.q_4),getResources().getString(R.string.a_4));
        all_faq.add(faq4);
        FAQ faq5= new FAQ(getResources().getString(R.string.q_5),getResources().getString(R.string.a_5));
        all_faq.add(faq5);
        FAQ faq6= new FAQ(getResources().getString(R.string.q_6),getResources().getString(R.string.a_6));
        all_faq.add(faq6);
        FAQ faq7= new FAQ(getResources().getString(R.string.q_7),getResources().getString(R.string.a_7));
        all_faq.add(faq7);
        FAQ faq8= new FAQ(getResources().getString(R.string.q_8),getResources().getString(R.string.a_8));
        all_faq.add(faq8);
        FAQ faq9= new FAQ(getResources().getString(R.string.q_9),getResources().getString(R.string.a_9));
        all_faq.add(faq9);
        FAQ faq10= new FAQ(getResources().getString(R.string.q_10),getResources().getString(R.string.a_10));
        all_faq.add(faq10);
        FAQ faq11= new FAQ(getResources().getString(R.string.q_11),getResources().getString(R.string.a_11));
        all_faq.add(faq11);
        FAQ faq12= new FAQ(getResources().getString(R.string.q_12),getResources().getString(R.string.a_12));
        all_faq.add(faq12);
        FAQ faq13= new FAQ(getResources().getString(R.string.q_13),getResources().getString(R.string.a_13));
        all_faq.add(faq13);
        FAQ faq14= new FAQ(getResources().getString(R.string.q_14),getResources().getString(R.string.a_14));
        all_faq.add(faq14);
        FAQ faq15= new FAQ(getResources().getString(R.string.q_15),getResources().getString(R.string.a_15));
        all_faq.add(faq15);
        FAQ faq16= new FAQ(getResources().getString(R.string.q_16),getResources().getString(R.string.a_16));
        all_faq.add(faq16);
        FAQ faq17= new FAQ(getResources().getString(R.string.q_17),getResources().getString(R.string.a_17));
        all_faq.add(faq17);
        FAQ faq18= new FAQ(getResources().getString(R.string.q_18),getResources().getString(R.string.a_18));
        all_faq.add(faq18);
        FAQ faq19= new FAQ(getResources().getString(R.string.q_19),getResources().getString(R.string.a_19));
        all_faq.add(faq19);
        FAQ faq20= new FAQ(getResources().getString(R.string.q_20),getResources().getString(R.string.a_20));
        all_faq.add(faq20);
        FAQ faq21= new FAQ(getResources().getString(R.string.q_21),getResources().getString(R.string.a_21));
        all_faq.add(faq21);
        FAQ faq22= new FAQ(getResources().getString(R.string.q_22),getResources().getString(R.string.a_22));
        all_faq.add(faq22);
        FAQ faq23= new FAQ(getResources().getString(R.string.q_23),getResources().getString(R.string.a_23));
        all_faq.add(faq23);
        FAQ faq24= new FAQ(getResources().getString(R.string.q_24),getResources().getString(R.string.a_24));
        all_faq.add(faq24);
        FAQ faq25= new FAQ(getResources().getString(R.string.q_25),getResources().getString(R.string.a_25));
        all_faq.add(faq25);
        FAQ faq26= new FAQ(getResources().getString(R.string.q_26),getResources().getString(R.string.a_26));
        all_faq.add(faq26);
        FAQ faq27= new FAQ(getResources().getString(R.string.q_27),getResources().getString(R.string.a_27));
        all_faq.add(faq27);
        FAQ faq28= new FAQ(getResources().getString(R.string.q_28),getResources().getString(R.string.a_28));
        all_faq.add(faq28);
    }

    private void add_list_items() {
        FAQ_Adapter adapter= new FAQ_Adapter(this, searched_faq);
        faqListview.setAdapter(adapter);
    }

}
