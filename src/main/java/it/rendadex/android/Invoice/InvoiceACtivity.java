/*
 * Shows the logged-in user's name, email and picture above a list of their invoices. onCreate runs
 * setupUI first, which fills the header from CurrentUsage and gives the RecyclerView a vertical
 * linear layout. It then runs download_info, which empties the list and requests the invoices
 * behind a loading dialog. A successful reply replaces the list field and redraws through
 * display_invoce, which builds InvoiceAdapter once and afterwards only swaps its data. Both kinds
 * of failure offer a redo dialog that restarts download_info.
 */
package it.rendadex.android.Invoice;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import helper.AlertManager;
import helper.LoaderManager;
import helper.RedoDialog;
import helper.currentSession.CurrentUsage;
import helper.currentSession.Nominal_Backend_Manager;
import helper.currentSession.StoreImageManager;
import helper.currentSession.User_not_logged_Exception;

import it.rendadex.android.R;
import it.rendadex.android.menu.MenuManager;

import java.util.ArrayList;

import rendadex.entities.Invoice;
import rendadex.entities.LoggedUser;

public class InvoiceACtivity extends AppCompatActivity {
    private RecyclerView list;
    private InvoiceAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Holds the list currently shown. A successful download replaces the reference with the list
     * the callback delivers.
     */
    ArrayList<Invoice> invoce_dowloaded = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_activity);
        setupUI();
        download_info();
    }

    private void setupUI(){
        TextView userNameView = findViewById(R.id.user_name_i);
        TextView userMailView = findViewById(R.id.user_mail_I);
        ImageView userImageView= findViewById(R.id.user_image_i);
        try {
            LoggedUser user = CurrentUsage.getShared().get_logged_user_();
            userNameView.setText(user.get_complete_name());
            userMailView.setText(user.getEmail());
            userImageView.setImageResource(StoreImageManager.getShared().determinates_user_image(user));
        } catch (User_not_logged_Exception e) {
            AlertManager.show_short_alert(this, getResources().getString(R.string.user_not_logged));
            MenuManager.back_login(this);
        }

        list = findViewById(R.id.invoce_recycler);
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        list.setLayoutManager(mLayoutManager);
    }

    private void download_info(){
        // Clearing and redrawing first means a retry shows an empty list while loading instead of
        // old rows. On the first run it also creates the adapter before any data arrives.
        invoce_dowloaded.clear();
        display_invoce();
        try {
            LoaderManager.showLoadingDialog(this, getResources().getString(R.string.waiting_title), getResources().getString(R.string.dowloading_invoice_msg));
            // The redo dialogs need the activity itself, because this inside the handler refers to
            // the handler.
            final InvoiceACtivity currentCTX = this;
            
            CurrentUsage.getShared().get_invoce(this, new Nominal_Backend_Manager.Invoce_Handler() {
                @Override
                public void on_success(ArrayList<Invoice> invoce_dowloaded) {
                    LoaderManager.dismissLoadingDialog();
                    // The parameter has the same name as the field, so the qualified this is
                    // needed to assign the field.
                    InvoiceACtivity.this.invoce_dowloaded = invoce_dowloaded;
                    display_invoce();
                }

                @Override
                public void on_error() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(currentCTX, getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            download_info();
                        }
                    },true);
                }

                @Override
                public void on_network_error() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(currentCTX, getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            download_info();
                        }
                    },true);
                }
            });
        } catch (User_not_logged_Exception e) {
            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(this, getResources().getString(R.string.error_generic));
        }
    }

    private void display_invoce(){
        // The first call creates the adapter and attaches it. Later calls give it the current list
        // and call notifyDataSetChanged, which redraws every row.
        if (mAdapter == null) {
            mAdapter = new InvoiceAdapter(this, invoce_dowloaded);
            list.setAdapter(mAdapter);
        } else {
            mAdapter.set_invoice(invoce_dowloaded);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the app's shared menu from this screen.
     */
    public void menu_clicked(View view) {
        MenuManager.show_menu(this);
    }

}
