package com.pririnor.taxiapp.Common;

/**
 * The fare types. Screens and the GPS service pass a type as its ordinal, so the order is part of
 * what a passed value means.
 */
public enum TaxiFareTypeEnum {
    /**
     * New types go at the end, because ordinals are passed between screens and ordinal 0 is the
     * default when none is given.
     */
    REGULAR_TAXI("Regular taxi"),
    RURAL_AREA_TAXI("Rural area taxi"),
    HANDICAP_TAXI("Handicap taxi"),
    AIRPORT_REGULAR_TAXI("Airport regular taxi"),
    AIRPORT_MICROBUS_TAXI("Airport microbus taxi");

    private final String _Label;

    TaxiFareTypeEnum(final String pLabel) {
        _Label = pLabel;
    }

    public String getLabel() {
        return _Label;
    }
}
