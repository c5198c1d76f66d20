// Stand-in for the AutoNavi (AMap) reverse geocoder: asks the platform's android.location.Geocoder,
// which answers nothing where the device has no geocoding service.
package com.amap.mapapi.geocoder;

import android.content.Context;
import android.location.Address;

import com.amap.mapapi.core.AMapException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Geocoder {

    private final android.location.Geocoder geocoder;

    public Geocoder(Context context) {
        geocoder = new android.location.Geocoder(context);
    }

    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws AMapException {
        try {
            List<Address> list = geocoder.getFromLocation(latitude, longitude, maxResults);
            return list != null ? list : new ArrayList<Address>();
        } catch (IOException e) {
            throw new AMapException(e.getMessage());
        }
    }
}
