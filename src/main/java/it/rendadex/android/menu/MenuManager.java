package it.rendadex.android.menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import helper.ConfirmDialog;
import helper.currentSession.CurrentUsage;
import helper.currentSession.StoreImageManager;
import helper.currentSession.User_not_logged_Exception;

import it.rendadex.android.FAQ.FAQActivity;
import it.rendadex.android.Invoice.InvoiceACtivity;
import it.rendadex.android.R;
import it.rendadex.android.Settings.SettingsActivity;
import it.rendadex.android.bonus.BonusActivity;
import it.rendadex.android.change_password.ChangePassword;
import it.rendadex.android.driverLicense.DriverLicense;
import it.rendadex.android.help.HelpActivity;
import it.rendadex.android.inivite_friend.Invite_Friend_activity;
import it.rendadex.android.login_signup.LoginActivity;
import it.rendadex.android.maps_home.MapsActivity;
import it.rendadex.android.profileInfo.ProfileInfo;
import it.rendadex.android.promotions_bought.PromotionBought;
import it.rendadex.android.rent_history.RentHistory;
import it.rendadex.android.start_rent.In_Pause.In_Pause_Activity;
import it.rendadex.android.start_rent.RentManager.No_rent_in_progress_Exception;
import it.rendadex.android.start_rent.RentManager.RentManager;
import it.rendadex.android.start_rent.Rent_In_Progress_Activity;
import it.rendadex.android.tutorial.TutorialActivity;

import java.util.ArrayList;

import rendadex.entities.LoggedUser;

/**
 * Class used to handler the showing od the menu anywhere is necessary
 *
 * Containt method to erase the shown menu and show the menu when neeeded
 */
public class MenuManager {
    /**
     * At most one menu dialog is tracked at a time. Every navigation method cancels it and sets it
     * to null, so the next show_menu starts from an empty slot.
     */
    private static Dialog menu_dialog;
    /**
     * Kept static so the confirmation callbacks can reach the dialog. A local variable cannot be
     * read inside the anonymous handler passed to its own constructor.
     */
    private static ConfirmDialog confirmDialog;
    /**
     * Set while show_menu tries again after an exception, so a failure that recurs is retried once.
     */
    private static boolean retrying = false;

    /**
     * @function erase_menu
     *
     * @input none
     *
     * @output {@link Void} -
     *
     * @description method used to erase the menu
     * */
    public static void erase_menu(){
        // Cancel only when it is actually on screen, but always drop the reference, so a hidden or
        // never-shown dialog is also released.
        if(menu_dialog!=null && menu_dialog.isShowing()) { menu_dialog.cancel();}
        menu_dialog = null;
    }

    /**
     * @function show_menu
     *
     * @input Context - context in which is necessary to show the menu
     *
     * @output {@link Void} -
     *
     * @description method used to erase the menu and create the new menu
     * */
    public static void show_menu(final Context ctx){

        try{
        // Clear any previous menu first so repeated calls never stack two menu dialogs.
        erase_menu();

        // A null parent is passed because the dialog's setContentView supplies the container.
        final View v = LayoutInflater.from(ctx).inflate(R.layout.menu_dialog, null, false);

        menu_dialog = new Dialog(ctx, R.style.MenuMaterialDialogSheet);
        menu_dialog.setContentView(v);
        menu_dialog.setCancelable(true);
        // The window fills the whole screen and is anchored to the left edge; tapping side_button
        // closes it.
        menu_dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        menu_dialog.getWindow().setGravity(Gravity.LEFT);


        //set close action when click on side button
        v.findViewById(R.id.side_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                v.findViewById(R.id.side_button).setBackgroundColor(ctx.getResources().getColor(R.color.transparent));
                menu_dialog.cancel();
            }
        });

