/*
 * Shows the user's bonuses in a list with a total of remaining minutes, and lets the user redeem a
 * new bonus code. Each onResume calls retriveBonus, which clears the shared list, asks
 * CurrentUsage for bonuses and, on success, appends them and calls updateUI to refresh the rows
 * and the total. allBonus is the same ArrayList the BonusAdapter reads, so every change to it
 * needs notifyDataSetChanged afterwards. Redeeming runs from add_bonus_action through BonusDialog
 * to add_bonus_helper, and a successful redeem starts a fresh retriveBonus. Failures offer a retry
 * through RedoDialog, and a missing login sends the user back to login.
 */
package it.rendadex.android.bonus;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import helper.AlertManager;
import helper.Configurator;
import helper.LoaderManager;
import helper.RedoDialog;
import helper.TImeHelper;
import helper.currentSession.CurrentUsage;
import helper.currentSession.Nominal_Backend_Manager;
import helper.currentSession.User_not_logged_Exception;

import it.rendadex.android.R;
import it.rendadex.android.menu.MenuManager;

import java.util.ArrayList;
import java.util.Date;

import rendadex.entities.Bonus;

public class BonusActivity extends AppCompatActivity {

    private ListView bonusList;
    /**
     * Created once in onCreate and handed to the adapter. It is cleared and refilled in place,
     * never replaced, so the adapter always sees the current contents.
     */
    private ArrayList<Bonus> allBonus;
    private BonusAdapter adapter;
    /**
     * Current code-entry dialog. The add_bonus_helper callbacks cancel it, so it has to be set
     * before a redeem request starts.
     */
    BonusDialog dialog;
    private TextView total_minutes_bonus_tx;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonus);

        allBonus = new ArrayList<>();

        findViewById(R.id.bonus_hamburger).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu_intent();
            }
        });

        bonusList = findViewById(R.id.bonus_list);
        adapter = new BonusAdapter(this, allBonus);
        bonusList.setAdapter(adapter);
        total_minutes_bonus_tx = findViewById(R.id.total_bonus_minutes);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here refreshes the list every time the screen returns to the foreground, not
        // only when it is first created.
        retriveBonus();


    }


    private void updateUI(){
        adapter.notifyDataSetChanged();


        int totale = 0;
        if(allBonus != null && allBonus.size() > 0){
            for(Bonus bonus: allBonus){

                // This flag filters only the total, separately from SHOW_ONLY_ACTIVE_BONUS, which
                // filters the list. Example: residuals of 30 ending tomorrow and 20 that ended
                // yesterday give 30 with the flag on and 50 with it off, unless the list filter
                // has already dropped the second.
                if(Configurator.SUM_ONLY_ACTIVE_BONUS_IN_TOTAL_COUNT){
                    Date end = TImeHelper.fromISO8601UTC(bonus.getTo());
                    Date now = new Date();
                    // The test is >=, so a bonus whose end instant equals now still counts as
                    // active.
                    if(end.getTime() >= now.getTime()){
                        totale += bonus.getResidual();
                    }

                }else{
                    totale += bonus.getResidual();
                }
            }
        }

        // Concatenating with "" turns the int into a String. Passing the int to setText directly
        // would make it look the number up as a string resource id.
        total_minutes_bonus_tx.setText("" + totale);
    }

    private void retriveBonus(){
        LoaderManager.showLoadingDialog(this, getResources().getString(R.string.waiting_title),  getResources().getString(R.string.retriving_bonus_msg));

        // Clearing before the request keeps a reload from appending a second copy of the same
        // bonuses.
        reset_bonus();

        final Context currentCTX = this;
        try {
            CurrentUsage.getShared().get_bonus(this, new Nominal_Backend_Manager.Bonus_Handler() {
                @Override
                public void on_success(ArrayList<Bonus> bonuses) {


                    for(Bonus bonus: bonuses){
                        // Same inclusive end-date test as in updateUI, applied here to decide
                        // which bonuses enter the list at all.
                        if(Configurator.SHOW_ONLY_ACTIVE_BONUS) {
                            Date end = TImeHelper.fromISO8601UTC(bonus.getTo());
                            Date now = new Date();
                            if (end.getTime() >= now.getTime()) {
                                allBonus.add(bonus);
                            }
                        }else{
                            allBonus.add(bonus);
                        }
                    }

                    updateUI();
                    LoaderManager.dismissLoadingDialog();
                }

                @Override
                public void on_error() {
                    LoaderManager.dismissLoadingDialog();
                    // The retry clears and redraws before fetching again, so an empty list and a
                    // total of 0 show while the new request runs.
                    RedoDialog.show_redo_dialog(currentCTX, currentCTX.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            reset_bonus();
                            updateUI();
                            retriveBonus();
                        }
                    },true);
                }

                @Override
                public void on_network_error() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(currentCTX, currentCTX.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            reset_bonus();
                            updateUI();
                            retriveBonus();
                        }
                    },true);
                }
            });
        } catch (User_not_logged_Exception e) {
            // Thrown synchronously by the CurrentUsage call, so the loader shown above is
            // dismissed here before redirecting to login.
            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(this,getResources().getString(R.string.user_not_logged));
            MenuManager.back_login(this);
        }
    }
    private void add_bonus_helper(final String code){
        // A null or whitespace-only code such as "  " trims to empty and is rejected before any
        // loader or request.
        if(code == null || code.trim().equals("")){
            AlertManager.show_short_alert(this,getResources().getString(R.string.no_code_inserted));
            return;
        }
        LoaderManager.showLoadingDialog(this, getResources().getString(R.string.waiting_title), getResources().getString(R.string.add_bonus_msg));

        final Context currentCTX = this;
        try {
            CurrentUsage.getShared().add_bonus(this, code,
                    new Nominal_Backend_Manager.Add_Bonus_Handler() {
                        @Override
                        public void on_success() {
                            LoaderManager.dismissLoadingDialog();
                            AlertManager.show_short_alert(currentCTX,currentCTX.getResources().getString(R.string.bonus_added_msg));

                            reset_bonus();
                            // The entry dialog is closed on success, on generic and network
                            // errors, and on a wrong code. It is left open when the code was
                            // already inserted.
                            dialog.cancel();
                            retriveBonus();
                        }
                        @Override
                        public void on_error() {
                            LoaderManager.dismissLoadingDialog();
                            dialog.cancel();

                            RedoDialog.show_redo_dialog(currentCTX, getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                                @Override
                                public void repeat_button_clicked() {
                                    // Retries with the same code directly, without reopening the
                                    // entry dialog.
                                    add_bonus_helper(code);
                                }
                            },true);
                        }

                        @Override
                        public void on_network_error() {
                            LoaderManager.dismissLoadingDialog();
                            dialog.cancel();

                            RedoDialog.show_redo_dialog(currentCTX, getResources().getString(R.string.redo_msg_network_error),new RedoDialog.Redo_Handler() {
                                @Override
                                public void repeat_button_clicked() {
                                    add_bonus_helper(code);
                                }
                            },true);
                        }

                        @Override
                        public void on_wrong_code() {
                            dialog.cancel();
                            LoaderManager.dismissLoadingDialog();
                            AlertManager.show_short_alert(currentCTX,getResources().getString(R.string.wrong_code));
                        }

                        @Override
                        public void on_already_inserted() {
                            LoaderManager.dismissLoadingDialog();
                            AlertManager.show_short_alert(currentCTX,getResources().getString(R.string.code_already_inserted));

                        }
                    });
        } catch (User_not_logged_Exception e) {
            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(this,getResources().getString(R.string.user_not_logged));
            MenuManager.back_login(this);
        }


    }

    public void add_bonus_action(View view){
        // Cancels any dialog already showing, so only one entry dialog is on screen at a time.
        if(dialog != null && dialog.isShowing()){
            dialog.cancel();
            dialog = null;
        }
        dialog = new BonusDialog(this, R.style.LoaderDialogSheet, new BonusDialog.AddBonusHandler() {
            @Override
            public void on_button_pressed(String code) {
                add_bonus_helper(code);
            }
        });
        dialog.show();
    }

    /**
     * Takes a View so it fits the signature Android expects for android:onClick handlers declared
     * in layout XML.
     */
    public void reload_action(View view){
        retriveBonus();
    }

    private void reset_bonus(){


        // The adapter holds this same list, so the notify call right after is what removes the
        // rows from the screen.
        allBonus.clear();
        adapter.notifyDataSetChanged();
    }

    private void menu_intent() {
        MenuManager.show_menu(this);
    }
}
