/*
 * Holds the app's one session: the logged-in user, the prenotation in use and a remembered
 * username and password, and wraps each backend request that needs the user's Credential. Almost
 * every request method first calls get_logged_user_(), so it throws User_not_logged_Exception
 * before any network call when no user is set, then passes that credential to
 * Nominal_Backend_Manager. Multi-step flows chain callbacks: most rent operations first fetch the
 * current rent, then act on its plate or id, and turn each backend outcome into one call on the
 * caller's abstract handler. login must come before these calls; logout clears the user, the
 * prenotation in use, RentManager's rent, the saved credential and the menu.
 */
package helper.currentSession;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import it.rendadex.android.login_signup.LoginActivity;
import it.rendadex.android.menu.MenuManager;
import it.rendadex.android.start_rent.RentManager.RentManager;

import java.util.ArrayList;

import rendadex.entities.Autority;
import rendadex.entities.Credential;
import rendadex.entities.Damage;
import rendadex.entities.LoggedUser;
import rendadex.entities.Motorbike;
import rendadex.entities.Nation;
import rendadex.entities.Prenotation;
import rendadex.entities.Rent;
import rendadex.entities.University;

import org.json.JSONObject;

public class CurrentUsage {

    /**
     * Preference keys under which a remembered username and password are kept in the default
     * SharedPreferences; write_username_and_password and get_credential_saved must use the same
     * two keys, or a saved login is never found.
     */
    static final String USER_DEF_USERNAME="username_saved";
    static final String USER_DEF_PASSWORD="username_password";





    /**
     * The single instance, created on the first getShared call and reused after that.
     */
    private static CurrentUsage shared;

    /**
     * Prenotation the app is working with; set only through set_prenotation_in_use and reset to
     * null by logout, so after a logout readers get null.
     */
    private Prenotation prenotation_in_use;

    /**
     * Returns null until a caller has set a prenotation, and again after logout.
     */
    public Prenotation get_prenotation_in_use() {
        return prenotation_in_use;
    }

    public void set_prenotation_in_use(Prenotation prenotation_in_use) {
        this.prenotation_in_use = prenotation_in_use;
    }

    /**
     * Private so the only instance comes from getShared.
     */
    private CurrentUsage(){

    }

    /**
     * Null means nobody is logged in; login sets it and logout clears it, and every
     * credential-based request reads it through get_logged_user_.
     */
    private LoggedUser loggedUser;

