// Stand-in for android.support.multidex.MultiDex (an AAR, not served as a jar). Nothing to install:
// the platform (API 21+) loads every dex file itself.
package android.support.multidex;

import android.content.Context;

public class MultiDex {

    public static void install(Context context) {
    }
}
