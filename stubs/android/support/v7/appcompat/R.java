// Stand-in for appcompat-v7's resource class: in an app build a library's R names the app's merged
// resources, so its entries are the app's own.
package android.support.v7.appcompat;

public final class R {
    public static final class style {
        public static final int Theme_AppCompat_Light_Dialog = cn.beldano.umlxe.R.style.Theme_AppCompat_Light_Dialog;
    }
}
