/*
 * Shows a row of tappable actions in a popup placed just above an anchor view. Each addActionItem
 * call appends an ActionItem and a matching TextView to one horizontal bar. The popup window holds
 * that bar. A tap reports the item's position and id to the listener, then closes the popup. show
 * measures the bar as it is at that moment, centres it on the given x, and keeps it from going
 * past the screen's left or top edge.
 */
package cn.beldano.enterprise.view.horizontalpopupwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal bar of actions shown above a long-pressed message (copy, forward, add, delete).
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction quickAction, int pos, int actionId);
	}

	private final Context context;
	private final LinearLayout bar;
	private final PopupWindow window;
	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	public QuickAction(Context context) {
		this.context = context;
		bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setBackgroundColor(0xE0333333);
		window = new PopupWindow(bar, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// The popup gets a background drawable so that, together with setOutsideTouchable, a touch
		// outside it dismisses it.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem item) {
		// The size before adding is this item's index in both items and the bar, so the first item
		// reports pos 0.
		final int pos = items.size();
		items.add(item);
		TextView tv = new TextView(context);
		tv.setText(item.getTitle());
		tv.setTextColor(Color.WHITE);
		tv.setPadding(24, 16, 24, 16);
		if (item.getIcon() != null) {
			tv.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
		}
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The listener is read at tap time, so it may be set after the items are
					// added.
					listener.onItemClick(QuickAction.this, pos, item.getActionId());
				}
				// The popup closes after every tap, whether or not a listener is set.
				dismiss();
			}
		});
		bar.addView(tv);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/** Shows the bar above the anchor, starting near x (the long-press position in the anchor). */
	public void show(View anchor, int x) {
		bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		// Centres the bar on the touch point. For example, anchor at screen x 100, x 50 and bar
		// width 200 give 100 + 50 - 100 = 50. Only the left edge is clamped.
		int left = Math.max(0, loc[0] + x - bar.getMeasuredWidth() / 2);
		// Puts the bar's bottom on the anchor's top. Near the top of the screen, for example
		// anchor y 30 and bar height 80, this clamps to 0, and the bar then covers part of the
		// anchor.
		int top = Math.max(0, loc[1] - bar.getMeasuredHeight());
		window.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, left, top);
	}

	public void dismiss() {
		if (window.isShowing()) {
			window.dismiss();
		}
	}
}
