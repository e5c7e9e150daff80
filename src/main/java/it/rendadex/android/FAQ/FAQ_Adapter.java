/*
 * Adapter that shows FAQ entries as rows that cannot be selected, each inflated from faq_list_item
 * and filled with the entry's question and answer.
 */
package it.rendadex.android.FAQ;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.rendadex.android.R;

import java.util.ArrayList;

public class FAQ_Adapter extends BaseAdapter {

    private Context ctx;
    private LayoutInflater inflater;
    /**
     * Holds the caller's list reference as given, so the rows follow that list's contents.
     */
    private ArrayList<FAQ> items;

    public FAQ_Adapter(Context ctx, ArrayList<FAQ> items) {
        this.ctx = ctx;
        this.items=items;
        inflater= LayoutInflater.from(ctx);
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
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // False for every position, so the rows cannot be clicked or selected.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused; with a null parent,
        // layout params from the item's root are not applied.
        View list_item= inflater.inflate(R.layout.faq_list_item,null);

        TextView question=list_item.findViewById(R.id.QuestionTX);
        TextView answer=list_item.findViewById(R.id.AnswerTX);


        question.setText(items.get(position).getQuestion());
        answer.setText(items.get(position).getAnswer());

        return  list_item;
    }
}
