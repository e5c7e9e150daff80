/*
 * SQLite store of wrong code taps, one row per attempt with plate, email and timestamp, which
 * ScooterCodeActivity uses as a rate limit. The activity prunes rows 20 minutes or older on
 * resume, asks can_start_rent before each tap, and inserts a row after each wrong tap. All reads
 * go through read_all_row and parseCursor, which turn rows into WrongAttempt objects. At version
 * 1, an upgrade drops and recreates the table, losing the stored attempts.
 */
package it.rendadex.android.start_rent.scooterCode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import helper.TImeHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class ScooterDB extends SQLiteOpenHelper {


    /**
     * id is declared INTEGER and is the primary key, so SQLite uses it as the row id and fills it
     * in when an insert leaves it out.
     */
    private final String createDBQuery =  "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ( "+ID_COLUMN+" INTEGER, "+PLATE_COLUMN+" VARCHAR(45) NOT NULL , "+EMAIL_COLUMN+" VARCHAR(90) NOT NULL ,  "+TIMESTAMP_COLUMN+" INT NOT NULL , PRIMARY KEY ("+ID_COLUMN+"))" ;
    private final String dropTableQuery = "DROP TABLE IF EXISTS "+TABLE_NAME;
    private final String deleteAllRows = "DELETE FROM "+TABLE_NAME +" WHERE 1 = 1";
    /**
     * Selection for plate, then email; the argument array must keep that order, as
     * read_all_row_plate_email does.
     */
    private final String selet_query_email_plate = PLATE_COLUMN + " = ? AND " + EMAIL_COLUMN + " =  ?";

    public final static String DATABASE_NAME = "WSCDB";
    public final static String TABLE_NAME = "WrongScooterCodeTable";
    public static final String ID_COLUMN = "id";
    public static final String PLATE_COLUMN = "plate";
    public static final String EMAIL_COLUMN = "email";
    public static final String TIMESTAMP_COLUMN = "timestamp";



    public final static int DATABASE_VERSION = 1;

    public ScooterDB(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createDBQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(dropTableQuery);
        onCreate(db);
    }

    //insert
    public void insert_new_attempt(WrongAttempt attempt){

        // A null attempt is ignored and nothing is written.
        if(attempt == null){
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put(PLATE_COLUMN, attempt.plate);
        value.put(EMAIL_COLUMN, attempt.email);
        value.put(TIMESTAMP_COLUMN, attempt.timestamp);

        db.insert(TABLE_NAME, null, value);

        return ;
    }

    //select
    public ArrayList<WrongAttempt> read_all_row()
    {
        return (read_all_row(null,null));

    }

    /**
     * A null selection and null arguments return every row; parseCursor turns the cursor into
     * objects and closes it.
     */
    public ArrayList<WrongAttempt> read_all_row(String selection , String[] arg)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{ID_COLUMN, PLATE_COLUMN, EMAIL_COLUMN, TIMESTAMP_COLUMN},selection, arg, null, null,null);

        return parseCursor(cursor);

    }


    public ArrayList<WrongAttempt> read_all_row_plate_email(String plate,String email)
    {
        return (read_all_row(selet_query_email_plate , new String[]{plate, email}));

    }

    /**
     * Reads the columns by name for each row and closes any non-null cursor; a null or empty
     * cursor yields an empty list rather than null.
     */
    private ArrayList<WrongAttempt> parseCursor(Cursor cursor) {

        ArrayList<WrongAttempt> result = new ArrayList<>();

        if(cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndexOrThrow(ID_COLUMN);
                int id = cursor.getInt(index);

                index = cursor.getColumnIndexOrThrow(PLATE_COLUMN);
                String plate = cursor.getString(index);

                index = cursor.getColumnIndexOrThrow(EMAIL_COLUMN);
                String email = cursor.getString(index);

                index = cursor.getColumnIndexOrThrow(TIMESTAMP_COLUMN);
                int timestamp = cursor.getInt(index);

                result.add(new WrongAttempt(id,email,plate,timestamp));

            }
        }
        if(cursor != null) {
            cursor.close();
        }
        return result;

    }

    //delete

    public void deleteElements(int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        String deleteRows = " DELETE FROM "+TABLE_NAME+" WHERE "+ID_COLUMN+" = "+id;

        db.execSQL(deleteRows);
    }

    public void deleteALLElements() {
        SQLiteDatabase db = this.getWritableDatabase();

        String deleteRows = " DELETE FROM "+TABLE_NAME+" WHERE 1 = 1 ";

        db.execSQL(deleteRows);

        return;
    }

    /**
     * Removes each row whose age, as TImeHelper reports it against now, is 1200 seconds (20
     * minutes) or more; a row whose age computation throws is kept. A row aged exactly 1200
     * seconds is removed here, although can_start_rent still counts it.
     */
    public void deleteAllOlderElements() {

        ArrayList<WrongAttempt> attempts = read_all_row();

        for (WrongAttempt wrongAttempt : attempts)
        {

            try {
                int difference = TImeHelper.get_seconds_between_two_timestamps(TImeHelper.get_prenotation_unix_timestamp_seconds(), wrongAttempt.timestamp);
                if(difference >= 20 * 60) {
                    deleteElements(wrongAttempt.id);
                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * Returns false only when at least two stored attempts for this email and plate lie within
     * 1200 seconds of current_timestamp. Example: reported gaps of 300 and 900 both count, so the
     * counter reaches 2 and the result is false; gaps of 300 and 1500 give 1, so the result is
     * true. Fewer than two rows or a failed read gives true, and a row whose gap throws is not
     * counted.
     */
    public boolean can_start_rent(String email,String plate,int current_timestamp)
    {
        try {
            ArrayList<WrongAttempt> attemts = read_all_row_plate_email(plate,email);
            if(attemts == null)
                return true;

            if(attemts.size() < 2)
                return true;

            int counter = 0;

            for (WrongAttempt wrongAttempt : attemts) {

                try {
                    int difference = TImeHelper.get_seconds_between_two_timestamps(current_timestamp, wrongAttempt.timestamp);
                    if(difference <= 20 * 60) {
                        counter++;
                    }
                } catch (Exception e) {

                }

                if(counter >= 2) {

                    return false;
                }

            }
        } catch (Exception e) {
            return true;
        }


        return true;
    }

    /**
     * Logs all rows, each via WrongAttempt.toString, in a single debug message.
     */
    public void printDebug() {
        ArrayList<WrongAttempt> attempts = read_all_row();
        String result = "";

        for (WrongAttempt wrongAttempt : attempts) {
            result += "\n"+ wrongAttempt.toString();
        }

        Log.d("DATABASE_WRONG_CODE", "Db content: "+ result);

        return;
    }



}
