/*
 * Builds a Google Maps Services API context keyed from the app's string resources and capped at
 * three queries per second.
 */
package com.zenletia.fakegpsgo.instrumentation;

import android.content.Context;

import com.zenletia.fakegpsgo.R;
import com.google.maps.GeoApiContext;

public class GeolocationHelper {

    public static GeoApiContext getGeoContext(Context context) {
        return new GeoApiContext().setQueryRateLimit(3).setApiKey(context.getString(R.string.google_maps_key));
    }
}
