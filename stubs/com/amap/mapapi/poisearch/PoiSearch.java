// Stand-in for the AutoNavi (AMap) POI search service. There is no search service here: every
// search finds nothing.
package com.amap.mapapi.poisearch;

import android.content.Context;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.PoiItem;

import java.util.ArrayList;

public class PoiSearch {

    public static class Query {
        private final String query, category, city;

        public Query(String query, String category, String city) {
            this.query = query;
            this.category = category;
            this.city = city;
        }
    }

    private final Query query;
    private int pageSize = 20;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setPageSize(int size) {
        pageSize = size;
    }

    public PoiPagedResult searchPOI() throws AMapException {
        return new PoiPagedResult(new ArrayList<PoiItem>(), pageSize);
    }
}
