/*
 * Extends User with the Credential used to log in. Construction parses the user part through
 * User's JSON constructor and then attaches the credential. toJson emits only the User fields,
 * while equality requires both the User part and the credential to match.
 */
package rendadex.entities;

import rendadex.entities.exceptions.InitFromJSONException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoggedUser extends User {

    private Credential credential;

    public LoggedUser(JSONObject j, Credential c) throws InitFromJSONException {
        super(j);
        this.credential = c;
    }

    public Credential getCredential() {
        return credential;
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson();
    }

    @Override
    public boolean equals(Object o) {
        if(o == null)
            return false;
        if(o instanceof LoggedUser) {
            LoggedUser other = (LoggedUser)o;
            // this.credential must be non-null, since equals is called on it.
            return super.equals(other) && this.credential.equals(other.credential);
        } else {
            return false;
        }
    }

    /**
     * Gives the copy its own Credential object, so changing one copy's fields leaves the other
     * alone. l must carry a non-null credential.
     */
    public LoggedUser(LoggedUser l) {
        super(l);
        credential = new Credential(l.getCredential());
    }
}
