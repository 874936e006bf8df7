/*
 * Gives subclasses a shared rootView and context that every helper here depends on, so the helpers
 * are only usable after a subclass has set context. getDirections sends an asynchronous Directions
 * API request, and its callback posts the outcome back to the main looper. A route then reaches
 * onDirectionsResult, which is empty here, so a subclass must override it to receive routes.
 * Interstitial ads are shown only when a preference allows them.
 */
package com.zenletia.fakegpsgo.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zenletia.fakegpsgo.R;
import com.zenletia.fakegpsgo.instrumentation.GeolocationHelper;
import com.zenletia.fakegpsgo.instrumentation.PreferencesUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.DirectionsApi;
import com.google.maps.PendingResult;
import com.google.maps.model.DirectionsResult;

/**
 * Base of the app's fragments: subclasses set rootView and context in onCreateView. It asks the
 * Directions API for routes and shows interstitial ads and the mock-location help.
 */
public class BaseFragment extends Fragment {

    private static final String TAG = "BaseFragment";

    protected View rootView;
    protected Context context;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns whatever view a subclass assigned. If rootView was never set, the fragment has
        // no view.
        return rootView;
    }

    /**
     * Asks for the route between two points; the result reaches onDirectionsResult on the main
     * thread, a failure is logged and told to the user.
     */
    public void getDirections(LatLng from, LatLng to) {
        // Created before the request is sent, because the client library's callbacks run off the
        // main thread and must post back through this handler.
        final Handler main = new Handler(Looper.getMainLooper());
        // The route context comes from GeolocationHelper. Android's LatLng is converted to the
        // maps client's own LatLng model, which the request builder takes.
        DirectionsApi.newRequest(GeolocationHelper.getGeoContext(context))
                .origin(new com.google.maps.model.LatLng(from.latitude, from.longitude))
                .destination(new com.google.maps.model.LatLng(to.latitude, to.longitude))
                .setCallback(new PendingResult.Callback<DirectionsResult>() {
                    @Override
                    public void onResult(final DirectionsResult result) {
                        // Posting keeps onDirectionsResult on the main thread, where subclasses
                        // may touch views and the map.
                        main.post(() -> onDirectionsResult(result));
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        Log.e(TAG, "Directions request failed", e);
                        // The toast is posted as well, since Toast needs the main looper rather
                        // than the callback thread.
                        main.post(() -> Toast.makeText(context, R.string.not_route_available, Toast.LENGTH_LONG).show());
                    }
                });
    }

    public void onDirectionsResult(DirectionsResult result) {
    }

    public void showInterstitial() {
        // Whether an ad appears at all is left to the preference.
        if (PreferencesUtils.isShowInterstitialAd(context)) {
            InterstitialAd interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.show();
        }
    }

    /**
     * Explains how to enable mock locations. OK only dismisses the dialog.
     */
    public void showMockLocationHelp() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.mock_location_required)
                .setMessage(R.string.mock_location_steps)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
