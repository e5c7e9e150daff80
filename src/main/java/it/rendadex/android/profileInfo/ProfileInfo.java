/*
 * Shows the logged-in user's profile as a list of rows and sends edited fields back to the server.
 * The rows are rebuilt from the session user on every resume. Tapping a row opens a choice picker,
 * a date dialog or a text dialog, and each accepted edit updates both the row's shown value and a
 * JSON object of pending differences keyed by field name. The confirm button asks for confirmation
 * and posts those differences. It then logs in again with the stored credentials to refresh the
 * session user and clears the differences. The avatar is loaded on a background thread, and an
 * image picked from the gallery is scaled down and saved locally.
 */
package it.rendadex.android.profileInfo;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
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

import com.sangcomz.fishbun.FishBun;
import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter;

import fabric.FabricManager;

import helper.AlertManager;
import helper.LoaderManager;
import helper.RedoDialog;
import helper.TImeHelper;
import helper.currentSession.CurrentUsage;
import helper.currentSession.Nominal_Backend_Manager;
import helper.currentSession.StoreImageManager;
import helper.currentSession.User_not_logged_Exception;

import it.rendadex.android.R;
import it.rendadex.android.login_signup.LoginActivity;
import it.rendadex.android.menu.MenuManager;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import rendadex.entities.Credential;
import rendadex.entities.LoggedUser;
import rendadex.entities.Nation;
import rendadex.entities.University;
import rendadex.entities.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the row data, the adapter that renders it and the pending-change JSON. profileInfoData is
 * mutated in place, so each change to it or to one of its items must be followed by
 * adapter.notifyDataSetChanged for the list to redraw.
 */
public class ProfileInfo extends AppCompatActivity{

    //Lista di informazioni dell'utente
    private ListView list;
    /**
     * Shown only while editingModeAction has switched editing on, and hidden again after a
     * successful refresh in updateCurrentUser. Its click reaches the server through confirmAction
     * and then updateDataConfirm.
     */
    private Button confirmButton;

    //Elemento da mostrare nella listview
    private ArrayList<ProfileInfoAdapter.ProfileItem> profileInfoData;
    //Elementi da sostituire nell'update delle informazioni
    private JSONObject jsonDifferences;

    //adapter per la lista
    private ProfileInfoAdapter adapter;

    //imageview in cui viene impostata l'immagine profilo dell'utente
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list, adapter and data are created here because onResume, which runs after onCreate,
        // calls retriveUserInfo to fill profileInfoData and notify the adapter.
        setContentView(R.layout.activity_profile_info);

        // This same ArrayList instance is handed to the adapter below, so retriveUserInfo clears
        // and refills it instead of replacing it; a new list would not reach the adapter.
        profileInfoData = new ArrayList<>();

        //setting listview
        list = findViewById(R.id.profileinfo_list);
        adapter = new ProfileInfoAdapter(this,profileInfoData);
        list.setAdapter(adapter);

        //confirm button
        confirmButton = findViewById(R.id.profileinfo_confirmbuttonchange);
        // The activity starts with the confirm button hidden; editingModeAction shows or hides it
        // as it toggles the adapter's editing mode.
        confirmButton.setVisibility(View.INVISIBLE);

