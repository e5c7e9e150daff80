package helper;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Questa classe di supporto viene utilizzata per diverse funzioni:
 * 1) metodo per l'encode di testo in formato URL UTF-8
 * 2) function computing an MD5 hash of a string
 *
 */

public class StringHelper {

    //metodo per l'encode di una stringa utilizza la codifica: UTF-8
    public static String encodeURL(String url) throws UnsupportedEncodingException {
        // Null yields an empty string rather than throwing. UTF-8 is always supported, so the
        // declared exception does not occur for this charset.
        if(!(url==null))
        {
            return URLEncoder.encode(url,"UTF-8");
        }

        return "";
    }

    //Function computing an MD5 hash of a string as a 32-character lowercase hex string
    public static String getMd5Hash(String clearString)
    {
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes depend on
            // it. A null argument throws NullPointerException.
            messageDigest.update(clearString.getBytes());
            byte[] bytes = messageDigest.digest();
            // Signum 1 reads the digest as positive. toString(16) drops leading zeros, so a digest
            // starting with 0x0a gives 31 chars and is padded back to 32.
            String hexString = new BigInteger(1, bytes).toString(16);
            while (hexString.length() < 32)
            {
                hexString = "0" + hexString;
            }
            return hexString;
        }
        catch(NoSuchAlgorithmException exception)
        {
            // Null only when MD5 is unavailable.
            return null;
        }

    }

}
