/*
 * Computes a running trip from GPS fixes. onStartCommand reads the fare type's ordinal from the
 * start intent, copies that type's two per-kilometre rates from the shared fare table, and
 * registers for GPS fixes. Each fix then goes through updateTrip: it adds the distance from the
 * previous fix, prices the total and broadcasts the totals. Distance and the last fix live in this
 * instance for as long as the service runs. onDestroy unregisters the listener and depends on
 * onStartCommand having set the location manager first.
 */
package com.pririnor.taxiapp;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.pririnor.taxiapp.Common.TaxiFareTypeEnum;
import com.pririnor.taxiapp.Common.TaxiFares;

/**
 * Turns GPS fixes into a trip's running distance, speed, accuracy and fare, and broadcasts them
 * to TaxiActivity after every fix.
 */
public class GPSService extends Service {
    /**
     * The shortest interval between fixes, in milliseconds, passed to requestLocationUpdates.
     */
    private static final long MIN_TIME_MILLIS = 1000;
    private LocationManager _LocationManager;
    /**
     * Null until the first fix arrives, so that fix adds no distance and only sets the starting
     * point.
     */
    private Location _LastLocation;
    /**
     * Kilometres summed from one fix to the next.
     */
    private float _DistanceTraveled = 0.0f;
    /**
     * Both rates are set by loadFares before any fix can arrive, because updates are requested
     * only after it returns.
     */
    private double _FirstKilometerFare;
    private double _AdditionalKilometerFare;

    private final LocationListener _LocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location pLocation) {
            updateTrip(pLocation);
        }

        // Older platforms declare these without a default body.
        @Override
        public void onStatusChanged(final String pProvider, final int pStatus, final Bundle pExtras) {
        }

        @Override
        public void onProviderEnabled(final String pProvider) {
        }

        @Override
        public void onProviderDisabled(final String pProvider) {
        }
    };

    @Override
    public int onStartCommand(final Intent pIntent, final int pFlags, final int pStartId) {
        // The extra is used as an index into values(), so it must be an ordinal from 0 to 4; a
        // missing extra gives 0, REGULAR_TAXI.
        loadFares(TaxiFareTypeEnum.values()[pIntent.getIntExtra("taxi_fare_type", 0)]);
        _LocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A minimum distance of 0 means fixes keep coming even when the taxi stands still, so
        // speed and accuracy stay current.
        _LocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MILLIS, 0,
                _LocationListener);
        // If the process is killed the service is not recreated, so the trip's distance is not
        // carried over.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Without this the listener would keep receiving fixes after the trip ends.
        _LocationManager.removeUpdates(_LocationListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent pIntent) {
        return null;
    }

    private void loadFares(final TaxiFareTypeEnum pTaxiFareType) {
        TaxiFares taxiFares = TaxiFares.getInstance(this);
        switch (pTaxiFareType) {
            case RURAL_AREA_TAXI:
                _FirstKilometerFare = taxiFares._RuralAreaTaxiFirstKilometer;
                _AdditionalKilometerFare = taxiFares._RuralAreaTaxiAdditionalKilometer;
                break;
            case HANDICAP_TAXI:
                _FirstKilometerFare = taxiFares._HandicapTaxiFirstKilometer;
                _AdditionalKilometerFare = taxiFares._HandicapTaxiAdditionalKilometer;
                break;
            case AIRPORT_REGULAR_TAXI:
                _FirstKilometerFare = taxiFares._AirportSedanTaxiFirstKilometer;
                _AdditionalKilometerFare = taxiFares._AirportSedanTaxiAdditionalKilometer;
                break;
            case AIRPORT_MICROBUS_TAXI:
                _FirstKilometerFare = taxiFares._AirportMicrobusTaxiFirstKilometer;
                _AdditionalKilometerFare = taxiFares._AirportMicrobusTaxiAdditionalKilometer;
                break;
            // Covers REGULAR_TAXI, which uses the sedan rates.
            default:
                _FirstKilometerFare = taxiFares._SedanTaxiFirstKilometer;
                _AdditionalKilometerFare = taxiFares._SedanTaxiAdditionalKilometer;
                break;
        }
    }

    private void updateTrip(final Location pLocation) {
        if (_LastLocation != null) {
            // distanceTo returns metres, so two fixes 500 m apart add 0.5 km.
            _DistanceTraveled += _LastLocation.distanceTo(pLocation) / 1000f;
        }
        // The next fix is measured from this one, so the trip is the sum of straight hops between
        // consecutive fixes.
        _LastLocation = pLocation;
        // The first-kilometre fare covers the first kilometre; past it, the fare per additional
        // kilometre is charged for the exact distance.
        double fare = _FirstKilometerFare
                + Math.max(0, _DistanceTraveled - 1) * _AdditionalKilometerFare;
        // Sends running totals, which TaxiActivity.updateVariables overwrites its fields with.
        Intent gpsData = new Intent("com.pririnor.taxiapp.gpsdata");
        gpsData.putExtra("distance", _DistanceTraveled);
        // Location speed is in metres per second; times 3.6 gives km/h, so 12.5 m/s is sent as 45.
        gpsData.putExtra("speed", pLocation.getSpeed() * 3.6f);
        gpsData.putExtra("accuracy", pLocation.getAccuracy());
        // The fare is computed in double and sent as a float, like the other extras.
        gpsData.putExtra("fare", (float) fare);
        sendBroadcast(gpsData);
    }
}
