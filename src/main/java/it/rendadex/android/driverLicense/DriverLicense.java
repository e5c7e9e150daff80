/*
 * Shows the logged-in user's driving licence details as a list and lets some of them be edited and
 * sent. onResume clears the pending changes and rebuilds the items and adapter from the session
 * user. Item clicks open a text dialog for licence number and authority, or a date picker for
 * release and expiry dates. Each edit updates the item shown and records the new value in
 * jsonDifferences under the item's jsonName value. After confirmation the differences go to
 * CurrentUsage.edit_info. On success updateCurrentUser logs in again with the stored credentials
 * to refresh the session user, then clears the differences and leaves editing mode.
 */
package it.rendadex.android.driverLicense;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import helper.AlertManager;
import helper.LoaderManager;
import helper.RedoDialog;
import helper.TImeHelper;
import helper.currentSession.CurrentUsage;
import helper.currentSession.Nominal_Backend_Manager;
import helper.currentSession.StoreImageManager;
import helper.currentSession.User_not_logged_Exception;

import it.rendadex.android.R;
import it.rendadex.android.menu.MenuManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import rendadex.entities.Credential;
import rendadex.entities.LoggedUser;
import rendadex.entities.User;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverLicense extends AppCompatActivity {

    ImageView userImage;
    TextView user_completename, userMail;
    ListView driverLicenseList ;
    DriverLicenseAdapter adp;
    /**
     * Pending edits keyed by the item's jsonName value; text fields hold the typed value and dates
     * hold an ISO string. Emptied in onResume and after a successful refresh.
     */
    private JSONObject jsonDifferences;
    private Button confirmButton;
    /**
     * Same list the adapter shows, so a click position indexes straight into it.
     */
    private ArrayList<DriverLicenseAdapter.DriverLicenseItem> items;






    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_license);
        // setupUI runs once per activity instance, while displayValues runs from onResume, so the
        // list is rebuilt every time the screen returns to the foreground.
        setupUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen discards any edits that were not yet sent.
        jsonDifferences = null;
        this.jsonDifferences = new JSONObject();
        this.displayValues();
    }



    private void setupUI(){
        driverLicenseList = findViewById(R.id.driver_list);
        user_completename = findViewById(R.id.driveLicense_user_name);
        userMail = findViewById(R.id.driveLicense_email);
        userImage = findViewById(R.id.userImage_driver_license);
        confirmButton = findViewById(R.id.license_confirmbuttonchange);
        // The confirm button stays invisible until editingModeAction turns editing mode on.
        confirmButton.setVisibility(View.INVISIBLE);

        ImageButton editModeButton = findViewById(R.id.license_editingmodebutton);
        editModeButton.setVisibility(View.GONE);

        try{
            final LoggedUser us = CurrentUsage.getShared().get_logged_user_();

            userMail.setText(us.getCredential().username);
            user_completename.setText(us.get_complete_name());

            final DriverLicense act = this;

            // The image lookup runs off the main thread, and each result is posted back with
            // runOnUiThread because views may only be touched on the UI thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Any exception here, from loading the bitmap or building the circular
                        // drawable, falls through to the catch, which shows a drawable resource
                        // picked by determinates_user_image.
                        final Bitmap bitmap = StoreImageManager.getShared().check_user_image(act, us );
                        final RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(act.getResources(), bitmap);
                        roundedBitmapDrawable.setCircular(true);

                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userImage.setImageDrawable(roundedBitmapDrawable);
                            }
                        });

                    }catch (Exception ex){
                        final int drawable_id = StoreImageManager.getShared().determinates_user_image(us);
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userImage.setImageResource(drawable_id);
                            }
                        });

                    }
                }
            });
        }catch (User_not_logged_Exception ex ){
            AlertManager.show_short_alert(this, this.getResources().getString(R.string.user_not_logged));
            MenuManager.back_login(this);
        }

        driverLicenseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Guards clicks that arrive before displayValues has filled the list or after it
                // failed.
                if(items == null || items.size() <= 0){ return; }
                DriverLicenseAdapter.DriverLicenseItem currentItem = items.get(position);



                // Licence number and authority are edited as free text, and the release and expiry
                // dates through the date picker. The other items are not edited here.
                boolean isTextField = (currentItem.jsonName.equals(DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.LICENSE_ID)|| currentItem.jsonName.equals(DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.LICENSE_AUTHORITY));
                        if(isTextField){
                                showCustomAlert(currentItem);
                        }else if(currentItem.jsonName.equals(DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.LICENSE_REL_DAY) || currentItem.jsonName.equals(DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.LICENSE_EXP_DATE)){
                           showDatePicker(currentItem);
                        }


            }
        });
    }



    private void displayValues(){

         // A new list is created on each call, so the retry's items.clear() only empties the old
         // one.
         items = new ArrayList<>();
        try{
            User us = CurrentUsage.getShared().get_logged_user_();
            Log.d("Init DLL", "User getted" );
            items.add(new DriverLicenseAdapter.DriverLicenseItem(this.getResources().getString(R.string.driver_license_number), us.getDriver_license(), DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.LICENSE_ID));
            Log.d("Init DLL", "Driver license  getted" );
            items.add(new DriverLicenseAdapter.DriverLicenseItem(this.getResources().getString(R.string.driver_name), us.getDriver_license_firstname(), DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.NAME));
            Log.d("Init DLL", "User name getted" );
            items.add(new DriverLicenseAdapter.DriverLicenseItem(this.getResources().getString(R.string.driver_surname), us.getDriver_license_surname(), DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.SURNAME));
            Log.d("Init DLL", "User surname getted" );
            items.add(new DriverLicenseAdapter.DriverLicenseItem(this.getResources().getString(R.string.driver_license_state), us.getDriver_license_country(), DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.LICENSE_COUNTRY));
            Log.d("Init DLL", "License state getted" );
            // The boolean flag is shown as the localized yes/no string, not the raw value.
            String isForeginLicense = (us.isDriver_license_foreign())? this.getResources().getString(R.string.yes): this.getResources().getString(R.string.no);
            items.add(new DriverLicenseAdapter.DriverLicenseItem(this.getResources().getString(R.string.driver_license_state_foregin), isForeginLicense, DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.LICENSE_FOREIGN));
            Log.d("Init DLL", "foregin state getted" );
            items.add(new DriverLicenseAdapter.DriverLicenseItem(this.getResources().getString(R.string.driver_license_type), us.getDriver_license_categories(), DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.LICENSE_CATEGORIES));
            Log.d("Init DLL", "License type getted" );
            items.add(new DriverLicenseAdapter.DriverLicenseItem(this.getResources().getString(R.string.driver_license_autority), us.getDriver_license_authority(), DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.LICENSE_AUTHORITY));
            Log.d("Init DLL", "License autority getted" );
            // Dates are stored as ISO-8601 UTC strings and shown in only_date_1 format; a parse
            // failure here lands in the generic catch and opens the retry dialog.
            String licence_start_date = TImeHelper.get_String_date(TImeHelper.fromISO8601UTC(us.getDriver_license_release_date()), TImeHelper.Format_Date.only_date_1);
            items.add(new DriverLicenseAdapter.DriverLicenseItem(this.getResources().getString(R.string.driver_license_release_date), licence_start_date, DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.LICENSE_REL_DAY));
            Log.d("Init DLL", "Start date getted" );
            String end_date = TImeHelper.get_String_date(TImeHelper.fromISO8601UTC(us.getDriver_license_expire()), TImeHelper.Format_Date.only_date_1);
            items.add(new DriverLicenseAdapter.DriverLicenseItem(this.getResources().getString(R.string.driver_license_end_date), end_date, DriverLicenseAdapter.DriverLicenseItem.JsonEditedName.LICENSE_EXP_DATE));
            Log.d("Init DLL", "End date getted" );
            // A new adapter replaces the previous one, so editing-mode state kept on the old
            // adapter is not carried over.
            adp = new DriverLicenseAdapter(this, items);
            driverLicenseList.setAdapter(adp);
        }catch (User_not_logged_Exception ex){
            AlertManager.show_short_alert(this, this.getResources().getString(R.string.user_not_logged));
            MenuManager.back_login(this);
        }catch (Exception e){
            RedoDialog.show_redo_dialog(this, DriverLicense.this.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                @Override
                public void repeat_button_clicked() {
                    items.clear();
                    displayValues();
                }
            }, true);
        }
    }


    /**
     * Flips the adapter's editing mode and keeps the icon and the confirm button in step with it.
     * Requires adp, which is set only once displayValues gets past building the items.
     */
    public void editingModeAction(View view) {
        ImageButton imageButton = (ImageButton)view;
        if(adp.isEditingModeEnabled()){
            adp.setEditingModeEnabled(false);
            imageButton.setImageResource(R.drawable.edit_icon);
            confirmButton.setVisibility(View.INVISIBLE);
        }
        else{
            adp.setEditingModeEnabled(true);
            imageButton.setImageResource(R.drawable.done_icon);
            confirmButton.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Editing the same field twice overwrites its key, because JSONObject.put replaces an existing
     * entry; only the last value is sent.
     */
    private void showCustomAlert(final DriverLicenseAdapter.DriverLicenseItem currentItem){
        final License_Text_Dialog dialog = new License_Text_Dialog(this, R.style.LoaderDialogSheet, currentItem, new License_Text_Dialog.License_Text_Handler() {
            @Override
            public void button_ok(String attribute_value) {
                // Blank or whitespace-only input is ignored, so neither the diff nor the shown
                // item changes.
                if(!attribute_value.trim().equals("")) {
                    try {
                        jsonDifferences.put(currentItem.jsonName.getValue(), attribute_value);
                        currentItem.attribute_value = attribute_value;
                        adp.notifyDataSetChanged();
                    } catch (JSONException e) {e.printStackTrace();}
                }
            }

            @Override
            public void cancel_button() {

            }
        });
        dialog.show();
    }


    private void showDatePicker(final DriverLicenseAdapter.DriverLicenseItem currentItem){
        final DriverLicense ctx = this;
        DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                try {

                    // DatePicker months start at zero, hence month+1; for example 5 March 2020
                    // arrives as (2020, 2, 5) and becomes "5/3/2020".
                    String myDate = Integer.toString(dayOfMonth) + "/" +  Integer.toString(month+1) + "/" + Integer.toString(year);

                    // The string is parsed back with only_date_1 and turned into ISO form for the
                    // server; a ParseException leaves both the diff and the item unchanged.
                    String isoDate = TImeHelper.toISO8601ITC(TImeHelper.date_from_String(myDate, TImeHelper.Format_Date.only_date_1));

                    // The diff gets the ISO value while the list shows the day/month/year text.
                    jsonDifferences.put(currentItem.jsonName.getValue(), isoDate);
                    currentItem.attribute_value = myDate;
                    adp.notifyDataSetChanged();
                } catch (JSONException ex){
                    ex.printStackTrace();
                    AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.error_updating_value));
                } catch (ParseException e) {
                    e.printStackTrace();
                    AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.error_updating_value));
                }
            }
        };
        // The picker opens on today's date in the device time zone, not on the date the item
        // currently holds.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpDialog = new DatePickerDialog(this, myDateListener, year, month, day);
        dpDialog.show();
    }




    public void confirmAction(View view) {
        updateDataConfirm();
    }

    private void updateDataConfirm() {
        // Nothing is sent when there are no recorded edits; the user only gets the no-changes
        // alert.
        if(jsonDifferences == null || jsonDifferences.length() == 0){
            AlertManager.show_short_alert(this, getResources().getString(R.string.edit_info_nochangesdet));
        }else{
            Log.d("DIFF",jsonDifferences.toString());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.alert_confirm_change_message));
            builder.setPositiveButton(getResources().getString(R.string.alert_confirm_change_okbutton), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Only the positive button sends the data; the negative button just closes the
                    // dialog.
                    updateData();
                }

            });
            builder.setNegativeButton(getResources().getString(R.string.alert_confirm_change_cancelbutton), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            builder.show();
        }
    }

    private void updateData() {
        // This loader is dismissed by the error callbacks below; on success, updateCurrentUser's
        // callbacks take over.
        LoaderManager.showLoadingDialog(this, getResources().getString(R.string.waiting_title), getResources().getString(R.string.updating_data_msg));

        try {
            final DriverLicense ctx = this;
            // The whole diff is sent at once; on_success chains to updateCurrentUser to reload the
            // user from the server.
            CurrentUsage.getShared().edit_info(this, jsonDifferences, new Nominal_Backend_Manager.Update_profile_info_handler() {
                @Override
                public void on_success() {
                    updateCurrentUser();
                }

                @Override
                public void on_error() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            // The retry reloads the list from the stored user instead of sending
                            // the request again.
                            displayValues();
                        }
                    }, true);
                }

                @Override
                public void on_wrong_parameters() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            displayValues();
                        }
                    }, true);
                }

                @Override
                public void on_network_error() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            displayValues();
                        }
                    }, true);
                }
            });
        }catch (User_not_logged_Exception ex){
            ex.printStackTrace();
            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(this, this.getResources().getString(R.string.user_not_logged));
        }
    }

    /**
     * Refreshes the session user by logging in again with the stored username and password, so the
     * saved profile reflects the accepted edits.
     */
    private void updateCurrentUser() {
        LoaderManager.showLoadingDialog(this, getResources().getString(R.string.profile_info_loader_title), getResources().getString(R.string.profile_info_loader_usermessage));

        try{
            final Credential credential = CurrentUsage.getShared().get_logged_user_().getCredential();

            final DriverLicense ctx = this;
            Nominal_Backend_Manager.getShared().login(this, credential.username, credential.password, new Nominal_Backend_Manager.LoginHandler() {
                @Override
                public void loginSuccessfull(LoggedUser user) {


                    // Reimpostoamoi i valori iniziali
                    jsonDifferences = null;
                    // After a successful refresh the diff is emptied, so a later confirm reports
                    // no changes until something new is edited.
                    jsonDifferences = new JSONObject();
                    if(adp.isEditingModeEnabled()){
                        // The edit-mode button is not kept in a field, so it is looked up again
                        // here to reset its icon.
                        ImageButton editModeButton = findViewById(R.id.license_editingmodebutton);
                        adp.setEditingModeEnabled(false);
                        editModeButton.setImageResource(R.drawable.edit_icon);
                        confirmButton.setVisibility(View.INVISIBLE);
                    }


                    // Replaces the session user with the freshly logged-in one. The list is not
                    // rebuilt here: it already shows the edited values, and displayValues reads
                    // the refreshed user on the next onResume.
                    CurrentUsage.getShared().login(ctx, user, credential.username, credential.password, true);
                    LoaderManager.dismissLoadingDialog();
                }

                @Override
                public void permissionDenied() {
                    // A refused login with the stored credentials ends the session view and
                    // returns to login.
                    LoaderManager.dismissLoadingDialog();
                    AlertManager.show_short_alert(ctx, ctx.getResources().getString(R.string.permission_denied));
                    back_toLogin();
                }

                @Override
                public void networkError() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            // The retry repeats only the refresh; the edits were already accepted
                            // by edit_info.
                            updateCurrentUser();
                        }
                    }, true);
                }

                @Override
                public void genericError() {
                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(ctx, ctx.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            updateCurrentUser();
                        }
                    }, true);

                }

                @Override
                public void onUserDisabled() {
                    LoaderManager.dismissLoadingDialog();
                    AlertManager.show_short_alert(ctx, getResources().getString(R.string.user_disabled));
                    back_toLogin();
                }

            });
        }catch (User_not_logged_Exception ex){
            // Only the loader is dismissed and an alert shown; the screen stays open.
            ex.printStackTrace();
            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(this, this.getResources().getString(R.string.user_not_logged));
        }
    }

    private void back_toLogin(){
        MenuManager.back_login(this);
    }

    /**
     * Opens the shared menu with this activity as context.
     */
    public void menu_button_clicked(View view){
        MenuManager.show_menu(this);
    }


}
