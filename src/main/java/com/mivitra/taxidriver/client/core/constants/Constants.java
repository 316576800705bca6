package com.mivitra.taxidriver.client.core.constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Locale settings shared by the screens.
 */
public class Constants {

    /**
     * The locale amounts are read and written in. It always has a country, so that its currency
     * (and so its fraction digits) is known: the device's locale, or US English when that has none.
     */
    public static Locale getSupportLocale() {
        Locale locale = Locale.getDefault();
        return locale.getCountry().isEmpty() ? Locale.US : locale;
    }

    /**
     * The names of all countries in the device's language, sorted.
     */
    public static List<String> getCountries() {
        List<String> countries = new ArrayList<>();
        for (String iso : Locale.getISOCountries()) {
            String name = new Locale("", iso).getDisplayCountry();
            if (!name.isEmpty()) {
                countries.add(name);
            }
        }
        Collections.sort(countries);
        return countries;
    }
}
