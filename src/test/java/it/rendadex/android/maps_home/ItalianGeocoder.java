package it.rendadex.android.maps_home;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Geocoder for the map tests (Robolectric 4.18 does not simulate getFromLocationName, and its
 * ShadowGeocoder answers getFromLocation per instance): two Italian places found by any part of
 * their name, and "Via Dante 1, Milano" as the address of every point.
 */
@Implements(Geocoder.class)
public class ItalianGeocoder {

    public static final String DUOMO = "Piazza del Duomo, Milano", CASTELLO = "Piazza Castello, Torino", DANTE = "Via Dante 1, Milano";

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        if (DUOMO.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)))
            found.add(address(DUOMO, 45.4641, 9.1919));
        if (CASTELLO.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)))
            found.add(address(CASTELLO, 45.0712, 7.6858));
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        found.add(address(DANTE, latitude, longitude));
        return found;
    }

    private static Address address(String line, double latitude, double longitude) {
        Address address = new Address(Locale.ITALY);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setCountryCode("IT");
        return address;
    }
}
