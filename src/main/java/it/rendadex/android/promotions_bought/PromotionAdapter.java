/*
 * Feeds a list of Promotion objects to a ListView, one row per promotion. Each row shows the
 * title, the price and a button labelled bought or buy according to isBought(). The list is stored
 * by reference, so every call reads the caller's current contents.
 */
package it.rendadex.android.promotions_bought;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import it.rendadex.android.R;

import java.util.ArrayList;

import rendadex.entities.Promotion;

public class PromotionAdapter extends BaseAdapter {

    private Context ctx;

    private ArrayList<Promotion> items;
    private LayoutInflater inflater;


    public PromotionAdapter(Context ctx, ArrayList<Promotion> items) {
        this.ctx = ctx;
        this.items = items;
        this.inflater = LayoutInflater.from(ctx);


    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A new row is inflated on every call and replaces the recycled view passed in, so no text
        // from another promotion can remain in it.
        view = this.inflater.inflate(R.layout.promotion_bought_item, null);

        TextView desc = view.findViewById(R.id.promotionDesc);
        Button stauts = view.findViewById(R.id.promotionStautus);
        TextView price = view.findViewById(R.id.priceTX);

        desc.setText(items.get(i).getTitle());
        price.setText(items.get(i).getPrice());
        // Only the button label changes between the two states; no click listener is attached to
        // the button here.
        if(items.get(i).isBought()) {
            stauts.setText(ctx.getResources().getString(R.string.bought));
        }
        else {
            stauts.setText(ctx.getResources().getString(R.string.buy));
        }


        return view;
    }

}
