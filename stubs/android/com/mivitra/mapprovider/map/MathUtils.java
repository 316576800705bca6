package com.mivitra.mapprovider.map;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the maker's map-provider library: its MathUtils.contains tells whether a point
 * lies inside mainland China (with Hainan), tested against a coarse outline of its borders
 * (about 50 km accuracy) by ray casting. Hong Kong and Taiwan fall outside.
 */
public class MathUtils {
    /** The outline as {latitude, longitude} pairs, clockwise from the north. */
    private static final double[][] CHINA = {
            {53.56, 123.3}, {53.2, 126.5}, {50.15, 127.55}, {49.5, 129.6}, {48.3, 131.3},
            {48.3, 134.7}, {45.3, 133.1}, {44.9, 131.1}, {42.9, 131.2}, {42.4, 130.6},
            {42.8, 129.8}, {41.5, 128.1}, {41.5, 126.5}, {40.0, 124.3}, {39.3, 122.6},
            {38.7, 121.1}, {40.7, 122.1}, {40.9, 121.1}, {39.8, 119.3}, {38.9, 117.7},
            {37.5, 119.0}, {37.8, 120.6}, {37.6, 121.6}, {37.4, 122.6}, {35.2, 119.5},
            {33.0, 120.9}, {31.7, 121.9}, {30.6, 122.0}, {28.0, 121.2}, {26.0, 119.7},
            {24.3, 118.2}, {23.0, 116.2}, {22.6, 114.5}, {22.1, 113.6}, {21.5, 111.4},
            {20.4, 110.9}, {19.8, 111.2}, {18.1, 109.8}, {18.4, 108.6}, {20.2, 109.2},
            {21.5, 108.0}, {22.8, 106.6}, {22.9, 105.3}, {22.4, 103.4}, {21.1, 101.2},
            {21.6, 100.0}, {22.6, 99.2}, {23.9, 97.5}, {24.8, 97.6}, {25.8, 98.6},
            {27.8, 98.4}, {28.5, 97.3}, {27.8, 95.8}, {27.0, 92.0}, {28.0, 89.0},
            {27.9, 88.1}, {28.1, 86.0}, {30.0, 81.2}, {32.5, 79.3}, {35.6, 77.8},
            {36.9, 74.9}, {38.5, 74.0}, {39.4, 73.5}, {40.5, 75.5}, {42.0, 80.2},
            {45.0, 82.3}, {47.0, 83.0}, {49.2, 87.3}, {46.5, 90.9}, {45.0, 93.0},
            {42.7, 96.4}, {42.5, 101.8}, {41.6, 105.0}, {42.5, 109.0}, {44.6, 111.6},
            {46.0, 116.0}, {46.8, 119.9}, {47.9, 116.0}, {49.8, 117.8}, {50.3, 119.3},
            {53.3, 120.0}
    };

    public static boolean contains(Context context, LatLng point) {
        boolean inside = false;
        for (int i = 0, j = CHINA.length - 1; i < CHINA.length; j = i++) {
            double latI = CHINA[i][0], lngI = CHINA[i][1];
            double latJ = CHINA[j][0], lngJ = CHINA[j][1];
            if ((latI > point.latitude) != (latJ > point.latitude)
                    && point.longitude < (lngJ - lngI) * (point.latitude - latI) / (latJ - latI) + lngI) {
                inside = !inside;
            }
        }
        return inside;
    }
}
