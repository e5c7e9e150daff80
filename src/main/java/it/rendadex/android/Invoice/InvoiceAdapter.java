/*
 * Adapter that shows one invoice per RecyclerView row: day, upper-cased month and year, invoice
 * number, and amount text. It keeps a reference to the caller's list rather than a copy.
 * set_invoice swaps that reference, and the caller must then notify the adapter. Rows are read
 * straight from the list by position on every bind.
 */
package it.rendadex.android.Invoice;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import helper.TImeHelper;

import it.rendadex.android.R;

import java.util.ArrayList;
import java.util.Date;

import rendadex.entities.Invoice;

public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.MyViewHolderd> {
    Context ctx;
    LayoutInflater inflater;
    ArrayList<Invoice> invoce ;

    public InvoiceAdapter(Context ctx,ArrayList<Invoice> invoce) {
        this.ctx = ctx;
        this.invoce = invoce;
        inflater = LayoutInflater.from(ctx);

    }

    public void set_invoice(ArrayList<Invoice> invoce){
        this.invoce = invoce;
    }

    @NonNull
    @Override
    public InvoiceAdapter.MyViewHolderd onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With a null parent, inflation drops the root's layout_* attributes, so the next line
        // sets full width and content height directly.
        View view = inflater.inflate(R.layout.invoice_cell,null,false);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new InvoiceAdapter.MyViewHolderd(view);
    }

    @Override
    public void onBindViewHolder(@NonNull InvoiceAdapter.MyViewHolderd holder, int position) {
        // The stored date is parsed as an ISO 8601 UTC string once. The same Date is then
        // formatted twice, as day and as month with year.
        Date date = TImeHelper.fromISO8601UTC(invoce.get(position).getGenerated_date());
        holder.day.setText(TImeHelper.get_String_date(date, TImeHelper.Format_Date.only_day));
        holder.year_and_month.setText(TImeHelper.get_String_date(date, TImeHelper.Format_Date.mont_and_year).toUpperCase());
        holder.name.setText(invoce.get(position).getNumber());
        holder.invoice_value.setText(invoce.get(position).get_string_amount());
    }

    @Override
    public int getItemCount() {
        // Counts the current list. If set_invoice is called without a notify, the RecyclerView's
        // idea of the row count can fall out of step.
        return invoce.size();
    }

    /**
     * Finds the four text views once per row view, so binding does not search the layout each
     * time.
     */
    public class MyViewHolderd extends RecyclerView.ViewHolder {
        TextView day;
        TextView year_and_month;
        TextView name;
        TextView invoice_value;

        public MyViewHolderd(@NonNull View view) {
            super(view);
            day = view.findViewById(R.id.invoice_day);
            year_and_month = view.findViewById(R.id.invoice_m_and_y);
            name = view.findViewById(R.id.invoice_name);
            invoice_value = view.findViewById(R.id.invoce_amount_TX);
        }

    }
}
