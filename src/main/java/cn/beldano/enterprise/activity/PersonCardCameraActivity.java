/*
 * Full-screen host for CameraFragment through SingleFragmentActivity.createFragment. Back does not
 * use the default handling: it starts MainActivity with currentActivity set to 1.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.beldano.enterprise.view.CameraFragment;
import cn.beldano.um3.ui.MainActivity;

public class PersonCardCameraActivity extends SingleFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this runs before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置为全屏
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back is consumed (returns true) and this activity is not finished here; all other keys
        // keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), MainActivity.class);
            intent.putExtra("currentActivity", 1);
            startActivity(intent);

        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected Fragment createFragment() {
        return new CameraFragment();
    }
}
