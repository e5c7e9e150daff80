/*
 * Activity that lists promotions. onCreate first fills the prom list with six hard-coded Promotion
 * entries, then attaches a PromotionAdapter over that same list to the ListView. The menu icon
 * handler opens the shared app menu through MenuManager.
 */
package it.rendadex.android.promotions_bought;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import it.rendadex.android.R;
import it.rendadex.android.menu.MenuManager;

import java.util.ArrayList;

import rendadex.entities.Promotion;

public class PromotionBought extends AppCompatActivity {

    TextView email,username;

    ArrayList<Promotion> prom = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_bought);

        // Must run before showLIst: the adapter never gets a change notification, so the list has
        // to be complete when it is attached.
        create_fake_promotions();

        showLIst();


    }

    private void create_fake_promotions() {

        Promotion p = new Promotion("30 giorni",30,false, "9,90$");
        prom.add(p);

        p = new Promotion("40 giorni",40,true, "19,90$");
        prom.add(p);

        p = new Promotion("6 mesi",30,false, "29,90$");
        prom.add(p);

        p = new Promotion("1 anno",30,false, "109,90$");
        prom.add(p);

        p = new Promotion("5 anni", 30,false, "209,90$");
        prom.add(p);

        p = new Promotion("Lifetime", 30,true, "1009,90$");
        prom.add(p);



    }

    private void showLIst()
    {

        ListView listView = findViewById(R.id.promotions_bought_list);


        PromotionAdapter adapter = new PromotionAdapter(this,prom);


        listView.setAdapter(adapter);
    }

    /**
     * Takes a View argument to fit the click-handler signature; the view itself is not used.
     */
    public void menu_icon_clicked(View v){
        MenuManager.show_menu(this);
    }
}
