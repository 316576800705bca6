package com.mivitra.taximeter.Kingcom;

/**
 * Stand-in for the Kingcom taximeter library's IKingcomListener: the ride and car-state reports
 * of a KingcomDevice. code "txghw_not_c" means the meter is not connected.
 */
public interface IKingcomListener {
    void onRideChanged(RideInfo rideInfo);

    void onCarChanged(CarInfo carInfo, String code);
}
