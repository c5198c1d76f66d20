package cn.beldano.um3.ui.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Holder of a screen's or a row's views: subclasses look their views up with the load methods,
 * from the activity's window or from the row view given.
 */
public class BasePanel {

	/** The view the panel's views are looked up in. */
	public View mView;

	public BasePanel(Activity act) {
		this.mView = act.getWindow().getDecorView();
	}

	public BasePanel(View v) {
		this.mView = v;
	}

	public View load(int id) {
		return mView.findViewById(id);
	}

	public View load(View root, int id) {
		return root.findViewById(id);
	}

	public TextView loadText(int id) {
		return (TextView) load(id);
	}

	public TextView loadText(View root, int id) {
		return (TextView) load(root, id);
	}

	public ImageView loadImage(int id) {
		return (ImageView) load(id);
	}

	public ImageView loadImage(View root, int id) {
		return (ImageView) load(root, id);
	}

	public EditText loadEdit(int id) {
		return (EditText) load(id);
	}

	public EditText loadEdit(View root, int id) {
		return (EditText) load(root, id);
	}

	public CheckBox loadCheckBox(int id) {
		return (CheckBox) load(id);
	}

	public RelativeLayout loadRelative(int id) {
		return (RelativeLayout) load(id);
	}

	public ListView loadList(int id) {
		return (ListView) load(id);
	}

	public Button loadButton(int id) {
		return (Button) load(id);
	}

	public Button loadButton(View root, int id) {
		return (Button) load(root, id);
	}

	/** Sets the text; a null view is skipped. */
	public void text(TextView view, String text) {
		if (view != null) {
			view.setText(text);
		}
	}

	/** The view's text, "" for a null view. */
	public String getText(TextView view) {
		return view == null ? "" : view.getText().toString();
	}

	public void hide(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	public void show(View view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	/** Hides the whole panel. */
	public void hide() {
		hide(mView);
	}

	/** Blanks a view but keeps its place. */
	public void cover(View view) {
		if (view != null) {
			view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Makes a list inside a scroll view as tall as all its rows, each measured at the list's
	 * width, plus the dividers.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		setHeight(listView, width);
	}

	/** As setListViewHeightBasedOnChildren, with the rows measured at their own width. */
	public void setListViewHeightBasedOnChildren_old(ListView listView) {
		setHeight(listView, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	}

	/** Gives an empty list no height. */
	public void clearListViewHeight(ListView listView) {
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = 0;
		listView.setLayoutParams(params);
	}

	private void setHeight(ListView listView, int widthSpec) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int total = 0;
		View row = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			row = adapter.getView(i, row, listView);
			if (row.getLayoutParams() == null) {
				row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			total += row.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = total + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
