/*
 * Builds each entity from hand-written JSON and checks the values it ends up with: defaults for
 * missing or null keys, values computed from others, and which exception a bad input raises. j and
 * a turn single quotes into double quotes, so the JSON can sit inside Java strings, and fails
 * requires one exact exception class. The failure cases show wrong-typed fields wrapped in
 * InitFromJSONException, and an array builder failing as a whole when any one element fails. They
 * also show which builders return an empty list for a null array and which fail.
 */
package rendadex.entities;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rendadex.entities.exceptions.InitFromJSONException;

/** Parsing of the backend's JSON into the entities: defaults, failures and computed values. */
@RunWith(RobolectricTestRunner.class)
public class EntityParsingTest {

    static JSONObject j(String s) throws Exception {
        // Every single quote becomes a double quote, so a value here can never contain an
        // apostrophe.
        return new JSONObject(s.replace('\'', '"'));
    }

    static JSONArray a(String s) throws Exception {
        return new JSONArray(s.replace('\'', '"'));
    }

    static void fails(Class<? extends Exception> type, Callable<?> c) {
        try {
            // The AssertionError from fail is an Error, not an Exception, so it is not caught
            // here; the check is on the exact class, so a subclass of the expected type fails too.
            c.call();
            fail("expected " + type.getSimpleName());
        } catch (Exception e) {
            assertEquals(type, e.getClass());
        }
    }

    @Test
    public void rentDefaultsValuesAndArrays() throws Exception {
        // Explicit nulls and absent keys behave alike: id and km_end come back null, park_seconds
        // 0.
        Rent d = new Rent(j("{'id': null, 'km_end': null, 'park_seconds': null}"), null);
        assertNull(d.getId());
        assertNull(d.getTimestamp_start());
        assertNull(d.getTimestamp_end());
        assertNull(d.getKm_end());
        assertNull(d.getLat_start());
        assertNull(d.getAddr_start());
        // The counters and the response timestamp default to 0, even with null passed as the
        // second argument, while ids, timestamps, coordinates and addresses stay null.
        assertEquals(Integer.valueOf(0), d.getKm_start());
        assertEquals(Integer.valueOf(0), d.getPark_seconds());
        assertEquals(Integer.valueOf(0), d.getTimestamp_response());
        // The plate defaults to the empty string, and trip_bonuses to null when the key is
        // missing.
        assertEquals("", d.getCar_plate());
        assertFalse(d.isParking() || d.isCost_computed() || d.isTrunk_fail_lock() || d.isIs_accountable());
        assertEquals(0.0, d.getTotal_cost(), 0);
        assertNull(d.getTrip_bonuses());
        assertNull(d.getPayment_status());

        Rent r = new Rent(j("{'id': 7, 'timestamp_start': 1631300119, 'lat_start': '45.1', 'total_cost': 3.5,"
                + " 'is_accountable': true, 'trip_bonuses': [{'minutes': 5}, {}], 'payment_status': 'unknown'}"), 99);
        assertEquals(Integer.valueOf(7), r.getId());
        assertEquals(Integer.valueOf(1631300119), r.getTimestamp_start());
        // lat_start is kept as the string it came as.
        assertEquals("45.1", r.getLat_start());
        assertEquals(3.5, r.getTotal_cost(), 0);
        assertTrue(r.isIs_accountable());
        assertEquals(2, r.getTrip_bonuses().size());
        assertEquals("unknown", r.getPayment_status());
        // The constructor's second argument becomes the response timestamp.
        assertEquals(Integer.valueOf(99), r.getTimestamp_response());
        // An empty trip_bonuses array gives an empty list, unlike a missing key, which gives null.
        assertTrue(new Rent(j("{'trip_bonuses': []}"), 1).getTrip_bonuses().isEmpty());

        // The debug rent has fixed values: a parked ride with no end yet and no bonuses.
        Rent debug = Rent.get_debug_rent();
        assertEquals(Integer.valueOf(84322), debug.getId());
        assertEquals(Integer.valueOf(1531300119), debug.getTimestamp_response());
        assertNull(debug.getTimestamp_end());
        assertTrue(debug.isParking());
        assertNull(debug.getTrip_bonuses());

        ArrayList<Rent> rents = Rent.create_array_of_rents(a("[{'id': 1}, {'id': 2}]"), 50);
        assertEquals(2, rents.size());
        assertEquals(Integer.valueOf(2), rents.get(1).getId());
        // Each rent built from an array gets the same response timestamp.
        assertEquals(Integer.valueOf(50), rents.get(1).getTimestamp_response());
        assertTrue(Rent.create_array_of_rents(new JSONArray(), 50).isEmpty());
    }