        try{
            // A User_not_logged_Exception thrown anywhere in this block switches to the guest name
            // and the guest item list.
            final LoggedUser user = CurrentUsage.getShared().get_logged_user_();
            //set up name
            ((TextView)v.findViewById(R.id.txv_username)).setText(user.get_complete_name());

            //set up upImage
            final ImageView userImage = v.findViewById(R.id.userImage);

            // ctx must be an Activity. Its runOnUiThread is used to post the image back, and its
            // state is checked before showing.
            final Activity act = (Activity) ctx;
            // The user image is fetched on AsyncTask's background executor. Views are only touched
            // through runOnUiThread, because Android requires view changes on the UI thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try{
                        Bitmap bitmap = StoreImageManager.getShared().check_user_image(act, user);
                        //check if has uploaded custom image
                        RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(act.getResources(),bitmap);
                        // The bitmap is shown cropped to a circle.
                        imageDrawable.setCircular(true);
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userImage.setImageDrawable(imageDrawable);
                            }
                        });
                    }catch (Exception e){
                        // Any exception while fetching or wrapping the bitmap falls back to a
                        // drawable resource chosen for this user.
                        final int imageRes = StoreImageManager.getShared().determinates_user_image(user);
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userImage.setImageResource(imageRes);
                            }
                        });
                    }
                }
            });

            //set up items
            setup_menu_list(ctx, v, Menu_Type.LOGGED);

        }catch (User_not_logged_Exception e){
            //set up menu to guest
            ((TextView)v.findViewById(R.id.txv_username)).setText(ctx.getResources().getString(R.string.GuestName));
            //setup list with no item of logged
            setup_menu_list(ctx, v, Menu_Type.GUEST);
        }

        // Showing a dialog for a finishing or destroyed activity fails because its window token is
        // no longer valid. In that case the menu is built but not shown.
        if (!((Activity)ctx).isDestroyed() && !((Activity)ctx).isFinishing()) {
            // contexts are ok to use
            menu_dialog.show();

        } else {
            Log.d("MENU","Activity is finishing or destroyed");
        }

        } catch (Exception e) {
            Log.d("MENU", "Exception generated");
            if (!retrying) {
                retrying = true;
                MenuManager.show_menu(ctx);
                retrying = false;
            }
        }
    }

    /*LIST*/
    /**enum Menu_Type
     *
     * @description represents the logged user statees
     * */
    enum Menu_Type {
        /**
         * GUEST and LOGGED pick both the item list and the position-to-action mapping in
         * setup_menu_list.
         */
        GUEST,
        LOGGED
    }

    /**
     * These are reassigned on every setup_menu_list call, so they always point at the arrows of
     * the most recently built menu.
     */
    private static ImageView upArrow;
    private static ImageView downArrow;

    /**
     * @function setup_menu_list
     *
     * @input Context - context in which is necessary to show the menu
     * @input View - view representing the dialog menu
     * @input Menu_Type - menu_type of the user
     *
     * @output {@link Void} -
     *
     * @description method used to create the list od the menu items
     * */
    private static void setup_menu_list(final Context ctx, View view, final Menu_Type type){
        //find up/down arrow image
        upArrow = view.findViewById(R.id.upArrowImage);
        downArrow = view.findViewById(R.id.downArrowImage);

        //guest creation
        ArrayList<Menu_Adapter.MenuItem> menu_items_guest = new ArrayList<>();

        // Guest order must match the GUEST switch in onItemClick: 0 Home, 1 Settings, 2 Help, 3
        // FAQ, 4 Logout. Adding or moving an item means renumbering those cases.
        menu_items_guest.add(new Menu_Adapter.MenuItem(R.drawable.menu_home, get_item_name(ctx, R.string.Home)));
        menu_items_guest.add(new Menu_Adapter.MenuItem(R.drawable.menu_settings, get_item_name(ctx, R.string.settings_title)));
        menu_items_guest.add(new Menu_Adapter.MenuItem(R.drawable.menu_help, get_item_name(ctx, R.string.Help)));
        menu_items_guest.add(new Menu_Adapter.MenuItem(R.drawable.menu_faq_icon, get_item_name(ctx, R.string.FAQ)));
        menu_items_guest.add(new Menu_Adapter.MenuItem(R.drawable.menu_logout, get_item_name(ctx, R.string.Logout)));

        //logged creation
        ArrayList<Menu_Adapter.MenuItem> menu_items_logged = new ArrayList<>();

        // Logged order must match the LOGGED switch: 11 entries, positions 0 to 10, with Logout
        // last at 10.
        menu_items_logged.add(new Menu_Adapter.MenuItem(R.drawable.menu_home, get_item_name(ctx, R.string.Home)));
        menu_items_logged.add(new Menu_Adapter.MenuItem(R.drawable.menu_rent_list, get_item_name(ctx, R.string.Rent_History)));
        menu_items_logged.add(new Menu_Adapter.MenuItem(R.drawable.menu_settings, get_item_name(ctx, R.string.settings_title)));
        menu_items_logged.add(new Menu_Adapter.MenuItem(R.drawable.menu_help, get_item_name(ctx, R.string.Help)));
        menu_items_logged.add(new Menu_Adapter.MenuItem(R.drawable.menu_bonus, get_item_name(ctx, R.string.Bonus)));
        menu_items_logged.add(new Menu_Adapter.MenuItem(R.drawable.menu_profile, get_item_name(ctx, R.string.Profile)));
        menu_items_logged.add(new Menu_Adapter.MenuItem(R.drawable.menu_driver_license, get_item_name(ctx, R.string.Driver_License)));
        menu_items_logged.add(new Menu_Adapter.MenuItem(R.drawable.menu_change_password, get_item_name(ctx, R.string.Change_password)));
        menu_items_logged.add(new Menu_Adapter.MenuItem(R.drawable.menu_faq_icon, get_item_name(ctx, R.string.FAQ)));
        menu_items_logged.add(new Menu_Adapter.MenuItem(R.drawable.menu_invoice, get_item_name(ctx, R.string.Invoices)));
        menu_items_logged.add(new Menu_Adapter.MenuItem(R.drawable.menu_logout, get_item_name(ctx, R.string.Logout)));

        //set adapter
        ArrayList<Menu_Adapter.MenuItem> menu_items = menu_items_guest;
        // Any type other than LOGGED gets the guest list.
        if(type == Menu_Type.LOGGED) { menu_items = menu_items_logged;}

        ListView listView = view.findViewById(R.id.listVoice);
        // A null divider removes the separator lines between rows.
        listView.setDivider(null);
        Menu_Adapter menu_adapter = new Menu_Adapter(ctx, menu_items);
        listView.setAdapter(menu_adapter);

        // Sets the initial arrow state. The scroll listener below recomputes it as the list lays
        // out and scrolls.
        setVisibilityArrows(listView.getFirstVisiblePosition(), listView.getLastVisiblePosition()-listView.getFirstVisiblePosition(), menu_items.size());

        //click action
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("Custom menu dialog", "item clciked");
                // Actions are chosen by row position only; the adapter returns 0 for every item
                // id.
                if(type == Menu_Type.GUEST){
                    switch (position){
                        case 0:
                            MenuManager.home_map(ctx);
                            break;

                        case 1:
                            MenuManager.settings(ctx);
                            break;

                        case 2:
                            MenuManager.help(ctx);
                            break;

                        case 3:
                            MenuManager.faq(ctx);
                            break;

                        case 4:
                            // Logout goes through a confirmation dialog instead of logging out
                            // immediately.
                            MenuManager.back_login_with_dialog(ctx);
                            break;
                    }
                }
                else{
                    switch (position){
                        case 0:
                            MenuManager.home_map(ctx);
                            break;

                        case 1:
                            MenuManager.rent_history(ctx);
                            break;

                        case 2:
                            MenuManager.settings(ctx);
                            break;

                        case 3:
                            MenuManager.help(ctx);
                            break;

                        case 4:
                            MenuManager.bonus(ctx);
                            break;

                        case 5:
                            MenuManager.profile_info(ctx);
                            break;

                        case 6:
                            MenuManager.driver_license(ctx);
                            break;

                        case 7:
                            MenuManager.change_password(ctx);
                            break;

                        case 8:
                            MenuManager.faq(ctx);
                            break;

                        case 9:
                            MenuManager.invoices(ctx);
                            break;

                        case 10:
                            MenuManager.back_login_with_dialog(ctx);
                            break;
                    }
                }
            }
        });

        //listener for arrow
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                //Nothing to do here
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The arrows are re-evaluated on every scroll callback, so they track the current
                // visible range.
                setVisibilityArrows(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        //arrow action
        setupArrow_Actions(listView);
    }

    private static void setupArrow_Actions(final ListView listView){
        // Without a list there is nothing to scroll, so the arrows keep no click action.
        if(listView == null) {return;}

        if(upArrow != null){
            upArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Up scrolls to the first row.
                    listView.smoothScrollToPosition(0);
                }
            });
        }

        if(downArrow != null){
            downArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Down scrolls to the last row, at index getCount() - 1. Both lists built here
                    // have at least five rows.
                    listView.smoothScrollToPosition(listView.getCount() - 1);
                }
            });
        }
    }

    /**
     * Arrow rules: all rows visible hides both; a range touching neither end shows both; a range
     * starting at row 0 hides only the up arrow; otherwise the range ends at the last row and only
     * down is hidden. Example with 11 rows and 6 visible: first=0 hides up; first=5 gives 5+6=11
     * and hides down.
     */
    private static void setVisibilityArrows(int firstVisibleItem, int visibleItemCount, int totalItemCount){
        // Both arrows start visible, and the branches below only hide.
        if (upArrow != null && downArrow != null) {
            upArrow.setVisibility(View.VISIBLE);
            downArrow.setVisibility(View.VISIBLE);
        }

        if (visibleItemCount == totalItemCount && upArrow != null && downArrow != null) {
            upArrow.setVisibility(View.INVISIBLE);
            downArrow.setVisibility(View.INVISIBLE);
        }
        else if (upArrow != null && downArrow != null && firstVisibleItem != 0 && ((visibleItemCount + firstVisibleItem) != totalItemCount)) {
            upArrow.setVisibility(View.VISIBLE);
            downArrow.setVisibility(View.VISIBLE);
        }
        else if (firstVisibleItem == 0 || upArrow == null) {
            upArrow.setVisibility(View.INVISIBLE);
        }
        else {
            downArrow.setVisibility(View.INVISIBLE);
        }
    }

    private static String get_item_name(Context context, int id){
        return context.getResources().getString(id);
    }

    /*ACTIONS*/
    /**
     * @function back_login_with_dialog
     *
     * @input Context - context in which is necessary to show the menu
     *
     * @output {@link Void} -
     *
     * @description method used to start dialog for verify logout
     * */
    private static void back_login_with_dialog(final Context ctx){
        // The menu is closed before the confirmation is shown, so only the confirmation is on
        // screen.
        try {
            //remova old dialog
            if(menu_dialog!=null) { menu_dialog.cancel(); menu_dialog=null;}

            confirmDialog = new ConfirmDialog((Activity) ctx, ctx.getResources().getString(R.string.logout_confirmation), new ConfirmDialog.ConfirmDialogHandler() {

                @Override
                public void on_affermative_response() {
                    // The confirmation is closed before logout starts the login screen and
                    // finishes this activity.
                    MenuManager.confirmDialog.cancel();
                    //logout user
                    MenuManager.back_login(ctx);

                }

                @Override
                public void on_negative_response() {
                    MenuManager.confirmDialog.cancel();
                }
            });
            confirmDialog.show();
        }
        catch (Exception e){
            // If the confirmation cannot be built or shown, the user is logged out without being
            // asked.
            Log.d("MENU_MANAGER", "Logout exception");
            MenuManager.back_login(ctx);
        }
    }

    /**
     * @function back_login
     *
     * @input Context - context in which is necessary to show the menu
     *
     * @output {@link Void} -
     *
     * @description method used to logout the user
     * */
    public static void back_login(Context context){
        // The session is cleared before the login screen is started.
        CurrentUsage.getShared().logout((Activity)context);
        Intent intent = new Intent(context, LoginActivity.class);
        // The dialog is dismissed before the activity finishes, so no window is left attached to a
        // finished activity. Finishing also keeps Back from returning here.
        if(menu_dialog!=null) { menu_dialog.cancel(); menu_dialog=null;}
        context.startActivity(intent);
        ((Activity)context).finish();
    }

    /**
     * @function back_login_without_logout
     *
     * @input Context - context in which is necessary to show the menu
     *
     * @output {@link Void} -
     *
     * @description method used to load login page withot logout
     * */
    public static void back_login_without_logout(Context context){
        // Same flow as back_login, but the current session is left in place.
        Intent intent = new Intent(context, LoginActivity.class);
        if(menu_dialog!=null) { menu_dialog.cancel(); menu_dialog=null;}
        context.startActivity(intent);
        ((Activity)context).finish();
    }

    /**
     * @function home_map
     *
     * @input Context - context in which is necessary to show the menu
     *
     * @output {@link Void} -
     *
     * @description method used to redirect to map with the correct state
     * */
    public static void home_map(Context context){
        // Routing: an active rent that is paused opens In_Pause_Activity, an active rent that is
        // not paused opens Rent_In_Progress_Activity, and no active rent opens the map.
        // No_rent_in_progress_Exception is handled like no active rent.
        if(menu_dialog!=null) { menu_dialog.cancel(); menu_dialog=null;}

        try {
            if(RentManager.getShared().is_rent_active()){
                if(RentManager.getShared().is_rent_in_pause()){
                    // If this screen is already the target, nothing is started or finished, so the
                    // current screen stays as it is.
                    if(!(context instanceof In_Pause_Activity)){
                        context.startActivity(new Intent(context, In_Pause_Activity.class));
                        ((Activity)context).finish();
                    }
                }
                else{
                    if(!(context instanceof Rent_In_Progress_Activity)){
                        context.startActivity(new Intent(context, Rent_In_Progress_Activity.class));
                        ((Activity)context).finish();
                    }
                }
            }
            else {
                MenuManager.goToMapHElper(context);
            }
        } catch (No_rent_in_progress_Exception e) {
            MenuManager.goToMapHElper(context);
        }
    }

    private static void goToMapHElper(Context context){
        if(menu_dialog!=null) { menu_dialog.cancel(); menu_dialog=null;}

        if(!(context instanceof MapsActivity)){
            context.startActivity(new Intent(context, MapsActivity.class));
            ((Activity)context).finish();
        }
    }

    /**
     * @function help
     *
     * @input Context - context in which is necessary to show the menu
     *
     * @output {@link Void} -
     *
     * @description method used to redirect to help
     * */
    static void help(Context context){
        // Same pattern in every navigation method. Close the menu, then, unless already on the
        // target, start it and finish the current activity so Back does not return here. context
        // must be an Activity for finish().
        if(menu_dialog!=null) { menu_dialog.cancel(); menu_dialog=null;}

        if(!(context instanceof HelpActivity)){
            context.startActivity(new Intent(context, HelpActivity.class));
            ((Activity)context).finish();
        }
    }

    /**
     * @function bonus
     *
     * @input Context - context in which is necessary to show the menu
     *
     * @output {@link Void} -
     *
     * @description method used to redirect to bonus activity
     * */
    static void bonus(Context context){
        if(menu_dialog!=null) { menu_dialog.cancel(); menu_dialog=null;}

        if(!(context instanceof BonusActivity)){
            context.startActivity(new Intent(context, BonusActivity.class));
            ((Activity)context).finish();
        }
    }

    /**
     * @function settings
     *
     * @input Context - context in which is necessary to show the menu
     *
     * @output {@link Void} -
     *
     * @description method used to redirect to SettingsActivity
     * */
    static void settings(Context context){
        if(menu_dialog!=null) { menu_dialog.cancel(); menu_dialog=null;}

        if(!(context instanceof SettingsActivity)){
            context.startActivity(new Intent(context, SettingsActivity.class));
            ((Activity)context).finish();
        }
    }

    /**
     * @function tutorial
     *
     * @input Context - context in which is necessary to show the menu
     *
     * @output {@link Void} -
     *
     * @description method used to redirect to tutorial
     * */
    static void tutorial(Context context){
        if(menu_dialog!=null) { menu_dialog.cancel(); menu_dialog=null;}

        if(!(context instanceof TutorialActivity)){
            context.startActivity(new Intent(context, TutorialActivity.class));
            ((Activity)context).finish();
        }
    }

    /**
     * @function driver_license
     *
     * @input Context - context in which is necessary to show the menu
     *
     * @output {@link Void} -
     *
     * @description method used to redirect to DriverLicenste page
     * */
    static void driver_license(Context context){
        if(menu_dialog!=null) { menu_dialog.cancel(); menu_dialog=null;}

        if(!(context instanceof DriverLicense)){
            context.startActivity(new Intent(context, DriverLicense.class));
            ((Activity)context).finish();
        }
    }

    /**
     * @function profile_info
     *
     * @input Context - context in which is necessary to show the menu
     *
     * @output {@link Void} -
     *
     * @description method used to redirect to ProfileInfo
     * */
    static void profile_info(Context context){
        if(menu_dialog!=null) { menu_dialog.cancel(); menu_dialog=null;}

        if(!(context instanceof ProfileInfo)){
            context.startActivity(new Intent(context, ProfileInfo.class));
            ((Activity)context).finish();
        }
    }

    /**
     * @function rent_history
     *
     * @input Context - context in which is necessary to show the menu
     *
     * @output {@link Void} -
     *
     * @description method used to redirect to RentHistory
     * */
    static void rent_history(Context context){
        if(menu_dialog!=null) { menu_dialog.cancel(); menu_dialog=null;}

        if(!(context instanceof RentHistory)){
            context.startActivity(new Intent(context, RentHistory.class));
            ((Activity)context).finish();
        }
    }

    /**
     * @function change_password
     *
     * @input Context - context in which is necessary to show the menu
     *
     * @output {@link Void} -
     *
     * @description method used to redirect to ChangePassword page
     * */
    static void change_password(Context context){
        if(menu_dialog!=null) { menu_dialog.cancel(); menu_dialog=null;}

        if(!(context instanceof ChangePassword)){
            context.startActivity(new Intent(context, ChangePassword.class));
            ((Activity)context).finish();
        }
    }

    /**
     * @function faq
     *
     * @input Context - context in which is necessary to show the menu
     *
     * @output {@link Void} -
     *
     * @description method used to redirect to FAQActivity
     * */
    public static void faq(Context context){
        if(menu_dialog!=null) { menu_dialog.cancel(); menu_dialog=null;}

        if(!(context instanceof FAQActivity)){
            context.startActivity(new Intent(context, FAQActivity.class));
            ((Activity)context).finish();
        }
    }

    /**
     * @function invoices
     *
     * @input Context - context in which is necessary to show the menu
     *
     * @output {@link Void} -
     *
     * @description method used to redirect to InvoiceACtivity
     * */
    static void invoices(Context context){
        if(menu_dialog!=null) { menu_dialog.cancel(); menu_dialog=null;}

        if(!(context instanceof InvoiceACtivity)){
            context.startActivity(new Intent(context, InvoiceACtivity.class));
            ((Activity)context).finish();
        }
    }

    /**
     * @function promotionBougth
     *
     * @input Context - context in which is necessary to show the menu
     *
     * @output {@link Void} -
     *
     * @description method used to redirect to PromotionBought
     * */
    static void promotionBougth(Context context){
        if(menu_dialog!=null) { menu_dialog.cancel(); menu_dialog=null;}

        if(!(context instanceof PromotionBought)){
            context.startActivity(new Intent(context, PromotionBought.class));
            ((Activity)context).finish();
        }
    }

    /**
     * @function invite_friend
     *
     * @input Context - context in which is necessary to show the menu
     *
     * @output {@link Void} -
     *
     * @description method used to redirect to Invite_Friend_activity
     * */
    static void invite_friend(Context context){
        if(menu_dialog!=null) { menu_dialog.cancel(); menu_dialog=null;}

        if(!(context instanceof Invite_Friend_activity)){
            context.startActivity(new Intent(context, Invite_Friend_activity.class));
            ((Activity)context).finish();
        }
    }

}
