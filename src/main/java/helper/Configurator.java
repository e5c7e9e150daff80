package helper;

/**
 * Switches read by the app. They are not final, so a test may flip them.
 */
public class Configurator {

    /** When false, the rent screens skip every request to the scooter and only move between screens. */
    public static boolean RENT_ENABLED = true;

    /** When true, a rent cannot be started on a scooter 1000 m or more away from the user. */
    public static boolean PROXIMITY_CHECK_ENABLED = true;

    /** When true, a reservation is sent only after the user confirms it in a dialog. */
    public static boolean SHOW_PRENOTATION_CONFIRMATION_DIALOG = true;

    /** When true, the bonus list leaves out bonuses whose end is already past. */
    public static boolean SHOW_ONLY_ACTIVE_BONUS = true;

    /** When true, the bonus total counts only bonuses whose end is not yet past. */
    public static boolean SUM_ONLY_ACTIVE_BONUS_IN_TOTAL_COUNT = true;
}
