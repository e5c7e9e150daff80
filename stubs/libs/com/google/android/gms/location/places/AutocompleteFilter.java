// Stand-in for Google Play services' AutocompleteFilter: limits autocomplete to one country
// (ISO 3166-1 alpha-2 code, compared with the Geocoder's Address.getCountryCode()).
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    final String country;

    private AutocompleteFilter(String country) {
        this.country = country;
    }

    public static final class Builder {
        private String country;

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country);
        }
    }
}
