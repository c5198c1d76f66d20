/*
 * Map screen that runs a keyword place search and shows the hits as markers. onCreate centres the
 * map on the app's stored location and calls startSearch when the launching intent carries
 * keywords that DateRangeUtils.isNotEmpty accepts. startSearch runs the AMap search on a worker
 * thread, which posts one message tagged resultCode to the main-thread handler. The handler hides
 * the progress dialog and then either shows a toast or replaces all overlays with a PoiOverlay
 * built from the results. The worker writes poiSearch and resultCount; the handler reads
 * poiSearch.
 */
package cn.beldano.version_enterprise.poisearch;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.t;

public class PoiSearchActivity extends MapActivity {
    com.amap.mapapi.c.a poiSearch;
    String keywords = "";
    MapView mapView;
    MapController mapController;
    t locationOverlay;
    private GeoPoint centerPoint;
    private TitleBar titleBar;
    private ProgressDialog progressDialog = null;
    private final int timeoutMillis = 5000;/* 设置失败超时时间ms */
    private final int pageSize = 1000;// 设置一页返回的 POI 个数
    /**
     * Message.what tag the worker puts on each result message; handleMessage ignores messages with
     * any other what.
     */
    private final int resultCode = 1001;
    /**
     * startSearch resets pageIndex to 1 and resultCount to 0 before each run, and pageIndex is
     * passed into the new search object.
     */
    int pageIndex = 1;
    int resultCount = 0;
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The dialog is dismissed before what is checked, so any message that arrives ends the
            // spinner.
            dismissProgressDialog();
            if (msg.what == resultCode) {
                // On success arg2 holds the value c() returned, and on the failure path it is 0,
                // so both a failed search and a zero from c() end up in this toast branch.
                if (msg.arg2 == 0) {
                    // When b() returns an empty string, a fixed no-results message is shown;
                    // otherwise b()'s text is shown, followed by a request to check the network
                    // connection.
                    String tips = poiSearch.b().equals("") ? "地点查询无返回结果"
                            : poiSearch.b() + ",请检查网络连接！";
                    MyApp.instance.DisplayToast(tips);
                } else {
                    // connected is an app-wide flag on MyApp.instance; the hint toast is shown
                    // only when it was false, and a successful result sets it back to true.
                    if (!MyApp.instance.connected) {
                        MyApp.instance.DisplayToast("您可以继续搜索关键字，查看搜索结果");
                        MyApp.instance.connected = true;
                    }
                    // arg2 is passed to a(...) and the returned list becomes the overlay's data.
                    ArrayList<PoiInfo> poiItems = poiSearch
                            .a(msg.arg2);
                    PoiOverlay poiOverlay = new PoiOverlay(
                            PoiSearchActivity.this.getResources().getDrawable(R.drawable.index_marka));
                    poiOverlay.setData(poiItems);
                    // Clearing the overlays before adding means each search replaces the previous
                    // markers instead of stacking on them.
                    mapView.getOverlays().clear();
                    mapView.getOverlays().add(poiOverlay);
                    // centerPoint is the one computed in onCreate, not derived from the results,
                    // and postInvalidate requests the redraw.
                    mapController.a(centerPoint);
                    mapView.postInvalidate();
                }

            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poisearch);
        mapView = (MapView) findViewById(R.id.poisearch_MapView);
        mapView.setBuiltInZoomControls(true);
        mapController = mapView.getController();// 地图 控制
        // The casts truncate any fractional part (39.9 becomes 39) before the values reach
        // GeoPoint.
        centerPoint = new GeoPoint(
                (int) MyApp.instance.getLatitude(),
                (int) MyApp.instance.getLongitude());
        mapController.a(centerPoint);
        mapController.c(12);

        initTitleBar();
        Intent intent = getIntent();
        // With no intent only the map is shown; when isNotEmpty rejects the keywords extra,
        // onCreate returns before any search or dialog starts.
        if (intent != null) {
            keywords = intent.getStringExtra("keywords");
            if (!DateRangeUtils.isNotEmpty(keywords))
                return;
            startSearch();
        }
    }

    /**
     * Builds the TitleBar for this activity with an address-search title and only the back button
     * visible.
     */
    private void initTitleBar(){
        titleBar = new TitleBar(this);
        titleBar.setTitle("地址搜索");
        titleBar.setRightButtonVisible(false);
        titleBar.setBackButtonVisible(true);
    }
    private void startSearch() {
        pageIndex = 1;
        resultCount = 0;
        // The search runs off the main thread, and its results come back only through handler
        // messages, so map and dialog changes happen on the thread that owns them.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                // Each run creates a new search object from the current keywords and pageIndex and
                // stores it in poiSearch, which the handler later reads for b() and a(...).
                poiSearch = new com.amap.mapapi.c.a(
                        keywords, pageIndex);// 设置检索参数
                poiSearch
                        .a(com.amap.mapapi.c.a.TYPE_DEFAULT,
                                pageSize);// 设置每页返回的数量和类型
                boolean fail = false;
                if (poiSearch != null) {
                    try {
                        fail = poiSearch.a(timeoutMillis);// 设置失败超时时间
                    } catch (AMapException e) {
                        e.printStackTrace();
                    }
                    if (!fail) {
                        final Message msg = handler.obtainMessage();
                        msg.what = resultCode;
                        msg.arg1 = 0; // ok
                        msg.arg2 = poiSearch.c();
                        resultCount = poiSearch.c();
                        handler.sendMessage(msg);
                    } else {
                        final Message msg = handler.obtainMessage();
                        msg.what = resultCode;
                        msg.arg1 = 1; // not connected
                        msg.arg2 = 0;
                        handler.sendMessage(msg);
                    }
                }

            }

        });
        // The dialog is shown on the calling thread before the worker starts, so the worker's
        // result message is handled after the dialog appears.
        showProgressDialog();
        thread.start();
    }

    private void showProgressDialog() {

        // One dialog is reused across searches, and each call resets its style and sets its
        // message to the current keywords before show.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        // Because the dialog is cancelable, the user can close it with back, while the search
        // thread keeps running and its result still updates the map.
        progressDialog.setCancelable(true);
        progressDialog.setMessage("正在搜索:\n" + keywords);
        progressDialog.show();

    }

    /**
     * Does nothing when no dialog was created or it is already hidden, so the handler can call it
     * for every message.
     */
    final void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