        //listener per quando premo su un elemento
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                int index;
                // The clicked position is shifted back by one when the adapter is not in
                // same-address mode, is in editing mode, and the row is among the last positions.
                // For example, with the 20 rows built in retriveUserInfo, size()-4 is 16, so a
                // click at position 17 reads index 16, the first domicile row. In any other state
                // the position is used as is.
                if(!adapter.isSameAddress() && adapter.isEditingModeEnabled() && i >= profileInfoData.size()-4){
                    index = i-1;
                }else{
                    index = i;
                }
                ProfileInfoAdapter.ProfileItem currentItem = profileInfoData.get(index);
                // Rows reporting a particular type are routed by type to a chooser; all other rows
                // open the free-text dialog.
                if(currentItem.isParticularType()){
                    // A particular type not among these four cases falls through the switch and
                    // nothing opens.
                    switch (currentItem.type){
                        case GENDER:
                            loadGenders(currentItem);
                            break;
                        case COUNTRY:
                            loadCountries(currentItem);
                            break;
                        case UNIVERSITY:
                            loadUniv(currentItem);
                            break;
                        case DATE:
                            showDatePicker(currentItem);
                            break;
                    }
                }else{
                    //Mostro input text per cambiare valore
                    showCustomAlert(currentItem);
                }
            }
        });


        //lettura dati sull'utente corrente
        TextView userName = findViewById(R.id.profile_user_name);
        TextView email = findViewById(R.id.profile_email);

        //Image
        imageView = findViewById(R.id.user_image_profile);

        try{
            // If no user is logged in this throws, the catch below shows an alert and returns to
            // login, and the name, email and image are never set.
            final LoggedUser user = CurrentUsage.getShared().get_logged_user_();
            userName.setText(user.get_complete_name());
            email.setText(user.getEmail());

            // Captured so the background Runnable can reach resources and post back to the main
            // thread.
            final Activity activity = this;
            //imposto l'immagine dell'utente
            AsyncTask.execute(new Runnable() {
                // AsyncTask.execute runs this on AsyncTask's serial background executor, so
                // reading the stored image does not block the UI; views are touched only inside
                // runOnUiThread.
                @Override
                public void run() {
                    try {
                        //provo a leggere l'immagine, se non c'è mi viene lanciato un errore
                        //che viene gestito nel catch
                       final Bitmap image = StoreImageManager.getShared().check_user_image(activity,user);
                        final RoundedBitmapDrawable imageRounded;

                        // The bitmap is wrapped in a circular drawable off the main thread, and
                        // only the finished drawable is posted.
                        imageRounded = RoundedBitmapDrawableFactory.create(activity.getResources(), image);
                        imageRounded.setCircular(true);
                        // View changes must happen on the main thread, hence the hop back through
                        // the activity.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageDrawable(imageRounded);
                            }
                        });

                    }catch (Exception e1){
                        //se non c'è l'immagine uso quella predefinita per l'utente
                        final int imageResource = StoreImageManager.getShared().determinates_user_image(user);
                        // Any exception above, including a missing stored image, ends here. A
                        // drawable resource chosen from the user's data is shown instead.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageResource(imageResource);
                            }
                        });
                    }
                }
            });

        }catch(User_not_logged_Exception e){
            // Reached when there is no session user; the activity hands control back to the login
            // flow.
            AlertManager.show_short_alert(this,this.getResources().getString(R.string.user_not_logged));
            MenuManager.back_login(this);
        }


    }

    @Override
    protected void onResume() {
        // Runs after onCreate and again whenever the activity returns to the foreground, including
        // after the image picker or another activity closes.
        super.onResume();
        //ottengo l'utente attuale
        retriveUserInfo();
        //resetto la lista delle differenze
        jsonDifferences = null;
        // Pending edits are discarded on every resume, so they match the list retriveUserInfo has
        // just rebuilt from the session user. Edits not yet confirmed are lost when the activity
        // comes back to the foreground.
        jsonDifferences = new JSONObject();
    }


    //Permette di ottenere le informazioni dell'utente correntemente connesso e caricarle in una lista
    private void retriveUserInfo(){
        //preparo la lista
        profileInfoData.clear();


        try{
            // Every row is rebuilt from this session object, so edits already sent appear here
            // only after updateCurrentUser has replaced the session user.
            LoggedUser current_user = CurrentUsage.getShared().get_logged_user_();

            //preparo le date
            //documento
            String document_date = TImeHelper.get_String_date(        TImeHelper.fromISO8601UTC(current_user.getDocument_expiry_date()),
                    TImeHelper.Format_Date.only_date_1);

            // Both dates arrive as ISO 8601 UTC strings and are shown in the only_date_1 format,
            // the same format showDatePicker parses back. The gender row shows the man label only
            // when the stored value is exactly "male"; any other value shows the woman label.
            String birth_date_string = TImeHelper.get_String_date(TImeHelper.fromISO8601UTC(current_user.getBirth_date()),
                    TImeHelper.Format_Date.only_date_1);

            //preparo il genere
            String gender_string = current_user.getGender().equals("male") ? getResources().getString(R.string.edit_info_man) : getResources().getString(R.string.edit_info_woman);

            //personali
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_gender), gender_string,
                    ProfileInfoAdapter.ProfileItem.ProfileItemType.GENDER,0, ProfileInfoAdapter.ProfileItem.JsonEditedName.GENDER));
            // Each row takes a label, the shown value, a chooser type (null for free text), a
            // section number (0 personal, 1 residence, 2 domicile) and the JSON key its edits are
            // stored under.
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_name),current_user.getName(),null,
                    0, ProfileInfoAdapter.ProfileItem.JsonEditedName.NAME));
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_surname),current_user.getSurname(),null,
                    0, ProfileInfoAdapter.ProfileItem.JsonEditedName.SURNAME));
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_birthdate),birth_date_string,ProfileInfoAdapter.ProfileItem.ProfileItemType.DATE,
                    0,ProfileInfoAdapter.ProfileItem.JsonEditedName.BIRTH_DATE));
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_country),current_user.getCountry(),ProfileInfoAdapter.ProfileItem.ProfileItemType.COUNTRY,
                    0, ProfileInfoAdapter.ProfileItem.JsonEditedName.COUNTRY_CODE));
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_cf),current_user.getTax_code(),null,
                    0, ProfileInfoAdapter.ProfileItem.JsonEditedName.TAX_CODE));
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_cellular),current_user.getMobile(),null,
                    0, ProfileInfoAdapter.ProfileItem.JsonEditedName.MOBILE));
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_telephone),current_user.getPhone(),null,
                    0, ProfileInfoAdapter.ProfileItem.JsonEditedName.PHONE));
            // The document type is shown upper-cased, so the row text may differ in case from the
            // stored value until it is edited.
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_document_type),current_user.getDocument_type().toUpperCase(),null,
                    0, ProfileInfoAdapter.ProfileItem.JsonEditedName.DOCUMENT_TYPE));
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_document_number),current_user.getDocument_number(),null,
                    0, ProfileInfoAdapter.ProfileItem.JsonEditedName.DOCUMENT_NUMBER));
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_document_exp),document_date,ProfileInfoAdapter.ProfileItem.ProfileItemType.DATE,
                    0, ProfileInfoAdapter.ProfileItem.JsonEditedName.DOCUMENT_EXPIRY_DATE));
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_university),current_user.getUniversity(),ProfileInfoAdapter.ProfileItem.ProfileItemType.UNIVERSITY,
                    0, ProfileInfoAdapter.ProfileItem.JsonEditedName.UNIVERSITY_ID));

            //residenza
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_dom_address),current_user.getAddress(),null,
                    1,ProfileInfoAdapter.ProfileItem.JsonEditedName.ADDRESS));
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_dom_cap),current_user.getZip_code(),null,
                    1,ProfileInfoAdapter.ProfileItem.JsonEditedName.ZIP_CODE));
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_dom_city),current_user.getTown(),null,
                    1,ProfileInfoAdapter.ProfileItem.JsonEditedName.TOWN));
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_dom_addinfo),current_user.getAddress_info(),null,
                    1,ProfileInfoAdapter.ProfileItem.JsonEditedName.ADDRESS_INFO));

            //domicilio
            if(ProfileInfoAdapter.addressSameAsDomicile(current_user.getDomicile_address(),current_user.getAddress(),current_user.getDomicile_zip_code(),current_user.getZip_code())){
                // Same-address mode is decided only from the street address and zip code of
                // domicile and residence. It is set before the data change below is announced, and
                // it also controls the row offset in the click listener.
                adapter.setSameAddress(true);
            }else{
                adapter.setSameAddress(false);
            }

            // The four domicile rows are appended last. The size()-4 test in the click listener
            // depends on this order and count.
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_zone_address),current_user.getDomicile_address(),null,
                    2,ProfileInfoAdapter.ProfileItem.JsonEditedName.DOMICILE_ADDRESS));
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_zone_cap),current_user.getDomicile_zip_code(),null,
                    2,ProfileInfoAdapter.ProfileItem.JsonEditedName.DOMICILE_ZIP_CODE));
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_zone_city),current_user.getDomicile_town(),null,
                    2, ProfileInfoAdapter.ProfileItem.JsonEditedName.DOMICILE_TOWN));
            profileInfoData.add(new ProfileInfoAdapter.ProfileItem(this.getResources().getString(R.string.profile_info_zone_addinfo),current_user.getDomicile_address_info(),null,
                    2,ProfileInfoAdapter.ProfileItem.JsonEditedName.DOMICILE_ADDRESS_INFO));

            //importante, notifico l'adapter che i dati sono stati cambiati
            this.adapter.notifyDataSetChanged();

        }catch(User_not_logged_Exception e){
            //se per qualche motivo l'utente non dovesse esistere, ottengo un eccezione, quindi torno
            //al login
            MenuManager.back_login(this);
            // The catch sends the user back to login and leaves the list cleared.
            e.printStackTrace();
        }
    }


    //carica le università
    private void loadUniv(final ProfileInfoAdapter.ProfileItem currentItem){
        //mostra il loader nella activity
        LoaderManager.showLoadingDialog(this,this.getResources().getString(R.string.profile_info_loader_title),
                this.getResources().getString(R.string.profile_info_loader_univmessage));
        //contesto per l'handler
        final Context context = this;
        // The backend answers through exactly one of three handler methods, and each of them
        // dismisses the loader shown above before opening anything else.
        Nominal_Backend_Manager.getShared().get_university_list(this, new Nominal_Backend_Manager.University_Handler() {
            @Override
            public void success(ArrayList<University> universities) {
                //costruisco gli array riservati all'alert da mostrare
                String[] labels = new String[universities.size()+1];
                // One extra leading slot holds a "no university" entry whose value is the literal
                // "none"; three universities, for example, give arrays of length 4 with indexes 1
                // to 3 filled from the list.
                String[] values = new String[universities.size()+1];

                //primo elemento
                labels[0] = context.getResources().getString(R.string.profileinfo_univ_null);
                values[0] = "none";

                // Starts at 1 so the fixed entry at index 0 is not overwritten.
                int i = 1;
                //elementi dell'arraylist
                for (University univ : universities) {
                    //provo a prendere il nome con la codifica corretta
                    try {
                        // Re-reads the name's bytes as ISO-8859-1 and decodes them as UTF-8,
                        // reinterpreting text that was decoded with the wrong charset. If a
                        // charset is unsupported the raw name is used, and both branches store the
                        // id and advance i so labels and values stay paired.
                        labels[i] = new String(univ.getName().getBytes("ISO-8859-1"), "UTF-8");
                        values[i] = univ.getId();
                        i += 1;
                    } catch (UnsupportedEncodingException exc) {
                        labels[i] = univ.getName();
                        values[i] = univ.getId();
                        i += 1;
                    }
                }
                //finito, parte il dialog
                LoaderManager.dismissLoadingDialog();
                // The loader is dismissed before the picker opens so the two dialogs never
                // overlap.
                ProfileInfo.this.showPicker(labels,values,currentItem);
            }

            @Override
            public void on_error() {
                LoaderManager.dismissLoadingDialog();
                // Retry calls loadUniv again for the same row, which shows the loader and repeats
                // the request from scratch.
                RedoDialog.show_redo_dialog(context, context.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                    @Override
                    public void repeat_button_clicked() {
                        loadUniv(currentItem);
                    }
                },true);
            }

            @Override
            public void on_network_error() {
                LoaderManager.dismissLoadingDialog();
                // A network failure is handled the same way as a generic error, only with a
                // different message.
                RedoDialog.show_redo_dialog(context, context.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                    @Override
                    public void repeat_button_clicked() {
                        loadUniv(currentItem);
                    }
                },true);
            }
        });
    }


    //carica le nazioni
    private void loadCountries(final ProfileInfoAdapter.ProfileItem currentItem){
        // Unlike universities, countries get no leading empty entry, so the arrays match the
        // nation list one to one and the country code is what gets sent.
        LoaderManager.showLoadingDialog(this,this.getResources().getString(R.string.profile_info_loader_title),
                                    this.getResources().getString(R.string.profile_info_loader_countriesmessage));

        final Context context = this;
        //faccio la richiesta delle nazioni al backend
        Nominal_Backend_Manager.getShared().get_nations_list(this, new Nominal_Backend_Manager.Nation_handler() {
            @Override
            public void success(ArrayList<Nation> nations) {
                //inizializzo il contenuto dell'alert
                String[] labels = new String[nations.size()];
                // Labels and values share an index, so the picker can hand back the code that
                // belongs to the chosen name.
                String[] values = new String[nations.size()];
                int j = 0;
                //arraylist di nazioni
                for(Nation n: nations){
                    labels[j] = n.getName();
                    values[j] = n.getCode();
                    j+=1;
                }

                //dismetto il loader
                LoaderManager.dismissLoadingDialog();
                //mostro il dialog

                showPicker(labels,values,currentItem);
            }

            @Override
            public void on_error() {
                LoaderManager.dismissLoadingDialog();
                // Retry repeats the whole country request for the same row.
                RedoDialog.show_redo_dialog(context, context.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                    @Override
                    public void repeat_button_clicked() {
                        loadCountries(currentItem);
                    }
                },true);
            }

            @Override
            public void on_network_error() {
                LoaderManager.dismissLoadingDialog();
                // Network failures offer the same retry with the network message.
                RedoDialog.show_redo_dialog(context, context.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                    @Override
                    public void repeat_button_clicked() {
                        loadCountries(currentItem);
                    }
                },true);
            }
        });
    }

    //carica i valori possibili di genere
    private void loadGenders(ProfileInfoAdapter.ProfileItem currentItem){
        // The loader is shown and dismissed synchronously because the choices are local and no
        // request is made.
        LoaderManager.showLoadingDialog(this,this.getResources().getString(R.string.profile_info_loader_title),
                this.getResources().getString(R.string.profile_info_loader_gendermessage));

        // The values are the strings from User.GENDER that are sent to the server; labels at the
        // same index are the localized texts shown, so both arrays must stay in the same order.
        String[] values = new String[]{User.GENDER.MALE.getValue(), User.GENDER.FEMALE.getValue()};
        String[] labels = new String[]{this.getResources().getString(R.string.edit_info_man),this.getResources().getString(R.string.edit_info_woman)};

        LoaderManager.dismissLoadingDialog();

        showPicker(labels,values,currentItem);
    }


    //mostra un date picker dialog
    private void showDatePicker(final ProfileInfoAdapter.ProfileItem currentItem){
        // On confirmation the chosen date is written in two forms: ISO 8601 in jsonDifferences for
        // the server and the d/M/yyyy-style text in the row.
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener(){
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day_month) {

                //mostro la data nell'adapter e la memorizzo differentemente
                try{
                    //preparo la stringa da dare all'utente,
                    String s_day = Integer.toString(day_month);
                    String s_month = Integer.toString(month+1); //il mese parte da 0, non da 1
                    String s_year = Integer.toString(year);

                    // No zero padding is added: day 5 of month index 0 gives "5/1/" followed by
                    // the year. The string is then parsed with only_date_1 and converted to ISO
                    // 8601 for the JSON.
                    String string_date = s_day+"/"+s_month+"/"+s_year;


                    //ora va inviata al tipo di elemento corretto
                    //di forma corretta
                    String iso_date = TImeHelper.toISO8601ITC(TImeHelper.date_from_String(string_date, TImeHelper.Format_Date.only_date_1));
                    //come fosse in formato iso8601utc
                    jsonDifferences.put(currentItem.jsonName.getValue(),iso_date);
                    //come data in italia
                    currentItem.attribute_value = string_date;
                    // The row is redrawn only after both the JSON and the row value have been set.
                    // If parsing fails, neither is changed and an alert is shown; if the put
                    // fails, the row keeps its old text.
                    adapter.notifyDataSetChanged();
                }catch(JSONException e){
                    e.printStackTrace();
                    AlertManager.show_short_alert(ProfileInfo.this,ProfileInfo.this.getResources().getString(R.string.error_updating_value));
                }catch (ParseException exc){
                    exc.printStackTrace();
                    AlertManager.show_short_alert(ProfileInfo.this,ProfileInfo.this.getResources().getString(R.string.error_updating_value));
                }
            }
        };

        //variabili lette nel caso di errori nella formazione della data da rappresentare
        Calendar calendar = Calendar.getInstance();
        // Today's date is the fallback, so an empty or unparsable current value opens the dialog
        // on today.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        try{
            // Parses the row's shown text back with the same format retriveUserInfo used; the
            // fields are overwritten only when parsing succeeds.
            calendar.setTime(TImeHelper.date_from_String(currentItem.attribute_value, TImeHelper.Format_Date.only_date_1));
            //costruisco la data che va nel costruttore del datepicker
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        }catch (Exception e){
            //costruisco il datepicker con la data di oggi
        }
        //mostro l'alert
        DatePickerDialog dialog = new DatePickerDialog(this,dateSetListener,year,month,dayOfMonth);
        // The dialog opens on the row's own date when it could be read, otherwise on today.
        dialog.show();

    }


    //mostra l'alert adatto
    //prendendo il valore key:value e preparando l'array nel modo giusto
    private void showPicker(String[] labels,String[] values,final ProfileInfoAdapter.ProfileItem currentItem){
        //contesto per l'handler
        final Context context = this;

        // The dialog gets parallel label and value arrays. On OK the value, such as an id, code or
        // gender string, goes into jsonDifferences while the label becomes the row's shown text.
        Profile_Picker_Dialog dialog = new Profile_Picker_Dialog(this, R.style.LoaderDialogSheet, labels, values, currentItem, new Profile_Picker_Dialog.PickerHandler() {
            @Override
            public void button_ok(String labelSelected, String valueSelected) {
                try{
                    //aggiorno in appoggio il json che contiene le differenze con le loro chiavi
                    jsonDifferences.put(currentItem.jsonName.getValue(),valueSelected);
                    //aggiorno il valore col nuovo testo
                    currentItem.attribute_value = labelSelected;
                }catch(JSONException e){
                    // If the JSON put fails the row keeps its old text, but the finally block
                    // still redraws the list.
                    AlertManager.show_short_alert(context,context.getResources().getString(R.string.error_updating_value));
                }finally {
                    //indipendentemente dal fatto che l'update sia corretto o meno
                    //mostro l'update anche dell'elemento
                    adapter.notifyDataSetChanged();
                }
            }

            // Cancelling changes nothing, so neither the row nor jsonDifferences is touched.
            @Override
            public void cancel_button() {

            }
        });
        //lancio l'alert
        dialog.show();



    }

    //Mostra un alert con view custom
    private void showCustomAlert(final ProfileInfoAdapter.ProfileItem currentItem){
        final Context context = this;
        // Free-text rows are edited here, and the new value is kept only if it passes validation.
        Profile_Text_Dialog dialog = new Profile_Text_Dialog(this, R.style.LoaderDialogSheet, currentItem, new Profile_Text_Dialog.Profile_Text_Handler() {
            @Override
            public void button_ok(String modifiedText) {
                // Blank or whitespace-only input is ignored with no message. Non-blank input is
                // stored untrimmed, with its spaces kept.
                if(!modifiedText.trim().equals("")){
                    // check_Attribute validates by JSON key and throws one of the caught
                    // exceptions. Because it runs before the put, a rejected value never reaches
                    // jsonDifferences or the row, and each exception type shows its own message.
                    try{

                        //controllo se il parametro è corretto
                        ProfileInfoChecker.getShared().check_Attribute(currentItem.jsonName,modifiedText);
                        //aggiorno in appoggio il json che contiene le differenze con le loro chiavi
                        jsonDifferences.put(currentItem.jsonName.getValue(),modifiedText);
                        //aggiorno il valore col nuovo testo
                        currentItem.attribute_value = modifiedText;
                        adapter.notifyDataSetChanged();


                    }catch(JSONException e){
                        AlertManager.show_short_alert(context,context.getResources().getString(R.string.error_updating_value));
                    }catch (Parameter_too_short_exception exc){
                        exc.printStackTrace();
                        AlertManager.show_short_alert(context,context.getResources().getString(R.string.profileinfo_error_tooshort));
                    }catch (Parameter_too_long_exception exc){
                        exc.printStackTrace();
                        AlertManager.show_short_alert(context,context.getResources().getString(R.string.profileinfo_error_toolong));
                    }catch (ParameterValueException exc){
                        exc.printStackTrace();
                        AlertManager.show_short_alert(context,context.getResources().getString(R.string.profileinfo_error_value));
                    }catch(Email_not_valid_exception exc){
                        exc.printStackTrace();
                        AlertManager.show_short_alert(context,context.getResources().getString(R.string.profileinfo_error_notmail));
                    }
                }
            }

            @Override
            public void cancel_button() {

            }
        });
        dialog.show();

    }


    // Metodo chiamato dall'adapter ad ogni click sulla checkbox residenza -- domicilio
    // (inserisce i campi del domicilio uguali a quelli di residenza all'interno del json di spedizione)
    public void addSameAddressChangeFromAdapter(String jsonName, String value, boolean isEnable){
        // When enabled, the domicile key gets the residence value; a null value adds nothing. When
        // disabled, the key is removed again so the domicile is no longer sent as a copy of the
        // residence.
        if(isEnable){
            if(value != null)
                try{
                    if(value.equals("None")){
                        // JSONObject.put with a null value removes the key, so the literal "None"
                        // leaves no entry for this field.
                        this.jsonDifferences.put(jsonName,null);
                    }else{
                        this.jsonDifferences.put(jsonName,value);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }else{
            // isNull is true both for a missing key and for a JSON null, so only keys holding a
            // real value are removed here.
            if(!jsonDifferences.isNull(jsonName))
                jsonDifferences.remove(jsonName);
        }
    }



//PUSH BUTTONS

    //bottone del menu
    public void menu_button_clicked(View v){
        // Bound from the layout; opens the app's shared menu.
        MenuManager.show_menu(this);
    }

    //attiva o disattiva la modalità di modifica, cambiando l'icona del bottone
    //e la visibilità del bottone di conferma
    public void editingModeAction(View v){
        // The layout must bind this handler to an ImageButton, because the same view has its icon
        // swapped below.
        ImageButton button = (ImageButton) v;

        //controllo la modalità attuale e la cambio
        if(adapter.isEditingModeEnabled()){
            adapter.setEditingModeEnabled(false);
            button.setImageResource(R.drawable.edit_icon);
            confirmButton.setVisibility(View.INVISIBLE);
        }else{
            adapter.setEditingModeEnabled(true);
            button.setImageResource(R.drawable.done_icon);
            confirmButton.setVisibility(View.VISIBLE);
        }
    }

    //chiede conferma prima di inviare le modifiche
    private void updateDataConfirm(){
        // Both a null and an empty object mean there is nothing to send, so no request is made.
        if(jsonDifferences == null || jsonDifferences.length() == 0){
            //nessuna modifica da fare
            AlertManager.show_short_alert(this,this.getResources().getString(R.string.edit_info_nochangesdet));

        }else{
            // Logs the full pending JSON under the DIFF tag before asking for confirmation.
            Log.d("DIFF",jsonDifferences.toString());
            //creo un alert che mi chiede se devo fare update o meno
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getResources().getString(R.string.alert_confirm_change_message));

            // Only the positive button starts the request; the negative one just closes the
            // dialog.
            builder.setPositiveButton(this.getResources().getString(R.string.alert_confirm_change_okbutton), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //fai partire progress dialog e la richiesta
                    updateData();
                }
            });
            builder.setNegativeButton(this.getResources().getString(R.string.alert_confirm_change_cancelbutton), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // nulla, per uscire
                }
            });

            // The dialog is built fresh on each confirm, reflecting jsonDifferences as it is at
            // this moment.
            builder.show();

        }
    }
    //Aggiorna i dati delle informazioni richiedendo una modifica al server.
    private void updateData(){
        //preparo il dialog di loading con messaggio: pazienta
        LoaderManager.showLoadingDialog(this,this.getResources().getString(R.string.waiting_title),this.getResources().getString(R.string.updating_data_msg));


        // The whole pending JSON is sent in one request. On success this loader is not dismissed
        // here: updateCurrentUser shows its own loader and dismisses one in each of its callbacks.
        try{
            //contesto per l'handler per poter accedere alle stringhe
            final Context context = this;

            //aggiorno i dati
            CurrentUsage.getShared().edit_info(this, jsonDifferences, new Nominal_Backend_Manager.Update_profile_info_handler() {
                @Override
                public void on_success() {
                    //aggiorno l'oggetto che contiene le informazioni dell'utente
                    updateCurrentUser();
                }

                @Override
                public void on_error() {
                    //togli progress
                    LoaderManager.dismissLoadingDialog();
                    // Retry calls updateData again with jsonDifferences unchanged, so the same
                    // differences are sent again.
                    RedoDialog.show_redo_dialog(context, context.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            updateData();
                        }
                    },true);
                }

                @Override
                public void on_wrong_parameters() {
                    LoaderManager.dismissLoadingDialog();
                    // Rejected parameters get the generic message and the same resend; the values
                    // are not re-validated or changed first.
                    RedoDialog.show_redo_dialog(context, context.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            updateData();
                        }
                    },true);
                }

                @Override
                public void on_network_error() {
                    LoaderManager.dismissLoadingDialog();
                    // Network failures offer the same resend with the network message.
                    RedoDialog.show_redo_dialog(context, context.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            updateData();
                        }
                    },true);
                }
            });
        }catch (User_not_logged_Exception e){
            //nel caso succeda, non faccio nulla poichè l'utente è sempre presente in questa
            //activity
            e.printStackTrace();
        }
    }


    //listener al bottone di conferma
    public void confirmAction(View v){
        // Bound from the layout to the confirm button; the confirmation dialog comes before any
        // request.
        updateDataConfirm();
    }

    //ricarico la identità dell'utente in modo da avere dati coerenti tra server e client (utente attuale),
    //rifacendo la login con le credenziali già presenti.
    // In caso di errore viene mostrato un redo, che permette di ripetere la richiesta.
    private void updateCurrentUser(){
        //mostro il loader nella activity
        LoaderManager.showLoadingDialog(this,this.getResources().getString(R.string.profile_info_loader_title),
                this.getResources().getString(R.string.profile_info_loader_usermessage));

        //devo loggare l'utente con username e password che già ho, ma ottenendo nuovamente
        //la sua identità e aggiornare l'istanza dell'utente corrente.
        try{
            // The stored credential is read from the current session and captured final, so the
            // login callback can store it again with the refreshed user.
            final LoggedUser loggedUser = CurrentUsage.getShared().get_logged_user_();
            //credenziali dell'utente
            final Credential credential = loggedUser.getCredential();

            //context privato
            final Context context = this;

            //faccio la login al server
            Nominal_Backend_Manager.getShared().login(this, credential.username, credential.password, new Nominal_Backend_Manager.LoginHandler() {
                @Override
                public void loginSuccessfull(LoggedUser user) {
                    //resetto la lista delle cose da aggiornare poichè l'update è avvenuto
                    jsonDifferences = null;
                    // The differences are cleared only once a login succeeds, so a failed refresh
                    // that is retried still holds them.
                    jsonDifferences = new JSONObject();

                    //resetto la vista, impostando l'adapter in modalità modifica OFF.
                    if(adapter.isEditingModeEnabled()){
                        // Mirrors the off branch of editingModeAction; the button is looked up by
                        // id because no View is passed here.
                        ImageButton button = findViewById(R.id.profileinfo_editingmodebutton);
                        adapter.setEditingModeEnabled(false);
                        button.setImageResource(R.drawable.edit_icon);
                        confirmButton.setVisibility(View.INVISIBLE);
                    }

                    //imposto come current usage l'utente restituito
                    //in questo modo se viene premuto la back arrow l'utente ha tutto aggiornato
                    CurrentUsage.getShared().login((Activity) context,user,credential.username,credential.password,true);
                    // The session user is replaced before the loader is dismissed. The list is not
                    // rebuilt here and keeps showing the values the user typed until the next
                    // onResume.
                    LoaderManager.dismissLoadingDialog();
                }

                @Override
                public void permissionDenied() {
                    //accade quando i dati dell'utente da ricaricare non sono validi
                    //in tale caso riporto l'utente al login
                    LoaderManager.dismissLoadingDialog();
                    // Credentials that no longer work end the screen: an alert is shown and the
                    // user goes back to login.
                    AlertManager.show_short_alert(context,context.getResources().getString(R.string.permission_denied));
                    back_toLogin();
                }

                @Override
                public void networkError() {
                    //mostro redo
                    LoaderManager.dismissLoadingDialog();
                    // Retry repeats only the re-login, not the profile update, which has already
                    // succeeded.
                    RedoDialog.show_redo_dialog(context, context.getResources().getString(R.string.redo_msg_network_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            updateCurrentUser();
                        }
                    },true);
                }

                @Override
                public void genericError() {
                    //mostro redo
                    LoaderManager.dismissLoadingDialog();
                    // Generic failures offer the same re-login retry with the generic message.
                    RedoDialog.show_redo_dialog(context, context.getResources().getString(R.string.redo_msg_generic_error), new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {
                            updateCurrentUser();
                        }
                    },true);
                }

                @Override
                public void onUserDisabled() {
                    //riporto l'utente al login
                    LoaderManager.dismissLoadingDialog();
                    // A disabled account is shown a generic error and sent back to login.
                    AlertManager.show_short_alert(context,context.getResources().getString(R.string.error_generic));
                    back_toLogin();
                }
            });
        }catch (User_not_logged_Exception e){
            //non può accadere
            e.printStackTrace();
        }
    }

    //ritorna al login chiudendo questa activity
    private void back_toLogin(){
        Intent returnTo = new Intent(this, LoginActivity.class);
        startActivity(returnTo);
        // Finishing removes this activity from the back stack, so Back from the login screen
        // cannot return to it.
        this.finish();
    }

    // bottone modifica immagine profilo, permette all'utente di selezionare l'immagine dalla
    // sua galleria
    public void open_image_picker(View v){
        // FishBun is set up for a single image, allows the camera, excludes GIFs and closes itself
        // when the limit is reached. The titles and messages are literal English strings, not
        // resources, and the picked image comes back through onActivityResult.
        FishBun.with(ProfileInfo.this)
                .setImageAdapter(new GlideAdapter())
                .setCamera(true)
                .exceptGif(true)
                .setPickerCount(1)
                .setReachLimitAutomaticClose(true)
                .setAllViewTitle("All of your photos")
                .setActionBarTitle("FishBun Light")
                .textOnImagesSelectionLimitReached("You can't select any more.")
                .textOnNothingSelected("I need a photo!")
                .startAlbum();
    }



    // activity callback method per il library external fishBun
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only results with request code 27 are handled; any other code goes to the default
            // branch and is ignored.
            case 27:
                if (resultCode == RESULT_OK) {
                    // Get a list of picked images
                    ArrayList<Uri> path = data.getParcelableArrayListExtra("intent_path");
                    // Only the first URI is read, which matches the picker count of 1 set in
                    // open_image_picker.
                    Uri uri = path.get(0);
                    // The preview is set from the URI before decoding, so it stays on screen even
                    // if saving below fails.
                    imageView.setImageURI(uri); //caricamento della foto selezionata
                    //crea bitmap
                    try {
                        // Decoding the full-size image can throw OutOfMemoryError, which is caught
                        // separately from other failures so a different message is shown.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);

                        //riduce la bitmap a una larghezza di 200px per risparmiare spazio di memoria
                        // mantenendo l'aspect ratio
                        int new_height = bitmap.getHeight() * 200 / bitmap.getWidth();
                        // The height is multiplied before dividing to keep precision in integer
                        // math: a 1000x800 image becomes 200x160. The scaled bitmap replaces the
                        // full-size one before saving.
                        bitmap = Bitmap.createScaledBitmap(bitmap, 200, new_height, true);

                        // The image is stored for the current session user. If there is no session
                        // user, the lookup throws and the generic catch below shows an error.
                        StoreImageManager.getShared().saveToInternalStorage(this, bitmap, CurrentUsage.getShared().get_logged_user_());
                        //register to fabric
                        try {
                            // Analytics failures are swallowed so they never change what the user
                            // sees after a successful save.
                            FabricManager.register_event_with_login_required(CurrentUsage.getShared().get_logged_user_().getEmail(), FabricManager.Event_With_login_required.CHANGE_PROFILE_IMAGE, FabricManager.Event_With_login_required_STATUS.SUCCESS);
                        } catch (Exception e) {
                        }

                    } catch (OutOfMemoryError ex) {
                        // Tells the user the image is too big, then records a TOO_BIG event.
                        AlertManager.show_short_alert(this, this.getResources().getString(R.string.image_to_save_too_big));
                        //register to fabric
                        try {
                            FabricManager.register_event_with_login_required(CurrentUsage.getShared().get_logged_user_().getEmail(), FabricManager.Event_With_login_required.CHANGE_PROFILE_IMAGE, FabricManager.Event_With_login_required_STATUS.TOO_BIG);
                        } catch (Exception e) {
                        }
                    } catch (Exception ex) {
                        // Any other failure, including a save or session error, logs a fixed tag,
                        // shows the generic update error and records a GENERIC_ERROR event.
                        Log.d("SAVED AS EXC", "wx");
                        AlertManager.show_short_alert(this, this.getResources().getString(R.string.error_updating_value));
                        //register to fabric
                        try {
                            FabricManager.register_event_with_login_required(CurrentUsage.getShared().get_logged_user_().getEmail(), FabricManager.Event_With_login_required.CHANGE_PROFILE_IMAGE, FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                        } catch (Exception e) {
                        }
                    }
                }
                break;

            // Results for other request codes fall through here and are ignored.
            default:
                break;
        }
    }



}
