package cn.beldano.um3.toolKits;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;
import android.widget.Toast;

import cn.beldano.umlxe.R;

/**
 * The prompts the older screens show that UIToolKit has no counterpart for. The toast shown last
 * is kept so that cancelToast can take it away.
 */
public class ToastUtil {

	private static Toast toast;

	private static void show(Context context, String text) {
		cancelToast();
		toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void cancelToast() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}

	public static void showEmptyNameToast(Context context) {
		show(context, "名字不能为空");
	}

	public static void showNameTooLongToast(Context context) {
		show(context, "名字不能超过20个字");
	}

	/** Tells the user the network is gone, when the screen is in front. */
	public static void showNetworkTip(Context context, boolean foreground) {
		if (foreground) {
			show(context, context.getString(R.string.no_net_contect));
		}
	}

	/** Shows pressedRes on the image while it is pressed, its current image otherwise. */
	public static void setPressedImage(ImageView view, int pressedRes) {
		Drawable normal = view.getDrawable();
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, view.getResources().getDrawable(pressedRes));
		if (normal != null) {
			states.addState(new int[] {}, normal);
		}
		view.setImageDrawable(states);
	}
}
