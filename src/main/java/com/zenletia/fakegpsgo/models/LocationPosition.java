package com.zenletia.fakegpsgo.models;

import android.content.Context;

import co.uk.rushorm.core.RushCore;
import co.uk.rushorm.core.RushObject;

import com.zenletia.fakegpsgo.instrumentation.LocationUtils;
import com.zenletia.fakegpsgo.instrumentation.PreferencesUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored travel point of the route the mock location walks, in walking order.
 */
public class LocationPosition extends RushObject {

    /**
     * Length in meters of the steps each leg of a route is cut into.
     */
    private static final int CHUNK_DISTANCE = 10;

    private double latitude;
    private double longitude;

    public LocationPosition() {
    }

    public LocationPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Deletes every stored position.
     */
    public static void clear() {
        RushCore.getInstance().deleteAll(LocationPosition.class);
    }

    /**
     * Replaces the stored positions with the route's travel points, and places the mock position
     * at the route's first point so the walk begins there.
     */
    public static void generatePointsTravel(Context context, List<LatLng> points) {
        clear();
        if (points.isEmpty()) return;
        List<LatLng> travel = LocationUtils.segmentByDistance(points, CHUNK_DISTANCE);
        // segmentByDistance leaves out the route's last point.
        travel.add(points.get(points.size() - 1));
        List<LocationPosition> positions = new ArrayList<>();
        for (LatLng point : travel) {
            positions.add(new LocationPosition(point.latitude, point.longitude));
        }
        RushCore.getInstance().save(positions);

        LatLng first = points.get(0);
        PreferencesUtils.setMockPosition(context, first.latitude, first.longitude);
        PreferencesUtils.setLastMockPosition(context, first.latitude, first.longitude);
        PreferencesUtils.setIndexTravel(context, 0);
        PreferencesUtils.setIndexPosition(context, 0);
    }
}
