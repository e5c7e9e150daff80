/*
 * Wraps the backend REST calls the app makes. Each call builds a Volley request, adds it to the
 * queue from VolleyRequestQueueManager, and reports the outcome through its own abstract handler
 * class, with one callback per kind of result. Authenticated calls put the user's Credential into
 * the email and md5 headers through get_credential_header. Most responses carry an outer object
 * whose body field is a JSON string holding status, data and sometimes time, so that string is
 * parsed a second time. Scooter commands are sent as a PUT through generic_action; after a 200,
 * open, close, park and unpark poll the current rent through synchronous_wizard once a second
 * until the server shows the expected state. Most outcomes are also recorded as FabricManager
 * events, and the class is a lazily created singleton reached through getShared.
 */
package helper.currentSession;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import fabric.FabricManager;

import helper.TImeHelper;

import it.rendadex.android.maps_home.MMLocationManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rendadex.entities.Autority;
import rendadex.entities.Bonus;
import rendadex.entities.Credential;
import rendadex.entities.Damage;
import rendadex.entities.Invoice;
import rendadex.entities.LoggedUser;
import rendadex.entities.Motorbike;
import rendadex.entities.Nation;
import rendadex.entities.Prenotation;
import rendadex.entities.Rent;
import rendadex.entities.University;
import rendadex.entities.WorkingZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Nominal_Backend_Manager {


    // ERROR KEY
    private final String STATUS = "status";
    /**
     * Key under which add_bike_damages puts the converted damage array in its POST body. TRIP_ID
     * below names the trip those damages belong to, in the same body.
     */
    private final String DAMAGES = "damages";
    private final String TRIP_ID = "trip_id";
    /**
     * Key of the payload inside the unwrapped envelope. Depending on the call it holds an object,
     * an array or null. On a non-200 inner status it can hold a plain string such as
     * NOT_COMMUNICATING, ALREADY_OPEN or OUT_ZONE, which the listeners compare against.
     */
    private final String DATA = "data";
    /**
     * Marker string the server can place in data. Listeners that find it route the result to their
     * no-communication callback instead of the generic error callback.
     */
    private final String NOT_COMMUNICATING = "NOT_COMMUNICATING";
    /**
     * Integer field of the data object returned by a successful new_prenotation; its value is what
     * New_Prenotation_handler.succes receives.
     */
    private final String RESERVATION_ID = "reservation_id";
    /**
     * Compared only in open_race: a non-200 inner status whose data equals this string means the
     * scooter is already in use, and on_already_in_use fires.
     */
    private final String ALREADY_OPEN = "ALREADY_OPEN";
    /**
     * Compared only in close_race against the data string. The stored text is OUT_ZONE, not the
     * field name, so the server's string must match that value exactly.
     */
    private final String OUT_OF_ZONE = "OUT_ZONE";
    private final String REASON = "reason";
    private final String INVALID_PARAMETERS = "Invalid parameters";
    private final String NO_DAMAGES_FOUND = "No damages found";
    /**
     * Key of the server time that list and rent calls read with getInt. The value is handed to
     * Prenotation.setResponse_timestamp or to the Rent constructor, so a response missing it fails
     * to parse wherever it is read.
     */
    private final String TIMESTAMP_SERVER_RESPONSE = "time";
    private final String WRONG_PASSWORD = "Wrong password";
    /**
     * Key under which the outer response object carries the real envelope as a string. Both
     * getOldJSONResponse and the JsonObjectRequest listeners parse that string again to reach
     * status and data.
     */
    private final String BODY = "body";
    /**
     * Status codes used only by add_bonus. The 200 is compared with the inner envelope status on a
     * normal response. The 400 and 410 are matched against the HTTP status of a Volley error
     * inside a switch, which compiles only because these fields are final and hold constant
     * values.
     */
    private final int ADD_BONUS_OK_STATUS_CODE = 200;
    private final int ADD_BONUS_ALREADY_INSERTED_STATUS_CODE = 410;
    private final int ADD_BONUS_NOT_EXITS_STATUS_CODE = 400;
    /**
     * Several codes share 410, and the meaning depends only on which error listener reads it.
     * login and new_prenotation take an HTTP 410 as a disabled user, open, close, park, unpark and
     * open_trunk take it as no communication with the scooter, and add_bonus takes it as a code
     * already inserted.
     */
    private final int USER_DISABLED_STATUS_CODE = 410;
    /**
     * HTTP status that close_race's error listener maps to on_out_of_zone. That call separately
     * checks the OUT_ZONE data string when the inner status is not 200.
     */
    private final int OUT_OF_ZONE_STATUS_CODE = 406;
    private final int NOT_COMMUNICATING_STATUS_CODE = 410;
    private Handler threadHandler;

    /**
     * Returns the single shared instance, creating it on the first call. Because the constructor
     * is private, this is the only way to obtain one, so all calls go through the same object.
     */
    public static Nominal_Backend_Manager getShared() {
        if (Nominal_Backend_Manager.shared == null)
            Nominal_Backend_Manager.shared = new Nominal_Backend_Manager();

        return Nominal_Backend_Manager.shared;
    }

    /**
     * Holds the singleton; it stays null until getShared first runs.
     */
    private static Nominal_Backend_Manager shared;

    /**
     * Private, so instances come only from getShared; there is no state to set up.
     */
    private Nominal_Backend_Manager() {

    }

    /**
     * Header names sent with requests. Each constant's value is the literal header name that
     * get_credential_header and the two add_to_header helpers use as a map key.
     */
    public enum Header_Key {
        EMAIL("email"), MD5("md5"), OS("os"), APP_VERSION("app-version"), PHONE("phone"), LATITUDE("lat"), LONGITUDE("lng");
        private String value;

        Header_Key(String val) {
            this.value = val;
        }
    }

    /**
     * Scooter commands. generic_action sends value() as the action field of its PUT body, and
     * synchronous_wizard switches on the constant itself to decide which rent state confirms the
     * command.
     */
    public enum Action {
        OPEN("open"), CLOSE("close"), PARK("park"), UNPARK("unpark"), OPEN_TRUNK("opentrunk");

        private Action(final String text) {
            this.value = text;
        }

        private final String value;

        public String value() {
            return value;
        }
    }
    /* UTILITY */

    private JSONObject getOldJSONResponse(String old_response) throws JSONException {

        // Undoes the double wrapping: the outer object carries the envelope as text under body, so
        // that text is parsed again. For example, an outer object whose body is the text
        // {"status":200,"data":[]} yields an object with status 200 and an empty data array. A
        // missing body key or malformed inner text throws JSONException, and every calling
        // listener catches it and reports its generic error callback.
        JSONObject old = new JSONObject(old_response);
        String body = old.getString(BODY);
        return new JSONObject(body);
    }

    /**
     * Builds a new mutable map with the email and md5 entries taken from the Credential. Callers
     * may add phone, version or location entries to it afterwards. The checked encoding exception
     * is how the authenticated calls detect a credential they cannot encode: most answer with
     * their own error callback and return before queueing anything, while get_motorbike_list falls
     * back to an empty map.
     */
    private Map<String, String> get_credential_header(Credential credential) throws UnsupportedEncodingException {

        Map<String, String> header = new HashMap<String, String>();

        header.put(Header_Key.EMAIL.value, credential.get_username_encoded());
        header.put(Header_Key.MD5.value, credential.get_password_md5());

        return header;
    }

    /**
     * Adds the os, app-version and phone entries, and is called only from login. Every failure is
     * swallowed so that building headers never stops the request. A null map is left alone, and
     * the phone value is the manufacturer and model joined by one space.
     */
    private void add_to_header_phone_and_version(Map<String, String> headers, Context ctx) {
        try {
            if (headers == null) {
                return;
            }
            headers.put(Header_Key.OS.value, "Android");

            // Default sent as app-version when the package lookup below fails, so the header is
            // present even then.
            String version = "0";
            try {
                PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                version = pInfo.versionName;
            } catch (Exception exc) {

            }
            headers.put(Header_Key.APP_VERSION.value, version);
            headers.put(Header_Key.PHONE.value, Build.MANUFACTURER + " " + Build.MODEL);
        } catch (Exception exc) {

        }
    }

    /**
     * Adds lat and lng from the location MMLocationManager currently holds, and only when both the
     * manager and a location exist; otherwise the map is left as it is. The values are the plain
     * decimal text of the doubles, for example a latitude of 45.07 becomes "45.07". Exceptions are
     * swallowed, so a location problem never blocks the request. Used by login and
     * get_motorbike_list.
     */
    private void add_to_header_location_if_provided(Map<String, String> headers) {
        try {
            if (headers == null || MMLocationManager.getInstance() == null || MMLocationManager.getInstance().getCurrentUserLocation() == null)
                return;

            Location location = MMLocationManager.getInstance().getCurrentUserLocation();

            headers.put(Header_Key.LATITUDE.value, String.valueOf(location.getLatitude()));
            headers.put(Header_Key.LONGITUDE.value, String.valueOf(location.getLongitude()));
        } catch (Exception e) {

        }
    }

    /*
                                    WEB SERVICE CALL
                                ##########################

                             */

    /**
     * Handler necessario per la gestione del risultato asincrono della call di login
     */
    public static abstract class LoginHandler {
        /**
         * One of these callbacks reports each login outcome. loginSuccessfull receives a
         * LoggedUser built from the data object together with the mail and password that were
         * typed; the other four carry no details and must be told apart by which one fires.
         */
        public abstract void loginSuccessfull(LoggedUser mUser);

        public abstract void networkError();

        public abstract void permissionDenied();

        public abstract void onUserDisabled();

        public abstract void genericError();
    }

    /**
     * Authenticates with a GET of /users that has no body, only the credential headers plus os,
     * app-version, phone and, when known, location. An inner status of 200 builds the LoggedUser,
     * and any other inner status or a parse failure calls genericError. HTTP errors are split by
     * status: 410 means a disabled user and 403 means permission denied. Anything else, including
     * an error with no response, is reported as networkError.
     */
    public void login(final Context ctx, final String mail, final String password, final LoginHandler handler) {

        try {
            String url = get_url() + "/users";

            Credential credential = new Credential(mail, password);

            final Map<String, String> header = get_credential_header(credential);
            add_to_header_phone_and_version(header, ctx);
            add_to_header_location_if_provided(header);
            // Only the header names are logged, not their values.
            Log.d("Header_USerINfo", "header " + header.keySet());

            StringRequest request = new StringRequest(Request.Method.GET,

                    url,


                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            try {

                                JSONObject jsonObj = getOldJSONResponse(response);

                                Log.d("Login_call", "response code given: " + jsonObj );
                                // Success is decided by the status inside the unwrapped envelope,
                                // not by the HTTP code. A response delivered to this listener can
                                // still be a failure.
                                int status = jsonObj.getInt(STATUS);

                                Log.d("Login_call", "status code given: " + status);

                                if (status != 200) {
                                    Log.d("Login_call", "generic error");
                                    handler.genericError();
                                } else {
                                    Log.d("Login_call", "response given: " + response);

                                    Credential user_credential = new Credential(mail, password);
                                    // LoggedUser is built from the data object. If data is missing
                                    // or is not an object, getJSONObject throws, and the catch
                                    // below turns that into genericError.
                                    LoggedUser new_user = new LoggedUser(jsonObj.getJSONObject(DATA), user_credential);
                                    handler.loginSuccessfull(new_user);
                                }
                            } catch (Exception exc) {
                                Log.d("Login_call", "generic error");
                                exc.printStackTrace();
                                handler.genericError();
                            }
                        }

                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.d("Login_call", "onErrorResponse " + error.getMessage()+error.getLocalizedMessage());
                    // An error without a networkResponse, such as a timeout or no connection,
                    // cannot carry a status. It therefore falls to the last branch as a network
                    // error.
                    if (error != null && error.networkResponse != null &&
                            error.networkResponse.statusCode == USER_DISABLED_STATUS_CODE) {
                        Log.d("Login_call","user disabled");
                        handler.onUserDisabled();
                    } else if (error != null && error.networkResponse != null &&
                            error.networkResponse.statusCode == 403) {
                        Log.d("Login_call","permission denied");
                        handler.permissionDenied();
                    } else {
                        Log.d("Login_call","network error");
                        handler.networkError();
                    }

                }

            }) {


                // Volley asks for headers only when it sends the request, so the map built above
                // is captured here and returned as it is. Changing the map after queueing would
                // therefore change what is sent.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return header;
                }

            };

            // Nothing is sent until the request is added here. The method returns at once, and the
            // handler is called later from the Volley listeners.
            VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(request);
        } catch (UnsupportedEncodingException e) {
            // Raised only by get_credential_header above. When it happens the request is never
            // queued and genericError is the only callback.
            handler.genericError();
        }

    }

    /**
     * Handler chiamato per la lista di working Zone
     */
    public static abstract class ZonesHandler {
        /**
         * success receives every zone from the data array in server order; it may be empty.
         * network_error is used only for Volley errors, and error covers both a non-200 inner
         * status and any parse failure.
         */
        public abstract void success(ArrayList<WorkingZone> zoneList);

        public abstract void network_error();

        public abstract void error();
    }

    /**
     * Unauthenticated GET of /zones: no headers are set, unlike the scooter list. On a 200, each
     * element of the data array becomes a WorkingZone. Every outcome is also recorded under
     * GETTING_ZONES, with the event sent after the handler callback.
     */
    public void get_working_zones(Context ctx, final ZonesHandler handler) {

        String url = get_url() + "/zones";

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = getOldJSONResponse(response);
                            final int status_code = json.getInt(STATUS);
                            if (status_code != 200) {
                                handler.error();
                                FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GETTING_ZONES
                                        , FabricManager.Event_Without_login_required_STATUS.GENERIC_ERROR);
                            } else {
                                JSONArray zone_array = json.getJSONArray(DATA);
                                ArrayList<WorkingZone> zones = new ArrayList<>();
                                for (int i = 0; i < zone_array.length(); ++i) {
                                    zones.add(new WorkingZone(zone_array.getJSONObject(i)));
                                }
                                handler.success(zones);
                                FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GETTING_ZONES
                                        , FabricManager.Event_Without_login_required_STATUS.SUCCESS);
                            }

                        } catch (Exception e) {
                            handler.error();
                            e.printStackTrace();
                            FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GETTING_ZONES
                                    , FabricManager.Event_Without_login_required_STATUS.GENERIC_ERROR);
                        }


                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handler.network_error();
                        Log.d("Zones_Call", "net error");
                        FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GETTING_ZONES
                                , FabricManager.Event_Without_login_required_STATUS.NETWORK_ERROR);

                    }
                }
        );

        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(getRequest);
    }

    /**
     * Handler for the list of Motorbike. To get the working zones as well, see get_zones_and_bikes
     */
    public static abstract class Motorbike_list_handler {
        /**
         * success receives the scooter list after the local filters of get_motorbike_list have
         * been applied, so it can be empty even when the server returned bikes.
         */
        public abstract void success(ArrayList<Motorbike> bikeList);

        public abstract void network_error();

        public abstract void error();
    }

    /**
     * Obtetion of all the bike in the official list server. after all filter are applied locally and
     * return in the handler trigger.
     *
     * @param ctx
     * @param only_active
     * @param only_operative
     * @param only_not_parking
     * @param only_not_running
     * @param handler          .
     */
    public void get_motorbike_list(Context ctx, final boolean only_active, final boolean only_operative
            , final boolean only_not_parking, final boolean only_not_running, final Motorbike_list_handler handler) {

        // Fetches every scooter with a GET of /scooters, then filters on the device. The four
        // flags never change the request itself, only which bikes reach the handler.
        String url = get_url() + "/scooters";


        Map<String, String> header;
        try {
            // Uses the logged-in user's credential when one can be read. Any exception while
            // reading it falls back to an empty map, so the list is still requested, just without
            // the email and md5 headers.
            header = get_credential_header(CurrentUsage.getShared().get_logged_user_().getCredential());
        } catch (Exception exc) {
            header = new HashMap<String, String>();
        }

        // Location headers are added even when the credential headers are missing, since they go
        // into whichever map was chosen above.
        add_to_header_location_if_provided(header);

        Log.d("get_motorbike_list", "Header: " + header.keySet());

        // The anonymous request below can capture only an effectively final variable, and header
        // is assigned in two branches; this copy is what it captures.
        final Map<String, String> final_header = header;
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        try {

                            JSONObject json = getOldJSONResponse(response);
                            final int status_code = json.getInt(STATUS);
                            if (status_code != 200) {
                                handler.error();
                                FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GET_SCOOTER_LIST
                                        , FabricManager.Event_Without_login_required_STATUS.GENERIC_ERROR);
                            } else {
                                JSONArray bike_array = json.getJSONArray(DATA);
                                // Motorbike.create_motorbikes_from_jsonArray does the per-element
                                // conversion, and any exception it throws is reported as error by
                                // the catch below.
                                ArrayList<Motorbike> bikes = Motorbike.create_motorbikes_from_jsonArray(bike_array);

                                // With no flag set, the parsed list is passed on unchanged; the
                                // loop below runs only when at least one filter is requested.
                                if (!only_active && !only_operative && !only_not_parking && !only_not_running) {
                                    Log.d("get_motorbike_list", "No filter applied");
                                } else {
                                    ArrayList<Motorbike> results = new ArrayList<>();
                                    for (Motorbike bike : bikes) {

                                        // Flags combine with AND: a bike is kept only if it meets
                                        // every requested condition. For example, with
                                        // only_operative and only_not_running set, an operative
                                        // bike that is running is dropped, and so is an idle bike
                                        // whose status is not operative.
                                        boolean to_add = true;

                                        // This check comes first, so assigning to to_add instead
                                        // of combining with it still gives AND semantics. Moving
                                        // it below the other checks would let it overwrite their
                                        // result.
                                        if (only_operative) {
                                            // The status is compared by equals against
                                            // Motorbike.OPERATIVE_STATUS. A bike whose status is
                                            // null would throw here, which the catch below reports
                                            // as error for the whole list.
                                            to_add = bike.getStatus().equals(Motorbike.OPERATIVE_STATUS);
                                        }

                                        if (only_active) {
                                            to_add = to_add && bike.isActive();
                                        }

                                        if (only_not_parking) {
                                            to_add = to_add && !bike.isParking();
                                        }

                                        if (only_not_running) {
                                            to_add = to_add && !bike.isRunning();
                                        }

                                        if (to_add) {
                                            results.add(bike);
                                        }
                                    }
                                    bikes = results;
                                }
                                Log.d("GET_MOTORBIKE", "Count: " + bikes.size());
                                handler.success(bikes);
                                FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GET_SCOOTER_LIST
                                        , FabricManager.Event_Without_login_required_STATUS.SUCCESS);
                            }
                        } catch (Exception e) {
                            handler.error();
                            e.printStackTrace();
                            FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GET_SCOOTER_LIST
                                    , FabricManager.Event_Without_login_required_STATUS.GENERIC_ERROR);

                        }


                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("get_motorbike_list", " Network error");
                        handler.network_error();
                        FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GET_SCOOTER_LIST
                                , FabricManager.Event_Without_login_required_STATUS.NETWORK_ERROR);

                    }
                }
        ) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return final_header;
            }

        };

        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(getRequest);

    }

    public static abstract class Zones_And_Motorbikes_Handler {
        /**
         * success carries both lists from one combined flow. A failure in either request reaches
         * the same network_error or error, so these callbacks do not tell which of the two
         * requests failed.
         */
        public abstract void success(ArrayList<Motorbike> bikeList, ArrayList<WorkingZone> zones);

        public abstract void network_error();

        public abstract void error();
    }

    /**
     * get all the bike and working Zone and analaize them in one call. Useful to manage network and
     * compile Map view.
     *
     * @param ctx
     * @param only_active
     * @param only_operative
     * @param only_not_parking
     * @param handler
     */
    public void get_zones_and_bikes(final Context ctx, final boolean only_active
            , final boolean only_operative, final boolean only_not_parking, final boolean only_not_running, final Zones_And_Motorbikes_Handler handler) {
        // Runs the two requests one after the other, not in parallel. The scooter list is
        // requested only inside the zones success callback, so if the zones call fails, no scooter
        // request is ever made. The filter flags are passed straight through to
        // get_motorbike_list.
        get_working_zones(ctx, new ZonesHandler() {
            @Override
            public void success(final ArrayList<WorkingZone> zoneList) {
                get_motorbike_list(ctx, only_active, only_operative, only_not_parking, only_not_running,
                        new Motorbike_list_handler() {
                            @Override
                            public void success(ArrayList<Motorbike> bikeList) {
                                // Pairs the filtered bikes with the zones captured from the outer
                                // callback, so both lists come from this one run of the chain.
                                handler.success(bikeList, zoneList);
                            }

                            @Override
                            public void network_error() {
                                handler.network_error();
                            }

                            @Override
                            public void error() {
                                handler.error();
                            }
                        });
            }

            @Override
            public void network_error() {
                handler.network_error();
            }

            @Override
            public void error() {
                handler.error();
            }
        });
    }

    public static abstract class University_Handler {
        /**
         * success receives the converted list; on_error covers a non-200 inner status or a parse
         * failure, and on_network_error covers Volley errors.
         */
        public abstract void success(ArrayList<University> universityList);

        public abstract void on_error();

        public abstract void on_network_error();
    }

    /**
     * Request for University List .
     *
     * @param ctx
     * @param handler multiple callback methods used to manage the result
     */
    public void get_university_list(Context ctx, final University_Handler handler) {
        // Unauthenticated GET of /universities, with University.create_arrayList converting the
        // data array. The outcome is recorded under GET_UNIVERSITY_LIST after the handler
        // callback.
        String url = get_url() + "/universities";

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject data = getOldJSONResponse(response);
                            final int status_code = data.getInt(STATUS);
                            if (status_code != 200) {
                                handler.on_error();
                                FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GET_UNIVERSITY_LIST
                                        , FabricManager.Event_Without_login_required_STATUS.GENERIC_ERROR);

                            } else {
                                JSONArray data_array = data.getJSONArray(DATA);
                                ArrayList<University> university_list = University.create_arrayList(data_array);
                                handler.success(university_list);
                                FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GET_UNIVERSITY_LIST
                                        , FabricManager.Event_Without_login_required_STATUS.SUCCESS);

                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                            handler.on_error();
                            FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GET_UNIVERSITY_LIST
                                    , FabricManager.Event_Without_login_required_STATUS.GENERIC_ERROR);
                        }

                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR-UNI", "on error resp");
                        handler.on_network_error();
                        FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GET_UNIVERSITY_LIST
                                , FabricManager.Event_Without_login_required_STATUS.NETWORK_ERROR);
                    }
                }
        );

        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(getRequest);

    }

    public static abstract class Nation_handler {
        /**
         * Same split as the university handler: one list on success, on_error for a bad status or
         * unparsable body, and on_network_error for transport failures.
         */
        public abstract void success(ArrayList<Nation> nations);

        public abstract void on_error();

        public abstract void on_network_error();
    }

    /**
     * Request for the list of all the nation present in the db.
     *
     * @param ctx
     * @param handler multiple callback used to manage UI
     */
    public void get_nations_list(Context ctx, final Nation_handler handler) {
        // Unauthenticated GET of /countries. The data array goes through
        // Nation.get_arraylist_from_jsonArray, and events are logged under GET_NATION_LIST.
        String url = get_url() + "/countries";

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject data = getOldJSONResponse(response);

                            final int status_code = data.getInt(STATUS);
                            if (status_code != 200) {
                                handler.on_error();
                                FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GET_NATION_LIST
                                        , FabricManager.Event_Without_login_required_STATUS.GENERIC_ERROR);

                            } else {
                                ArrayList<Nation> nations = Nation.get_arraylist_from_jsonArray(data.getJSONArray(DATA));
                                handler.success(nations);
                                FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GET_NATION_LIST
                                        , FabricManager.Event_Without_login_required_STATUS.SUCCESS);

                            }
                        } catch (Exception exc) {
                            handler.on_error();
                            exc.printStackTrace();
                            FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GET_NATION_LIST
                                    , FabricManager.Event_Without_login_required_STATUS.GENERIC_ERROR);
                        }

                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR-NATIONS", "on error resp");
                        handler.on_network_error();
                        FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GET_NATION_LIST
                                , FabricManager.Event_Without_login_required_STATUS.NETWORK_ERROR);
                    }
                }
        );

        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(getRequest);
    }

    // Call for the password forgotten
    public static abstract class ForgotPasswordHandler {

        /**
         * onSuccess means the server answered with an inner status of 200. onGenericError also
         * fires before sending if the request body cannot be built.
         */
        public abstract void onSuccess();

        public abstract void onNetworkError();

        public abstract void onGenericError();
    }

    public void forgot_password_call(Context ctx, String email, final ForgotPasswordHandler handler) {

        // POSTs {"email": email} to /users/forgot-password with no credential headers. Volley's
        // JsonObjectRequest has already parsed the outer object, so the listener below parses only
        // the inner body string instead of calling getOldJSONResponse.
        String url = get_url() + "/users/forgot-password";
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
        } catch (Exception exc) {
            // If the body cannot be built, the error is reported at once and nothing is queued, so
            // the network callbacks never run for this call.
            handler.onGenericError();
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, url, json,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Same double parse as getOldJSONResponse, started from an already
                            // parsed object. A missing body key throws, and the catch reports
                            // onGenericError.
                            JSONObject json = new JSONObject(response.getString(BODY));
                            final int status_code = json.getInt(STATUS);
                            if (status_code != 200) {
                                handler.onGenericError();
                                FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.FORGOT_PASSWORD
                                        , FabricManager.Event_Without_login_required_STATUS.GENERIC_ERROR);
                            } else {
                                handler.onSuccess();
                                FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.FORGOT_PASSWORD
                                        , FabricManager.Event_Without_login_required_STATUS.SUCCESS);
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                            handler.onGenericError();
                            FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.FORGOT_PASSWORD
                                    , FabricManager.Event_Without_login_required_STATUS.GENERIC_ERROR);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onNetworkError();
                FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.FORGOT_PASSWORD
                        , FabricManager.Event_Without_login_required_STATUS.NETWORK_ERROR);
            }
        }
        );

        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(request);
    }

    public static abstract class AutorityHandler {
        /**
         * success receives the list built by Autority.init_from_jsonArray. on_error and
         * on_network_error follow the same split as the other list calls.
         */
        public abstract void success(ArrayList<Autority> autorityList);

        public abstract void on_error();

        public abstract void on_network_error();
    }

    /**
     * Send the request for the autority list
     *
     * @param ctx
     * @param handler
     */
    public void get_autority_list(Context ctx, final AutorityHandler handler) {

        // Unauthenticated GET of /authorities. Events are recorded under the GAT_AUTORITY_LIST
        // name as it is spelled in FabricManager.
        String url = get_url() + "/authorities";

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            // Unlike the other string calls, the response is parsed only once, and
                            // status and data are read from the outer object directly. If this
                            // endpoint ever wrapped its payload under body like the others, status
                            // would be missing and every call would end in on_error.
                            JSONObject data = new JSONObject(response);
                            final int status_code = data.getInt(STATUS);
                            if (status_code != 200) {
                                handler.on_error();
                                FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GAT_AUTORITY_LIST
                                        , FabricManager.Event_Without_login_required_STATUS.GENERIC_ERROR);

                            } else {
                                JSONArray data_array = data.getJSONArray(DATA);
                                ArrayList<Autority> autority_list = Autority.init_from_jsonArray(data_array);
                                handler.success(autority_list);
                                FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GAT_AUTORITY_LIST
                                        , FabricManager.Event_Without_login_required_STATUS.SUCCESS);

                            }


                        } catch (Exception exc) {
                            exc.printStackTrace();
                            handler.on_error();
                            FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GAT_AUTORITY_LIST
                                    , FabricManager.Event_Without_login_required_STATUS.GENERIC_ERROR);
                        }

                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ERROR-Autority", "on error resp");
                        handler.on_network_error();
                        FabricManager.register_event_without_login_required(FabricManager.Event_Without_login_required.GAT_AUTORITY_LIST
                                , FabricManager.Event_Without_login_required_STATUS.NETWORK_ERROR);
                    }
                }
        );

        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(getRequest);

    }

    /**
     * Callbacks of the bike info method.
     */
    public static abstract class Information_Bike_Info_Handler {
        /**
         * succes receives the parsed Motorbike. no_communication_with_cup fires when a non-200
         * inner status carries the NOT_COMMUNICATING marker, and generic_error covers other
         * statuses, parse failures and a credential that cannot be encoded.
         */
        public abstract void succes(Motorbike bike);

        public abstract void network_error();

        public abstract void no_communication_with_cup();

        public abstract void generic_error();
    }


    /**
     * Method used to get all the info of a motorbike.
     *
     * @param plate
     * @param ctx
     * @param handler
     * @param credential
     */
    protected void get_info_motorbike(Context ctx, String plate, final Information_Bike_Info_Handler handler, final Credential credential) {

        // Authenticated GET of /scooters/ followed by the plate, concatenated into the path
        // unchanged.
        String url = get_url() + "/scooters/" + plate;

        Map<String, String> header;
        try {
            // A credential that cannot be encoded ends the call before queueing. generic_error
            // fires and a PASSWORD_OR_EMAIL_EXCEPTION event is recorded under the credential's
            // username.
            header = get_credential_header(credential);
        } catch (Exception exc) {
            Log.d("UsernameEncoded","Exception generated - generic error");
            //just to call generic error handling
            handler.generic_error();
            FabricManager.register_event_with_login_required(credential.username,
                    FabricManager.Event_With_login_required.GET_INFO_SCOOTER
                    , FabricManager.Event_With_login_required_STATUS.PASSWORD_OR_EMAIL_EXCEPTION);
            return;
        }

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject data = getOldJSONResponse(response);
                            final int status_code = data.getInt(STATUS);
                            if (status_code != 200) {
                                // The data string is compared only when data is present. A non-200
                                // status with no data, or with any other value, falls to
                                // generic_error.
                                if (!data.isNull(DATA) && data.getString(DATA).equals(NOT_COMMUNICATING)) {
                                    Log.d("get_info_motorbike", "Wrong status code - no communication with cup");
                                    handler.no_communication_with_cup();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.GET_INFO_SCOOTER
                                            , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);
                                } else {
                                    Log.d("get_info_motorbike", "Wrong status code - generic error");
                                    handler.generic_error();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.GET_INFO_SCOOTER
                                            , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                                }
                            } else {
                                // A Motorbike is built from the data object. A 200 without an
                                // object under data throws, and the catch reports generic_error.
                                Motorbike bike = new Motorbike(data.getJSONObject(DATA));
                                handler.succes(bike);
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.GET_INFO_SCOOTER
                                        , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                            }
                        } catch (Exception exc) {
                            handler.generic_error();
                            exc.printStackTrace();
                            Log.d("get_info_motorbike", "Exception generated");
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.GET_INFO_SCOOTER
                                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                        }

                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("get_info_motorbike", "Network error");
                        handler.network_error();
                        FabricManager.register_event_with_login_required(credential.username,
                                FabricManager.Event_With_login_required.GET_INFO_SCOOTER
                                , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }
        };

        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(getRequest);
    }

    /**
     * Handler method used to manage the response of a new prenotation
     */
    public static abstract class New_Prenotation_handler {
        /**
         * succes receives the reservation id the server assigned. scooter_on_parking_by_someone
         * fires before any request is made, when the local Motorbike already reports parking.
         */
        public abstract void succes(int reservation_id);

        public abstract void network_error();

        public abstract void no_communication_with_cup();

        public abstract void prenotation_already_done();

        public abstract void generic_error();

        public abstract void on_user_disabled();

        public abstract void scooter_on_parking_by_someone();
    }

    /**
     * Method used forn a new prenotation call
     *
     * @param bike    : scooter to reserve
     * @param ctx
     * @param handler : callbacks for all the result cases
     */
    protected void new_prenotation(final Context ctx, final Motorbike bike, final New_Prenotation_handler handler, final Credential credential) {

        // A bike the local model marks as parking is rejected without contacting the server. The
        // check uses the state held in the passed Motorbike, which may be older than the server's.
        if (bike.isParking()){
            handler.scooter_on_parking_by_someone();
            return;
        }


        // POSTs {"plate": plate} to /reservations with the credential headers.
        String url = get_url() + "/reservations";


        Map<String, String> header;
        JSONObject json;

        // Headers and body are built in one try, so a failure in either leads to the same
        // PASSWORD_OR_EMAIL_EXCEPTION event and generic_error.
        try {
            header = get_credential_header(credential);
            json = new JSONObject();
            json.put("plate", bike.getPlate());

        } catch (Exception exc) {
            Log.d("UsernameEncoded","Exception generated - generic error");
            //just to call generic error handling
            handler.generic_error();
            FabricManager.register_event_with_login_required(credential.username,
                    FabricManager.Event_With_login_required.NEW_PRENOTATION
                    , FabricManager.Event_With_login_required_STATUS.PASSWORD_OR_EMAIL_EXCEPTION);
            return;
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,json,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject resp = new JSONObject(response.getString(BODY));
                            final int status_code = resp.getInt(STATUS);
                            if (status_code != 200) {
                                // data is read as a string without an isNull check. If the key is
                                // missing, getString throws and the outer catch reports
                                // generic_error.
                                if (resp.getString(DATA).equals(NOT_COMMUNICATING)) {
                                    Log.d("new_prenotation", "Wrong status code - no communication with cup");
                                    handler.no_communication_with_cup();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.NEW_PRENOTATION
                                            , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);
                                } else {
                                    Log.d("new_prenotation", "Wrong status code");
                                    handler.generic_error();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.NEW_PRENOTATION
                                            , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                                }
                            } else {
                                // A 200 whose data has no reservation_id object is treated as a
                                // reservation that already exists. This inner catch maps that
                                // parse failure to prenotation_already_done instead of
                                // generic_error.
                                try {
                                    JSONObject data = resp.getJSONObject(DATA);
                                    int reservation_id = data.getInt(RESERVATION_ID);
                                    handler.succes(reservation_id);
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.NEW_PRENOTATION
                                            , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                    handler.prenotation_already_done();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.NEW_PRENOTATION
                                            , FabricManager.Event_With_login_required_STATUS.ALREADY_DONE);
                                }
                            }
                        } catch (Exception exc) {
                            handler.generic_error();
                            exc.printStackTrace();
                            Log.d("new_prenotation", "Exception generated");
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.NEW_PRENOTATION
                                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                        }

                    }

                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Only an HTTP 410 with a response is singled out, as a disabled user.
                        // Every other error, including one without a response, is reported as
                        // network_error.
                        if (error.networkResponse != null &&
                                error.networkResponse.statusCode==USER_DISABLED_STATUS_CODE){
                            handler.on_user_disabled();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.NEW_PRENOTATION
                                    , FabricManager.Event_With_login_required_STATUS.USER_DISABLED);
                        }
                        else {
                            Log.d("new_prenotation", "Network error");
                            handler.network_error();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.NEW_PRENOTATION
                                    , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }
        };

        // add it to the RequestQueue
        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(jsonObjReq);
    }

    public static abstract class Cancel_Prenotation_handler {

        /**
         * succes fires on an inner status of 200; the cancelled reservation is not returned.
         */
        public abstract void succes();

        public abstract void network_error();

        public abstract void no_communication_with_cup();

        public abstract void generic_error();
    }

    /**
     * @param reservation_id : id used to identify the preonoation
     * @param ctx
     * @param handler
     * @param credential    : credential of the user
     */
    protected void cancel_prenotation(Context ctx, int reservation_id,
                                      final Cancel_Prenotation_handler handler, final Credential credential) {

        // DELETE of /reservations/ followed by the id; the id travels only in the path and there
        // is no body.
        String url = get_url() + "/reservations/" + reservation_id;

        Map<String, String> header;

        try {
            header = get_credential_header(credential);
        } catch (Exception exc) {
            Log.d("UsernameEncoded","Exception generated - generic error");
            //just to call generic error handling
            handler.generic_error();
            FabricManager.register_event_with_login_required(credential.username,
                    FabricManager.Event_With_login_required.CANCEL_PRENOTATION
                    , FabricManager.Event_With_login_required_STATUS.PASSWORD_OR_EMAIL_EXCEPTION);
            return;
        }

        StringRequest getRequest = new StringRequest(Request.Method.DELETE, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // The raw response is logged before parsing, so it is visible even when
                        // parsing fails.
                        Log.d("cancel_prenotation", "response: " + response);
                        try {
                            JSONObject data = getOldJSONResponse(response);
                            final int status_code = data.getInt(STATUS);
                            if (status_code != 200) {
                                // A missing data key makes getString throw, and the catch then
                                // reports generic_error, not no_communication_with_cup.
                                if (data.getString(DATA).equals(NOT_COMMUNICATING)) {
                                    Log.d("cancel_prenotation", "Wrong status code - no communication with cup");
                                    handler.no_communication_with_cup();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.CANCEL_PRENOTATION
                                            , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);
                                } else {
                                    Log.d("cancel_prenotation", "Wrong status code");
                                    handler.generic_error();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.CANCEL_PRENOTATION
                                            , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                                }
                            } else {
                                Log.d("cancel_prenotation", "response success");
                                Log.d("cancel_prenotation", "credential: " + credential.username);
                                handler.succes();
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.CANCEL_PRENOTATION
                                        , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                                Log.d("cancel_prenotation", "fabric event generated");
                            }

                        } catch (Exception exc) {
                            handler.generic_error();
                            Log.d("cancel_prenotation", "Exception generated");
                            exc.printStackTrace();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.CANCEL_PRENOTATION
                                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                        }
                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("cancel_prenotation", "Network error");
                        handler.network_error();
                        FabricManager.register_event_with_login_required(credential.username,
                                FabricManager.Event_With_login_required.CANCEL_PRENOTATION
                                , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }

        };

        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(getRequest);
    }

    public static abstract class Prenotation_List_Handler {

        /**
         * succes receives the reservations that pass the local filter; each one carries the server
         * time from the same response.
         */
        public abstract void succes(ArrayList<Prenotation> prenotations);

        public abstract void network_error();

        public abstract void generic_error();
    }

    /**
     * Returns the actual list of prenotations on server system. With the active_only filter you can select
     * if get only the active ones. For History purpose just the element in the last 90 mins are colected.
     *
     * @param active_only: used to select if get only the active ones. For History
     *                     purpose just the element in the last 90 mins are collected
     * @param ctx
     * @param handler
     * @param credential : used for the authentication
     */
    protected void get_prenotations(Context ctx, final boolean active_only, final Prenotation_List_Handler handler, final Credential credential) {

        String base_url = get_url() + "/reservations";

        Map<String, String> header;
        String url;

        try {
            header = get_credential_header(credential);
            // The query always carries active. For history (active_only false) it adds a window
            // that ends at the TImeHelper timestamp in seconds and starts 90 minutes earlier. For
            // example, an end of 1000000 gives from=994600&to=1000000, since 90 × 60 = 5400.
            url = base_url + "?active=" + active_only;
            if (!active_only) {
                // time window of the last 90 minutes
                int end_time = TImeHelper.get_prenotation_unix_timestamp_seconds();
                int start_time = end_time - 90 * 60;
                url += "&from=" + start_time + "&to=" + end_time;
            }
            Log.d("GET_PRENOTATIONS", "URL: " + url);
        } catch (Exception exc) {
            // The try covers the header and the URL, so a TImeHelper failure is also reported as
            // PASSWORD_OR_EMAIL_EXCEPTION.
            Log.d("UsernameEncoded","Exception generated - generic error");
            //just to call generic error handling
            handler.generic_error();
            FabricManager.register_event_with_login_required(credential.username,
                    FabricManager.Event_With_login_required.GET_PRENOTATIONS
                    , FabricManager.Event_With_login_required_STATUS.PASSWORD_OR_EMAIL_EXCEPTION);
            return;
        }

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.d("get_prenotations", "response: " + response);
                            JSONObject data = getOldJSONResponse(response);
                            final int status_code = data.getInt(STATUS);
                            if (status_code != 200) {
                                Log.d("get_prenotations", "Wrong status code");
                                handler.generic_error();
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.GET_PRENOTATIONS
                                        , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                            } else {
                                ArrayList<Prenotation> all_prenotations = new ArrayList<>();
                                Log.d("get_prenotations", "array list created");


                                // Null or absent data leaves the list empty, so succes fires with
                                // no elements instead of an error.
                                if (!data.isNull(DATA)) {
                                    Log.d("get_prenotations", "parsing valeues");
                                    all_prenotations = Prenotation.init_from_json_array(data.getJSONArray(DATA));
                                }

                                ArrayList<Prenotation> results = new ArrayList<>();

                                for (Prenotation pre : all_prenotations) {

                                    // The time is read inside the loop, so a response without it
                                    // fails only when it holds at least one reservation. With
                                    // none, succes still fires with an empty list.
                                    pre.setResponse_timestamp(data.getInt(TIMESTAMP_SERVER_RESPONSE));

                                    // Even though the server was asked for active reservations
                                    // only, isActive is checked again on the device, so succes
                                    // receives only reservations that pass both filters.
                                    if (active_only) {
                                        if (pre.isActive())
                                            results.add(pre);
                                    } else {
                                        results.add(pre);
                                    }
                                }


                                Log.d("get_prenotations", "total pren found: " + results.size());
                                handler.succes(results);
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.GET_PRENOTATIONS
                                        , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                            }
                        } catch (Exception exc) {
                            handler.generic_error();
                            Log.d("get_prenotations", "Exception generated");
                            exc.printStackTrace();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.GET_PRENOTATIONS
                                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                        }

                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("get_prenotations", "Network error");
                        handler.network_error();
                        FabricManager.register_event_with_login_required(credential.username,
                                FabricManager.Event_With_login_required.GET_PRENOTATIONS
                                , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);

                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }

        };

        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(getRequest);

    }

    public static abstract class Single_Prenotation_info_Handler {

        /**
         * succes receives one Prenotation stamped with the response time; a non-200 status or
         * parse failure goes to generic_error.
         */
        public abstract void succes(Prenotation pre);

        public abstract void network_error();

        public abstract void generic_error();
    }

    /**
     * Return the single prenotation info obtain connecting to the backend.
     *
     * @param ctx
     * @param id
     * @param handler
     */
    protected void get_single_prenotation(Context ctx, int id, final Single_Prenotation_info_Handler handler, final Credential credential) {
        // The path uses reservation in the singular, followed by the id.
        String url = get_url() + "/reservation/" + id;


        Map<String, String> header;

        try {
            header = get_credential_header(credential);
        } catch (Exception exc) {
            Log.d("UsernameEncoded","Exception generated - generic error");
            //just to call generic error handling
            handler.generic_error();
            FabricManager.register_event_with_login_required(credential.username,
                    FabricManager.Event_With_login_required.GET_SINGLE_PRENOTATION_INFO
                    , FabricManager.Event_With_login_required_STATUS.PASSWORD_OR_EMAIL_EXCEPTION);
            return;
        }

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject data = getOldJSONResponse(response);
                            final int status_code = data.getInt(STATUS);
                            if (status_code != 200) {
                                Log.d("get_single_prenotation", "Wrong status code");
                                handler.generic_error();
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.GET_SINGLE_PRENOTATION_INFO
                                        , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                            } else {
                                Prenotation prenotation = new Prenotation(data.getJSONObject(DATA));
                                // Stamped with the server time from the same envelope. A response
                                // without time makes getInt throw, and the catch reports
                                // generic_error even though the reservation was parsed.
                                prenotation.setResponse_timestamp(data.getInt(TIMESTAMP_SERVER_RESPONSE));
                                handler.succes(prenotation);
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.GET_SINGLE_PRENOTATION_INFO
                                        , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                            }
                        } catch (Exception exc) {
                            handler.generic_error();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.GET_SINGLE_PRENOTATION_INFO
                                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                            Log.d("get_single_prenotation", "Exception generated");
                            exc.printStackTrace();

                        }

                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("get_single_prenotation", "Network error");
                        handler.network_error();
                        FabricManager.register_event_with_login_required(credential.username,
                                FabricManager.Event_With_login_required.GET_SINGLE_PRENOTATION_INFO
                                , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
                    }
                }
        ) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }

        };

        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(getRequest);
    }

    /**
     * Generic scooter action call admitted by the backend. If the header or the body cannot be built,
     * the error listener is called with null and FabricManager registers password_or_email_exception.
     *
     * @param ctx
     * @param scooter_plate: plate identification of the scooter
     * @param credential:    the credential of the user
     * @param action
     * @param listener       : success of the call
     * @param error          : error callback of the call
     */
    private void generic_action(Context ctx, String scooter_plate, final Credential credential, final Action action, Response.Listener<JSONObject> listener, Response.ErrorListener error) {

        // PUTs {"action": value} to /scooters/ followed by the plate, with the credential headers.
        // The caller's listener and error listener are handed to Volley unchanged, so each action
        // method does all of its own result parsing.
        String url = get_url() + "/scooters/" + scooter_plate;

        Map<String, String> header;

        JSONObject json;

        try {
            header = get_credential_header(credential);

            json = new JSONObject();

            json.put("action", action.value());

        } catch (Exception exc) {
            Log.d("UsernameEncoded","Exception generated - generic error");
            // On a header or body failure, the caller's error listener is invoked at once with
            // null before returning. That is why the action error listeners test error for null; a
            // null falls through to their network-error branch.
            error.onErrorResponse(null);
            exc.printStackTrace();
            FabricManager.register_event_with_login_required(credential.username,
                    FabricManager.Event_With_login_required.GENERIC_ACTION
                    , FabricManager.Event_With_login_required_STATUS.PASSWORD_OR_EMAIL_EXCEPTION);
            return;
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT,
                url, json,
                listener,
                error) {
                      /**
                     * Passing some request headers
                     */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }
        };
        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(jsonRequest);

    }

    /**
     * Interface to manage the end of the open call
     */
    protected static abstract class Open_Request_Handler {

        /**
         * on_Success fires only after the OPEN command was accepted and polling saw a rent.
         * no_communication_with_cup comes from the first response or from the last poll, and
         * on_user_disabled comes from an inner 403.
         */
        public abstract void on_Success();

        public abstract void on_Error();

        public abstract void no_communication_with_cup();

        public abstract void on_already_in_use();

        public abstract void on_network_error();
        public abstract void on_user_disabled();
    }

    /**
     * Method called to start the ride
     * @param ctx
     * @param bike_plate: plate identification code
     * @param handler: handler used to manage the result of the call
     * @param credential: credential of the user
     */
    protected void open_race(Context ctx, final String bike_plate,  final Open_Request_Handler handler, final Credential credential) {
        // Starts a ride in two phases: the OPEN command itself, then, after an inner 200,
        // synchronous_wizard polling until the server confirms. FIRST_CALL_START_RIDE events
        // record the first phase and OPEN_RACE events the second.
        generic_action(ctx, bike_plate,
                credential,
                Action.OPEN,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("RIDE_ACTION", "OPEN_SUCCESS");
                            JSONObject resp = new JSONObject(response.getString(BODY));
                            int status = resp.getInt(STATUS);
                            if (status != 200) {

                                // Here a disabled user is reported through the inner status 403,
                                // checked before data is read. The login call instead receives its
                                // 403 as an HTTP error.
                                if (status == 403) {
                                    handler.on_user_disabled();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.FIRST_CALL_START_RIDE
                                            , FabricManager.Event_With_login_required_STATUS.USER_DISABLED);
                                }
                                else{
                                    // A non-200 without data makes getString throw, which the
                                    // catch turns into on_Error with a GENERIC_ERROR event.
                                    String data = resp.getString(DATA);

                                    if (data != null && data.equals(ALREADY_OPEN)) {
                                        handler.on_already_in_use();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.FIRST_CALL_START_RIDE
                                                , FabricManager.Event_With_login_required_STATUS.ALREADY_IN_USE);
                                    } else if (data != null && data.equals(NOT_COMMUNICATING)) {
                                        Log.d("open race", "Wrong status code - no communication with cup");
                                        handler.no_communication_with_cup();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.FIRST_CALL_START_RIDE
                                                , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);
                                    } else {
                                        Log.d("open", "Wrong status code");
                                        handler.on_Error();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.FIRST_CALL_START_RIDE
                                                , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                                    }
                                }
                            } else {
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.FIRST_CALL_START_RIDE
                                        , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                                // Polling starts at attempt 0. Each later attempt is scheduled by
                                // retry_sync_call_helper one second after the previous poll
                                // settled.
                                synchronous_wizard(Action.OPEN, 0, bike_plate, credential, ctx,
                                        new Synchronous_Wizard_Handler() {
                                            @Override
                                            public void success() {
                                                handler.on_Success();
                                                FabricManager.register_event_with_login_required(credential.username,
                                                        FabricManager.Event_With_login_required.OPEN_RACE
                                                        , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                                            }

                                            // Both failed (attempts exhausted) and error (last
                                            // poll failed) map to on_Error and are recorded as
                                            // SYNCRONOUS_FAILED.
                                            @Override
                                            public void failed() {
                                                handler.on_Error();
                                                FabricManager.register_event_with_login_required(credential.username,
                                                        FabricManager.Event_With_login_required.OPEN_RACE
                                                        , FabricManager.Event_With_login_required_STATUS.SYNCRONOUS_FAILED);
                                            }

                                            @Override
                                            public void error() {
                                                handler.on_Error();
                                                FabricManager.register_event_with_login_required(credential.username,
                                                        FabricManager.Event_With_login_required.OPEN_RACE
                                                        , FabricManager.Event_With_login_required_STATUS.SYNCRONOUS_FAILED);
                                            }

                                            @Override
                                            public void network_error() {
                                                handler.on_network_error();
                                                FabricManager.register_event_with_login_required(credential.username,
                                                        FabricManager.Event_With_login_required.OPEN_RACE
                                                        , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
                                            }

                                            @Override
                                            public void not_communicating() {
                                                handler.no_communication_with_cup();
                                                FabricManager.register_event_with_login_required(credential.username,
                                                        FabricManager.Event_With_login_required.OPEN_RACE
                                                        , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);
                                            }

                                            @Override
                                            public void trunk_fail_lock() {
                                                handler.on_Success();// on open the operation counts as successful
                                                FabricManager.register_event_with_login_required(credential.username,
                                                        FabricManager.Event_With_login_required.OPEN_RACE
                                                        , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                                            }
                                        });
                            }
                        } catch (Exception exc) {

                            handler.on_Error();
                            exc.printStackTrace();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.FIRST_CALL_START_RIDE
                                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                        }
                    }

                },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An HTTP 410 is read as no communication with the scooter. Everything else,
                // including the null error that generic_action passes when headers cannot be
                // built, becomes on_network_error.
                if (error != null && error.networkResponse != null &&
                        error.networkResponse.statusCode==NOT_COMMUNICATING_STATUS_CODE){
                    handler.no_communication_with_cup();
                    FabricManager.register_event_with_login_required(credential.username,
                            FabricManager.Event_With_login_required.FIRST_CALL_START_RIDE
                            , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);

                }else{
                    handler.on_network_error();
                    FabricManager.register_event_with_login_required(credential.username,
                            FabricManager.Event_With_login_required.FIRST_CALL_START_RIDE
                            , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
                }

            }
        });
    }

    protected static abstract class Close_Request_Handler {

        /**
         * on_Success fires when polling no longer finds a current rent. on_out_of_zone can come
         * from the OUT_ZONE data string or from an HTTP 406, and on_trunk_open fires when polling
         * sees a rent whose trunk failed to lock.
         */
        public abstract void on_Success();

        public abstract void on_Error();

        public abstract void not_communicating_with_cup();

        public abstract void on_out_of_zone();

        public abstract void on_network_error();
        public abstract void on_user_disabled();

        public abstract void on_trunk_open();
    }

    /**
     * Method to close the scooter
     * @param bike_plate: The plate identification of the scooter
     * @param credential: credential of the user
     * @param handler
     * @param ctx
     */
    protected void close_race(final Context ctx, final String bike_plate, final Close_Request_Handler handler, final Credential credential) {
        // Ends the ride. After the CLOSE command returns an inner 200, polling continues until the
        // current rent disappears. FIRST_CALL_END_RIDE events cover the command and CLOSE_RACE
        // events cover the polling.
        generic_action(ctx, bike_plate,
                credential,
                Action.CLOSE,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("RIDE_ACTION", "CLOSE_SUCCESS");

                            JSONObject resp = new JSONObject(response.getString(BODY));
                            int status = resp.getInt(STATUS);
                            if (status != 200) {

                                if (status == 403) {
                                    handler.on_user_disabled();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.FIRST_CALL_END_RIDE
                                            , FabricManager.Event_With_login_required_STATUS.USER_DISABLED);
                                } else {
                                    String data = resp.getString(DATA);
                                    // The OUT_ZONE string is checked before NOT_COMMUNICATING. Any
                                    // other data value gives on_Error, and missing data throws
                                    // into the catch.
                                    if (data != null && data.equals(OUT_OF_ZONE)) {
                                        handler.on_out_of_zone();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.FIRST_CALL_END_RIDE
                                                , FabricManager.Event_With_login_required_STATUS.OUT_OF_ZONE);
                                    } else if (data != null && data.equals(NOT_COMMUNICATING)) {
                                        handler.not_communicating_with_cup();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.FIRST_CALL_END_RIDE
                                                , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);
                                    } else {
                                        handler.on_Error();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.FIRST_CALL_END_RIDE
                                                , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                                    }
                                }
                            } else {
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.FIRST_CALL_END_RIDE
                                        , FabricManager.Event_With_login_required_STATUS.SUCCESS);

                                // The same attempt counter starts at 0 as for the other actions;
                                // CLOSE is the only action for which a missing rent counts as
                                // success.
                                synchronous_wizard(Action.CLOSE, 0, bike_plate, credential, ctx, new Synchronous_Wizard_Handler() {
                                    @Override
                                    public void success() {
                                        handler.on_Success();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.CLOSE_RACE
                                                , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                                    }

                                    @Override
                                    public void failed() {
                                        handler.on_Error();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.CLOSE_RACE
                                                , FabricManager.Event_With_login_required_STATUS.SYNCRONOUS_FAILED);
                                    }

                                    @Override
                                    public void error() {
                                        handler.on_Error();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.CLOSE_RACE
                                                , FabricManager.Event_With_login_required_STATUS.SYNCRONOUS_FAILED);
                                    }

                                    // A network failure on the last poll reaches on_network_error
                                    // but is recorded as SYNCRONOUS_FAILED, unlike the other
                                    // actions, which record NETWORK_ERROR.
                                    @Override
                                    public void network_error() {
                                        handler.on_network_error();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.CLOSE_RACE
                                                , FabricManager.Event_With_login_required_STATUS.SYNCRONOUS_FAILED);
                                    }

                                    @Override
                                    public void not_communicating() {
                                        handler.not_communicating_with_cup();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.CLOSE_RACE
                                                , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);
                                    }

                                    @Override
                                    public void trunk_fail_lock() {
                                        handler.on_trunk_open();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.CLOSE_RACE
                                                , FabricManager.Event_With_login_required_STATUS.TRUNK_OPEN);
                                    }
                                });
                            }
                        } catch (Exception exc) {
                            handler.on_Error();

                            exc.printStackTrace();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.FIRST_CALL_END_RIDE
                                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                        }
                    }


                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Checks HTTP statuses 406, 410 and 403 in that order; the codes are
                        // distinct, so the order does not change the result. No response, or a
                        // null error from generic_action, gives on_network_error.
                        if (error != null && error.networkResponse != null &&
                                error.networkResponse.statusCode == OUT_OF_ZONE_STATUS_CODE) {
                            handler.on_out_of_zone();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.FIRST_CALL_END_RIDE
                                    , FabricManager.Event_With_login_required_STATUS.OUT_OF_ZONE);
                        }
                        else if (error != null && error.networkResponse != null &&
                                error.networkResponse.statusCode==NOT_COMMUNICATING_STATUS_CODE){
                            handler.not_communicating_with_cup();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.FIRST_CALL_END_RIDE
                                    , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);

                        }
                        else if (error != null && error.networkResponse != null &&
                                error.networkResponse.statusCode == 403) {
                            handler.on_user_disabled();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.FIRST_CALL_END_RIDE
                                    , FabricManager.Event_With_login_required_STATUS.USER_DISABLED);
                        }
                        else {
                            handler.on_network_error();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.FIRST_CALL_END_RIDE
                                    , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
                        }

                    }
                });
    }

    protected static abstract class Park_Request_Handler {

        /**
         * on_Success fires once polling sees the rent reporting parking. on_trunk_open replaces
         * success when the rent reports a trunk that failed to lock.
         */
        public abstract void on_Success();

        public abstract void on_Error();

        public abstract void no_communication_with_cup();

        public abstract void on_network_error();

        public abstract void on_user_disabled();

        public abstract void on_trunk_open();
    }

    /**
     * Used to park the scooter.
     * @param ctx
     * @param bike_plate: plate identification
     * @param handler: Multy callback manager
     * @param credential: credential of the user
     */
    protected void park_race(final Context ctx, final String bike_plate, final Park_Request_Handler handler, final Credential credential) {
        // Parks the scooter during a ride with the PARK command, and then waits through
        // synchronous_wizard for the rent to report parking.
        generic_action(ctx, bike_plate,
                credential,
                Action.PARK,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject resp = new JSONObject(response.getString(BODY));
                            Log.d("RIDE_ACTION", "PARK_SUCCESS");
                            int status = resp.getInt(STATUS);
                            if (status != 200) {

                                if (status == 403) {
                                    handler.on_user_disabled();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.FIRST_CALL_PARK_RIDE
                                            , FabricManager.Event_With_login_required_STATUS.USER_DISABLED);
                                } else {
                                    // The isNull guard keeps a non-200 without data on the
                                    // on_Error path instead of throwing into the catch.
                                    if (!resp.isNull(DATA) && resp.getString(DATA).equals(NOT_COMMUNICATING)) {
                                        Log.d("park_race ", "Wrong status code - no communication with cup");
                                        handler.no_communication_with_cup();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.FIRST_CALL_PARK_RIDE
                                                , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);
                                    } else {
                                        Log.d("park_race", "Wrong status code");
                                        handler.on_Error();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.FIRST_CALL_PARK_RIDE
                                                , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                                    }
                                }
                            } else {
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.FIRST_CALL_PARK_RIDE
                                        , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                                // Once the server accepted PARK, the first phase is recorded as a
                                // success even if the later polling fails.
                                synchronous_wizard(Action.PARK, 0, bike_plate, credential, ctx, new Synchronous_Wizard_Handler() {
                                    @Override
                                    public void success() {
                                        handler.on_Success();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.PARK_RACE
                                                , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                                    }

                                    @Override
                                    public void failed() {
                                        handler.on_Error();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.PARK_RACE
                                                , FabricManager.Event_With_login_required_STATUS.SYNCRONOUS_FAILED);
                                    }

                                    @Override
                                    public void error() {
                                        handler.on_Error();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.PARK_RACE
                                                , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                                    }

                                    @Override
                                    public void network_error() {
                                        handler.on_network_error();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.PARK_RACE
                                                , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
                                    }

                                    @Override
                                    public void not_communicating() {
                                        handler.no_communication_with_cup();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.PARK_RACE
                                                , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);
                                    }

                                    @Override
                                    public void trunk_fail_lock() {
                                        handler.on_trunk_open();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.PARK_RACE
                                                , FabricManager.Event_With_login_required_STATUS.TRUNK_OPEN);
                                    }
                                });
                            }
                        } catch (Exception exc) {
                            handler.on_Error();
                            exc.printStackTrace();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.FIRST_CALL_PARK_RIDE
                                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                        }
                    }


                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null &&
                                error.networkResponse.statusCode==NOT_COMMUNICATING_STATUS_CODE){
                            handler.no_communication_with_cup();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.FIRST_CALL_PARK_RIDE
                                    , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);
                        }
                        else {
                            handler.on_network_error();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.FIRST_CALL_PARK_RIDE
                                    , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
                        }
                    }
                });
    }

    protected static abstract class UNPark_Request_Handler {

        /**
         * on_Success fires when polling sees the rent no longer parking. There is no trunk
         * callback, and a trunk lock failure reported during unpark polling would still count as
         * success.
         */
        public abstract void on_Success();

        public abstract void on_Error();

        public abstract void no_communication_with_cup();

        public abstract void on_network_error();

        public abstract void on_user_disabled();
    }

    /**
     * Used to unpark the scooter.
     * @param ctx
     * @param bike_plate: plate identification
     * @param handler: Multy callback manager
     * @param credential: credential of the user
     */
    protected void unpark_race(final Context ctx, final String bike_plate, final UNPark_Request_Handler handler, final Credential credential) {
        // Resumes a parked ride with the UNPARK command. The response handling mirrors park_race,
        // except that polling waits for parking to clear.
        generic_action(ctx, bike_plate,
                credential,
                Action.UNPARK,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject resp = new JSONObject(response.getString(BODY));
                            Log.d("RIDE_ACTION", "UNPARK_SUCCESS");
                            int status = resp.getInt(STATUS);
                            if (status != 200) {

                                if (status == 403) {
                                    handler.on_user_disabled();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.FIRST_CALL_UNPARK_RIDE
                                            , FabricManager.Event_With_login_required_STATUS.USER_DISABLED);
                                } else {
                                    if (!resp.isNull(DATA) && resp.getString(DATA).equals(NOT_COMMUNICATING)) {
                                        Log.d("unpark_race ", "Wrong status code - no communication with cup");
                                        handler.no_communication_with_cup();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.FIRST_CALL_UNPARK_RIDE
                                                , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);
                                    } else {
                                        Log.d("unpark_race", "Wrong status code");
                                        handler.on_Error();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.FIRST_CALL_UNPARK_RIDE
                                                , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                                    }
                                }
                            } else {
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.FIRST_CALL_UNPARK_RIDE
                                        , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                                // During unpark polling, synchronous_wizard does not check the
                                // trunk flag; only the parking state decides.
                                synchronous_wizard(Action.UNPARK, 0, bike_plate, credential, ctx, new Synchronous_Wizard_Handler() {
                                    @Override
                                    public void success() {
                                        handler.on_Success();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.UNPARK_RACE
                                                , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                                    }

                                    @Override
                                    public void failed() {
                                        handler.on_Error();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.UNPARK_RACE
                                                , FabricManager.Event_With_login_required_STATUS.SYNCRONOUS_FAILED);
                                    }

                                    @Override
                                    public void error() {
                                        handler.on_Error();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.UNPARK_RACE
                                                , FabricManager.Event_With_login_required_STATUS.SYNCRONOUS_FAILED);
                                    }

                                    @Override
                                    public void network_error() {
                                        handler.on_network_error();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.UNPARK_RACE
                                                , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
                                    }

                                    @Override
                                    public void not_communicating() {
                                        handler.no_communication_with_cup();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.UNPARK_RACE
                                                , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);
                                    }

                                    @Override
                                    public void trunk_fail_lock() {
                                        handler.on_Success();// on unpark the operation counts as successful
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.UNPARK_RACE
                                                , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                                    }
                                });
                            }
                        } catch (Exception exc) {
                            handler.on_Error();
                            exc.printStackTrace();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.FIRST_CALL_UNPARK_RIDE
                                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                        }
                    }


                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null &&
                                error.networkResponse.statusCode==NOT_COMMUNICATING_STATUS_CODE){
                            handler.no_communication_with_cup();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.FIRST_CALL_UNPARK_RIDE
                                    , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);
                        }
                        else {
                            handler.on_network_error();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.FIRST_CALL_UNPARK_RIDE
                                    , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
                        }

                    }
                });
    }

    protected static abstract class Open_Trunk_Handler {

        /**
         * on_Success follows the first accepted response, because synchronous_wizard returns at
         * once for OPEN_TRUNK; the other callbacks follow the same split as the ride actions.
         */
        public abstract void on_Success();
        public abstract void on_Error();
        public abstract void no_communication_with_cup();
        public abstract void on_Network_Error();
        public abstract void on_user_disabled();

    }

    /**
     * Used to open the trunk
     * @param ctx
     * @param bike_plate: license code of the scooter
     * @param handler: used fro the callback
     * @param credential: credential of the user
     */
    protected void open_trunk(final Context ctx, final String bike_plate, final Open_Trunk_Handler handler, final Credential credential) {
        // Opens the trunk. Unlike the ride actions, no first-call event is logged on an inner 200.
        // The synchronous_wizard call that follows returns success without polling, so the only
        // event is the OPEN_TRUNK one recorded in its success callback.
        generic_action(ctx, bike_plate,
                credential,
                Action.OPEN_TRUNK,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject resp = new JSONObject(response.getString(BODY));
                            Log.d("RIDE_ACTION", "OPEN_TRUNK_SUCCESS");
                            int status = resp.getInt(STATUS);
                            if (status != 200) {

                                if (status == 403) {
                                    handler.on_user_disabled();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.OPEN_TRUNK
                                            , FabricManager.Event_With_login_required_STATUS.USER_DISABLED);
                                } else {
                                    if (!resp.isNull(DATA) && resp.getString(DATA).equals(NOT_COMMUNICATING)) {
                                        Log.d("open trunk ", "Wrong status code - no communication with cup");
                                        handler.no_communication_with_cup();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.OPEN_TRUNK
                                                , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);
                                    } else {
                                        Log.d("open trunk", "Wrong status code");
                                        handler.on_Error();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.OPEN_TRUNK
                                                , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                                    }
                                }
                            } else {
                                // Kept as a wizard call so all actions share one result path,
                                // although for OPEN_TRUNK only the success branch is reached.
                                synchronous_wizard(Action.OPEN_TRUNK, 0, bike_plate, credential, ctx, new Synchronous_Wizard_Handler() {
                                    @Override
                                    public void success() {
                                        handler.on_Success();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.OPEN_TRUNK
                                                , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                                    }

                                    @Override
                                    public void failed() {
                                        handler.on_Error();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.OPEN_TRUNK
                                                , FabricManager.Event_With_login_required_STATUS.SYNCRONOUS_FAILED);
                                    }

                                    @Override
                                    public void error() {
                                        handler.on_Error();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.OPEN_TRUNK
                                                , FabricManager.Event_With_login_required_STATUS.SYNCRONOUS_FAILED);
                                    }

                                    @Override
                                    public void network_error() {
                                        handler.on_Network_Error();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.OPEN_TRUNK
                                                , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
                                    }

                                    @Override
                                    public void not_communicating() {
                                        handler.no_communication_with_cup();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.OPEN_TRUNK
                                                , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);
                                    }

                                    @Override
                                    public void trunk_fail_lock() {
                                        handler.on_Success();
                                        FabricManager.register_event_with_login_required(credential.username,
                                                FabricManager.Event_With_login_required.OPEN_TRUNK
                                                , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                                    }
                                });
                            }
                        } catch (Exception exc) {
                            handler.on_Error();
                            exc.printStackTrace();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.OPEN_TRUNK
                                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                        }
                    }


                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (error != null && error.networkResponse != null &&
                                error.networkResponse.statusCode==NOT_COMMUNICATING_STATUS_CODE){
                            handler.no_communication_with_cup();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.OPEN_TRUNK
                                    , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);
                        }
                        else {
                            handler.on_Network_Error();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.OPEN_TRUNK
                                    , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
                        }

                    }
                });
    }

    /**
     * Callback handler used to manage the rent info
     */
    public static abstract class Get_Rent_Info_Handler {

        /**
         * on_success receives the first rent in the data array. on_rent_not_exits fires when data
         * is null or empty, which synchronous_wizard treats as a finished close and, for other
         * actions, as a reason to poll again.
         */
        public abstract void on_success(Rent rent);

        public abstract void on_network_error();
        public abstract void on_error();
        public abstract void no_communication_with_cup();
        public abstract void on_rent_not_exits();
    }

    /**
     * Method used to get the recent info of the current rent
     * @param ctx
     * @param handler: callback handler
     * @param credential: credential of the user
     */
    protected void get_current_info_rent(Context ctx, final Get_Rent_Info_Handler handler,final  Credential credential) {

        // Authenticated GET of /trips/current. This is also the polling target of
        // synchronous_wizard, so its callbacks decide how each ride action is confirmed.
        String url = get_url() + "/trips/current";

        Map<String, String> header;

        try {
            header = get_credential_header(credential);
        } catch (Exception exc) {
            Log.d("UsernameEncoded","Exception generated - generic error");
            //just to call generic error handling
            handler.on_error();
            FabricManager.register_event_with_login_required(credential.username,
                    FabricManager.Event_With_login_required.GET_CURRENT_INFO_RENT
                    , FabricManager.Event_With_login_required_STATUS.PASSWORD_OR_EMAIL_EXCEPTION);
            return;
        }
        Log.d("get_current_info_rent", "url: " + url);
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        try {
                            Log.d("get_current_info_rent", response);

                            JSONObject json = getOldJSONResponse(response);
                            final int status_code = json.getInt(STATUS);
                            if (status_code != 200) {
                                // A non-200 with the NOT_COMMUNICATING marker goes to
                                // no_communication_with_cup, which the polling loop retries until
                                // its last attempt.
                                if (!json.isNull(DATA) && json.getString(DATA).equals(NOT_COMMUNICATING)) {
                                    Log.d("get_current_info_rent", "Wrong status code - no communication with cup");
                                    handler.no_communication_with_cup();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.GET_CURRENT_INFO_RENT
                                            , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);
                                } else {
                                    Log.d("get_current_info_rent", "Wrong status code");
                                    handler.on_error();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.GET_CURRENT_INFO_RENT
                                            , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                                }
                            } else {
                                // The time is read before data is checked, so a 200 without time
                                // ends in on_error even when there is no current rent.
                                Integer time_stamp = json.getInt(TIMESTAMP_SERVER_RESPONSE);
                                if (!json.isNull(DATA) && json.getJSONArray(DATA).length() != 0) {
                                    // Only the first element of the data array is used; any
                                    // further elements are ignored.
                                    JSONObject data = json.getJSONArray(DATA).getJSONObject(0);
                                    Rent rent = new Rent(data, time_stamp);
                                    handler.on_success(rent);
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.GET_CURRENT_INFO_RENT
                                            , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                                } else {
                                    handler.on_rent_not_exits();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.GET_CURRENT_INFO_RENT
                                            , FabricManager.Event_With_login_required_STATUS.RENT_NOT_EXIST);
                                }

                            }

                        } catch (Exception exc) {
                            handler.on_error();
                            Log.d("get_current_info_rent", "Exception generated");
                            exc.printStackTrace();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.GET_CURRENT_INFO_RENT
                                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                        }

                    }


                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("get_current_info_rent", "Network error");
                        handler.on_network_error();
                        FabricManager.register_event_with_login_required(credential.username,
                                FabricManager.Event_With_login_required.GET_CURRENT_INFO_RENT
                                , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
                    }
                }
        ) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }

        };

        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(getRequest);
    }

    /**
     * Callback interface for the rent history call
     */
    public static abstract class RentHistoryHandler {

        /**
         * on_success receives every past trip from the data array, possibly none; on_error covers
         * a bad status, a missing time and parse failures.
         */
        public abstract void on_success(ArrayList<Rent> rent);

        public abstract void on_network_error();
        public abstract void on_error();
    }

    /**
     * Method used to get the rent history. Errors are automatically managed by the tool
     * @param ctx
     * @param handler: callback manager
     * @param credential credential of the user
     */
    protected void get_rent_history(Context ctx, final RentHistoryHandler handler, final  Credential credential) {
        // The active=false filter is built into the URL, so this call always asks the server for
        // inactive trips only.
        String url = get_url() + "/trips?active=false";

        Map<String, String> header;

        try {
            header = get_credential_header(credential);
        } catch (Exception e) {
            handler.on_error();
            FabricManager.register_event_with_login_required(credential.username,
                    FabricManager.Event_With_login_required.GET_RENT_HISTORY
                    , FabricManager.Event_With_login_required_STATUS.PASSWORD_OR_EMAIL_EXCEPTION);
            return;
        }



        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json_response = getOldJSONResponse(response);

                            final int status_code = json_response.getInt(STATUS);
                            if (status_code != 200) {
                                handler.on_error();
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.GET_RENT_HISTORY
                                        , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);

                            } else {
                                // Each Rent is built with the server time of this response by
                                // Rent.create_array_of_rents. A null data value skips conversion
                                // and gives an empty list.
                                Integer time_stamp = json_response.getInt(TIMESTAMP_SERVER_RESPONSE);
                                ArrayList<Rent> rents = new ArrayList<>();
                                if (!json_response.isNull(DATA)) {
                                    JSONArray json_arr = json_response.getJSONArray(DATA);
                                    rents = Rent.create_array_of_rents(json_arr, time_stamp);
                                }
                                handler.on_success(rents);
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.GET_RENT_HISTORY
                                        , FabricManager.Event_With_login_required_STATUS.SUCCESS);

                            }

                        } catch (Exception exc) {
                            handler.on_error();
                            exc.printStackTrace();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.GET_RENT_HISTORY
                                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                        }

                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handler.on_network_error();
                        FabricManager.register_event_with_login_required(credential.username,
                                FabricManager.Event_With_login_required.GET_RENT_HISTORY
                                , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }
        };
        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(getRequest);
    }

    /* PAYING INFO CALL
########################################
 */
    public static abstract class Invoce_Handler {

        /**
         * on_success receives the invoices from Invoice.create_invoceArray, or an empty list when
         * data is null.
         */
        public abstract void on_success(ArrayList<Invoice> invoices);

        public abstract void on_network_error();
        public abstract void on_error();
    }

    /**
     * Method used to get the list of invoices
     * @param ctx
     * @param credential credential of the user
     * @param handler: callback manager

     */

    protected void get_invoces(Context ctx, final Credential credential, final  Invoce_Handler handler){
        // Authenticated GET of /invoices. The raw response is logged before parsing, and events
        // are recorded under GET_INVOCE as spelled in FabricManager.
        String  url = get_url() + "/invoices";
        Map<String, String> header;

        try {
            header = get_credential_header(credential);
        } catch (Exception e) {
            Log.d("UsernameEncoded","Exception generated - generic error");
            //just to call generic error handling
            handler.on_error();
            FabricManager.register_event_with_login_required(credential.username,
                    FabricManager.Event_With_login_required.GET_INVOCE
                    , FabricManager.Event_With_login_required_STATUS.PASSWORD_OR_EMAIL_EXCEPTION);
            return;
        }

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("INVOICE", response);
                        try {
                            JSONObject json_response = getOldJSONResponse(response);
                            final int status_code = json_response.getInt(STATUS);
                            if (status_code != 200) {
                                handler.on_error();
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.GET_INVOCE
                                        , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);

                            } else {
                                ArrayList<Invoice> invoices = new ArrayList<>();
                                // A null data value is a valid empty result, not an error.
                                if (!json_response.isNull(DATA)) {
                                    invoices = Invoice.create_invoceArray(json_response.getJSONArray(DATA));
                                }

                                handler.on_success(invoices);
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.GET_INVOCE
                                        , FabricManager.Event_With_login_required_STATUS.SUCCESS);

                            }

                        } catch (Exception exc) {
                            handler.on_error();
                            exc.printStackTrace();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.GET_INVOCE
                                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);

                        }

                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handler.on_network_error();
                        FabricManager.register_event_with_login_required(credential.username,
                                FabricManager.Event_With_login_required.GET_INVOCE
                                , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);

                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }
        };
        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(getRequest);
    }

    public static abstract class Get_Bike_Damages_Handler {

        public abstract void on_success(ArrayList<Damage> damages);

        public abstract void on_network_error();
        public abstract void on_error();
        public abstract void no_communication_with_cup();
    }

    public static abstract class Add_Bike_Damages_Handler {

        /**
         * on_success also fires, without any request, when the damage list converts to an empty
         * array.
         */
        public abstract void on_success();

        public abstract void on_network_error();
        public abstract void on_error();
        public abstract void no_communication_with_cup();
    }

    /**
     * Posts the damages of one trip to /damages/ followed by the plate, as {"damages": [...],
     * "trip_id": id}. The credential headers are built first, so a credential failure is reported
     * before the damage list is even converted.
     */
    protected  void  add_bike_damages(Context ctx,int trip_id,String scooter_plate,
                                      ArrayList<Damage> damages,final Add_Bike_Damages_Handler
                                              handler,final Credential credential){
        String url = get_url()+"/damages/"+scooter_plate;
        Map<String, String> header;

        try {
            header = get_credential_header(credential);
        } catch (Exception e) {
            Log.d("add_bike_damages", "Exception generated UsernameEncoded - generic error");
            handler.on_error();
            //just to call generic error handling
            FabricManager.register_event_with_login_required(credential.username,
                    FabricManager.Event_With_login_required.ADD_BIKE_DAMAGES
                    , FabricManager.Event_With_login_required_STATUS.PASSWORD_OR_EMAIL_EXCEPTION);
            return;
        }

        JSONObject json_body = new JSONObject();

        try {
            // Damage.create_jsArray_of_damages performs the conversion. Any exception it throws is
            // caught below, reported as on_error and nothing is sent.
            JSONArray js_damages_array = Damage.create_jsArray_of_damages(damages);
            // Checked before the body is filled, so an empty list never reaches the server. The
            // caller gets on_success, and the event is recorded as NO_DAMAGES_PRESENT rather than
            // SUCCESS.
            if (js_damages_array.length() == 0){
                handler.on_success();
                FabricManager.register_event_with_login_required(credential.username,
                        FabricManager.Event_With_login_required.ADD_BIKE_DAMAGES
                        , FabricManager.Event_With_login_required_STATUS.NO_DAMAGES_PRESENT);
                return;
            }
            json_body.put(DAMAGES,js_damages_array);
            json_body.put(TRIP_ID,trip_id);
            Log.d("add_bike_damages_json", ""+json_body);

            if (js_damages_array == null){
                Log.d("add_bike_damages", "No damages");
                handler.on_error();
                FabricManager.register_event_with_login_required(credential.username,
                        FabricManager.Event_With_login_required.ADD_BIKE_DAMAGES
                        , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                return;
            }
        } catch (Exception e) {
            Log.d("add_bike_damages", "Parse arraylist error");
            handler.on_error();
            e.printStackTrace();
            FabricManager.register_event_with_login_required(credential.username,
                    FabricManager.Event_With_login_required.ADD_BIKE_DAMAGES
                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
            return;
        }


        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,json_body,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {


                        try {
                            JSONObject resp = new JSONObject(response.getString(BODY));
                            final int status_code = resp.getInt(STATUS);
                            if (status_code != 200) {
                                // A non-200 with the NOT_COMMUNICATING marker is reported as
                                // no_communication_with_cup; any other non-200 is reported as
                                // on_error.
                                if (!resp.isNull(DATA) && resp.getString(DATA).equals(NOT_COMMUNICATING)){
                                    Log.d("add_bike_damages", "Wrong status code - no communication with cup");
                                    handler.no_communication_with_cup();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.ADD_BIKE_DAMAGES
                                            , FabricManager.Event_With_login_required_STATUS.NOT_COMMUNICATING_WITH_BIKE);
                                }
                                else {
                                    Log.d("add_damages", "Wrong status code");
                                    handler.on_error();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.ADD_BIKE_DAMAGES
                                            , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                                }
                            }
                            else {
                                handler.on_success();
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.ADD_BIKE_DAMAGES
                                        , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                            }
                        } catch (Exception exc) {
                            handler.on_error();
                            Log.d("add_bike_damages", "Exception generated");
                            exc.printStackTrace();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.ADD_BIKE_DAMAGES
                                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                        }

                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("add_bike_damages", "Network error");
                        handler.on_network_error();
                        FabricManager.register_event_with_login_required(credential.username,
                                FabricManager.Event_With_login_required.ADD_BIKE_DAMAGES
                                , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
                    }
                }
        ){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }


        };

        // add it to the RequestQueue
        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(jsonObjReq);
    }

    private static abstract class Synchronous_Wizard_Handler {

        /**
         * Outcomes of the polling loop. success means the expected state was seen, and failed
         * means attempts ran out on state checks. error, network_error and not_communicating mean
         * the last allowed poll itself failed that way. trunk_fail_lock means a close or park poll
         * found the trunk flag set.
         */
        public abstract void success();

        public abstract void failed();

        public abstract void error();

        public abstract void network_error();

        public abstract void not_communicating();

        public abstract void trunk_fail_lock();
    }

    public static abstract class Bonus_Handler {

        /**
         * on_success receives the user's bonuses, or an empty list when data is null.
         */
        public abstract void on_success(ArrayList<Bonus> bonuses);

        public abstract void on_network_error();

        public abstract void on_error();
    }

    /**
     * Get the list of the bonuses of the user.
     * @param ctx
     * @param handler callback manager
     * @param credential: credential of the user
     */

    protected void get_bonus(Context ctx, final Bonus_Handler handler, final Credential credential) {

        // Authenticated GET of /bonus. The same path is used with POST by add_bonus.
        String url = get_url()+"/bonus";
        Map<String, String> header;

        try {
            header = get_credential_header(credential);
        } catch (Exception e) {
            Log.d("UsernameEncoded","Exception generated - generic error");
            //just to call generic error handling
            handler.on_error();
            FabricManager.register_event_with_login_required(credential.username,
                    FabricManager.Event_With_login_required.GET_BONUS
                    , FabricManager.Event_With_login_required_STATUS.PASSWORD_OR_EMAIL_EXCEPTION);
            return;
        }

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject json = getOldJSONResponse(response);
                            final int status_code = json.getInt(STATUS);
                            if (status_code != 200) {
                                handler.on_error();
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.GET_BONUS
                                        , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                            } else {
                                ArrayList<Bonus> bonuses = new ArrayList<>();
                                if (!json.isNull(DATA)) {
                                    bonuses = Bonus.init_from_jsonArray(json.getJSONArray(DATA));
                                }
                                handler.on_success(bonuses);
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.GET_BONUS
                                        , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                            }
                        } catch (Exception exc) {
                            handler.on_error();
                            exc.printStackTrace();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.GET_BONUS
                                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);

                        }

                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handler.on_network_error();
                        FabricManager.register_event_with_login_required(credential.username,
                                FabricManager.Event_With_login_required.GET_BONUS
                                , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);

                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }
        };
        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(getRequest);
    }

    public static abstract class Add_Bonus_Handler {

        /**
         * on_wrong_code and on_already_inserted come only from HTTP error statuses 400 and 410. A
         * response with a non-200 inner status goes to on_error instead.
         */
        public abstract void on_success();

        public abstract void on_network_error();

        public abstract void on_error();

        public abstract void on_wrong_code();

        public abstract void on_already_inserted();
    }

    /**
     * Sends a promo code to the server.
     * @param ctx
     * @param credential
     * @param promo_code
     * @param handler
     */

    protected void add_bonus(Context ctx, final Credential credential,final String promo_code,final Add_Bonus_Handler handler) {
        // POSTs {"promocode": code} to /bonus with the credential headers. The promo code and the
        // full response are both written to the debug log.
        Log.d("ADD_BN_CALL_RESP","Code : "+promo_code);
        String url = get_url()+"/bonus";
        Map<String, String> header;
        JSONObject json_body =new JSONObject();
        try {
            header = get_credential_header(credential);
            json_body.put("promocode",promo_code);
        } catch (Exception e) {
            Log.d("UsernameEncoded","Exception generated - generic error");
            //just to call generic error handling
            handler.on_error();
            FabricManager.register_event_with_login_required(credential.username,
                    FabricManager.Event_With_login_required.ADD_BONUS
                    , FabricManager.Event_With_login_required_STATUS.PASSWORD_OR_EMAIL_EXCEPTION);
            return;
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,json_body,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("ADD_BN_CALL_RESP","Resp : "+response);

                        try {
                            JSONObject resp = new JSONObject(response.getString(BODY));
                            int status = resp.getInt(STATUS);
                            // Any inner status other than 200 is a generic error here, including
                            // 400 or 410 if they arrive inside the body rather than as HTTP
                            // statuses.
                            if (status != ADD_BONUS_OK_STATUS_CODE) {
                                handler.on_error();
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.ADD_BONUS
                                        , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                            } else {
                                handler.on_success();
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.ADD_BONUS
                                        , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                            }
                        } catch (Exception exc) {
                            handler.on_error();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.ADD_BONUS
                                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                        }
                    }

                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Only a real HTTP response is inspected. An error without one, such as a
                        // timeout, is reported as a network error like any unknown status.
                        if (error != null && error.networkResponse != null){
                            switch (error.networkResponse.statusCode){
                                case ADD_BONUS_NOT_EXITS_STATUS_CODE:
                                    handler.on_wrong_code();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.ADD_BONUS
                                            , FabricManager.Event_With_login_required_STATUS.INVALID_BONUS_CODE);
                                    break;

                                case ADD_BONUS_ALREADY_INSERTED_STATUS_CODE:
                                    //already inserted
                                    handler.on_already_inserted();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.ADD_BONUS
                                            , FabricManager.Event_With_login_required_STATUS.ALREADY_INSERTED);
                                    break;

                                default:
                                    handler.on_network_error();
                                    FabricManager.register_event_with_login_required(credential.username,
                                            FabricManager.Event_With_login_required.ADD_BONUS
                                            , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
                                    break;
                            }
                        }
                        else {
                            handler.on_network_error();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.ADD_BONUS
                                    , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
                        }

                    }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }
        };

        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(jsonObjReq);
    }

    public static abstract class Change_Password_Handler{
        /**
         * on_success receives the new password that was sent. on_invalid_parameters fires on a
         * non-200 inner status and on_old_password_wrong on an HTTP 403. No path in changePassword
         * calls on_network_error.
         */
        public abstract void on_success(String new_password);

        public abstract void on_network_error();

        public abstract void on_error();

        public abstract void on_invalid_parameters();

        public abstract void on_old_password_wrong();


    }
    protected void changePassword(Context ctx,String old_password,String new_password,final Change_Password_Handler handler, final Credential credential){
        // POSTs old_password and password to /users/reset-password, authenticated with the current
        // credential headers.
        String url = get_url()+"/users/reset-password";
        Map<String,String> header;
        JSONObject json_body = new JSONObject();
        try {
            header = get_credential_header(credential);
            json_body.put("old_password",old_password);
            json_body.put("password",new_password);
        } catch (Exception e) {
            Log.d("UsernameEncoded","Exception generated - generic error");
            //just to call generic error handling
            handler.on_error();
            FabricManager.register_event_with_login_required(credential.username,
                    FabricManager.Event_With_login_required.CHANGE_PASSWORD
                    , FabricManager.Event_With_login_required_STATUS.PASSWORD_OR_EMAIL_EXCEPTION);
            return;
        }

        // Null passwords stop the call here, after the headers and body were built, so nothing is
        // queued and the body is discarded.
        if (old_password == null || new_password == null){
            handler.on_error();
            FabricManager.register_event_with_login_required(credential.username,
                    FabricManager.Event_With_login_required.CHANGE_PASSWORD
                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
            return;
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url,
                json_body,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Any inner status other than 200 is reported as invalid parameters,
                            // without looking at data.
                            if (new JSONObject(response.getString(BODY)).getInt(STATUS) != 200) {
                                handler.on_invalid_parameters();
                                FabricManager.register_event_with_login_required(credential.username,
                                        FabricManager.Event_With_login_required.CHANGE_PASSWORD
                                        , FabricManager.Event_With_login_required_STATUS.INVALID_PARAMETERS);
                                return;
                            }
                        } catch (Exception exc) {
                            handler.on_error();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.CHANGE_PASSWORD
                                    , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                            return;
                        }
                        // Reached only when the inner status was 200. The new password is handed
                        // back so the caller can store it in place of the old one.
                        handler.on_success(new_password);
                        FabricManager.register_event_with_login_required(credential.username,
                                FabricManager.Event_With_login_required.CHANGE_PASSWORD
                                , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // HTTP 403 means the old password was rejected. Every other failure, including no
                // response at all, is reported through on_error rather than as a network error.
                if (error!=null && error.networkResponse != null &&  error.networkResponse.statusCode == 403){
                    handler.on_old_password_wrong();
                    FabricManager.register_event_with_login_required(credential.username,
                            FabricManager.Event_With_login_required.CHANGE_PASSWORD
                            , FabricManager.Event_With_login_required_STATUS.OLD_PASSWORD_WRONG);
                }
                else{
                    handler.on_error();
                    FabricManager.register_event_with_login_required(credential.username,
                            FabricManager.Event_With_login_required.CHANGE_PASSWORD
                            , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                }

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }
        };

        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(jsObjRequest);
    }

    /*
                                     MANAGING USER CALL
                                 #########################
                              */
    public static abstract class Update_profile_info_handler{
        /**
         * on_success fires on an inner 200, and on_wrong_parameters on any other inner status.
         * on_error covers a missing status, a parse failure or an unusable credential.
         */
        public abstract void on_success();

        public abstract void on_wrong_parameters();

        public abstract void on_network_error();

        public abstract void on_error();
    }

    /**
     * Update call to the server.
     * @param ctx
     * @param js_user: User info to be send to the server
     * @param handler: callack manager
     * @param credential
     */
    protected void update_info(Context ctx, JSONObject js_user,
                               final Update_profile_info_handler handler, final  Credential credential){
        // Sends the caller's js_user object unchanged as the PUT body to /users; nothing here
        // builds or checks its contents.
        Log.d("UPDATE_USER_INFO","Difference json: "+js_user);
        String url = get_url()+"/users";
        Map<String,String> header;
        try {
            header = get_credential_header(credential);
        } catch (Exception e) {
            Log.d("UsernameEncoded","Exception generated - generic error");
            //just to call generic error handling
            handler.on_error();
            FabricManager.register_event_with_login_required(credential.username,
                    FabricManager.Event_With_login_required.UPDATE_INFO
                    , FabricManager.Event_With_login_required_STATUS.PASSWORD_OR_EMAIL_EXCEPTION);
            return;
        }


        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT, url
                , js_user , new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d("UPDATE_USER_INFO","Response: "+response);
                    JSONObject resp_body = new JSONObject(response.getString(BODY));
                    if (response == null || response.isNull(BODY) || resp_body.isNull(STATUS)){
                        handler.on_error();
                        FabricManager.register_event_with_login_required(credential.username,
                                FabricManager.Event_With_login_required.UPDATE_INFO
                                , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                    }
                    else{
                        // Any status other than 200 is read as rejected parameters, so this call
                        // never reports no communication or a disabled user.
                        int status = resp_body.getInt(STATUS);
                        if (status != 200){
                            handler.on_wrong_parameters();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.UPDATE_INFO
                                    , FabricManager.Event_With_login_required_STATUS.INVALID_PARAMETERS);
                        }
                        else{
                            handler.on_success();
                            FabricManager.register_event_with_login_required(credential.username,
                                    FabricManager.Event_With_login_required.UPDATE_INFO
                                    , FabricManager.Event_With_login_required_STATUS.SUCCESS);
                        }
                    }
                }catch(Exception exc) {
                    handler.on_error();
                    exc.printStackTrace();
                    FabricManager.register_event_with_login_required(credential.username,
                            FabricManager.Event_With_login_required.UPDATE_INFO
                            , FabricManager.Event_With_login_required_STATUS.GENERIC_ERROR);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("UPDATE_USER_INFO","network error");
                handler.on_network_error();
                FabricManager.register_event_with_login_required(credential.username,
                        FabricManager.Event_With_login_required.UPDATE_INFO
                        , FabricManager.Event_With_login_required_STATUS.NETWORK_ERROR);
            }
        }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }

        };

        VolleyRequestQueueManager.getInstance(ctx).getRequestQueue().add(jsObjRequest);
    }

    /*
                                        UTILITI MANAGING
                                    ##########################
                                 */
    /*
     *  Polls the current rent info once per second until the server reports the state expected
     *  after the action, keeping the app in sync with the scooter. Gives up after 50 attempts.
     *  */
    private void synchronous_wizard(final Action action, final int attemptNumber, final String motorbikePlate,
                                    final Credential credential, final Context ctx, final Synchronous_Wizard_Handler handler) {

        // Attempts are counted from 0, and each poll that does not settle schedules the next one
        // with newAttemptNumber. The entry check fails only once attemptNumber exceeds 50, so at
        // most 51 polls run (attempts 0 to 50), one second apart. On the last one, an error
        // callback reports the failure itself instead of retrying.
        int MAX_ATTEMPT_NUMBER = 50;
        final int newAttemptNumber = attemptNumber + 1;
        // too many attempts: report the synchronization as failed
        if (attemptNumber > MAX_ATTEMPT_NUMBER) {
            handler.failed();
            return;
        }

        // OPEN_TRUNK needs no confirmation, so success fires at once without any poll and without
        // using the attempt counter.
        if (action == Action.OPEN_TRUNK) {
            handler.success();
            return;
        }

        get_current_info_rent(ctx, new Get_Rent_Info_Handler() {

            @Override
            public void on_success(Rent rent) {
                switch (action) {
                    // For OPEN, any existing current rent confirms the ride started, whatever its
                    // state. A missing rent is handled in on_rent_not_exits and polled again.
                    case OPEN:
                        handler.success();
                        break;

                    case CLOSE:
                        // the close is confirmed only when the rent no longer exists
                        if (rent.isTrunk_fail_lock()) {
                            // A rent that still exists but has the trunk lock failure flag ends
                            // polling at once. The close then reports the open trunk instead of
                            // waiting for the rent to disappear.
                            handler.trunk_fail_lock();
                            return;
                        }
                         {
                            // The bare block runs whenever the trunk check did not return,
                            // scheduling the next poll while the rent still exists.
                            retry_sync_call_helper(action, newAttemptNumber, motorbikePlate,
                                    credential, ctx,
                                    handler);
                        }
                        break;

                    case PARK:
                        // For PARK, the trunk flag is checked before the parking state, so a
                        // parked rent with a trunk that failed to lock reports trunk_fail_lock,
                        // not success.
                        if (rent.isTrunk_fail_lock()){
                            handler.trunk_fail_lock();
                            return;
                        }

                        if (rent.isParking()) {
                            handler.success();
                        } else {
                            retry_sync_call_helper(action, newAttemptNumber, motorbikePlate,
                                    credential, ctx,
                                    handler);
                        }
                        break;

                    case UNPARK:
                        // UNPARK confirms as soon as the rent stops reporting parking; the trunk
                        // flag is never checked for this action.
                        if (!rent.isParking()) {
                            handler.success();
                        } else {
                            // we try again
                            retry_sync_call_helper(action, newAttemptNumber, motorbikePlate,
                                    credential, ctx,
                                    handler);
                        }
                        break;
                }
            }

            @Override
            public void on_error() {
                // For example, at attempt 50 a failing poll reports error here. At attempt 49 the
                // same failure schedules attempt 50 one second later.
                if (attemptNumber + 1 > MAX_ATTEMPT_NUMBER) {
                    handler.error();
                } else {
                    retry_sync_call_helper(action, newAttemptNumber, motorbikePlate, credential, ctx, handler);
                }

            }

            @Override
            public void on_network_error() {
                if (attemptNumber + 1 > MAX_ATTEMPT_NUMBER) {
                    handler.network_error();
                } else {
                    retry_sync_call_helper(action, newAttemptNumber, motorbikePlate, credential, ctx, handler);
                }
            }

            @Override
            public void no_communication_with_cup() {
                if (attemptNumber + 1 > MAX_ATTEMPT_NUMBER) {
                    handler.not_communicating();
                } else {
                    retry_sync_call_helper(action, newAttemptNumber, motorbikePlate, credential, ctx, handler);
                }
            }

            @Override
            public void on_rent_not_exits() {

                // For CLOSE, the absence of a rent is the confirmation. For every other action, no
                // rent means the server has not caught up, so polling continues until the last
                // attempt, which then reports error.
                if (Action.CLOSE == action)
                    handler.success();
                else if (attemptNumber + 1 > MAX_ATTEMPT_NUMBER) {
                    handler.error();
                } else {
                    retry_sync_call_helper(action, newAttemptNumber, motorbikePlate, credential, ctx, handler
                    );
                }

            }
        },credential);
    }

    /**
     * Schedules the next poll one second later through a new android.os.Handler. A Handler created
     * this way binds to the calling thread's Looper and throws on a thread without one; the catch
     * below then polls again at once, without the pause.
     */
    private void retry_sync_call_helper(final Action action, final int attemptNumber, final String motorbikePlate,
                                        final Credential credential, final Context ctx, final Synchronous_Wizard_Handler handler) {
        try {
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // try again
                            synchronous_wizard(action, attemptNumber, motorbikePlate, credential, ctx, handler);
                        }
                    },
                    1000);

        } catch (Exception exc) {
            Log.d("SYNC_HELPER", "Thread sleep exception generated");
            // This path has no delay, so each retry from a thread without a Looper triggers a new
            // request immediately; it still stops after attempt 50 because the counter keeps
            // increasing.
            synchronous_wizard(action, attemptNumber, motorbikePlate, credential, ctx, handler);
        }
    }


    /*
                                    URL+UTILITY PRIVATE METHODS.
                                #########################
                             */
    private String get_url() {
        // The base address comes from the backend.url system property when it is set, otherwise
        // from a built-in default. Every endpoint path in this class starts with a slash and is
        // appended to it directly.
        return System.getProperty("backend.url", "https://api-gateway.backend.example");
    }
}
