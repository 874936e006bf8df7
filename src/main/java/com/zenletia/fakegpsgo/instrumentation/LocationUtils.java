/*
 * Static helpers for location work, with no state kept between calls. They check whether this app
 * may supply mock locations and whether other installed packages request the mock-location
 * permission. They also measure distances between points and split a route into evenly spaced
 * steps: segmentByDistance uses distanceBetween to size each leg and segmentPoints to fill it.
 * Further checks cover location permissions and whether overlay windows can be drawn.
 */
package com.zenletia.fakegpsgo.instrumentation;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.zenletia.fakegpsgo.models.LocationPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Clase de utilidades para detectar si un movimiento de Mock no esta habilitado
 * y para las distancias entre puntos
 */
public class LocationUtils {

    private static final String TAG = "LocationUtils";

    /**
     * On Android M and later this asks AppOpsManager whether the mock-location op is allowed for
     * this process uid under the hard-coded package name. On older versions it reads the secure
     * setting "mock_location" and treats any value other than "0" as enabled. An exception, such
     * as one from a missing setting, is logged and leaves the result false.
     */
    public static boolean isMockLocationEnabled(Context context) {
        boolean isMockLocation = false;
        try {
            //if marshmallow
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppOpsManager opsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (opsManager != null) {
                    isMockLocation = (opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION,
                            android.os.Process.myUid(),
                            "com.zenletia.fakegpsgo") == AppOpsManager.MODE_ALLOWED);
                }
            } else {
                isMockLocation = !android.provider.Settings.Secure.getString(context.getContentResolver(), "mock_location").equals("0");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return isMockLocation;
    }

    /**
     * Walks every installed application, fetches its requested permissions and counts those asking
     * for ACCESS_MOCK_LOCATION, leaving this app itself out. It returns true when at least one is
     * found. Each package costs a separate getPackageInfo call, so run time grows with the number
     * of installed apps.
     */
    public static boolean areThereMockPermissionApps(Context context) {
        int count = 0;
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : packages) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS);
                String[] requestedPermissions = packageInfo.requestedPermissions;
                // Packages that request no permissions report null here rather than an empty
                // array.
                if (requestedPermissions == null) {
                    continue;
                }
                for (String requestedPermission : requestedPermissions) {
                    if (requestedPermission.equals("android.permission.ACCESS_MOCK_LOCATION")
                            && !applicationInfo.packageName.equals(context.getPackageName())) {
                        Log.d(TAG, "->" + "Mock APP: " + applicationInfo.packageName);
                        count++;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Got exception ", e.getMessage());
            }
        }
        return count > 0;
    }

    /**
     * Calcula la distancia entre 2 puntos.
     * @param current
     * @param target
     * @return distancia de recorrido entre ambos puntos
     */
    public static float distanceBetween(LatLng current, LatLng target) {
        // Location.distanceBetween writes its results into the passed array; with one element only
        // the distance in metres is filled, in element 0.
        float[] distance = new float[1];
        Location.distanceBetween(current.latitude, current.longitude,
                target.latitude, target.longitude, distance);
        if (distance.length > 0) {
            return distance[0];
        }
        return 0;
    }

    /**
     * Same calculation as the LatLng overload, reading coordinates through the LocationPosition
     * getters.
     */
    public static float distanceBetween(LocationPosition current, LocationPosition target) {
        float[] distance = new float[1];
        Location.distanceBetween(current.getLatitude(), current.getLongitude(),
                target.getLatitude(), target.getLongitude(), distance);
        if (distance.length > 0) {
            return distance[0];
        }
        return 0;
    }

    /**
     * Returns parts points interpolated linearly in degrees, ordered from the end back to begin,
     * and never includes end itself. For example, parts 4 with begin latitude 0 and end latitude 4
     * gives latitudes 3, 2, 1, 0. A parts value of zero or less gives an empty list, and no
     * division by zero happens because the loop body never runs.
     */
    public static List<LatLng> segmentPoints(LatLng begin, LatLng end, int parts)
    {
        List<LatLng> positions = new LinkedList<>();
        for (int i = 1; i <= parts; i++)
        {
            double lat = begin.latitude + ((parts - i) * (end.latitude - begin.latitude) / parts);
            double lng = begin.longitude + ((parts - i) * (end.longitude - begin.longitude) / parts);
            LatLng position = new LatLng(lat, lng);
            positions.add(position);
        }
        return positions;
    }

    /**
     * For each consecutive pair, the distance in metres is truncated to int and divided by
     * chunkDistance to get the step count. Example: a 250 m leg with chunkDistance 100 gives 2
     * parts, and after the reverse that leg adds begin and its midpoint. Legs shorter than
     * chunkDistance add nothing, the last location of the input is never added, and fewer than two
     * inputs yield an empty list.
     */
    @NonNull
    public static List<LatLng> segmentByDistance(List<LatLng> locations, int chunkDistance) {
        List<LatLng> data = new LinkedList<>();
        for (int i = 1; i < locations.size(); i++) {
            int distance = (int)LocationUtils.distanceBetween(locations.get(i - 1), locations.get(i));
            // Integer division; a chunkDistance of zero throws ArithmeticException.
            int parts = distance / chunkDistance;
            List<LatLng> positions = segmentPoints(locations.get(i - 1), locations.get(i), parts);
            // segmentPoints returns points from the end toward the start, so reversing makes each
            // leg run forward from the earlier location.
            Collections.reverse(positions);
            data.addAll(positions);
        }
        return data;
    }

    /**
     * Metodo para convalidar los permisos
     *
     * @param context
     * @return
     */
    public static boolean hasLocationPermissions(Context context) {
        // Either fine or coarse location is enough for a true result.
        boolean result = false;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            result = true;
        }
        return result;
    }

    /**
     * Below M there is no runtime overlay check, so it returns true, and from O_MR1 on
     * Settings.canDrawOverlays is taken as the answer. Between those versions a false answer is
     * double-checked by adding a zero-sized transparent overlay view. The method returns true if
     * that succeeds and false on any exception.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return Settings.canDrawOverlays(context);
        }
        if (Settings.canDrawOverlays(context)) return true;
        try {
            WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (mgr == null) return false; //getSystemService might return null
            View viewToAdd = new View(context);
            // From O on, overlay windows must use TYPE_APPLICATION_OVERLAY; earlier versions use
            // TYPE_SYSTEM_ALERT.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSPARENT);
            viewToAdd.setLayoutParams(params);
            mgr.addView(viewToAdd, params);
            // The probe view is removed at once so that no window stays attached.
            mgr.removeView(viewToAdd);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
