/*
 * Shows the search dialog's predictions as rows of an icon and white text, drawing straight from
 * the list passed in, so the owner changes that list and calls notifyDataSetChanged to redraw the
 * rows.
 */
package it.rendadex.android.maps_home.searchpredictions;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.rendadex.android.R;

import java.util.ArrayList;

public class PredictionsAdapter extends BaseAdapter {

    /**
     * Kept as the same list object the owner passed, not a copy: each redraw shows whatever that
     * list holds at that moment.
     */
    private ArrayList<PlacesSearchUtility.Prediction> predictions;
    private LayoutInflater inflater;
    private Context ctx;
    /**
     * Starts empty and is replaced with the full current text on each edit made in the dialog.
     */
    private String userInput;

    PredictionsAdapter(Context ctx, ArrayList<PlacesSearchUtility.Prediction> predictions) {
        this.ctx = ctx;
        this.inflater = LayoutInflater.from(ctx);
        this.predictions = predictions;
        this.userInput = "";
    }

    public void setUserInput(String userInput) {this.userInput = userInput;}

    public String getUserInput() {return this.userInput;}

    @Override
    public int getCount() {
        return predictions.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = inflater.inflate(R.layout.prediction_cell, null);

        ImageView image = convertView.findViewById(R.id.pred_cell_icon);
        TextView textView = convertView.findViewById(R.id.pred_cell_text);
        textView.setTextColor(Color.WHITE);

        final PlacesSearchUtility.Prediction pred = predictions.get(position);

        // Plate rows get the plate icon and upper-cased text, so a plate stored as "ab123cd" shows
        // as "AB123CD"; place rows keep the autocomplete text as given.
        if (pred.predictionType.equals(PlacesSearchUtility.Prediction.PredictionType.PLATE)) {
            image.setImageResource(R.drawable.rendadex_plate);
            textView.setText(pred.predicted.toUpperCase());

        }else {
            image.setImageResource(R.drawable.placesearch_icon);
            textView.setText(pred.predicted);
        }

        return convertView;
    }

}
