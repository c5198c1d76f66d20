// Stand-in for the AutoNavi (AMap) POI search result, split into pages numbered from 1.
package com.amap.mapapi.poisearch;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiPagedResult {

    private final List<PoiItem> items;
    private final int pageSize;

    PoiPagedResult(List<PoiItem> items, int pageSize) {
        this.items = items;
        this.pageSize = Math.max(1, pageSize);
    }

    public int getPageCount() {
        return (items.size() + pageSize - 1) / pageSize;
    }

    /** The items of page n (from 1); empty past the last page. */
    public List<PoiItem> getPage(int n) throws AMapException {
        int from = (n - 1) * pageSize;
        if (n < 1 || from >= items.size()) return new ArrayList<PoiItem>();
        return new ArrayList<PoiItem>(items.subList(from, Math.min(items.size(), from + pageSize)));
    }
}
