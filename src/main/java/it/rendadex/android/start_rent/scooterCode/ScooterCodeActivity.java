/*
 * Asks the user to confirm the bike for a new rent by tapping the one button, of three, that shows
 * the bike's label. On resume it prunes stale wrong attempts and hides the buttons. It then
 * downloads the bike for the plate held in RentManager and fills the buttons with the label and
 * two random decoys in shuffled order. Each tap is gated by ScooterDB: two recent wrong attempts
 * for the same user and plate block further taps, a wrong tap is recorded there, and a right one
 * moves on to InserPinActivity. Cancelling clears RentManager and returns to the home map.
 */
package it.rendadex.android.start_rent.scooterCode;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fabric.FabricManager;

import helper.AlertManager;
import helper.CallDialog;
import helper.LoaderManager;
import helper.RedoDialog;
import helper.TImeHelper;
import helper.currentSession.CurrentUsage;
import helper.currentSession.Nominal_Backend_Manager;
import helper.currentSession.User_not_logged_Exception;

import it.rendadex.android.R;
import it.rendadex.android.menu.MenuManager;
import it.rendadex.android.start_rent.Analytics.Analytics;
import it.rendadex.android.start_rent.InserPinActivity;
import it.rendadex.android.start_rent.RentManager.RentManager;

import java.util.ArrayList;
import java.util.Random;

import rendadex.entities.LoggedUser;
import rendadex.entities.Motorbike;

public class ScooterCodeActivity extends AppCompatActivity {


    /**
     * Three choice buttons, filled in list order from scooter_code_to_tap; they stay invisible
     * until that list is built.
     */
    Button code1_btn;
    Button code2_btn;
    Button code3_btn;
    TextView plateTX;

    /**
     * Bike returned by the last successful download; null until then and reset on every resume.
     */
    Motorbike bike_selected;
    /**
     * The three choices in the order shown on code1_btn, code2_btn and code3_btn, so a button's
     * index selects its entry; exactly one entry is marked correct.
     */
    private ArrayList<ScooterCode> scooter_code_to_tap;



    /**
     * Only binds views here; the data load runs in onResume, so it is repeated each time the
     * screen comes back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scooter_code);
        setupUI();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only CallDialog's call permission request code is handled; when the first result is
        // granted, the call is opened through CallDialog.show_call.
        switch (requestCode) {
            // call phone permission request
            case CallDialog.CALL_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    CallDialog.show_call(this);



                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Codes are cleared before the download starts, so buttons from an earlier bike can't be
        // tapped while the new data loads.
        optimizeDB();
        Analytics.start_rent_start();
        clear_all_codes();
        download_scooter_info();


    }

    /**
     * Deletes wrong attempts that are 20 minutes or older; any exception is swallowed, so a
     * database problem never stops the screen from loading.
     */
    private void optimizeDB() {
        try {
            new ScooterDB(this).deleteAllOlderElements();
        } catch (Exception e) {

        }
    }

    /**
     * Returns the screen to its pre-download state: buttons hidden, no bike and no choices.
     */
    private void clear_all_codes(){

        code1_btn.setVisibility(View.INVISIBLE);
        code2_btn.setVisibility(View.INVISIBLE);
        code3_btn.setVisibility(View.INVISIBLE);

        bike_selected = null;
        scooter_code_to_tap = null;

    }


