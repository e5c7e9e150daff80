package it.rendadex.android.bonus;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import helper.TImeHelper;

import it.rendadex.android.R;

import java.util.ArrayList;

import rendadex.entities.Bonus;

/**
 * Turns each Bonus in the list it is given into a row showing its description, a progress bar and
 * text for residual over total minutes, and its validity dates. It reads the caller's ArrayList
 * directly, so the owner must call notifyDataSetChanged after changing that list.
 */
public class BonusAdapter extends BaseAdapter {


    private ArrayList<Bonus> allBonus;
    LayoutInflater inflater;
    Context ctx;
    public BonusAdapter(Context ctx, ArrayList<Bonus> allBonus) {

        this.allBonus = allBonus;
        this.ctx = ctx;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return allBonus.size();
    }

    @Override
    public Object getItem(int position) {
        return allBonus.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = inflater.inflate(R.layout.bonus_cell,null);

        Bonus bonus = allBonus.get(position);

        ProgressBar progressBar = row.findViewById(R.id.bonus_progressBar);
        TextView timeleft = row.findViewById(R.id.bonus_timeLeft);
        TextView title = row.findViewById(R.id.bonus_title);

        TextView val_from = row.findViewById(R.id.bonus_validfrom_val);
        TextView val_to = row.findViewById(R.id.bonus_validto_val);


        int progress;

        // A total of zero shows a full bar and avoids dividing by zero below.
        if(bonus.getTotal() == 0){
            progress = 100;
        }else{
            // Integer division truncates. A residual of 50 out of a total of 120 gives 5000 / 120
            // = 41.
            progress = (bonus.getResidual() * 100) / bonus.getTotal();
        }


        // setProgress with an animate flag exists only from API 24 (N). Older devices set the
        // value without animation.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            progressBar.setProgress(progress,true);
        } else {
            progressBar.setProgress(progress);
        }
        title.setText(bonus.getDescription());
        timeleft.setText(Integer.toString(bonus.getResidual()) + "/" + Integer.toString(bonus.getTotal()) + " " + ctx.getResources().getString(R.string.minutes_remaining));


        // The dates arrive as ISO 8601 UTC strings and are parsed before being formatted as date
        // only.
        val_from.setText(TImeHelper.get_String_date(TImeHelper.fromISO8601UTC(bonus.getFrom()), TImeHelper.Format_Date.only_date_1));
        val_to.setText(TImeHelper.get_String_date(TImeHelper.fromISO8601UTC(bonus.getTo()), TImeHelper.Format_Date.only_date_1));
        return row;
    }
}
