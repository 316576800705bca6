package com.mivitra.mapprovider;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.mivitra.mapprovider.api.MapProviderCallBack;
import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.mapprovider.model.DirectionResponse;
import com.mivitra.mapprovider.model.PlaceDetailResponse;

import java.util.Locale;

/**
 * Stand-in for the maker's map-provider library (which can't be had): its MapProvider, whose
 * geocoding and directions are computed here from the coordinates instead of asked of a map
 * server. So the host, fleet, app name, secret and China flag that the real one sends with each
 * request go unused; only the map token is checked (an empty one is refused, as an expired one
 * is). Answers come on the main looper, as the real calls' do.
 * - geoCoding("lat,lng"): the place at that point, a BookingLocation whose address is the
 *   coordinates themselves ("lat, lng" to six decimals);
 * - direction(start, end): the great-circle (haversine) distance in metres between two
 *   "lat,lng" points.
 * Text that is not a valid "lat,lng" fails with "INVALID_REQUEST".
 */
public class MapProvider {
    private static final double EARTH_RADIUS_M = 6371008.8;

    private final String mTokenMap;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MapProvider(String secret, boolean inChina, String serverLocation, String fleetId, String tokenMap,
                       String appName, String language) {
        this(inChina, serverLocation, fleetId, tokenMap, appName, language);
    }

    /** language: of the addresses, null for the device's (coordinates read the same in all). */
    public MapProvider(boolean inChina, String serverLocation, String fleetId, String tokenMap, String appName,
                       String language) {
        mTokenMap = tokenMap;
    }

    public void geoCoding(String latLng, MapProviderCallBack callBack) {
        final double[] point = parse(latLng);
        mHandler.post(() -> {
            if (TextUtils.isEmpty(mTokenMap)) {
                callBack.onAuthError();
            } else if (point == null) {
                callBack.onFailure("INVALID_REQUEST");
            } else {
                JsonObject place = new JsonObject();
                place.addProperty("address", String.format(Locale.US, "%.6f, %.6f", point[0], point[1]));
                place.addProperty("lat", point[0]);
                place.addProperty("lng", point[1]);
                callBack.onResponse(new PlaceDetailResponse(BookingLocation.get(place)));
            }
        });
    }

    /** optimize: whether the route may be shortened; a straight line already is the shortest. */
    public void direction(String start, String end, boolean optimize, MapProviderCallBack callBack) {
        final double[] from = parse(start);
        final double[] to = parse(end);
        mHandler.post(() -> {
            if (TextUtils.isEmpty(mTokenMap)) {
                callBack.onAuthError();
            } else if (from == null || to == null) {
                callBack.onFailure("INVALID_REQUEST");
            } else {
                callBack.onResponse(new DirectionResponse(haversine(from, to)));
            }
        });
    }

    /** Drops the answers still pending, so no callback reaches a screen that is gone. */
    public void clean() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /** {lat, lng} from "lat,lng", or null when it isn't a point on Earth. */
    private static double[] parse(String latLng) {
        if (latLng == null) {
            return null;
        }
        String[] parts = latLng.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (!(Math.abs(lat) <= 90) || !(Math.abs(lng) <= 180)) {
                return null;
            }
            return new double[]{lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double haversine(double[] from, double[] to) {
        double lat1 = Math.toRadians(from[0]);
        double lat2 = Math.toRadians(to[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to[1] - from[1]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
