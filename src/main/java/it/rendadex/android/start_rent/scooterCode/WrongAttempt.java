/*
 * One row of ScooterDB, holding the row id, user email, bike plate and timestamp; toString joins
 * them with spaces for ScooterDB.printDebug.
 */
package it.rendadex.android.start_rent.scooterCode;

public class WrongAttempt {


    public int id;
    public String email;
    public String plate;
    public int timestamp;

    public WrongAttempt(int id, String email, String plate, int timestamp) {
        this.id = id;
        this.email = email;
        this.plate = plate;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {

        return id + " " + email + " " + plate + " " + timestamp;
    }
}
