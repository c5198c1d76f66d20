// Stand-in for the AutoNavi (AMap) map SDK's MapViewListener: told when the user has moved the map.
package com.amap.mapapi.map;

public interface MapViewListener {
    void onMapMoveFinish();
}
