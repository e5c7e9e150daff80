/*
 * Builds a Motorbike from one vehicle JSON object, and a list of them from a JSON array, turning
 * each key into a typed field with a fixed fallback when the key is absent or null. The array
 * factory calls the constructor once per element, so one bad element fails the whole list with
 * InitFromJSONException. Nested parts are handed on: latitude and longitude become a MapPoint, the
 * damages array goes to Damage.create_damages_from_jsonArray, and the fleets object goes to Fleet.
 * After construction the object only holds data through getters and setters, plus one derived
 * value, get_km_autonomy. get_debug_motorbike returns a fixed sample built by the same
 * constructor.
 */
package rendadex.entities;

import android.util.Log;

import java.util.ArrayList;

import rendadex.entities.exceptions.InitFromJSONException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Motorbike extends RendadexEntity {
    /**
     * Equals the status value in the debug sample, so it can be compared with getStatus().
     */
    public static final String OPERATIVE_STATUS = "operative";

    /**
     * Keys read from the vehicle JSON. Several differ from the field they fill: CLEANLINESS_JSON
     * reads int_cleanliness into int_clealiness, and LAST_CONTACT_DATE_JSON reads last_contact
     * into last_contact_date. These are instance constants, and obc_wl_size has no constant
     * because the constructor names that key inline.
     */
    private final String PLATE_JSON = "plate",MANUFACTURES_JSON = "manufactures",MODEL_JSON = "model",
    LABEL_JSON = "label", ACTIVE_JSON = "active", CLEANLINESS_JSON = "int_cleanliness",
    EXT_CLEANLINESS_JSON = "ext_cleanliness", NOTES_JSON = "notes", LATITUDE_JSON = "latitude",
    LONGITUDE_JSON = "longitude", DAMAGES_JSON = "damages", BATTERY_JSON = "battery",
    FRAME_JSON = "frame",LOCATION_JSON = "location", FIRMWARE_VERSION_JSON = "firmware_version",
    SOFTWARE_VERSION_JSON = "software_version", MAC_JSON = "mac", IMEI_JSON = "imei",
    LAST_CONTACT_DATE_JSON = "last_contact", LAST_LOCATION_TIME_JSON = "last_location_time",
    BUSY_JSON = "busy", HIDDEN_JSON = "hidden", RPM_JSON = "rpm", SPEED_JSON = "speed",
    OBC_IN_USE_JSON = "obc_in_use", KM_JSON = "km", RUNNING_JSON = "running", PARKING_JSON = "parking",
    STATUS_JSON = "status", SOC_JSON = "soc", VIN_JSON = "vin", KEY_STATUS_JSON = "key_status",
    CHARCHING_JSON = "charging", BATTERY_OFFSET_JSON = "battery_offset", GPS_DATA_JSON = "gps_data",
    PARK_ENABLED_JSON = "park_enabled", PLUG_JSON = "plug", FLEET_ID_JSON = "fleet_id",
    AUTONOMY_JSON = "autonomy", TRUNK_OPEN_JSON = "trunk_open", GEAR_JSON = "gear",
    BATTERY_A_JSON = "battery_a", BATTERY_B_JSON = "battery_b", FLEETS_JSON = "fleets";

    private String plate, manufactures, model, label;
    private boolean active;
    private String int_clealiness, ext_cleanliness, notes;
    /**
     * Built from the latitude and longitude keys, not from locationString. Each coordinate falls
     * back to 0.0 on its own, so a record with no coordinates yields the point (0.0, 0.0).
     */
    private MapPoint position;
    private ArrayList<Damage> damage;
    private int battery;
    /**
     * Fields typed Object keep whatever value the JSON parser returns for the key (string, number,
     * nested object and so on), or null when the key is missing or null, so callers must check the
     * type before use.
     */
    private Object frame;
    /**
     * locationString keeps the raw location text without parsing it, or an empty string when the
     * key is absent.
     */
    private String locationString, firmware_version;
    private Object software_version, mac, imei;
    private String last_contact_date, last_location_time;
    /**
     * Unlike the other flags, busy and hidden default to true when their key is missing or null.
     */
    private boolean busy, hidden;
    /**
     * obc_in_use defaults to -1 when absent, while rpm, speed and km default to 0. obc_wl_size has
     * no default because its key must be present.
     */
    private int rpm, speed, obc_in_use, obc_wl_size, km;
    private boolean running, parking;
    private String status;
    private int soc;
    private Object vin, key_status;
    private boolean charching;
    /**
     * Defaults to -1 when absent, so a stored 0 means the JSON itself carried 0.
     */
    private int battery_offset;
    private Object gps_data;
    private boolean park_enabled, plug;
    /**
     * fleet_id defaults to -1 when absent. It is read separately from fleet, so the two can
     * disagree if the JSON does.
     */
    private int fleet_id, autonomy;
    private boolean trunk_open;
    private Object gear;
    /**
     * The two battery levels that get_km_autonomy combines; each defaults to 0 when absent.
     */
    private  int battery_a, battery_b;
    /**
     * Stays null unless the fleets key holds a non-null value.
     */
    private Fleet fleet;

    /**
     * Walks the array in order and returns the motorbikes in that same order; an empty array gives
     * an empty list. Any failure is logged and rethrown as InitFromJSONException, so no partial
     * list is returned. This covers a null array, an element that is not an object, and an element
     * the constructor rejects.
     */
    public static ArrayList<Motorbike> create_motorbikes_from_jsonArray(JSONArray mbs) throws InitFromJSONException{
        ArrayList<Motorbike> ret = new ArrayList<Motorbike>();

        try{
            for (int i = 0; i < mbs.length(); i++) {
                JSONObject current_m = mbs.getJSONObject(i);
                Motorbike mb = new Motorbike(current_m);
                ret.add(mb);
            }

        }catch (Exception e){
            Log.d("Motorbike class","JSON Array static method  exception generated");
            throw new InitFromJSONException();
        }

        return ret;
    }

    /**
     * Returns a motorbike parsed from a fixed JSON literal that carries every key the constructor
     * reads, including the required obc_wl_size.
     */
    public static Motorbike get_debug_motorbike(){

        try {
            return new Motorbike(
                    new JSONObject(" {\n" +
                            "        \"plate\": \"X88DNP\",\n" +
                            "        \"manufactures\": \"ALD\",\n" +
                            "        \"model\": \"S.S. 8939104150004033972\",\n" +
                            "        \"label\": \"215\",\n" +
                            "        \"active\": true,\n" +
                            "        \"int_cleanliness\": \"clean\",\n" +
                            "        \"ext_cleanliness\": \"clean\",\n" +
                            "        \"notes\": \"\",\n" +
                            "        \"longitude\": \"9.208522\",\n" +
                            "        \"latitude\": \"45.448371\",\n" +
                            "        \"damages\": [\n" +
                            "            {\n" +
                            "                \"type\": \"Altro\",\n" +
                            "                \"type_id\": 0,\n" +
                            "                \"group\": \"Altro\",\n" +
                            "                \"group_id\": 0,\n" +
                            "                \"present\": true\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"type\": \"Graffio\",\n" +
                            "                \"type_id\": 1,\n" +
                            "                \"group\": \"Carrozzeria\",\n" +
                            "                \"group_id\": 2,\n" +
                            "                \"present\": false\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"type\": \"Ammaccatura\",\n" +
                            "                \"type_id\": 2,\n" +
                            "                \"group\": \"Carrozzeria\",\n" +
                            "                \"group_id\": 2,\n" +
                            "                \"present\": false\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"type\": \"Gomme\",\n" +
                            "                \"type_id\": 3,\n" +
                            "                \"group\": \"Carrozzeria\",\n" +
                            "                \"group_id\": 2,\n" +
                            "                \"present\": false\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"type\": \"Luci\",\n" +
                            "                \"type_id\": 4,\n" +
                            "                \"group\": \"Carrozzeria\",\n" +
                            "                \"group_id\": 2,\n" +
                            "                \"present\": false\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"type\": \"Specchio rotto\",\n" +
                            "                \"type_id\": 6,\n" +
                            "                \"group\": \"Accessori\",\n" +
                            "                \"group_id\": 4,\n" +
                            "                \"present\": false\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"type\": \"Specchio mancante\",\n" +
                            "                \"type_id\": 7,\n" +
                            "                \"group\": \"Accessori\",\n" +
                            "                \"group_id\": 4,\n" +
                            "                \"present\": false\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"type\": \"Mancanza bauletto\",\n" +
                            "                \"type_id\": 8,\n" +
                            "                \"group\": \"Accessori\",\n" +
                            "                \"group_id\": 4,\n" +
                            "                \"present\": false\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"type\": \"Portacell rotto\",\n" +
                            "                \"type_id\": 10,\n" +
                            "                \"group\": \"Accessori\",\n" +
                            "                \"group_id\": 4,\n" +
                            "                \"present\": true\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"type\": \"Portacell mancante\",\n" +
                            "                \"type_id\": 11,\n" +
                            "                \"group\": \"Accessori\",\n" +
                            "                \"group_id\": 4,\n" +
                            "                \"present\": true\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"type\": \"Bauletto danneggiato\",\n" +
                            "                \"type_id\": 9,\n" +
                            "                \"group\": \"Accessori\",\n" +
                            "                \"group_id\": 4,\n" +
                            "                \"present\": false\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"type\": \"Sella danneggiata\",\n" +
                            "                \"type_id\": 5,\n" +
                            "                \"group\": \"Carrozzeria\",\n" +
                            "                \"group_id\": 2,\n" +
                            "                \"present\": false\n" +
                            "            },\n" +
                            "            {\n" +
                            "                \"type\": \"Cruscotto danneggiato\",\n" +
                            "                \"type_id\": 12,\n" +
                            "                \"group\": \"Accessori\",\n" +
                            "                \"group_id\": 4,\n" +
                            "                \"present\": false\n" +
                            "            }\n" +
                            "        ],\n" +
                            "        \"battery\": 360,\n" +
                            "        \"frame\": null,\n" +
                            "        \"location\": \"0101000020E610000037FE4465C36A2240C7BC8E3864B94640\",\n" +
                            "        \"firmware_version\": \"1061\",\n" +
                            "        \"software_version\": null,\n" +
                            "        \"mac\": null,\n" +
                            "        \"imei\": null,\n" +
                            "        \"last_contact\": \"2018-07-27T17:51:25.000Z\",\n" +
                            "        \"last_location_time\": \"2018-07-27T17:51:25.000Z\",\n" +
                            "        \"busy\": false,\n" +
                            "        \"hidden\": false,\n" +
                            "        \"rpm\": 0,\n" +
                            "        \"speed\": -1,\n" +
                            "        \"obc_in_use\": 0,\n" +
                            "        \"obc_wl_size\": 0,\n" +
                            "        \"km\": 49276,\n" +
                            "        \"running\": true,\n" +
                            "        \"parking\": false,\n" +
                            "        \"status\": \"operative\",\n" +
                            "        \"soc\": 2,\n" +
                            "        \"vin\": null,\n" +
                            "        \"key_status\": null,\n" +
                            "        \"charging\": false,\n" +
                            "        \"battery_offset\": 0,\n" +
                            "        \"gps_data\": null,\n" +
                            "        \"park_enabled\": false,\n" +
                            "        \"plug\": false,\n" +
                            "        \"fleet_id\": 1,\n" +
                            "        \"autonomy\": 1,\n" +
                            "        \"trunk_open\": false,\n" +
                            "        \"gear\": \"POWER\",\n" +
                            "        \"battery_a\": 2,\n" +
                            "        \"battery_b\": 2,\n" +
                            "        \"fleets\": {\n" +
                            "            \"id\": 1,\n" +
                            "            \"label\": \"Milano\"\n" +
                            "        }\n" +
                            "    }"
                    ));
        } catch (Exception e) {
            // A parse failure yields null instead of an exception, so callers must null-check the
            // result.
            return null;
        }
    }

    /**
     * Reads every field in declaration order inside one try block, and the first failure aborts
     * construction with InitFromJSONException. Failures include a value of the wrong type, such as
     * a non-numeric latitude, and a missing obc_wl_size. Each optional key is checked with isNull
     * first, which is true both for an absent key and for an explicit JSON null, and then gets a
     * fixed fallback.
     */
    public Motorbike(JSONObject m) throws InitFromJSONException{
        try{
            plate = (m.isNull(PLATE_JSON))?"":m.getString(PLATE_JSON);
            manufactures = (m.isNull(MANUFACTURES_JSON))?"":m.getString(MANUFACTURES_JSON);
            model = (m.isNull(MODEL_JSON))?"":m.getString(MODEL_JSON);
            label = (m.isNull(LABEL_JSON))?"":m.getString(LABEL_JSON);
            active = (m.isNull(ACTIVE_JSON))?false:m.getBoolean(ACTIVE_JSON);
            int_clealiness = (m.isNull(CLEANLINESS_JSON))?"":m.getString(CLEANLINESS_JSON);
            ext_cleanliness = (m.isNull(EXT_CLEANLINESS_JSON))?"":m.getString(EXT_CLEANLINESS_JSON);
            notes = (m.isNull(NOTES_JSON))?"":m.getString(NOTES_JSON);
            // MapPoint receives latitude first, then longitude. getDouble also accepts numeric
            // strings, as the quoted coordinates in the debug sample show: "45.448371" becomes
            // 45.448371.
            position = new MapPoint(
                    (m.isNull(LATITUDE_JSON))?0.0:m.getDouble(LATITUDE_JSON),
                    (m.isNull(LONGITUDE_JSON))?0.0:m.getDouble(LONGITUDE_JSON)
            );
            // A missing or null damages key passes null to Damage.create_damages_from_jsonArray,
            // so what damage holds in that case depends on that method.
            damage = Damage.create_damages_from_jsonArray(
                    (m.isNull(DAMAGES_JSON))? null : m.getJSONArray(DAMAGES_JSON)
            );
            battery = (m.isNull(BATTERY_JSON))? 0 : m.getInt(BATTERY_JSON);
            // m.get returns the raw value. The isNull check filters out JSONObject.NULL, so the
            // field holds a Java null rather than the NULL sentinel.
            frame = (m.isNull(FRAME_JSON))? null : m.get(FRAME_JSON);
            locationString = (m.isNull(LOCATION_JSON))? "" : m.getString(LOCATION_JSON);
            firmware_version = (m.isNull(FIRMWARE_VERSION_JSON))? "" : m.getString(FIRMWARE_VERSION_JSON);
            software_version = (m.isNull(SOFTWARE_VERSION_JSON))? null : m.get(SOFTWARE_VERSION_JSON);
            mac = (m.isNull(MAC_JSON))? null : m.get(MAC_JSON);
            imei = (m.isNull(IMEI_JSON))? null : m.get(IMEI_JSON);
            last_contact_date = (m.isNull(LAST_CONTACT_DATE_JSON))? "" : m.getString(LAST_CONTACT_DATE_JSON);
            last_location_time = (m.isNull(LAST_LOCATION_TIME_JSON))? "" : m.getString(LAST_LOCATION_TIME_JSON);
            // A missing busy or hidden flag is read as true, the opposite of the false fallback
            // that the other flags use.
            busy = (m.isNull(BUSY_JSON))? true : m.getBoolean(BUSY_JSON);
            hidden = (m.isNull(HIDDEN_JSON))? true : m.getBoolean(HIDDEN_JSON);
            rpm = (m.isNull(RPM_JSON))? 0 : m.getInt(RPM_JSON);
            speed = (m.isNull(SPEED_JSON))? 0 : m.getInt(SPEED_JSON);
            obc_in_use = (m.isNull(OBC_IN_USE_JSON))? -1 : m.getInt(OBC_IN_USE_JSON);
            // This key is read with getInt and no isNull check, so a missing or null obc_wl_size
            // makes getInt throw and the whole constructor fail.
            obc_wl_size = (m.getInt("obc_wl_size"));
            km = (m.isNull(KM_JSON))? 0 : m.getInt(KM_JSON);
            running = (m.isNull(RUNNING_JSON))? false : m.getBoolean(RUNNING_JSON);
            parking = (m.isNull(PARKING_JSON))? false : m.getBoolean(PARKING_JSON);
            status = (m.isNull(STATUS_JSON))? "" : m.getString(STATUS_JSON);
            soc = (m.isNull(SOC_JSON))? 0 : m.getInt(SOC_JSON);
            vin = (m.isNull(VIN_JSON))? null : m.get(VIN_JSON);
            key_status = (m.isNull(KEY_STATUS_JSON))? null : m.get(KEY_STATUS_JSON);
            charching = (m.isNull(CHARCHING_JSON))? false : m.getBoolean(CHARCHING_JSON);
            // A missing battery_offset becomes -1 rather than 0.
            battery_offset = (m.isNull(BATTERY_OFFSET_JSON))? -1 : m.getInt(BATTERY_OFFSET_JSON);
            gps_data = (m.isNull(GPS_DATA_JSON))? null : m.get(GPS_DATA_JSON);
            park_enabled = (m.isNull(PARK_ENABLED_JSON))? false : m.getBoolean(PARK_ENABLED_JSON);
            plug = (m.isNull(PLUG_JSON))? false : m.getBoolean(PLUG_JSON);
            // A missing fleet_id becomes -1, matching obc_in_use and battery_offset.
            fleet_id = (m.isNull(FLEET_ID_JSON))? -1 : m.getInt(FLEET_ID_JSON);
            autonomy = (m.isNull(AUTONOMY_JSON))? 0 : m.getInt(AUTONOMY_JSON);
            trunk_open = (m.isNull(TRUNK_OPEN_JSON))? false : m.getBoolean(TRUNK_OPEN_JSON);
            gear = (m.isNull(GEAR_JSON))? null : m.get(GEAR_JSON);
            battery_a = (m.isNull(BATTERY_A_JSON))? 0 : m.getInt(BATTERY_A_JSON);
            battery_b = (m.isNull(BATTERY_B_JSON))? 0 : m.getInt(BATTERY_B_JSON);
            // fleet is assigned only when fleets holds a non-null value; otherwise it keeps its
            // default of null.
            if(!m.isNull(FLEETS_JSON)){
                fleet = new Fleet(
                        (m.isNull(FLEETS_JSON))? null : m.getJSONObject(FLEETS_JSON)
                );
            }



        }catch(Exception e){
            // Every failure, whether from JSON access or from MapPoint, Damage or Fleet, is logged
            // and then replaced by InitFromJSONException.
            Log.d("Motorbike class","init from json exception generated");
            throw new InitFromJSONException();
        }
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getManufactures() {
        return manufactures;
    }

    public void setManufactures(String manufactures) {
        this.manufactures = manufactures;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getInt_clealiness() {
        return int_clealiness;
    }

    public void setInt_clealiness(String int_clealiness) {
        this.int_clealiness = int_clealiness;
    }

    public String getExt_cleanliness() {
        return ext_cleanliness;
    }

    public void setExt_cleanliness(String ext_cleanliness) {
        this.ext_cleanliness = ext_cleanliness;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Not null right after construction; (0.0, 0.0) marks missing coordinates.
     */
    public MapPoint getPosition() {
        return position;
    }

    public void setPosition(MapPoint position) {
        this.position = position;
    }

    public ArrayList<Damage> getDamage() {
        return damage;
    }

    public void setDamage(ArrayList<Damage> damage) {
        this.damage = damage;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public Object getFrame() {
        return frame;
    }

    public void setFrame(Object frame) {
        this.frame = frame;
    }

    /**
     * Raw location text as received, empty when absent. setPosition does not change it, and
     * setLocationString does not change position.
     */
    public String getLocationString() {
        return locationString;
    }

    public void setLocationString(String locationString) {
        this.locationString = locationString;
    }

    public String getFirmware_version() {
        return firmware_version;
    }

    public void setFirmware_version(String firmware_version) {
        this.firmware_version = firmware_version;
    }

    public Object getSoftware_version() {
        return software_version;
    }

    public void setSoftware_version(Object software_version) {
        this.software_version = software_version;
    }

    public Object getMac() {
        return mac;
    }

    public void setMac(Object mac) {
        this.mac = mac;
    }

    public Object getImei() {
        return imei;
    }

    public void setImei(Object imei) {
        this.imei = imei;
    }

    public String getLast_contact_date() {
        return last_contact_date;
    }

    public void setLast_contact_date(String last_contact_date) {
        this.last_contact_date = last_contact_date;
    }

    public String getLast_location_time() {
        return last_location_time;
    }

    public void setLast_location_time(String last_location_time) {
        this.last_location_time = last_location_time;
    }

    /**
     * Returns true when the source JSON lacked the busy key.
     */
    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getRpm() {
        return rpm;
    }

    public void setRpm(int rpm) {
        this.rpm = rpm;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * A value of -1 means the key was absent or null.
     */
    public int getObc_in_use() {
        return obc_in_use;
    }

    public void setObc_in_use(int obc_in_use) {
        this.obc_in_use = obc_in_use;
    }

    public int getObc_wl_size() {
        return obc_wl_size;
    }

    public void setObc_wl_size(int obc_wl_size) {
        this.obc_wl_size = obc_wl_size;
    }

    public int getKm() {
        return km;
    }

    public void setKm(int km) {
        this.km = km;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isParking() {
        return parking;
    }

    public void setParking(boolean parking) {
        this.parking = parking;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getSoc() {
        return soc;
    }

    public void setSoc(int soc) {
        this.soc = soc;
    }

    public Object getVin() {
        return vin;
    }

    public void setVin(Object vin) {
        this.vin = vin;
    }

    public Object getKey_status() {
        return key_status;
    }

    public void setKey_status(Object key_status) {
        this.key_status = key_status;
    }

    public boolean isCharching() {
        return charching;
    }

    public void setCharching(boolean charching) {
        this.charching = charching;
    }

    /**
     * A value of -1 means the key was absent or null.
     */
    public int getBattery_offset() {
        return battery_offset;
    }

    public void setBattery_offset(int battery_offset) {
        this.battery_offset = battery_offset;
    }

    public Object getGps_data() {
        return gps_data;
    }

    public void setGps_data(Object gps_data) {
        this.gps_data = gps_data;
    }

    public boolean isPark_enabled() {
        return park_enabled;
    }

    public void setPark_enabled(boolean park_enabled) {
        this.park_enabled = park_enabled;
    }

    public boolean isPlug() {
        return plug;
    }

    public void setPlug(boolean plug) {
        this.plug = plug;
    }

    /**
     * A value of -1 means the key was absent. This value is independent of getFleet().
     */
    public int getFleet_id() {
        return fleet_id;
    }

    public void setFleet_id(int fleet_id) {
        this.fleet_id = fleet_id;
    }

    public int getAutonomy() {
        return autonomy;
    }

    public void setAutonomy(int autonomy) {
        this.autonomy = autonomy;
    }

    public boolean isTrunk_open() {
        return trunk_open;
    }

    public void setTrunk_open(boolean trunk_open) {
        this.trunk_open = trunk_open;
    }

    public Object getGear() {
        return gear;
    }

    public void setGear(Object gear) {
        this.gear = gear;
    }

    public int getBattery_a() {
        return battery_a;
    }

    public void setBattery_a(int battery_a) {
        this.battery_a = battery_a;
    }

    public int getBattery_b() {
        return battery_b;
    }

    public void setBattery_b(int battery_b) {
        this.battery_b = battery_b;
    }

    /**
     * Returns null when the JSON had no fleets object.
     */
    public Fleet getFleet() {
        return fleet;
    }

    public void setFleet(Fleet fleet) {
        this.fleet = fleet;
    }

    /**
     * Uses integer division at both steps, truncating each time. battery_a 2 and battery_b 2 give
     * (4/2)/2 = 1, and 3 and 4 give (7/2)/2 = 3/2 = 1. It does not use the autonomy field read
     * from JSON, and with both batteries at their 0 default it returns 0.
     */
    public int get_km_autonomy() {
        // average of the two battery levels, halved
        return ((battery_a + battery_b)/2)/2;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return null;
    }

}