    @Test
    public void rentFailures() {
        fails(InitFromJSONException.class, () -> new Rent(j("{'id': 'abc'}"), 1));
        fails(InitFromJSONException.class, () -> new Rent(j("{'parking': 'maybe'}"), 1));
        // A bonus that is not an object fails the whole rent.
        fails(InitFromJSONException.class, () -> new Rent(j("{'trip_bonuses': [1]}"), 1));
        // A null object is not wrapped: it surfaces as a NullPointerException.
        fails(NullPointerException.class, () -> new Rent(null, 1));
        fails(InitFromJSONException.class, () -> Rent.create_array_of_rents(a("[{'id': 1}, {'id': 'x'}]"), 1));
        // A null array fails here, while the invoice, bonus, damage, fleet and authority builders
        // return an empty list.
        fails(InitFromJSONException.class, () -> Rent.create_array_of_rents(null, 1));
    }

    @Test
    public void invoiceDefaultsAmountAndFailures() throws Exception {
        Invoice d = new Invoice(j("{'number': null}"));
        assertEquals(-1, d.getId());
        assertEquals(-1, d.getVersionNumber());
        // Missing numbers default to -1, which get_string_amount shows as a dash.
        assertEquals(-1, d.getAmount());
        assertEquals(-1, d.getVat());
        assertEquals("", d.getNumber());
        assertEquals("", d.getInvoice_date());
        assertEquals("-", d.get_string_amount());
        Invoice i = new Invoice(j("{'id': 3, 'amount': 1234, 'version': 2, 'type': 'rent'}"));
        // getVersionNumber reads the version key.
        assertEquals(2, i.getVersionNumber());
        // The amount is in cents: 1234 gives 12.34€, 5 gives 0.05€, 100 gives 1.00€, each with two
        // decimals and a dot.
        assertEquals("12.34\u20ac", i.get_string_amount());
        i.setAmount(5);
        assertEquals("0.05\u20ac", i.get_string_amount());
        i.setAmount(100);
        assertEquals("1.00\u20ac", i.get_string_amount());
        i.setAmount(0);
        assertEquals("0.00\u20ac", i.get_string_amount());

        // A null invoice array gives an empty list, but one non-object element fails it.
        assertTrue(Invoice.create_invoceArray(null).isEmpty());
        assertEquals(2, Invoice.create_invoceArray(a("[{}, {'id': 4}]")).size());
        fails(InitFromJSONException.class, () -> new Invoice(j("{'amount': 'ten'}")));
        fails(InitFromJSONException.class, () -> Invoice.create_invoceArray(a("[{}, 'x']")));
    }

