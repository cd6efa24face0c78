package com.pririnor.taxiapp.Common;

import android.content.Context;
import android.content.res.Resources;

import com.pririnor.taxiapp.R;

/**
 * The fare table, read once from the fares resource and kept for the life of the process.
 */
public class TaxiFares {
    /**
     * Only read and written inside the synchronized getInstance.
     */
    private static TaxiFares _Instance;
    /**
     * Each type has a first-kilometre and additional-kilometre pair. GPSService.loadFares maps
     * REGULAR_TAXI to the Sedan pair and AIRPORT_REGULAR_TAXI to the AirportSedan pair.
     */
    public Double _SedanTaxiFirstKilometer, _SedanTaxiAdditionalKilometer;
    public Double _RuralAreaTaxiFirstKilometer, _RuralAreaTaxiAdditionalKilometer;
    public Double _HandicapTaxiFirstKilometer, _HandicapTaxiAdditionalKilometer;
    public Double _AirportSedanTaxiFirstKilometer, _AirportSedanTaxiAdditionalKilometer;
    public Double _AirportMicrobusTaxiFirstKilometer, _AirportMicrobusTaxiAdditionalKilometer;

    /**
     * The resources hold whole numbers, which are widened to double here.
     */
    private TaxiFares(final Resources pResources) {
        _SedanTaxiFirstKilometer = (double) pResources.getInteger(R.integer.sedan_taxi_first_kilometer);
        _SedanTaxiAdditionalKilometer = (double) pResources.getInteger(R.integer.sedan_taxi_additional_kilometer);
        _RuralAreaTaxiFirstKilometer = (double) pResources.getInteger(R.integer.rural_area_taxi_first_kilometer);
        _RuralAreaTaxiAdditionalKilometer = (double) pResources.getInteger(R.integer.rural_area_taxi_additional_kilometer);
        _HandicapTaxiFirstKilometer = (double) pResources.getInteger(R.integer.handicap_taxi_first_kilometer);
        _HandicapTaxiAdditionalKilometer = (double) pResources.getInteger(R.integer.handicap_taxi_additional_kilometer);
        _AirportSedanTaxiFirstKilometer = (double) pResources.getInteger(R.integer.airport_sedan_taxi_first_kilometer);
        _AirportSedanTaxiAdditionalKilometer = (double) pResources.getInteger(R.integer.airport_sedan_taxi_additional_kilometer);
        _AirportMicrobusTaxiFirstKilometer = (double) pResources.getInteger(R.integer.airport_microbus_taxi_first_kilometer);
        _AirportMicrobusTaxiAdditionalKilometer = (double) pResources.getInteger(R.integer.airport_microbus_taxi_additional_kilometer);
    }

    // Synchronized because TaxiActivity loads the table off the UI thread while the GPS service
    // may ask for it too.
    public static synchronized TaxiFares getInstance(final Context pContext) {
        if (_Instance == null) {
            // Using the application context keeps this process-long instance from holding on to an
            // Activity.
            _Instance = new TaxiFares(pContext.getApplicationContext().getResources());
        }
        return _Instance;
    }

    /**
     * The regular (sedan) first-kilometre fare, read on its own for the meter's first frame.
     */
    public static Float getRegularTaxiFare(final Context pContext) {
        // This reads the resource directly, so it works before getInstance has built the table. It
        // must stay the same resource as _SedanTaxiFirstKilometer.
        return (float) pContext.getResources().getInteger(R.integer.sedan_taxi_first_kilometer);
    }
}