    /**
     * Shows a loader and fetches the bike for the RentManager plate; on success the bike is stored
     * and the buttons are built. Each failure callback closes the loader and shows a redo dialog
     * whose repeat button calls this method again, so retries go on as long as the user asks.
     */
    private void download_scooter_info(){

        try {

            LoaderManager.showLoadingDialog(this,this.getResources().getString(R.string.waiting_title),this.getResources().getString(R.string.check_scooter_code_msg));
            // Captured because inside the anonymous handler this refers to the handler, not the
            // activity.
            final Context currentCTX = this;
            CurrentUsage.getShared().get_motorbike_info(this, RentManager.getShared().getPlate_of_rent_target(), new Nominal_Backend_Manager.Information_Bike_Info_Handler() {
                @Override
                public void succes(Motorbike bike) {

                    LoaderManager.dismissLoadingDialog();
                    ScooterCodeActivity.this.bike_selected = bike;
                    setup_scooter_code_array_and_dosplay_info();

                }

                @Override
                public void network_error() {

                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(currentCTX,currentCTX.getResources().getString(R.string.redo_msg_network_error),new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {

                            download_scooter_info();

                        }
                    },false);


                }

                @Override
                public void generic_error() {

                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(currentCTX,currentCTX.getResources().getString(R.string.redo_msg_generic_error),new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {

                            download_scooter_info();

                        }
                    },false);


                }

                @Override
                public void no_communication_with_cup() {

                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(currentCTX,currentCTX.getResources().getString(R.string.not_communicating_with_cup),new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {

                            download_scooter_info();

                        }
                    },false);


                }
            });
        }

        catch (User_not_logged_Exception exception) {

            // Without a logged user the rent can't continue, so the loader is closed and the user
            // is sent back to login.
            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(this,this.getResources().getString(R.string.user_not_logged));
            MenuManager.back_login(this);


        }



    }

    private void setupUI() {
        plateTX = findViewById(R.id.plate_scooter_pintx);

        plateTX.setText(RentManager.getShared().getPlate_of_rent_target());

        code1_btn = findViewById(R.id.cod1Btn);
        code2_btn = findViewById(R.id.cod2Btn);
        code3_btn = findViewById(R.id.cod3Btn);


    }

    /**
     * Variant that downloads the bike again and compares the given text with its label. A match
     * logs success and opens the pin screen, and a mismatch shows the wrong-code alert. It neither
     * consults nor updates ScooterDB. Each redo dialog retries with the same code.
     */
    private void checkCode(final String code) {


        try {

            LoaderManager.showLoadingDialog(this,this.getResources().getString(R.string.waiting_title),this.getResources().getString(R.string.check_scooter_code_msg));
            final Context currentCTX = this;
            CurrentUsage.getShared().get_motorbike_info(ScooterCodeActivity.this,  RentManager.getShared().getPlate_of_rent_target(), new Nominal_Backend_Manager.Information_Bike_Info_Handler() {
                @Override
                public void succes(Motorbike motorbike) {

                    Log.d("Correct_SCOOTER_CODE",motorbike.getLabel());

                    if (code.equals(motorbike.getLabel())) {

                        LoaderManager.dismissLoadingDialog();

                        try {
                            // Analytics failures are swallowed, so they cannot stop the move to
                            // the pin screen.
                            FabricManager.register_event_with_login_required(CurrentUsage.getShared().get_logged_user_().getEmail(), FabricManager.Event_With_login_required.SCOOTER_CODE_INSERTED, FabricManager.Event_With_login_required_STATUS.SUCCESS);
                        } catch (Exception e) {

                        }

                        // Go to next activity
                        startPinActivity();

                    }

                    else {

                        LoaderManager.dismissLoadingDialog();

                        AlertManager.show_short_alert(currentCTX, currentCTX.getResources().getString(R.string.wrong_scooter_code));

                        try {
                            FabricManager.register_event_with_login_required(CurrentUsage.getShared().get_logged_user_().getEmail(), FabricManager.Event_With_login_required.SCOOTER_CODE_INSERTED, FabricManager.Event_With_login_required_STATUS.WRONG);
                        } catch (Exception e) {

                        }
                    }
                }

                @Override
                public void network_error() {

                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(currentCTX,currentCTX.getResources().getString(R.string.redo_msg_network_error),new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {

                            checkCode(code);

                        }
                    },true);




                }

                @Override
                public void generic_error() {

                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(currentCTX,currentCTX.getResources().getString(R.string.redo_msg_generic_error),new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {

                            checkCode(code);

                        }
                    },true);




                }

                @Override
                public void no_communication_with_cup() {

                    LoaderManager.dismissLoadingDialog();
                    RedoDialog.show_redo_dialog(currentCTX,currentCTX.getResources().getString(R.string.not_communicating_with_cup),new RedoDialog.Redo_Handler() {
                        @Override
                        public void repeat_button_clicked() {

                            checkCode(code);

                        }
                    },true);


                }
            });
        }

        catch (User_not_logged_Exception exception) {

            LoaderManager.dismissLoadingDialog();
            AlertManager.show_short_alert(this,this.getResources().getString(R.string.user_not_logged));
            MenuManager.back_login(this);


        }


    }

    /**
     * Finishing removes this activity from the back stack, so going back from the pin screen does
     * not return to code selection.
     */
    private void startPinActivity() {
        Context ctx = ScooterCodeActivity.this;
        Intent intent = new Intent(ctx, InserPinActivity.class);
        ctx.startActivity(intent);
        this.finish();
    }


    /**
     * Builds the three choices from the label parsed as an int, so the label must be a decimal
     * integer. The two decoys are drawn from 1 to 150 and differ from the label and from each
     * other. If no bike is stored yet, the download starts again instead.
     */
    private void setup_scooter_code_array_and_dosplay_info(){

        if(bike_selected != null){

            scooter_code_to_tap = new ArrayList<>();
            ScooterCode exact_number = new ScooterCode(true,Integer.valueOf(bike_selected.getLabel()));
            // Forbidding the exact number keeps the first decoy from repeating the answer.
            int tmp = generate_random_number(new int[]{exact_number.number},1,150);
            ScooterCode half_1 = new ScooterCode(false,tmp);

            // The second decoy must differ from both the answer and the first decoy, so the three
            // buttons show distinct numbers.
            tmp = generate_random_number(new int[]{exact_number.number,half_1.number},1,150);
            ScooterCode half_2 = new ScooterCode(false, tmp);

            // create array exact,half,half
            ArrayList<ScooterCode> tmp_arrray = new ArrayList<>();

            tmp_arrray.add(exact_number);
            tmp_arrray.add(half_1);
            tmp_arrray.add(half_2);

            //random order
            int randorm_number = generate_random_number(new int[]{},0,2);
            // Shuffles by drawing without replacement: an index in 0..2 picks the first button, an
            // index in 0..1 picks the second from what is left, and the remaining entry goes
            // third. Example: draws 2 then 0 on [exact, half_1, half_2] give half_2, exact,
            // half_1.
            scooter_code_to_tap.add(tmp_arrray.get(randorm_number));
            tmp_arrray.remove(randorm_number);

            randorm_number = generate_random_number(new int[]{},0,1);
            scooter_code_to_tap.add(tmp_arrray.get(randorm_number));
            tmp_arrray.remove(randorm_number);

            //add last code
            for (ScooterCode s : tmp_arrray) {
                scooter_code_to_tap.add(s);
            }

            // Button texts follow list order, matching the indexes 0, 1 and 2 that the click
            // handlers pass.
            code1_btn.setText(String.valueOf(scooter_code_to_tap.get(0).number));
            code2_btn.setText(String.valueOf(scooter_code_to_tap.get(1).number));
            code3_btn.setText(String.valueOf(scooter_code_to_tap.get(2).number));

            // The buttons become visible only now, so taps can't reach the click handlers before
            // bike_selected and the list are set.
            code1_btn.setVisibility(View.VISIBLE);
            code2_btn.setVisibility(View.VISIBLE);
            code3_btn.setVisibility(View.VISIBLE);

        }

        else
            // no bike info yet: download it again
            download_scooter_info();

    }


    /**
     * Returns a uniform value in [min, max] that is not in forbidden_numbers, drawing again
     * recursively on a hit. nextInt(max - min + 1) yields 0..max-min, so min 1 and max 150 give
     * nextInt(150) + 1, which is 1..150. An empty forbidden array accepts the first draw.
     */
    private int generate_random_number(int[] forbidden_numbers, int min, int max){

        Random r = new Random();
        int tmp = r.nextInt((max - min) + 1) + min;

        if(tmp > max)
            tmp = max;
        else if(tmp < min)
            tmp = min;


        for(int i=0;i<forbidden_numbers.length;i++){
            if(forbidden_numbers[i] == tmp){
                return generate_random_number(forbidden_numbers,min,max);
            }
        }

        return tmp;
    }


    //CALL
    public void callButtonAction(View v) {

        CallDialog.show_call_dialog(this);

    }

    public void cancel_action(View view) {


        // Clears the rent, the target plate and the motorbike held by RentManager before leaving
        // for the home map, so the half-started rent does not survive.
        RentManager.getShared().close_rent();
        MenuManager.home_map(this);


    }

    //Check Code

    public void btn1_click(View view) {

        // Each button passes its own position in scooter_code_to_tap.
        checkCode(0);

    }


    public void btn2_click(View view) {

       checkCode(1);

    }

    public void btn3_click(View view) {

       checkCode(2);

    }


    /**
     * Checks the rate limit before judging the tap. Without a logged user it goes back to login.
     * When ScooterDB reports two or more recent wrong attempts for this user and bike plate, it
     * alerts, logs the block and stops without looking at the choice.
     */
    private void checkCode(int index){

        LoggedUser user;
        try {
            user = CurrentUsage.getShared().get_logged_user_();
        }

        catch (Exception e) {

            //errore
            AlertManager.show_short_alert(this,this.getResources().getString(R.string.user_not_logged));
            MenuManager.back_login(this);
            return;
        }

        ScooterDB db = new ScooterDB(this);
        // The limit is keyed on the user's email and the downloaded bike's plate, and is checked
        // against the current timestamp.
        boolean can_enter_code = db.can_start_rent(user.getEmail(),bike_selected.getPlate(), TImeHelper.get_prenotation_unix_timestamp_seconds());

        // too many wrong attempts in the recent time window
        if(can_enter_code == false ){
            AlertManager.show_short_alert(this,this.getResources().getString(R.string.max_scooter_code_tap_wrong));
            FabricManager.register_event_with_login_required(user.getEmail(), FabricManager.Event_With_login_required.SCOOTER_CODE_INSERTED, FabricManager.Event_With_login_required_STATUS.SCOOTER_CODE_MAX_ATTEMPT_EXCEEDED);
            return;
        }

        check_code_given_index(index, db , user);




    }

    /**
     * A correct choice logs success and opens the pin screen; a wrong one alerts, logs, and stores
     * a WrongAttempt so the next can_start_rent call counts it.
     */
    private void check_code_given_index(int index , ScooterDB db , LoggedUser user){

        if(scooter_code_to_tap.get(index).is_correct)
        {
            try {

                LoggedUser current_user = CurrentUsage.getShared().get_logged_user_();
                FabricManager.register_event_with_login_required(current_user.getEmail(), FabricManager.Event_With_login_required.SCOOTER_CODE_INSERTED, FabricManager.Event_With_login_required_STATUS.SCOOTER_CODE_SUCCESS);

            } catch (Exception e) {

            }

            // Go to next activity
            startPinActivity();

        }

        else {
            AlertManager.show_short_alert(this,this.getResources().getString(R.string.wrong_scooter_code));

            try {
                LoggedUser current_user = CurrentUsage.getShared().get_logged_user_();
                FabricManager.register_event_with_login_required(current_user.getEmail(), FabricManager.Event_With_login_required.SCOOTER_CODE_INSERTED, FabricManager.Event_With_login_required_STATUS.SCOOTER_CODE_WRONG);

                // The id -1 is not written, because insert_new_attempt stores only plate, email
                // and timestamp and SQLite assigns the id. The insert sits in the same try after
                // the user lookup and the analytics call, so if either throws, no attempt is
                // recorded.
                if(db != null){
                    // add wrong attempt
                    db.insert_new_attempt(new WrongAttempt(-1,user.getEmail(),bike_selected.getPlate(), TImeHelper.get_prenotation_unix_timestamp_seconds()));


                }

            } catch (Exception e) {

            }
        }

    }


    /**
     * One choice: the number shown on a button and whether it is the bike's label.
     */
    private class ScooterCode{

        public ScooterCode(boolean is_correct, int number) {
            this.is_correct = is_correct;
            this.number = number;
        }

        public boolean is_correct;
        public int number;
    }
}