    @Test
    public void bonusAndPrenotationDefaultsAndFailures() throws Exception {
        Bonus b = new Bonus(j("{'description': null}"));
        // Bonus numbers default to 0 and its strings to the empty string.
        assertEquals(0, b.getId());
        assertEquals(0, b.getResidual());
        assertEquals("", b.getDescription());
        assertEquals("", b.getTo());
        ArrayList<Bonus> bonuses = Bonus.init_from_jsonArray(a("[{'id': 1, 'total': 30, 'residual': 10, 'from': 'x'}]"));
        assertEquals(10, bonuses.get(0).getResidual());
        assertEquals("x", bonuses.get(0).getFrom());
        // A null array gives an empty bonus list.
        assertTrue(Bonus.init_from_jsonArray(null).isEmpty());
        fails(InitFromJSONException.class, () -> new Bonus(j("{'total': 'all'}")));
        fails(InitFromJSONException.class, () -> Bonus.init_from_jsonArray(a("[1]")));

        // A null is_active reads as false, numbers default to 0 and the plate to empty.
        Prenotation p = new Prenotation(j("{'is_active': null}"));
        assertEquals(0, p.getId());
        assertEquals(0, p.getLength());
        assertFalse(p.isActive());
        assertEquals("", p.getCar_plate());
        ArrayList<Prenotation> ps = Prenotation.init_from_json_array(a("[{'id': 1}, {'id': 2, 'is_active': true,"
                + " 'reservation_timestamp': 10, 'timestamp_start': 20, 'length': 900, 'car_plate': 'X1'}]"));
        assertEquals(2, ps.size());
        Prenotation second = ps.get(1);
        assertEquals(2, second.getId());
        assertTrue(second.isActive());
        // reservation_timestamp feeds getRes_timestamp; getResponse_timestamp stays 0, as no key
        // in the input sets it.
        assertEquals(10, second.getRes_timestamp());
        assertEquals(20, second.getTimestamp_start());
        assertEquals(900, second.getLength());
        assertEquals(0, second.getResponse_timestamp());
        assertTrue(Prenotation.init_from_json_array(new JSONArray()).isEmpty());
        fails(InitFromJSONException.class, () -> new Prenotation(j("{'is_active': 'yes'}")));
        // Unlike bonuses, a null prenotation array fails.
        fails(InitFromJSONException.class, () -> Prenotation.init_from_json_array(null));
        fails(InitFromJSONException.class, () -> Prenotation.init_from_json_array(a("[{}, 'x']")));
    }

    @Test
    public void motorbikeDefaultsAndAutonomy() throws Exception {
        // obc_wl_size is the one key that must be present and not null; the rest default.
        Motorbike m = new Motorbike(j("{'obc_wl_size': 3, 'speed': null}"));
        assertEquals(3, m.getObc_wl_size());
        assertEquals("", m.getPlate());
        assertEquals("", m.getInt_clealiness());
        // Busy and hidden default to true and the other flags to false; obc_in_use, battery_offset
        // and fleet_id default to -1 and the position to 0,0.
        assertTrue(m.isBusy());
        assertTrue(m.isHidden());
        assertFalse(m.isActive() || m.isCharching() || m.isRunning());
        assertEquals(0, m.getSpeed());
        assertEquals(0, m.getBattery());
        assertEquals(-1, m.getObc_in_use());
        assertEquals(-1, m.getBattery_offset());
        assertEquals(-1, m.getFleet_id());
        assertEquals(0.0, m.getPosition().getLatitude(), 0);
        assertEquals(0.0, m.getPosition().getLongitude(), 0);
        assertTrue(m.getDamage().isEmpty());
        assertNull(m.getFleet());
        assertNull(m.getGear());
        // With no batteries the autonomy is 0.
        assertEquals(0, m.get_km_autonomy());

        // int_cleanliness feeds getInt_clealiness and charging feeds isCharching; frame stays a
        // JSONObject.
        Motorbike v = new Motorbike(j("{'obc_wl_size': 0, 'busy': false, 'obc_in_use': 0, 'int_cleanliness': 'dirty',"
                + " 'charging': true, 'frame': {'k': 1}, 'gear': 'ECO', 'battery_a': 10, 'battery_b': 7, 'autonomy': 99}"));
        assertFalse(v.isBusy());
        assertEquals(0, v.getObc_in_use());
        assertEquals("dirty", v.getInt_clealiness());
        assertTrue(v.isCharching());
        assertTrue(v.getFrame() instanceof JSONObject);
        assertEquals("ECO", v.getGear());
        // The autonomy follows battery_a and battery_b, not the autonomy key: 10 and 7 give 4, 2
        // and 2 give 1, 3 and 4 give 1, each equal to their sum divided by four, rounded down.
        assertEquals(4, v.get_km_autonomy());
        v.setBattery_a(2);
        v.setBattery_b(2);
        assertEquals(1, v.get_km_autonomy());
        v.setBattery_a(3);
        v.setBattery_b(4);
        assertEquals(1, v.get_km_autonomy());

        // The debug motorbike has fixed values: a position, 13 damages, fleet 1 labelled Milano,
        // speed -1 unlike the parsed default of 0, and the operative status.
        Motorbike debug = Motorbike.get_debug_motorbike();
        assertEquals(45.448371, debug.getPosition().getLatitude(), 1e-9);
        assertEquals(9.208522, debug.getPosition().getLongitude(), 1e-9);
        assertEquals(13, debug.getDamage().size());
        assertEquals(1, debug.getFleet().getId());
        assertEquals("Milano", debug.getFleet().getLabel());
        assertEquals(-1, debug.getSpeed());
        assertEquals(Motorbike.OPERATIVE_STATUS, debug.getStatus());
        assertEquals(1, Motorbike.create_motorbikes_from_jsonArray(a("[{'obc_wl_size': 1}]")).size());
    }

