/*
 * Activity that loads the user's completed rents and shows them in a vertical RecyclerView.
 * onCreate only wires the menu button and the layout manager, while the fetch runs in onResume, so
 * the list reloads every time the screen returns to the foreground. A loading dialog stays up
 * while the request is pending. Success fills allRentHistory and attaches a new
 * RentHistoryAdapter, and errors offer a retry dialog that restarts the whole fetch. A missing
 * session sends the user back to login.
 */
package it.rendadex.android.rent_history;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import helper.AlertManager;
import helper.LoaderManager;
import helper.RedoDialog;
import helper.currentSession.CurrentUsage;
import helper.currentSession.Nominal_Backend_Manager;
import helper.currentSession.User_not_logged_Exception;

import it.rendadex.android.R;
import it.rendadex.android.menu.MenuManager;

import java.util.ArrayList;

import rendadex.entities.Rent;

//open list of rent
public class RentHistory extends AppCompatActivity {

    //hold all rent getted
    private ArrayList<Rent> allRentHistory;

    //list
    RecyclerView rentList;

    //adapter for rentlist
    RentHistoryAdapter listAdapter;

    //hold a layout manager
    LinearLayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rent_history);

        //init variables
        allRentHistory = new ArrayList<>();

        //handler for buttons
        ImageButton hamburger = findViewById(R.id.rent_history_hamburger);
        hamburger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RentHistory.this.menu_intent();
            }
        });

        //init the list with its layout manager
        rentList = findViewById(R.id.renthistory_listview);
        // Without a layout manager the RecyclerView lays out no rows, so it is set here, before
        // any adapter arrives.
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rentList.setLayoutManager(mLayoutManager);


    }

    @Override
    protected void onResume() {
        super.onResume();

        //call api
        retriveRentHistory();
    }


    private void retriveRentHistory(){

        //clear to get fresh update
        if(allRentHistory!=null){
            // The adapter wraps this same list object, so clearing it here empties the visible
            // list once the adapter is notified below.
            allRentHistory.clear();
        }

        //check if list is inited
        if(listAdapter!=null){
            // On the first load no adapter exists yet; on later loads this removes the previous
            // rows while the new request is pending.
            listAdapter.notifyDataSetChanged();
        }

        LoaderManager.showLoadingDialog(this,
                getResources().getString(R.string.waiting_title),
                getResources().getString(R.string.loading_your_rent_history));

        // Captured as final so the anonymous handlers can pass the activity to the adapter and to
        // the dialogs.
        final Activity activity = this;

        try {
            CurrentUsage.getShared().get_rent_history(this, new Nominal_Backend_Manager.RentHistoryHandler() {
                @Override
                public void on_success(ArrayList<Rent> all_completed_rents) {

                    //update the list
                    allRentHistory.clear();
                    // The list was cleared just before this loop, so after the copy it holds
                    // exactly the rents of this reply.
                    for(Rent rent: all_completed_rents){
                        allRentHistory.add(rent);
                    }

                    // A fresh adapter is built on each success instead of notifying the old one;
                    // it wraps the same allRentHistory list.
                    listAdapter = new RentHistoryAdapter(activity, allRentHistory);

                    rentList.setAdapter(listAdapter);

                    LoaderManager.dismissLoadingDialog();
                }

                @Override
                public void on_error() {

                    // The loader is dismissed first, so it is not left on screen behind the retry
                    // dialog.
                    LoaderManager.dismissLoadingDialog();

                    //show redo dialog
                    RedoDialog.show_redo_dialog(activity,
                            activity.getResources().getString(R.string.redo_msg_generic_error),
                            new RedoDialog.Redo_Handler() {

                                // Retrying calls retriveRentHistory again, which clears the list
                                // and shows the loader anew. Repeated failures therefore return to
                                // this dialog as many times as the user retries.
                                @Override
                                public void repeat_button_clicked() {

                                    //retry
                                    retriveRentHistory();
                                }
                            }, true);

                }

                @Override
                public void on_network_error() {

                    // Same flow as on_error; only the message differs, naming a network problem.
                    LoaderManager.dismissLoadingDialog();

                    //show redo dialog
                    RedoDialog.show_redo_dialog(activity,
                            activity.getResources().getString(R.string.redo_msg_network_error),
                            new RedoDialog.Redo_Handler() {

                                @Override
                                public void repeat_button_clicked() {

                                    //retry
                                    retriveRentHistory();
                                }
                            }, true);

                }
            });
        } catch (User_not_logged_Exception e) {
            // get_rent_history throws when there is no session, so the loader goes, the user is
            // told and sent back to login.
            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(this, getResources().getString(R.string.user_not_logged));
            MenuManager.back_login(this);
        }
    }


    //show menu after hamburger clicked
    private void menu_intent(){
        MenuManager.show_menu(this);
    }
}
