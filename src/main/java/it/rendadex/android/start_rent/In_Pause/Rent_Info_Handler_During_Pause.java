/*
 * Receives each reply of the pause screen's server sync. A fresh rent is stored in RentManager
 * and, if it is no longer parking, the activity is sent back to the rent screen. Every outcome
 * then asks the activity to schedule the next request, so the loop stops only through the
 * activity's own checks.
 */
package it.rendadex.android.start_rent.In_Pause;

import helper.currentSession.Nominal_Backend_Manager;

import it.rendadex.android.start_rent.RentManager.RentManager;

import rendadex.entities.Rent;

class Rent_Info_Handler_During_Pause extends  Nominal_Backend_Manager.Get_Rent_Info_Handler {


    final In_Pause_Activity activity;
    Rent_Info_Handler_During_Pause(In_Pause_Activity currentAct) {
        this.activity = currentAct;
    }


    @Override
    public void on_success(Rent r) {
        RentManager.getShared().setCurrent_rent(r);
        if(!r.isParking()) {
            activity.back_to_on_rent();
        }
        activity.continue_download_helper();
        return;
    }

    @Override
    public void on_error() {
        activity.continue_download_helper();
        return;
    }

    @Override
    public void on_network_error() {
        activity.continue_download_helper();
        return;
    }

    @Override
    public void no_communication_with_cup() {
        activity.continue_download_helper();
        return;
    }

    @Override
    public void on_rent_not_exits() {
        activity.continue_download_helper();
        return;
    }
}