    @Test
    public void motorbikeFailures() {
        // Without obc_wl_size even a valid plate fails.
        fails(InitFromJSONException.class, () -> new Motorbike(j("{'plate': 'X1'}")));
        fails(InitFromJSONException.class, () -> new Motorbike(j("{'obc_wl_size': null}")));
        fails(InitFromJSONException.class, () -> new Motorbike(j("{'obc_wl_size': 0, 'busy': 'no'}")));
        fails(InitFromJSONException.class, () -> new Motorbike(j("{'obc_wl_size': 0, 'latitude': 'north'}")));
        fails(InitFromJSONException.class, () -> new Motorbike(j("{'obc_wl_size': 0, 'damages': [1]}")));
        // A bad id inside fleets fails the motorbike.
        fails(InitFromJSONException.class, () -> new Motorbike(j("{'obc_wl_size': 0, 'fleets': {'id': 'x'}}")));
        fails(InitFromJSONException.class, () -> Motorbike.create_motorbikes_from_jsonArray(null));
        // One element lacking obc_wl_size fails the whole array.
        fails(InitFromJSONException.class,
                () -> Motorbike.create_motorbikes_from_jsonArray(a("[{'obc_wl_size': 1}, {}]")));
    }

    @Test
    public void damageFallbacksAndJson() throws Exception {
        // type_group_name and type_group_id win over group and group_id; present defaults to true.
        Damage d = new Damage(j("{'type_name': 'Graffio', 'type_id': 1, 'group': 'G', 'type_group_name': 'Carrozzeria',"
                + " 'group_id': 4, 'type_group_id': 2}"));
        assertEquals("Graffio", d.getType());
        assertEquals("Carrozzeria", d.getGroup());
        assertEquals(2, d.getGroup_id());
        assertTrue(d.isPresent());
        assertEquals("", d.getDescription());
        // An empty description is left out of toJson, while a set one is written.
        assertFalse(d.toJson().has("description"));
        assertEquals(1, d.toJson().getInt("type_id"));

        Damage e = new Damage(j("{'type': 'Luci', 'type_name': 'other', 'group': 'G', 'group_id': 4,"
                + " 'present': false, 'description': 'rotta'}"));
        // The type key wins over type_name, and without type_group_ fields group and group_id are
        // used.
        assertEquals("Luci", e.getType());
        assertEquals("G", e.getGroup());
        assertEquals(4, e.getGroup_id());
        assertFalse(e.isPresent());
        assertEquals("rotta", e.toJson().getString("description"));
        // With no keys the type is empty and the type id 0.
        Damage empty = new Damage(j("{}"));
        assertEquals("", empty.getType());
        assertEquals(0, empty.getTypeID());

        ArrayList<Damage> list = new ArrayList<>();
        list.add(d);
        list.add(e);
        assertEquals(2, Damage.create_jsArray_of_damages(list).length());
        // A null list gives an empty JSON array, and a null JSON array an empty list.
        assertEquals(0, Damage.create_jsArray_of_damages(null).length());
        assertTrue(Damage.create_damages_from_jsonArray(null).isEmpty());
        fails(InitFromJSONException.class, () -> new Damage(j("{'present': 'yes'}")));
        fails(InitFromJSONException.class, () -> Damage.create_damages_from_jsonArray(a("[{}, 2]")));
    }

