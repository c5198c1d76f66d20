/*
 * Checks Android runtime permissions for an activity and asks for missing ones through one lazily
 * created shared instance. Each request method scans its array with checkSelfPermission, raises a
 * need flag if any entry is not granted, and then requests the whole array, not just the missing
 * entries. The all-permissions path shows a non-cancelable dialog first, while the location and
 * camera paths request at once. Each returns true when a request was started or queued and false
 * when everything was already granted; answers arrive in the activity's result callback under the
 * given code.
 */
package cn.beldano.umlx.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

/**
 * @address: 请求运行时权限
 */
public class PermissionsUtils {

    //申请相关权限
    public static final int REQUESTCODE_PHONE = 17;
    public static final int REQUESTCODE_LOCATION = 18;
    public static final int REQUESTCODE_CAMERA = 19;
    /**
     * These are requested as one group, so a single missing entry causes all four to be asked for.
     */
    private static final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
    };

    private static final String PERMISSIONS_CAMERA[] = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * getInstance creates this on first use and shares it afterwards; the need flags below live on
     * this one object.
     */
    private static PermissionsUtils instance = null;
    //全部权限
    private String arr[] = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_SMS,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    //布尔类型
    private boolean isNeed = false;
    private boolean isNeedLocation = false;//定位权限标识
    private boolean isNeedCamera = false;//相机权限标识

    private PermissionsUtils(){

    }

    /**
     * 唯一单例模式
     * @return
     */
    public static PermissionsUtils getInstance() {
        if (instance == null) {
            synchronized (PermissionsUtils.class) {
                // This is checked again inside the class lock so that two threads passing the
                // first test together still create only one instance.
                if (instance == null) {
                    instance = new PermissionsUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 请求所有权限
     * @param activity
     * @param requestcodePhone
     * @return
     */
    public boolean requestPermissions(final Activity activity, final int requestcodePhone) {
        // The scan goes on after a miss; the flag only records that at least one permission is not
        // granted.
        for (String a : arr) {
            if (activity.checkSelfPermission(a) != PackageManager.PERMISSION_GRANTED) { // 权限没有开启
                isNeed = true;
            }
        }
        if (isNeed) {
            Log.i("res","1");
            // The dialog can't be dismissed and has only a positive button, so the request goes
            // out when the user taps it, after this method has already returned true.
            new AlertDialog.Builder(activity).setTitle("温馨提示").setMessage("为了不影响应用正常使用，请您将以下权限全部打开").setCancelable(false).setPositiveButton("好的", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.requestPermissions(arr, requestcodePhone);

                }
            }).show();
            // The flag is reset here because the loop only ever sets it, and the shared instance
            // must start the next call clear.
            isNeed = false;
        }else{
            Log.i("res","2");
            return false;
        }
        return true;
    }

    /**
     * 请求定位权限
     * @param activity
     * @param requestcodeLocation
     * @return
     */
    public boolean requestLocationPermissions(Activity activity, int requestcodeLocation) {
        for (String a : PERMISSIONS_LOCATION) {
            if (activity.checkSelfPermission(a) != PackageManager.PERMISSION_GRANTED) { // 权限没有开启
                isNeedLocation = true;
            }
        }

        if (isNeedLocation) {
            Log.i("res","3");
            activity.requestPermissions(PERMISSIONS_LOCATION, requestcodeLocation);
            isNeedLocation = false;
        }else{
            Log.i("res","4");
            return false;
        }
        return true;
    }

    /**
     * Same pattern as the location method, applied to camera and storage; the request code
     * argument is passed straight through.
     */
    public boolean requestCamerAPermissions(Activity activity, int requestcodeLocation) {
        for (String a : PERMISSIONS_CAMERA) {
            if (activity.checkSelfPermission(a) != PackageManager.PERMISSION_GRANTED) { // 权限没有开启
                isNeedCamera = true;
            }
        }

        if (isNeedCamera) {
            Log.i("res","5");
            activity.requestPermissions(PERMISSIONS_CAMERA, requestcodeLocation);
            isNeedCamera = false;
        }else{
            Log.i("res","6");
            return false;
        }
        return true;
    }

}
