/*
 * Binds a list of Rent objects to RecyclerView rows, one row per rent. Each row shows the start
 * and end dates, the total duration, the pause time, the cost and its payment state. The list is
 * held by reference, so the owning activity can clear or refill it and then notify the adapter.
 * Each RentHistoryHolder looks up its TextViews once when its row is created, and onBindViewHolder
 * only writes text and visibility into them.
 */
package it.rendadex.android.rent_history;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import helper.TImeHelper;

import it.rendadex.android.R;

import java.text.ParseException;
import java.util.ArrayList;

import rendadex.entities.Rent;

public class RentHistoryAdapter extends RecyclerView.Adapter<RentHistoryAdapter.RentHistoryHolder> {

    //will hold an inflater for the cell
    LayoutInflater inflater;

    //hold context to get resource
    Context ctx;

    //hold all rent passed to it
    ArrayList<Rent> allRentHistory;


    public RentHistoryAdapter(Context ctx,ArrayList<Rent> allRentHistory){
        this.allRentHistory = allRentHistory;
        this.ctx = ctx;

        //init inflater
        this.inflater = LayoutInflater.from(this.ctx);
    }

    /**
     * The row is inflated without a parent, so its root's layout params are not applied; setting
     * RecyclerView params here makes each row span the list width and wrap its height.
     */
    @NonNull
    @Override
    public RentHistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        //get cell
        View view = this.inflater.inflate(R.layout.rent_history_cell,null);
        //set layout params
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        return new RentHistoryHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RentHistoryHolder holder, int position) {

        // Holders are reused for other rents, so every field below, visibility included, is set on
        // each bind to overwrite what the previous rent left.
        Rent thisRent = this.allRentHistory.get(position);
        //set the text of cell for each textview in the cell holder

        //start and end time
        String start = TImeHelper.getDateStringFromUnix(thisRent.getTimestamp_start(), TImeHelper.Format_Date.date_time);
        String end = TImeHelper.getDateStringFromUnix(thisRent.getTimestamp_end(), TImeHelper.Format_Date.date_time);
        holder.startDateTxtV.setText(start);
        holder.endDateTxtV.setText(end);

        //rent duration

        try {
            // The duration is computed as seconds between the two timestamps and then formatted;
            // if either timestamp cannot be parsed, the cell shows a dash instead.
            String duration = TImeHelper.get_time_passed_string_from_seconds(TImeHelper.get_seconds_between_two_timestamps(
                    thisRent.getTimestamp_start(),
                    thisRent.getTimestamp_end()));

            holder.durationTxtV.setText(duration);
        } catch (ParseException e) {
            e.printStackTrace();
            holder.durationTxtV.setText("-");
        }


        //get halt duration
        int seconds = thisRent.getPark_seconds();
        // The pause text is set even when it is zero; only its visibility depends on the value.
        String halt_duration = TImeHelper.get_time_passed_string_from_seconds(seconds);
        holder.breakDurationTxtV.setText(halt_duration);
        //if seconds=0 nto shown
        if(seconds>0){
            holder.breakDurationTxtV.setVisibility(View.VISIBLE);
            holder.renthistorycell_breaktitle.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the space of the hidden label, so rows keep the
            // same height whether or not there was a pause.
            holder.breakDurationTxtV.setVisibility(View.INVISIBLE);
            holder.renthistorycell_breaktitle.setVisibility(View.INVISIBLE);
        }



        //set price and pay status
        if(thisRent.getTotal_cost()==0){
            //free rent
            holder.billTxtV.setText(ctx.getResources().getString(R.string.freee).toUpperCase());
            // A zero cost shows the free label in both the bill and the payment field, so free
            // rents show no payment status.
            holder.toPayTxtV.setText(ctx.getResources().getString(R.string.freee).toUpperCase());
        }else {

            // The total cost is truncated to int and read as cents. 1205 gives euros 12 and cents
            // 5, displayed as 12,05€ thanks to the zero padding; 1234 gives 12,34€.
            int cents = ((int) thisRent.getTotal_cost())%100;
            // The payment status below is chosen by exact match on to_be_payed; every other value
            // is shown as paid.
            int euros = ((int) thisRent.getTotal_cost())/100;

            //cents always shown with two digits
            holder.billTxtV.setText(Integer.toString(euros)+","+ (cents >= 0 && cents < 10 ? "0" : "") + Integer.toString(cents)+"\u20ac");

            //pay status
            if(thisRent.getPayment_status().equals("to_be_payed")){
                //to be payed
                holder.toPayTxtV.setText(ctx.getResources().getString(R.string.rent_history_to_bepayed));
            }else {
                //for now equals will be payed
                holder.toPayTxtV.setText(ctx.getResources().getString(R.string.rent_history_payed));
            }

        }


    }

    @Override
    public int getItemCount() {
        // Counts the shared list at call time, so clearing it in the activity shows zero rows
        // after a notify.
        return this.allRentHistory.size();
    }

    //custom holder
    public static class RentHistoryHolder extends RecyclerView.ViewHolder{

        //reference propriety inside view
        TextView startDateTxtV;
        TextView durationTxtV;
        TextView endDateTxtV;
        TextView breakDurationTxtV;
        TextView billTxtV;
        TextView toPayTxtV;
        TextView renthistorycell_breaktitle;


        /**
         * Looks up all seven views once per inflated row, so binding never has to search the view
         * tree.
         */
        public RentHistoryHolder(View itemView) {
            super(itemView);

            //retrive references
            startDateTxtV = itemView.findViewById(R.id.renthistorycell_startdate);
            durationTxtV = itemView.findViewById(R.id.renthistorycell_duration);
            billTxtV = itemView.findViewById(R.id.renthistorycell_bill);
            endDateTxtV = itemView.findViewById(R.id.renthistorycell_enddate);
            breakDurationTxtV = itemView.findViewById(R.id.renthistorycell_breakduration);
            toPayTxtV = itemView.findViewById(R.id.renthistorycell_topay);
            renthistorycell_breaktitle = itemView.findViewById(R.id.renthistorycell_breaktitle);


        }
    }
}