    @Test
    public void fleetNationUniversityAutorityDefaults() throws Exception {
        // A null JSON gives id -1 and an empty label, while an empty object gives id 0.
        Fleet nullFleet = new Fleet(null);
        assertEquals(-1, nullFleet.getId());
        assertEquals("", nullFleet.getLabel());
        assertEquals(0, new Fleet(j("{}")).getId());
        assertEquals(2, Fleet.create_Fleet_from_jsonArray(a("[{}, {'id': 3}]")).size());
        // A null array gives an empty fleet list.
        assertTrue(Fleet.create_Fleet_from_jsonArray(null).isEmpty());
        fails(InitFromJSONException.class, () -> new Fleet(j("{'id': 'x'}")));

        Nation n = new Nation(j("{'code': 'IT', 'name': null}"));
        assertEquals("IT", n.getCode());
        // A null name and a missing mctc both read as empty.
        assertEquals("", n.getName());
        assertEquals("", n.getMctc());
        assertEquals(2, Nation.get_arraylist_from_jsonArray(a("[{}, {}]")).size());
        // A null nation array fails.
        fails(InitFromJSONException.class, () -> Nation.get_arraylist_from_jsonArray(null));
        fails(InitFromJSONException.class, () -> Nation.get_arraylist_from_jsonArray(a("[{}, 1]")));

        University u = University.create_arrayList(a("[{'id': 5, 'name': null}]")).get(0);
        // The numeric id comes back as the string 5.
        assertEquals("5", u.getId());
        assertEquals("", u.getName());
        // A non-object element surfaces as a bare JSONException, not InitFromJSONException.
        fails(JSONException.class, () -> University.create_arrayList(a("[1]")));

        Autority au = Autority.init_from_jsonArray(a("[{'code': 'MC'}]")).get(0);
        // toJson writes the name as empty when the input lacks it.
        assertEquals("MC", au.toJson().getString("code"));
        assertEquals("", au.toJson().getString("name"));
        assertTrue(Autority.init_from_jsonArray(null).isEmpty());
        fails(InitFromJSONException.class, () -> Autority.init_from_jsonArray(a("['x']")));
    }

    @Test
    public void workingZoneReadsLngLatPairsAndStopsAtFirstError() throws Exception {
        // MultiPolygon input: entries are rings of pairs, each pair read as longitude then
        // latitude.
        WorkingZone z = new WorkingZone(j("{'id': 4, 'name': 'Milano', 'geometry': {'type': 'MultiPolygon',"
                + " 'coordinates': [[[9.1, 45.4], [9.2, 45.5]], [[9.3, 45.6], 'bad', [9.4, 45.7]], 7, [[1, 2]]]}}"));
        assertEquals(4, z.getId());
        assertEquals("Milano", z.getName());
        // The geometry reads as POLYGON both for this MultiPolygon input and when geometry is
        // missing.
        assertEquals(WorkingZone.geometryType.POLYGON, z.getGeometry());
        // Reading stops at the first bad value: the second ring keeps its first pair and ends at
        // 'bad', and the 7 and the ring after it are never read, leaving two rings.
        assertEquals(2, z.getSingleZones().size());
        MapPoint p = z.getSingleZones().get(0).getCoordinates().get(1);
        // The pair [9.2, 45.5] gives latitude 45.5 and longitude 9.2.
        assertEquals(45.5, p.getLatitude(), 0);
        assertEquals(9.2, p.getLongitude(), 0);
        assertEquals(1, z.getSingleZones().get(1).getCoordinates().size());

        WorkingZone none = new WorkingZone(j("{'name': 'x'}"));
        assertEquals(0, none.getId());
        assertEquals(WorkingZone.geometryType.POLYGON, none.getGeometry());
        assertTrue(none.getSingleZones().isEmpty());
        // A bad id stops parsing before the name, so name and geometry stay null and no ring is
        // read.
        WorkingZone broken = new WorkingZone(j("{'id': 'x', 'name': 'y'}"));
        assertNull(broken.getName());
        assertNull(broken.getGeometry());
        assertTrue(broken.getSingleZones().isEmpty());
    }
}
