/*
 * Holds a username/password pair and derives two forms from it through StringHelper: a URL-encoded
 * username and an MD5 hash of the password. Equality compares both strings.
 */
package rendadex.entities;

import helper.StringHelper;

import java.io.UnsupportedEncodingException;

public class Credential {

    public String username;
    public String password;

    public Credential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Copies both references from c, which must not be null.
     */
    public Credential(Credential c) {
        this.username = c.username;
        this.password = c.password;
    }

    public String get_username_encoded() throws UnsupportedEncodingException {
        return StringHelper.encodeURL(this.username);
    }

    public String get_password_md5() {
        return StringHelper.getMd5Hash(this.password);
    }

    @Override
    public boolean equals(Object o) {
        if(o == null)
            return false;
        if(o instanceof Credential) {
            Credential other = (Credential)o;
            // Calls equals on the other credential's fields, so those fields must be non-null
            // here.
            return other == this || (other.password.equals(this.password) && other.username.equals(this.username));
        } else {
            return false;
        }
    }
}
