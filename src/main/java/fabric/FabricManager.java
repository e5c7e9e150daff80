package fabric;

import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

/**
 * Sends the app's analytics events to Answers, one custom event per call, with the event, its
 * status and the user as attributes. Analytics failures are only logged, so they never reach the
 * caller.
 */
public class FabricManager {

    public enum LoginEvent {
        LOGIN,
        PRE_LOGIN,
        GUEST_ACCESS
    }

    public enum LoginEventStatus {
        SUCCESS,
        PERMISSION_DENIED,
        NETWORK_ERROR,
        GENERIC_ERROR,
        USER_DISABLED
    }

    public enum Event_With_login_required {
        GENERIC_ACTION,
        GET_INFO_SCOOTER,
        NEW_PRENOTATION,
        CANCEL_PRENOTATION,
        GET_PRENOTATIONS,
        GET_SINGLE_PRENOTATION_INFO,
        SCOOTER_CODE_INSERTED,
        FIRST_CALL_START_RIDE,
        OPEN_RACE,
        FIRST_CALL_END_RIDE,
        CLOSE_RACE,
        FIRST_CALL_PARK_RIDE,
        PARK_RACE,
        FIRST_CALL_UNPARK_RIDE,
        UNPARK_RACE,
        OPEN_TRUNK,
        GET_CURRENT_INFO_RENT,
        GET_RENT_HISTORY,
        GET_INVOCE,
        ADD_BIKE_DAMAGES,
        GET_BONUS,
        ADD_BONUS,
        CHANGE_PASSWORD,
        UPDATE_INFO,
        CHANGE_PROFILE_IMAGE
    }

    public enum Event_With_login_required_STATUS {
        SUCCESS,
        GENERIC_ERROR,
        NETWORK_ERROR,
        PASSWORD_OR_EMAIL_EXCEPTION,
        USER_DISABLED,
        NOT_COMMUNICATING_WITH_BIKE,
        SYNCRONOUS_FAILED,
        ALREADY_DONE,
        ALREADY_IN_USE,
        OUT_OF_ZONE,
        RENT_NOT_EXIST,
        TRUNK_OPEN,
        WRONG,
        SCOOTER_CODE_SUCCESS,
        SCOOTER_CODE_WRONG,
        SCOOTER_CODE_MAX_ATTEMPT_EXCEEDED,
        NO_DAMAGES_PRESENT,
        INVALID_BONUS_CODE,
        ALREADY_INSERTED,
        OLD_PASSWORD_WRONG,
        INVALID_PARAMETERS,
        TOO_BIG
    }

    public enum Event_Without_login_required {
        GETTING_ZONES,
        GET_SCOOTER_LIST,
        GET_UNIVERSITY_LIST,
        GET_NATION_LIST,
        FORGOT_PASSWORD,
        GAT_AUTORITY_LIST,
        REGISTER_ACTION
    }

    public enum Event_Without_login_required_STATUS {
        SUCCESS,
        GENERIC_ERROR,
        NETWORK_ERROR
    }

    /**
     * user is null for a guest access: the event is then sent without a user attribute.
     */
    public static void register_login_event(LoginEventStatus status, LoginEvent event, String user)
    {
        send("Login event", "Login event", event, status, user);
    }

    public static void register_event_with_login_required(String user, Event_With_login_required event, Event_With_login_required_STATUS status)
    {
        send("Event with login required", "Event", event, status, user);
    }

    public static void register_event_without_login_required(Event_Without_login_required event, Event_Without_login_required_STATUS status)
    {
        send("Event without login required", "Event", event, status, null);
    }

    /** One custom event with the event and its status, and the user unless it is null; label starts the log lines. */
    private static void send(String name, String label, Enum<?> event, Enum<?> status, String user)
    {
        try {
            CustomEvent customEvent = new CustomEvent(name)
                    .putCustomAttribute("event", event.name())
                    .putCustomAttribute("status", status.name());
            if (user != null) customEvent.putCustomAttribute("user", user);
            Answers.getInstance().logCustom(customEvent);
            Log.d("Fabric", label + " registered: " + event.name() + " - " + status.name());
        }
        catch (Exception ex)
        {
            Log.d("Fabric", label + " excp: " + ex.getMessage());
        }
    }

    /**
     * Sends how long starting a rent took, both as readable text and in seconds.
     */
    public static void register_start_rent_time(String time_passed, int time_passed_in_seconds)
    {
        try {
            Answers.getInstance().logCustom(new CustomEvent("Start rent time")
                    .putCustomAttribute("time", time_passed)
                    .putCustomAttribute("seconds", time_passed_in_seconds));
            Log.d("Fabric", "Start rent time registered: " + time_passed);
        }
        catch (Exception ex)
        {
            Log.d("Fabric", "Start rent time excp: " + ex.getMessage());
        }
    }
}
