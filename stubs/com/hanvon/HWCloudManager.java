// Stand-in for Hanvon's HWCloudManager (business-card OCR cloud). There is no OCR service here:
// every recognition returns an empty result, which the callers treat as "nothing recognised".
package com.hanvon;

import android.content.Context;

public class HWCloudManager {

    public HWCloudManager(Context context, String apiKey) {
    }

    /** The recognised card as JSON text; empty here. */
    public String cardLanguage(String language, String imagePath) {
        return "";
    }
}
