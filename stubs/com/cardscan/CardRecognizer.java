// Stand-in for the cardscan business-card recogniser SDK. There is no OCR service here; callers
// only create it.
package com.cardscan;

import android.content.Context;

public class CardRecognizer {

    public CardRecognizer(Context context, String appKey) {
    }
}
