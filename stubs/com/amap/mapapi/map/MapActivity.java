// Stand-in for the AutoNavi (AMap) map SDK's MapActivity, the base of screens that hold a MapView.
package com.amap.mapapi.map;

import android.app.Activity;

public class MapActivity extends Activity {
}
