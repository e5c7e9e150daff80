/*
 * Shows a top-anchored search dialog where each edit starts a place autocomplete and, for short
 * inputs, also matches the text against the given motorbikes' plates, listing both in one list.
 * Choosing a plate row or pressing the keyboard search key reports plate text to the handler.
 * Choosing a place row first looks up its position behind a loading dialog, and reports the
 * prediction only if a position came back. The predResults list is filled in the autocomplete
 * callback and read by both the adapter and the click listener, so rows and click positions refer
 * to the same entries.
 */
package it.rendadex.android.maps_home.searchpredictions;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import helper.LoaderManager;

import it.rendadex.android.R;

import java.util.ArrayList;

import rendadex.entities.Motorbike;

public class SearchDialog extends Dialog {

    ListView list;
    PredictionsAdapter adapter;

    /**
     * One list shared with the adapter: the autocomplete callback rewrites it, the adapter draws
     * it and the click listener indexes it.
     */
    ArrayList<PlacesSearchUtility.Prediction> predResults;

    EditText editText;

    private Context ctx;
    SearchDialogHandler handler;
    PlacesSearchUtility predictor;

    ArrayList<Motorbike> allMotorbikes;

    /**
     * The handler receives every choice and the back press; allMotorbikes is scanned on every
     * autocomplete answer for plate matches.
     */
    public SearchDialog(Context ctx, int themeResID, ArrayList<Motorbike> allMotorbikes, SearchDialogHandler handler) {
        super(ctx, themeResID);
        this.ctx = ctx;
        predictor = new PlacesSearchUtility(ctx);
        predResults = new ArrayList<>();
        this.handler = handler;
        this.allMotorbikes = allMotorbikes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(ctx).inflate(R.layout.searchsugg_dialog, null);
        setContentView(view);
        // Full screen width, height of the content, anchored to the top edge.
        getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.TOP);
        setupUI(view);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // editText is only set by setupUI during onCreate, so the keyboard can be raised here;
        // onStop hides it again.
        editText .requestFocus();
        InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);

    }

    @Override
    protected void onStop() {
        super.onStop();
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void setupUI(View view){
        ProgressBar suggProgress = view.findViewById(R.id.sugg_progress);
        // The predictor shows this bar while a request is pending and hides it once an answer
        // arrives.
        predictor.setProgressBar(suggProgress);
        final ImageButton backButton = view.findViewById(R.id.pred_dialog_backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The dialog closes before the handler is told, as with every other choice below.
                handler.onBackPressed();
            }
        });
        list = view.findViewById(R.id.preddialog_listview);
        adapter = new PredictionsAdapter(ctx, predResults);
        list.setAdapter(adapter);
        editText = view.findViewById(R.id.searchTxtView);
        editText.addTextChangedListener(new TextWatcher() {
                                            @Override
                                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                                            }

                                            @Override
                                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                            }

                                            @Override
                                            public void afterTextChanged(Editable s) {
                                                // Runs on every edit, erasing to empty included: the
                                                // text is stored, the rows redrawn and a new request
                                                // started, and the predictor drops answers to older
                                                // requests.
                                                adapter.setUserInput(s.toString());
                                                adapter.notifyDataSetChanged();
                                                startPrediction(s.toString());
                                            }
                                        });

        // The keyboard's search key searches the typed text as a plate: the map answers an empty
        // text or one that matches no scooter with its message.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false so their default handling still runs.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                dismiss();
                // Plate path: the prediction argument is null and the trimmed text is passed as
                // the plate.
                handler.onItemChoosen(null, v.getText().toString().trim());
                return true;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes predResults directly because the adapter draws from
                // this same list.
                final PlacesSearchUtility.Prediction p = predResults.get(position);
                if (p.predictionType.equals(PlacesSearchUtility.Prediction.PredictionType.PLATE)) {
                        handler.onItemChoosen(null, p.predicted.toUpperCase());
                    dismiss();
                }else {
                    LoaderManager.showLoadingDialog(ctx,
                            ctx.getResources().getString(R.string.waiting_title),
                            ctx.getResources().getString(R.string.search_prediction_gettappedlocation));
                    // Place choice: the loader is closed from this callback, which retrivePosition
                    // calls when the lookup ends; the choice is made only with a position.
                    predictor.retrivePosition(p, new PlacesSearchUtility.PositionHandler() {
                        @Override
                        public void onResult() {
                            // A failed lookup leaves position null, so the dialog stays open and
                            // only the loader closes.
                            if (p.position != null) {
                                handler.onItemChoosen(p, null);
                                dismiss();
                            }
                            LoaderManager.dismissLoadingDialog();
                        }
                    });
                }
            }
        });
    }




    private void startPrediction(final String inputTxt) {
        predictor.doAutocomplete(inputTxt, new PlacesSearchUtility.PredictionHandler() {
            @Override
            public void onResult(ArrayList<PlacesSearchUtility.Prediction> predictions) {
                // Cleared only once an answer arrives, so the previous rows stay on screen while a
                // request is pending.
                SearchDialog.this.predResults.clear();

                // Short inputs may be a plate: list matching motorbikes first
                if (inputTxt.length() <= 6 && inputTxt.length() > 0) {
                    // Case-insensitive substring match: input "ab1" adds a row "AB123CD" for a
                    // plate "ab123cd"; with 7 or more characters, or none, no plate rows are
                    // added.
                    for (Motorbike m : allMotorbikes) {
                        if (m.getPlate().toUpperCase().contains(inputTxt.toUpperCase())) {
                            PlacesSearchUtility.Prediction platePrediction = new PlacesSearchUtility.Prediction();
                            platePrediction.predicted = m.getPlate().toUpperCase();
                            platePrediction.predictionType = PlacesSearchUtility.Prediction.PredictionType.PLATE;
                            SearchDialog.this.predResults.add(platePrediction);
                        }
                    }
                }

                // Entries are copied out because the predictor clears its list when a place is
                // looked up.
                for (PlacesSearchUtility.Prediction p : predictions)
                    predResults.add(p);
                // Redraws once, after plate rows and then place rows are in, so plates always come
                // first.
                adapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * onItemChoosen gets either a place prediction with its position set and a null plate, or a
     * null prediction and the plate text.
     */
    public static abstract class SearchDialogHandler {
        public abstract void onItemChoosen(PlacesSearchUtility.Prediction pred, String plateOnly);
        public abstract void onBackPressed();
    }




}
