// Stand-in for the AutoNavi (AMap) map SDK's AMapException, thrown by its search services.
package com.amap.mapapi.core;

public class AMapException extends Exception {

    public AMapException(String message) {
        super(message);
    }
}
