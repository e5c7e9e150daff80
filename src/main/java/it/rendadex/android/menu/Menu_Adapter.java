/*
 * Supplies the rows of the menu ListView from a list of icon-and-label entries, building each row
 * from the item_menu layout and filling in that entry's label and icon. The list arrives already
 * ordered, and a row's position is what identifies the chosen entry.
 */
package it.rendadex.android.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.rendadex.android.R;

import java.util.ArrayList;

/**
 * Custom adapter for list menu
 */
public class Menu_Adapter extends BaseAdapter{
    private LayoutInflater inflater;
    /**
     * These are the nested MenuItem type below, not the package's separate MenuItem class.
     */
    private ArrayList<MenuItem> items;
    private Context ctx;

    public Menu_Adapter(Context ctx, ArrayList<MenuItem> items){
        this.ctx = ctx;
        this.items = items;
        inflater = LayoutInflater.from(ctx);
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
        // Every row reports id 0, so click handling goes by position.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Each call inflates a new row, replacing the recycled view passed in.
        view = inflater.inflate(R.layout.item_menu, null);

        //getwidgets
        TextView txv = view.findViewById(R.id.item_txv);
        ImageView imgV = view.findViewById(R.id.item_imgv);
        //set data
        txv.setText(items.get(position).name);
        imgV.setImageResource(items.get(position).img_id);
        return view;
    }

    public static class MenuItem{
        int img_id;
        String name;

        public MenuItem(int image_id, String text){
            this.img_id = image_id;
            this.name = text;
        }
    }
}
