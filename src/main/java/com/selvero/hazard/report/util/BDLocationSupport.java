/*
 * Gets one location fix and turns it into a text address for the subclass. start picks the best
 * enabled provider. It then either reuses a recent last-known fix or asks for a single update on
 * the main looper. Both routes end in onLocationChanged, which runs the Geocoder in an AsyncTask
 * and calls onRecive from onPostExecute with the address text and the fix's coordinates.
 */
package com.selvero.hazard.report.util;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.selvero.base.utils.LogUtils;

import java.io.IOException;
import java.util.List;

/**
 * One location fix and its address from the platform's location service and Geocoder, handed
 * once to onRecive on the main thread. A last-known fix younger than two minutes is used at once.
 */
public abstract class BDLocationSupport implements LocationListener {

    /**
     * Two minutes in milliseconds: 2 × 60 × 1000 = 120000.
     */
    private static final long RECENT_MILLIS = 2 * 60 * 1000;

    private final Context mContext;
    private final LocationManager locationManager;

    public BDLocationSupport(Context context) {
        // Only the application context is kept, so the caller's activity is not held by this
        // object while a lookup is pending; the Geocoder is built from it later.
        mContext = context.getApplicationContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start() {
        // The true argument limits the choice to enabled providers, and the empty Criteria sets no
        // accuracy or power requirement.
        String provider = locationManager.getBestProvider(new Criteria(), true);
        // With no enabled provider, start logs and returns, and onRecive is never called.
        if (provider == null) {
            LogUtils.e("no location provider enabled");
            return;
        }
        Location last = locationManager.getLastKnownLocation(provider);
        // The age is measured against wall-clock time. A fix taken 90000 ms ago is reused; one
        // taken 150000 ms ago triggers a fresh request.
        if (last != null && System.currentTimeMillis() - last.getTime() < RECENT_MILLIS) {
            onLocationChanged(last);
        } else {
            // Asks for a single update, so the listener is not left waiting for further fixes, and
            // its callbacks run on the main looper.
            locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
        }
    }

    /**
     * The address is looked up off the main thread; without one, onRecive gets "".
     */
    @Override
    public void onLocationChanged(final Location location) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                StringBuilder line = new StringBuilder();
                try {
                    // Asks for at most one result. The Geocoder call can block on the network,
                    // which is why this runs in doInBackground.
                    List<Address> addresses = new Geocoder(mContext).getFromLocation(
                            location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        // Joins the address lines with no separator. getMaxAddressLineIndex
                        // returns -1 when there are no lines, which leaves the text empty.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            line.append(address.getAddressLine(i));
                        }
                    }
                } catch (IOException e) {
                    LogUtils.e("geocoder", e);
                }
                return line.toString();
            }

            @Override
            protected void onPostExecute(String address) {
                // Runs on the main thread. The coordinates come from the captured fix, not from
                // the geocoded address.
                onRecive(address, location.getLatitude(), location.getLongitude());
            }
        }.execute();
    }

    /**
     * Provider status changes are ignored; only the single fix matters here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public abstract void onRecive(String address, double latitude, double longitude);
}
