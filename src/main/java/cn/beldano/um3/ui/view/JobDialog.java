/*
 * Turns the InputDialog base, using the dialog_address layout, into a single-list picker by hiding
 * the right-hand list and its heading. setData fills the left list and selects row 0, and tapping
 * an item moves the selection. The confirm button passes the dialog's index, the selected string
 * and -1L to the finish listener before dismissing.
 */
package cn.beldano.um3.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.um3.adapter.SelectItemAdapter;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class JobDialog extends InputDialog {

	ListView list;
	SelectItemAdapter itemAdapter;
	TextView title;
	ListView h_list;
	TextView h_title;
	Button sure;
	Button cancel;
	Context context;
	OnFinishListener finishListener;
	List<String> data;

	public JobDialog(Context context, OnFinishListener finishListener, int index) {
		super(context);
		setIndex(index);
		this.context = context;
		this.finishListener = finishListener;
		dialog = getDialog(context, R.layout.dialog_address);
		init();
	}

	/**
	 * Must be called with a non-empty list before confirm is pressed, since the adapter is only
	 * created here and confirm reads the selected row.
	 */
	public void setData(String title, List<String> data) {
		this.title.setText(title);
		this.data = data;
		itemAdapter = new SelectItemAdapter(context,data);
		itemAdapter.setSelectedItemPosition(0);
		list.setAdapter(itemAdapter);
	}

	private void init() {
		this.data = new ArrayList<String>();
		title = (TextView) getView(R.id.title);
		list = (ListView) getView(R.id.list_left);
		h_title = (TextView) getView(R.id.h_line);
		h_title.setVisibility(View.GONE);
		h_list = (ListView) getView(R.id.list_right);
		h_list.setVisibility(View.GONE);
		sure = (Button) dialog.findViewById(R.id.btn_sure);
		cancel = (Button) dialog.findViewById(R.id.btn_cancel);

		// 确定按钮监听
		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is called without a null check, so it must be supplied to the
				// constructor.
				finishListener.Finish(getIndex(),data.get(itemAdapter.getSelectedItemPosition()), -1L);
				dismiss();
			}
		});

		// 取消按钮监听
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				itemAdapter.setSelectedItemPosition(arg2);
				itemAdapter.notifyDataSetChanged();
			}
		});

	}
}