    /**
     * Guards every backend request that needs a Credential: it throws instead of returning null,
     * so a missing login shows up as an exception at the call site before any request is sent.
     */
    public LoggedUser get_logged_user_() throws User_not_logged_Exception {
        if(loggedUser==null){
            throw new User_not_logged_Exception();
        }
        return loggedUser;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call, so
     * the user, prenotation and session state are shared across all screens.
     */
    public static CurrentUsage getShared(){
        if(shared==null){
            shared=new CurrentUsage();
        }
        return shared;

    }

    /**
     * Replaces any current user by running the full logout first, so the previous user's
     * prenotation, rent and saved credential never carry over to the new one. The username and
     * password are written only when remember is true; when it is false nothing is written, so the
     * stored pair is erased if a user was logged out here and left untouched if nobody was logged
     * in.
     */
    public void login(Activity ctx, LoggedUser user, String username, String password,boolean remember){
        if(loggedUser!=null){
            logout(ctx);
        }
        this.loggedUser=user;
        if(remember){
            write_username_and_password(ctx,username,password);
        }


    }

    /**
     * Clears session state in a fixed order: the prenotation in use, the rent held by RentManager,
     * the user, the stored credential, then the static LoginActivity flag and the menu. It needs
     * an Activity because erasing the credential goes through the default SharedPreferences.
     */
    public void logout(Activity ctx){
        prenotation_in_use=null; //Cacnello la prenotazione
        RentManager.getShared().close_rent(); //chiudo il noleggio
        loggedUser=null;
        erase_user_default(ctx); //cancello il salvataggio
        LoginActivity.user_just_logged_out=true;
        MenuManager.erase_menu();

    }

    /**
     * Reads the remembered pair and returns null only when both values are missing. A pair with
     * just one stored value still yields a Credential with a null field. After erase_user_default
     * both values are null, so the result is null.
     */
    public Credential get_credential_saved(Activity ctx){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String username=preferences.getString(USER_DEF_USERNAME,null);
        String password=preferences.getString(USER_DEF_PASSWORD,null);

        if(username==null&&password==null){
            Log.d("Get user def", "getted null");
            return null;
        }else{
            Credential c=new Credential(username,password);
            Log.d("Get user def", "getted");
            return c;
        }

    }

    /**
     * Erases by writing null for both keys; in SharedPreferences putString with a null value
     * removes the entry, so get_credential_saved then finds both missing.
     */
    private void erase_user_default(Activity ctx){
        write_username_and_password(ctx,null,null);
        Log.d("erase user def","Written null");

    }

    /**
     * Writes both keys through one editor and saves with commit, which writes synchronously before
     * returning, so a read right after this call sees the new values. Used by login when remember
     * is true and by erase_user_default with two nulls.
     */
    public void write_username_and_password(Activity ctx, String username, String password){
        Log.d("Write user def", "Written" );
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit=preferences.edit();
        edit.putString(USER_DEF_USERNAME,username);
        edit.putString(USER_DEF_PASSWORD,password);
        edit.commit();
    }

    /**
     * Callbacks for check_active_session; each check ends in exactly one of them, saying whether a
     * rent, a prenotation or nothing is active, or why the check failed.
     */
    public abstract static class Check_Session_Handler{
        public abstract void on_rent_active(Rent rent);
        public abstract void on_error();
        public abstract void on_networ_error();
        public abstract void on_no_sessions_active();
        public abstract void on_no_communication_with_cup();
        /**
         * Gets the first prenotation of the returned list.
         */
        public abstract void on_prenotation_active(Prenotation prenotation);

    }

    /**
     * Decides the session state in two steps: it first asks for the current rent and only when
     * none exists asks for prenotations. A found rent is also stored in RentManager with its
     * plate, so later rent screens can read it. Throws User_not_logged_Exception before any
     * request if no user is logged in.
     */
    public void check_active_session(Context ctx, final Check_Session_Handler handler) throws User_not_logged_Exception {
        // Read once and captured by the callbacks, so the nested prenotation request sends this
        // same credential.
        final Credential cred=get_logged_user_().getCredential();
        Nominal_Backend_Manager.getShared().get_current_info_rent(ctx, new Nominal_Backend_Manager.Get_Rent_Info_Handler() {
            @Override
            public void on_success(Rent rent) {
                // Stored before the handler is told, so the handler can already read the rent and
                // its plate from RentManager.
                RentManager.getShared().setCurrent_rent(rent);
                RentManager.getShared().setPlate_of_rent_target(rent.getCar_plate());
                handler.on_rent_active(rent);
            }

            @Override
            public void on_error() {
                handler.on_error();
            }

            @Override
            public void on_network_error() {
                handler.on_networ_error();
            }

            // No open rent, so the check falls through to prenotations. Example: a null or empty
            // list gives on_no_sessions_active; a list of three gives on_prenotation_active with
            // the first element only.
            @Override
            public void on_rent_not_exits() {
                Nominal_Backend_Manager.getShared().get_prenotations(ctx, true, new Nominal_Backend_Manager.Prenotation_List_Handler() {
                    @Override
                    public void succes(ArrayList<Prenotation> prenotations) {
                        if(prenotations!=null&&prenotations.size()>0){
                            Prenotation prenotation=prenotations.get(0);
                            handler.on_prenotation_active(prenotation);

                        }else{
                            handler.on_no_sessions_active();
                        }
                    }

                    // The prenotation list handler has no cup callback, so
                    // on_no_communication_with_cup can only come from the rent step.
                    @Override
                    public void network_error() {
                        handler.on_networ_error();
                    }

                    @Override
                    public void generic_error() {
                        handler.on_error();

                    }
                }, cred);
            }

            @Override
            public void no_communication_with_cup() {
                handler.on_no_communication_with_cup();
            }
        }, cred);

    }


    //New Prenotation Manager

    public void get_motorbike_info( Context context, String motorbikePlate, Nominal_Backend_Manager.Information_Bike_Info_Handler info_handler) throws User_not_logged_Exception {

        // Adds only the logged user's credential; info_handler receives the backend result
        // unchanged.
        Credential credential=get_logged_user_().getCredential();

        Nominal_Backend_Manager.getShared().get_info_motorbike(context,motorbikePlate,info_handler,credential);
    }




    //NEW Prenotation
    public void prenotation_active(Context context, Nominal_Backend_Manager.Prenotation_List_Handler listHandler) throws User_not_logged_Exception {
        // Same request and same true flag as the second step of check_active_session, but the
        // caller handles the whole list.
        Credential cred=get_logged_user_().getCredential();
        Nominal_Backend_Manager.getShared().get_prenotations(context,true,listHandler,cred);
    }

    //Cancel La prenotazione corrente
    public abstract static class CancelPrenHandler{
        /**
         * Also called when there is nothing to cancel.
         */
        public abstract void success();
        public abstract void generic_error();
        public abstract void network_error();
        public abstract void no_communication_with_cup();


    }

    /**
     * Cancels at most one prenotation: it fetches the list and cancels only its first entry. A
     * null or empty list is reported as success with no cancel request, so the caller cannot tell
     * that case from a real cancel.
     */
    public void cancel_current_prenotation(Context ctx, final CancelPrenHandler handler) throws User_not_logged_Exception {

        final Credential credential=get_logged_user_().getCredential();

        Nominal_Backend_Manager.getShared().get_prenotations(ctx, true, new Nominal_Backend_Manager.Prenotation_List_Handler() {
            @Override
            public void succes(ArrayList<Prenotation> prenotations) {
                if(prenotations==null||prenotations.size()==0){
                    handler.success();
                }else{
                    // Only the id of the first prenotation is used; any further entries are left
                    // as they are.
                    int id_pren=prenotations.get(0).getId();
                    Nominal_Backend_Manager.getShared().cancel_prenotation(ctx, id_pren, new Nominal_Backend_Manager.Cancel_Prenotation_handler() {
                        @Override
                        public void succes() {
                            handler.success();

                        }

                        @Override
                        public void network_error() {
                            handler.network_error();
                        }

                        @Override
                        public void generic_error() {
                            handler.generic_error();

                        }

                        @Override
                        public void no_communication_with_cup() {
                            handler.no_communication_with_cup();
                        }
                    },credential);
                }
            }

            @Override
            public void network_error() {
                handler.network_error();
            }

            @Override
            public void generic_error() {
                handler.generic_error();
            }
        },credential);


    }



    //Sta cercando di prenotare
    public abstract static class PrenotationHandler{
        /**
         * Receives the id the backend returned for the new prenotation.
         */
        public abstract void on_success(int id);
        public abstract void on_network_error();
        public abstract void on_error();
        public abstract void on_scooter_is_running();
        public abstract void on_scooter_not_operative();
        public abstract void on_scooter_in_parking_by_someone();
        public abstract void on_scooter_not_active();
        /**
         * Reported when new_prenotation counts two or more listed prenotations for the same plate.
         */
        public abstract void same_bike_prenotated_most_time_last_period();
        public abstract void on_prenotation_already_done();
        public abstract void on_no_communicating();
        public abstract void on_user_disabled();

    }

    /**
     * Books a bike in three chained requests: fresh bike info, the user's prenotation list, then
     * the booking. Each step runs only if the one before succeeded. The checks use the bike just
     * fetched, not the motorbike argument, which supplies only the plate.
     */
    public void new_prenotation(final Context ctx, final Motorbike motorbike, final PrenotationHandler preHandler) throws User_not_logged_Exception {
        Log.d("TIME_BET_PRES","methdo call");
        Credential cred=get_logged_user_().getCredential();
        Nominal_Backend_Manager.getShared().get_info_motorbike(ctx, motorbike.getPlate(), new Nominal_Backend_Manager.Information_Bike_Info_Handler() {
            @Override
            public void succes(Motorbike bike) {
                // Checks run in this order and stop at the first hit: running, a status other than
                // OPERATIVE_STATUS, parked, then inactive. A null status passes the status check.
                // Example: a bike that is both running and parked reports only
                // on_scooter_is_running.
                if(bike.isRunning()){
                    preHandler.on_scooter_is_running();
                }else if(bike.getStatus()!=null&&!bike.getStatus().equals(Motorbike.OPERATIVE_STATUS)){
                    preHandler.on_scooter_not_operative();
                }else if(bike.isParking()){
                    preHandler.on_scooter_in_parking_by_someone();
                }else if(!bike.isActive()){
                    preHandler.on_scooter_not_active();
                }else{
                    // Requested with false, unlike the true used by check_active_session and
                    // cancel_current_prenotation.
                    Nominal_Backend_Manager.getShared().get_prenotations(ctx,false, new Nominal_Backend_Manager.Prenotation_List_Handler() {
                        @Override
                        public void succes(ArrayList<Prenotation> list) {
                            Log.d("TIME_BET_PRES","Exception generated");
                            // Refuse if the same bike was already booked twice in the recent list
                            int cnt=0;
                            // Counts prenotations whose plate equals the fetched bike's plate.
                            // Example: plates AB1, AB1, CD2 for bike AB1 give cnt 2 and refuse the
                            // booking; AB1, CD2 give 1 and go on to book.
                            for(Prenotation p:list){
                                if(p.getCar_plate().equals(bike.getPlate())){
                                    cnt++;
                                }
                            }
                            if(cnt>=2){
                                preHandler.same_bike_prenotated_most_time_last_period();
                            }else{
                                // The backend can still refuse the booking; each reason maps to
                                // one PrenotationHandler callback, with no_communication_with_cup
                                // becoming on_no_communicating and scooter_on_parking_by_someone
                                // the same callback as the local parked check.
                                Nominal_Backend_Manager.getShared().new_prenotation(ctx, bike, new Nominal_Backend_Manager.New_Prenotation_handler() {
                                    @Override
                                    public void succes(int prenotationId) {
                                        preHandler.on_success(prenotationId);
                                    }

                                    @Override
                                    public void network_error() {
                                        preHandler.on_network_error();
                                    }

                                    @Override
                                    public void generic_error() {
                                        preHandler.on_error();
                                    }

                                    @Override
                                    public void prenotation_already_done() {
                                        preHandler.on_prenotation_already_done();

                                    }

                                    @Override
                                    public void no_communication_with_cup() {
                                        preHandler.on_no_communicating();
                                    }

                                    @Override
                                    public void scooter_on_parking_by_someone() {
                                        preHandler.on_scooter_in_parking_by_someone();
                                    }

                                    @Override
                                    public void on_user_disabled() {
                                        preHandler.on_user_disabled();
                                    }

                                },cred);
                            }
                        }

                        @Override
                        public void network_error() {
                            preHandler.on_network_error();
                        }

                        @Override
                        public void generic_error() {
                            preHandler.on_error();
                        }
                    },cred);

                }
            }

            @Override
            public void network_error() {
                preHandler.on_network_error();
            }

            @Override
            public void generic_error() {
                preHandler.on_error();
            }

            @Override
            public void no_communication_with_cup() {
                preHandler.on_no_communicating();
            }
        },cred);

    }





    /**
     * Adds only the credential; preHandler gets the backend result directly.
     */
    public void get_single_prenotation(Context context, int prenotationId, Nominal_Backend_Manager.Single_Prenotation_info_Handler preHandler) throws User_not_logged_Exception {
        Credential cred=get_logged_user_().getCredential();
        Nominal_Backend_Manager.getShared().get_single_prenotation(context,prenotationId,preHandler,cred);
    }






    //New Rent Manager

    //Open rent and cancel prenotation

      public abstract static class Open_Rent_And_Cancel_activer_prenotationsHandler{
        public abstract void on_Success();  //Noleggio aperto
        public abstract void on_Error();    //Errore nell'apertura del noleggio
        public abstract void on_network_error();
        public abstract void no_communication_with_cup();
        public abstract void on_already_in_use();   //Scooter già in uso da qualcun altro
        public abstract void on_scooter_not_operative(); //Scooter in manutenzione
        public abstract void on_scooter_in_parking_by_someone(); //Scooter in posteggio da qualcun altro
        public abstract void on_scooter_not_active(); //Scooter non abilitato per il noleggio
        public abstract void on_scooter_is_running(); //Scooter in moto
        public abstract void on_user_disabled();//The user is disabled


    }

    /**
     * Opens a rent for bike_plate unless one is already open; an existing rent is reported as
     * on_Success without opening another, so the caller cannot tell whether a new rent started.
     * After a new rent is opened, the user's first listed prenotation is cancelled in the
     * background and that cancel's outcome never reaches openHandler.
     */
    public void start_new_race_and_delete_prenotations_active(final Context ctx, final String bike_plate, final Open_Rent_And_Cancel_activer_prenotationsHandler openHandler) throws User_not_logged_Exception {
        final Credential credential=get_logged_user_().getCredential();


        Nominal_Backend_Manager.getShared().get_current_info_rent(ctx, new Nominal_Backend_Manager.Get_Rent_Info_Handler() {
            @Override
            public void on_success(Rent rent) {
                // A rent is already open for this user, so nothing is opened and the caller is
                // told success.
                openHandler.on_Success();
            }

            @Override
            public void on_error() {
                openHandler.on_Error();

            }

            @Override
            public void on_network_error() {
                openHandler.on_network_error();
            }

            @Override
            public void no_communication_with_cup() {
                openHandler.no_communication_with_cup();

            }

            @Override
            public void on_rent_not_exits() {
                Nominal_Backend_Manager.getShared().open_race(ctx, bike_plate, new Nominal_Backend_Manager.Open_Request_Handler() {
                    @Override
                    public void on_Success() {
                        // Success is reported before the cancel request is sent, so the caller
                        // does not wait for it.
                        openHandler.on_Success();
                        try {
                            // The rent is open whatever happens to the prenotation, so every
                            // cancel callback is left empty and a missing login is caught and
                            // dropped.
                            CurrentUsage.getShared().cancel_current_prenotation(ctx, new CancelPrenHandler() {
                                @Override
                                public void success() {
                                }

                                @Override
                                public void generic_error() {

                                }

                                @Override
                                public void network_error() {

                                }

                                @Override
                                public void no_communication_with_cup() {

                                }

                            });
                        } catch (User_not_logged_Exception ignored) {

                        }


                    }

                    @Override
                    public void on_Error() {
                         openHandler.on_Error();
                    }

                    @Override
                    public void on_network_error() {
                        openHandler.on_network_error();
                    }

                    @Override
                    public void on_already_in_use() {
                        openHandler.on_already_in_use();
                    }

                    @Override
                    public void no_communication_with_cup() {
                        openHandler.no_communication_with_cup();
                    }

                    @Override
                    public void on_user_disabled() {
                        openHandler.on_user_disabled();
                    }
                },credential);
            }
        },credential);
    }





    //Park Bike
    public abstract static class ParkBikeHandler{
        /**
         * Shared by park_bike and unPark_bike; on_trunk_open is called only from park_bike.
         */
        public abstract void on_success();
        public abstract void on_error();
        public abstract void on_network_error();
        public abstract void on_no_communicating();
        public abstract void on_no_rent_active();
        public abstract void on_user_disabled();
        public abstract void on_trunk_open();
    }



    /**
     * Parks the bike of the current rent, using the plate from the rent the backend reports rather
     * than RentManager's state. With no open rent it reports on_no_rent_active and sends no park
     * request.
     */
    public void park_bike(Context ctx, final ParkBikeHandler handler) throws User_not_logged_Exception {
        final Credential cred=get_logged_user_().getCredential();

        Nominal_Backend_Manager.getShared().get_current_info_rent(ctx, new Nominal_Backend_Manager.Get_Rent_Info_Handler() {
            @Override
            public void on_success(Rent rent) {
                // Each park outcome maps to one ParkBikeHandler callback, with
                // no_communication_with_cup becoming on_no_communicating.
                Nominal_Backend_Manager.getShared().park_race(ctx, rent.getCar_plate(), new Nominal_Backend_Manager.Park_Request_Handler() {
                    @Override
                    public void on_Success() {
                        handler.on_success();
                    }

                    @Override
                    public void on_Error() {
                        handler.on_error();
                    }

                    @Override
                    public void on_network_error() {
                        handler.on_network_error();
                    }

                    @Override
                    public void no_communication_with_cup() {
                        handler.on_no_communicating();
                    }

                    @Override
                    public void on_user_disabled() {
                        handler.on_user_disabled();
                    }

                    @Override
                    public void on_trunk_open() {
                        handler.on_trunk_open();
                    }
                },cred);
            }

            @Override
            public void on_error() {
                handler.on_error();
            }

            @Override
            public void on_network_error() {
                handler.on_network_error();
            }

            @Override
            public void no_communication_with_cup() {
                handler.on_no_communicating();
            }

            @Override
            public void on_rent_not_exits() {
                handler.on_no_rent_active();
            }
        },cred);
    }



    //UPARK BIKE
    public void unPark_bike(Context ctx, final ParkBikeHandler handler) throws User_not_logged_Exception {
        // Unparks the current rent's bike, then tries to open its trunk through open_trunk, which
        // fetches the current rent again. Once the unpark succeeded, every trunk outcome except
        // on_user_disabled is reported as on_success.
        final Credential cred=get_logged_user_().getCredential();

        Nominal_Backend_Manager.getShared().get_current_info_rent(ctx, new Nominal_Backend_Manager.Get_Rent_Info_Handler() {
            @Override
            public void on_success(Rent rent) {
                Nominal_Backend_Manager.getShared().unpark_race(ctx, rent.getCar_plate(), new Nominal_Backend_Manager.UNPark_Request_Handler() {
                    @Override
                    public void on_Success() {
                        // The bike is unparked: a failed trunk opening still counts as success
                        try {
                            // Goes through the public open_trunk, so a second current-rent request
                            // is made; if the rent is gone by then the result is
                            // on_no_rent_active, which is also turned into success.
                            CurrentUsage.getShared().open_trunk(ctx, new Trunk_Handler() {
                                @Override
                                public void on_success() {
                                    handler.on_success();
                                }

                                @Override
                                public void on_error() {
                                    handler.on_success();
                                }

                                @Override
                                public void on_network_error() {
                                    handler.on_success();
                                }

                                @Override
                                public void on_no_communicating() {
                                    handler.on_success();
                                }

                                @Override
                                public void on_no_rent_active() {
                                    handler.on_success();
                                }

                                @Override
                                public void on_user_disabled() {
                                    // A disabled user is the one trunk outcome passed on as it is,
                                    // even though the bike is already unparked.
                                    handler.on_user_disabled();
                                }
                            });
                        } catch (User_not_logged_Exception unused) {
                            // Thrown only if the user logged out between the unpark request and
                            // this point; the unpark already happened, so success is reported.
                            handler.on_success();
                        }
                    }

                    @Override
                    public void on_Error() {
                        handler.on_error();
                    }

                    @Override
                    public void on_network_error() {
                        handler.on_network_error();
                    }

                    @Override
                    public void no_communication_with_cup() {
                        handler.on_no_communicating();
                    }

                    @Override
                    public void on_user_disabled() {
                        handler.on_user_disabled();
                    }
                },cred);
            }

            @Override
            public void on_error() {
                handler.on_error();
            }

            @Override
            public void on_network_error() {
                handler.on_network_error();
            }

            @Override
            public void no_communication_with_cup() {
                handler.on_no_communicating();
            }

            @Override
            public void on_rent_not_exits() {
                handler.on_no_rent_active();
            }
        },cred);
    }







    //TRUNK

    public abstract static class Trunk_Handler{
        /**
         * Callbacks of open_trunk; unPark_bike turns most of them into success.
         */
        public abstract void on_success();
        public abstract void on_error();
        public abstract void on_network_error();
        public abstract void on_no_communicating();
        public abstract void on_no_rent_active();
        public abstract void on_user_disabled();

    }

    /**
     * Opens the trunk of the bike in the current rent, using the plate from the fetched rent.
     * Without an open rent the result is on_no_rent_active and no trunk request is sent. The
     * backend callbacks differ in name and case, for example on_Network_Error, and each maps to
     * one Trunk_Handler callback.
     */
    public void open_trunk(Context ctx, final Trunk_Handler handler) throws User_not_logged_Exception {
        final Credential cred=get_logged_user_().getCredential();

        Nominal_Backend_Manager.getShared().get_current_info_rent(ctx, new Nominal_Backend_Manager.Get_Rent_Info_Handler() {
            @Override
            public void on_success(Rent rent) {
                Nominal_Backend_Manager.getShared().open_trunk(ctx, rent.getCar_plate(), new Nominal_Backend_Manager.Open_Trunk_Handler() {
                    @Override
                    public void on_Success() {
                        handler.on_success();
                    }

                    @Override
                    public void on_Error() {
                        handler.on_error();
                    }

                    @Override
                    public void on_Network_Error() {
                        handler.on_network_error();
                    }

                    @Override
                    public void no_communication_with_cup() {
                        handler.on_no_communicating();
                    }

                    @Override
                    public void on_user_disabled() {
                        handler.on_user_disabled();
                    }
                },cred);
            }

            @Override
            public void on_error() {
                handler.on_error();
            }

            @Override
            public void on_network_error() {
                handler.on_network_error();
            }

            @Override
            public void no_communication_with_cup() {
                handler.on_no_communicating();
            }

            @Override
            public void on_rent_not_exits() {
                handler.on_no_rent_active();
            }
        },cred);

    }




    /**
     * Callbacks for initialize_rent; on_success delivers the rent and its bike together.
     */
    public abstract static class Initialize_rent_Handler{
        public abstract void on_success(Rent rent, Motorbike motorbike);
        public abstract void on_network_eror();
        public abstract void on_error();
        public abstract void on_no_rent_active();
        public abstract void on_no_communication_with_cup();
    }

    /**
     * Loads what a rent screen needs: the current rent, then the bike with the rent's plate. The
     * two are delivered only together; if the bike request fails, the fetched rent is dropped and
     * only the error is reported. The log tags tell which call failed. Unlike
     * check_active_session, the rent is not stored in RentManager.
     */
    public void initialize_rent(final Context ctx, final Initialize_rent_Handler handler) throws User_not_logged_Exception {
        final Credential cred=get_logged_user_().getCredential();

        Nominal_Backend_Manager.getShared().get_current_info_rent(ctx, new Nominal_Backend_Manager.Get_Rent_Info_Handler() {
            @Override
            public void on_success(Rent rent) {

                Nominal_Backend_Manager.getShared().get_info_motorbike(ctx, rent.getCar_plate(), new Nominal_Backend_Manager.Information_Bike_Info_Handler() {
                    @Override
                    public void succes(Motorbike motorbike) {
                        // Both the rent from the first call and the bike from the second are in
                        // scope here.
                        handler.on_success(rent,motorbike);


                    }

                    @Override
                    public void network_error() {
                        Log.d("initialize_rent","second call - network error");

                        handler.on_network_eror();
                    }

                    @Override
                    public void generic_error() {
                        Log.d("initialize_rent","second call - generic error");

                        handler.on_error();
                    }

                    @Override
                    public void no_communication_with_cup() {
                        Log.d("initialize_rent","second call - no comm with cup");

                        handler.on_no_communication_with_cup();
                    }
                },cred);

            }

            @Override
            public void on_error() {
                Log.d("initialize_rent","first call - generic error");

                handler.on_error();
            }

            @Override
            public void on_network_error() {
                Log.d("initialize_rent","first call - network error");

                handler.on_network_eror();
            }

            @Override
            public void no_communication_with_cup() {
                Log.d("initialize_rent","first call - no communication with cup");

                handler.on_no_communication_with_cup();
            }

            @Override
            public void on_rent_not_exits() {
                Log.d("initialize_rent","first call -rent no exits");

                handler.on_no_rent_active();
            }
        },cred);

    }

    /**
     * Passes the backend rent callbacks straight to the caller and stores nothing, unlike
     * check_active_session.
     */
    public void get_current_rent_info( Context context, Nominal_Backend_Manager.Get_Rent_Info_Handler info_handler) throws User_not_logged_Exception {

        Credential credential=get_logged_user_().getCredential();

        Nominal_Backend_Manager.getShared().get_current_info_rent(context,info_handler,credential);


    }

    /**
     * Adds the credential to the rent history request; historyHandler gets the result unchanged.
     */
    public void get_rent_history( Context context, Nominal_Backend_Manager.RentHistoryHandler historyHandler) throws User_not_logged_Exception {

        Credential credential=get_logged_user_().getCredential();

        Nominal_Backend_Manager.getShared().get_rent_history(context,historyHandler,credential);


    }







    //ADD DAMAGES TO CURRENT TRIP
    public abstract static class AddDamagesCurrentTripHandler{
        /**
         * Callbacks of add_damages_to_current_trip; on_no_rent_active comes only from the rent
         * step.
         */
        public abstract void on_success();
        public abstract void on_error();
        public abstract void on_network_error();
        public abstract void on_no_rent_active();
        public abstract void on_no_communication_with_cup();
    }

    /**
     * Attaches the damages to the current rent, sending the rent's id and plate from the fetched
     * rent. Without an open rent it reports on_no_rent_active and sends no damages; the rent stays
     * open either way.
     */
    public void add_damages_to_current_trip(Context ctx, final ArrayList<Damage> damages, final AddDamagesCurrentTripHandler handler) throws User_not_logged_Exception {
        final Credential cred=get_logged_user_().getCredential();

        Nominal_Backend_Manager.getShared().get_current_info_rent(ctx, new Nominal_Backend_Manager.Get_Rent_Info_Handler() {
            @Override
            public void on_success(Rent rent) {
                Nominal_Backend_Manager.getShared().add_bike_damages(ctx, rent.getId(), rent.getCar_plate(), damages, new Nominal_Backend_Manager.Add_Bike_Damages_Handler() {
                    @Override
                    public void on_success() {
                        handler.on_success();
                    }

                    @Override
                    public void on_error() {
                        handler.on_error();
                    }

                    @Override
                    public void on_network_error() {
                        handler.on_network_error();

                    }

                    @Override
                    public void no_communication_with_cup() {
                        handler.on_no_communication_with_cup();
                    }
                },cred);
            }

            @Override
            public void on_error() {
                handler.on_error();
            }

            @Override
            public void on_network_error() {
                handler.on_network_error();
            }

            @Override
            public void no_communication_with_cup() {
                handler.on_no_communication_with_cup();
            }

            @Override
            public void on_rent_not_exits() {
                handler.on_no_rent_active();
            }
        },cred);
    }


    //ADD DAMAGES E CLOSE RENT
    public abstract static  class Close_Rent_With_damages_End_Rent_Handler{
        /**
         * Callbacks of add_damages_and_close_rent; is_in_parking is reported before anything is
         * sent.
         */
        public abstract void on_success();
        public abstract void on_generic_error();
        public abstract void on_network_error();
        public abstract void on_no_rent_active();
        public abstract void is_in_parking();
        public abstract void on_out_of_zone();
        public abstract void not_communicating_with_cup();
        public abstract void on_user_disabled();
        public abstract void on_trunk_open();

    }


    /**
     * Ends the current rent in three steps: fetch the rent, send the damages, then close. A parked
     * rent stops the flow with is_in_parking. The damage request has already been sent when close
     * fails, for example with on_out_of_zone or on_trunk_open, so calling this again sends the
     * same damages a second time.
     */
    public void add_damages_and_close_rent(Context ctx, final ArrayList<Damage> damages, final Close_Rent_With_damages_End_Rent_Handler handler) throws User_not_logged_Exception {
        final Credential cred=get_logged_user_().getCredential();

        Nominal_Backend_Manager.getShared().get_current_info_rent(ctx, new Nominal_Backend_Manager.Get_Rent_Info_Handler() {

            @Override
            public void no_communication_with_cup() {
                handler.not_communicating_with_cup();
            }

            @Override
            public void on_success(Rent rent) {
                // A parked rent ends the flow here, before damages or close are sent.
                if(rent.isParking()){
                    handler.is_in_parking();
                }else{
                    Nominal_Backend_Manager.getShared().add_bike_damages(ctx, rent.getId(), rent.getCar_plate(), damages, new Nominal_Backend_Manager.Add_Bike_Damages_Handler() {
                        @Override
                        public void on_success() {
                            // Close is sent only after the damages were accepted; a damage error
                            // ends the flow without closing.
                            Nominal_Backend_Manager.getShared().close_race(ctx, rent.getCar_plate(), new Nominal_Backend_Manager.Close_Request_Handler() {
                                @Override
                                public void on_Success() {
                                    handler.on_success();
                                }

                                @Override
                                public void on_Error() {
                                    handler.on_generic_error();
                                }

                                @Override
                                public void on_network_error() {
                                    handler.on_network_error();
                                }

                                @Override
                                public void on_out_of_zone() {
                                    handler.on_out_of_zone();
                                }

                                @Override
                                public void not_communicating_with_cup() {
                                    handler.not_communicating_with_cup();
                                }

                                @Override
                                public void on_user_disabled() {
                                    handler.on_user_disabled();
                                }

                                @Override
                                public void on_trunk_open() {
                                    handler.on_trunk_open();
                                }
                            },cred);
                        }

                        @Override
                        public void on_error() {
                            handler.on_generic_error();
                        }

                        @Override
                        public void on_network_error() {
                            handler.on_network_error();
                        }

                        @Override
                        public void no_communication_with_cup() {
                            handler.not_communicating_with_cup();
                        }
                    },cred);
                }
            }

            @Override
            public void on_error() {
                handler.on_generic_error();
            }

            @Override
            public void on_network_error() {
                handler.on_network_error();
            }

            @Override
            public void on_rent_not_exits() {
                // No open rent: neither damages nor close are sent.
                handler.on_no_rent_active();

            }
        },cred);


    }


    //BONUS

    public void get_bonus(Context ctx, Nominal_Backend_Manager.Bonus_Handler handler) throws User_not_logged_Exception {
        // Adds the credential to the bonus request; handler gets the result unchanged.
        Credential cred=get_logged_user_().getCredential();
        Nominal_Backend_Manager.getShared().get_bonus(ctx,handler,cred);
    }


    public void add_bonus(Context ctx,String bonus_code, Nominal_Backend_Manager.Add_Bonus_Handler handler) throws User_not_logged_Exception {
        // The backend add_bonus takes the credential before the code and the handler last, unlike
        // most calls here, where the credential comes last.
        Credential cred=get_logged_user_().getCredential();
        Nominal_Backend_Manager.getShared().add_bonus(ctx, cred,bonus_code,handler);
    }






    //EDIT PROFILE

    public void changePassword(String old_password, String new_password,Context ctx,Nominal_Backend_Manager.Change_Password_Handler handler) throws User_not_logged_Exception {
        // Both passwords go to the backend as given; the remembered password in preferences is not
        // updated here.
        Credential cred=get_logged_user_().getCredential();
        Nominal_Backend_Manager.getShared().changePassword(ctx,old_password,new_password,handler,cred);
    }


    public void edit_info(Context ctx, JSONObject object, Nominal_Backend_Manager.Update_profile_info_handler handler) throws User_not_logged_Exception {
        // The JSON object is sent as given; this method adds only the credential.
        Credential cred=get_logged_user_().getCredential();
        Nominal_Backend_Manager.getShared().update_info(ctx,object,handler,cred);
    }



    //Invoce
    public void get_invoce(Context ctx,Nominal_Backend_Manager.Invoce_Handler handler) throws User_not_logged_Exception {
        // Adds the credential to the invoice request, passed before the handler.
        Credential cred=get_logged_user_().getCredential();
        Nominal_Backend_Manager.getShared().get_invoces(ctx,cred,handler);
    }


    public abstract static class NewUSerInfoHandler{
        /**
         * Receives all three lists at once, in the order nations, autorities, universities, which
         * differs from the order they are requested.
         */
        public abstract void onSuccess(ArrayList<Nation> nations, ArrayList<Autority> autorities,ArrayList<University> universities);
        public abstract void onError();
        public abstract void onNetworkError();
    }

    /**
     * Needs no login: it neither reads the user nor sends a credential. Loads nations, then
     * universities, then autorities, each request starting only after the one before succeeded.
     * The first failure ends the chain with onError or onNetworkError, and the lists already
     * loaded are dropped.
     */
    public void get_univerity_autority_and_state_list(final Context ctx,final NewUSerInfoHandler handler){
        Nominal_Backend_Manager.getShared().get_nations_list(ctx, new Nominal_Backend_Manager.Nation_handler() {
            @Override
            public void success(final ArrayList<Nation> nations) {
                Nominal_Backend_Manager.getShared().get_university_list(ctx, new Nominal_Backend_Manager.University_Handler() {
                    @Override
                    public void success(final ArrayList<University> universities) {
                        Nominal_Backend_Manager.getShared().get_autority_list(ctx, new Nominal_Backend_Manager.AutorityHandler() {
                            @Override
                            public void success(ArrayList<Autority> autorities) {
                                // Reached only after all three requests succeeded.
                                handler.onSuccess(nations,autorities,universities);
                            }

                            @Override
                            public void on_error() {
                                handler.onError();
                            }

                            @Override
                            public void on_network_error() {
                                handler.onNetworkError();
                            }
                        });
                    }

                    @Override
                    public void on_error() {
                        handler.onError();
                    }

                    @Override
                    public void on_network_error() {
                        handler.onNetworkError();
                    }
                });
            }

            @Override
            public void on_error() {
                handler.onError();
            }

            @Override
            public void on_network_error() {
                handler.onNetworkError();
            }
        });
    }








}
