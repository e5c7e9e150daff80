/*
 * Receives each poll reply for Rent_In_Progress_Activity. On success it stores the rent and
 * re-checks parking; every outcome then calls continue_download_helper, so polling goes on until
 * the screen is hidden.
 */
package it.rendadex.android.start_rent;

import helper.currentSession.Nominal_Backend_Manager;

import it.rendadex.android.start_rent.RentManager.RentManager;

import rendadex.entities.Rent;

class Rent_Info_Continuation_Handler extends Nominal_Backend_Manager.Get_Rent_Info_Handler {

    final Rent_In_Progress_Activity rent_activity;
    Rent_Info_Continuation_Handler(Rent_In_Progress_Activity rent_in_progress_activity) {
        rent_activity = rent_in_progress_activity;
    }

    @Override
    public void on_success(Rent rent) {
        // Stored first so determinates_parking_dialog reads the new parking state.
        RentManager.getShared().setCurrent_rent(rent);
        rent_activity.determinates_parking_dialog();
        rent_activity.continue_download_helper();
    }

    @Override
    public void on_error() {
        rent_activity.continue_download_helper();
    }

    @Override
    public void on_network_error() {
        rent_activity.continue_download_helper();
    }

    @Override
    public void no_communication_with_cup() {
        rent_activity.continue_download_helper();
    }

    @Override
    public void on_rent_not_exits() {
        rent_activity.continue_download_helper();
    }

}
