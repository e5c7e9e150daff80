/*
 * Parses invoice records from JSON, singly or for each element of an array, into mutable holders
 * with id, number, two date strings, version, type, amount and VAT. Numeric fields default to -1
 * when absent or null, and text fields default to an empty string. get_string_amount relies on
 * that -1 to print a dash, and otherwise reads amount as hundredths of a euro. Getters also expose
 * the JSON key names used for parsing.
 */
package rendadex.entities;

import android.util.Log;

import java.util.ArrayList;

import rendadex.entities.exceptions.InitFromJSONException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Invoice extends RendadexEntity{

    private int id;
    private String  number;
    private String generated_date;
    private String invoice_date;
    private int versionNumber;
    private String type;
    private int amount;
    private int vat;

    private final String ID_JSON = "id";
    private final String NUMBER_JSON = "number";
    private final String GENERATED_DATE_JSON = "generated_date";
    private final String INVOICE_DATE_JSON = "invoice_date";
    private final String VERSION_JSON = "version";
    private final String TYPE_JSON = "type";
    private final String AMOUNT_JSON = "amount";
    private final String VAT_JSON = "vat";

    public Invoice(JSONObject j) throws InitFromJSONException {
        super();
        try {
            // The -1 default marks a missing number; get_string_amount treats any negative amount
            // as "not available".
            this.id = j.isNull(ID_JSON) ? -1 : j.getInt(ID_JSON);
            this.number = j.isNull(NUMBER_JSON) ? "" : j.getString(NUMBER_JSON);
            this.generated_date = j.isNull(GENERATED_DATE_JSON) ? "" :  j.getString(GENERATED_DATE_JSON);
            this.invoice_date = j.isNull(INVOICE_DATE_JSON) ? "" : j.getString(INVOICE_DATE_JSON);
            this.versionNumber = j.isNull(VERSION_JSON) ? -1 : j.getInt(VERSION_JSON);
            this.type = j.isNull(TYPE_JSON) ? "" : j.getString(TYPE_JSON);
            this.amount = j.isNull(AMOUNT_JSON) ? -1 : j.getInt(AMOUNT_JSON);
            this.vat = j.isNull(VAT_JSON) ? -1 : j.getInt(VAT_JSON);
        }catch(Exception e) {
            throw new InitFromJSONException();
        }
    }

    public int getId() {
        return id;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return null;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getGenerated_date() {
        return generated_date;
    }

    public void setGenerated_date(String generated_date) {
        this.generated_date = generated_date;
    }

    public String getInvoice_date() {
        return invoice_date;
    }

    public void setInvoice_date(String invoice_date) {
        this.invoice_date = invoice_date;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getVat() {
        return vat;
    }

    public void setVat(int vat) {
        this.vat = vat;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * Splits the amount into whole units and hundredths. For example 1234 gives 12 and 34, so
     * "12.34€", and 1205 gives 12 and 5, so "12.05€".
     */
    public String get_string_amount() {
        if(amount < 0)
            return "-";
        int euros = this.getAmount()/100;
        int cents = this.getAmount() - euros*100;
        // cents always shown with two digits
        return euros +"."+(cents < 10 ? "0" : "")+cents+"\u20ac";
    }

    /**
     * Logs the raw array first. Null or empty input gives an empty list, and any element that
     * fails throws InitFromJSONException with no partial result.
     */
    public static ArrayList<Invoice> create_invoceArray(JSONArray arr) throws InitFromJSONException {
        Log.d("INVOICARR",String.valueOf(arr));
        ArrayList<Invoice> toRet = new ArrayList<Invoice>();
        if(arr == null || arr.length() == 0)
            return toRet;
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.getJSONObject(i);
                toRet.add(new Invoice(j));
            }
        }catch(Exception e) {
            throw new InitFromJSONException();
        }
        return toRet;
    }

    /**
     * These getters return the key names used by the constructor, so callers can refer to the same
     * keys.
     */
    public String getID_JSON() {
        return ID_JSON;
    }

    public String getNUMBER_JSON() {
        return NUMBER_JSON;
    }

    public String getGENERATED_DATE_JSON() {
        return GENERATED_DATE_JSON;
    }

    public String getINVOICE_DATE_JSON() {
        return INVOICE_DATE_JSON;
    }

    public String getVERSION_JSON() {
        return VERSION_JSON;
    }

    public String getTYPE_JSON() {
        return TYPE_JSON;
    }

    public String getAMOUNT_JSON() {
        return AMOUNT_JSON;
    }

    public String getVAT_JSON() {
        return VAT_JSON;
    }
}
