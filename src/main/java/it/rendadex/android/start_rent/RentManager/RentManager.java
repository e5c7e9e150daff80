package it.rendadex.android.start_rent.RentManager;

import rendadex.entities.Motorbike;
import rendadex.entities.Rent;

public class RentManager {
    private static RentManager shared;

    public static void setShared(RentManager shared) {
        RentManager.shared = shared;
    }

    /**
     * Plate of the motorbike the user is starting a new rent on.
     */
    private String plate_of_rent_target;


    private Motorbike motorbike;
    private Rent current_rent;
    public PAUSE_RENT_STATUS current_status = PAUSE_RENT_STATUS.NONE;

    public String getPlate_of_rent_target() {
        return plate_of_rent_target;
    }

    public void setPlate_of_rent_target(String plate_of_rent_target) {
        this.plate_of_rent_target = plate_of_rent_target;
    }



    public Rent getCurrent_rent() {
        return current_rent;
    }


    public void setCurrent_rent(Rent current_rent) {
        this.current_rent = current_rent;
    }

    public Motorbike getMotorbike() {
        return motorbike;
    }

    public void setMotorbike(Motorbike motorbike) {
        this.motorbike = motorbike;
    }

    public static RentManager getShared() {
        if (shared == null)
            shared = new RentManager();

        return shared;
    }


    private RentManager() {

    }

    /**
     * Sets all properties to their default value.
     */
    public void close_rent() {
        current_rent = null;
        plate_of_rent_target = null;
        motorbike = null;
    }

    /**
     *
     * @return true iff the motorbike and the current_rent != null.
     * This means that : if is_rent_active() == true the app can "know" all bike info and rent info.
     */
    public Boolean is_rent_active() {

        if (current_rent != null && motorbike != null) {
            return true;
        } else
            return false;
    }

    /**
     *
     * @return true iff the motorbike.isParking == true.
     * i.e. The motorbike that is in use is in pause mode
     * @throws No_rent_in_progress_Exception whether is_rent_active() == false
     */

    public Boolean is_rent_in_pause() throws No_rent_in_progress_Exception {

        if(current_rent == null || motorbike == null) {
            current_rent = null;
            motorbike = null;
            throw new No_rent_in_progress_Exception();
        }

        return motorbike.isParking();
    }


    public enum PAUSE_RENT_STATUS {JUST_RENT, JUST_PAUSE, NONE}



}
