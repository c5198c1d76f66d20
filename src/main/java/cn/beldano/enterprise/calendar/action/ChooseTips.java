/*
 * Lets the user toggle any of six reminder lead times in a grid and returns the choice to the
 * caller. The incoming RESULT extra preselects options; checkedItem keeps one 0/1 flag per ITEMS
 * entry, which the grid reads when drawing; the save button joins the checked labels back into a
 * RESULT string.
 */
package cn.beldano.enterprise.calendar.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

public class ChooseTips extends BaseActivity implements View.OnClickListener{

	public static final String RESULT = "RESULT";
	
	/**
	 * checkedItem, the grid positions and the saved string all rely on this order of indices.
	 */
	public static final String[] ITEMS = {"15分钟","30分钟","1小时","3小时","1天","3天"};
	
	private TitlePanel tp;
	
	private LayoutInflater mInf;
	
	private GridView grid;
	
	private int[] checkedItem;
	
	private GridAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPageAndViews();
		setViewsListener();
	}
	
	private void initPageAndViews(){
		setContentView(R.layout.agenda_tip_grid);
		mInf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		tp = new TitlePanel(this);
		tp.setTtile("提醒");
		tp.setRightTitle("保存");
		checkedItem = new int[]{0,0,0,0,0,0};
		
		Intent in = getIntent();
		if(in != null)
		{
			String value = in.getStringExtra(RESULT);
			
			// A blank value or the marker "无" preselects nothing.
			if(StringToolKit.notBlank(value) && !value.equals("无"))
			{
				int ITEM_LEN = ITEMS.length;
				// A single label is compared after trimming; in the comma branch each piece is
				// compared as is, and pieces matching no label are ignored. For example ITEMS[0]
				// and ITEMS[4] joined by a comma set flags 0 and 4.
				if(!value.contains(","))
				{
					for(int j = 0; j < ITEM_LEN; j++)
					{
						if(value.trim().equals(ITEMS[j]))
						{
							checkedItem[j] = 1;
							break;
						}
					}
					
				}else
				{
					String[] arr = value.split(",");
					int i = 0;
					int arrLen = 0;
					arrLen = arr==null?0:arr.length;
					if(arrLen > 0)
					{
						for(i = 0; i < arrLen; i++)
						{
							for(int j = 0; j < ITEM_LEN; j++)
							{
								if(arr[i].equals(ITEMS[j]))
								{
									checkedItem[j] = 1;
									break;
								}
							}
						}
					}
				}
			}
		}
		
		grid = (GridView)findViewById(R.id.menuGrid);
		adapter = new GridAdapter(ITEMS);
		grid.setAdapter(adapter);
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {

				// Each tap flips the flag, and the redraw switches that cell's icon.
				if(checkedItem[pos] == 0)
				{
					checkedItem[pos] = 1;
				}else
				{
					checkedItem[pos] = 0;
				}
				
				adapter.notifyDataSetChanged();
				
			}

			});
		
	}
	
	private void setViewsListener(){
		tp.doRight(true);
		tp.doLeft(true);
		tp.right.setOnClickListener(this);
		tp.left.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		
		int id = view.getId();
		// The left button closes without setting a result.
		if(id == R.id.titlebar_left_button){
			finish();
		}else if(id == R.id.titlebar_right_button){
			int len = checkedItem.length;
			StringBuilder builder = new StringBuilder("");
			for(int i = 0; i < len; i++)
			{
				if(checkedItem[i] == 1)
				{
					// Each checked label is followed by a comma, and the last comma is cut off
					// below; with nothing checked the result is "无", the value the parser skips,
					// so an empty choice survives a round trip.
					builder.append(ITEMS[i]).append(",");
				}
			}
			Intent in = new Intent();
			String result = builder.toString();
			if(StringToolKit.notBlank(result))
				result = result.substring(0, result.length()-1);
			else
				result = "无";
			
			in.putExtra(RESULT, result);
			setResult(Activity.RESULT_OK, in);
			finish();
		}
	}
	
	
	private class GridAdapter extends BaseAdapter{

		private String[] mData;
		
		public GridAdapter(String[] data){
			mData = data;
		}
		
		@Override
		public int getCount() {
			return mData==null?0:mData.length;
		}

		@Override
		public Object getItem(int pos) {
			return mData==null?null:mData[pos];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Reuses the recycled cell and its GridHolder from the tag when the grid passes one
			// back; the label comes from ITEMS and the icon from the matching checkedItem flag.
			GridHolder holder;
			if (convertView == null) {
				holder = new GridHolder();
				convertView = mInf.inflate(R.layout.agenda_tip_grid_item,
						null);
				holder.img = (ImageView) convertView.findViewById(R.id.menuImage);
				holder.txt = (TextView) convertView.findViewById(R.id.menuText);
				convertView.setTag(holder);
			} else {
				holder = (GridHolder) convertView.getTag();
			}
			
			holder.txt.setText(ITEMS[pos]);
			
			if(checkedItem[pos] == 0)
			{
				holder.img.setImageResource(R.drawable.agenda_tip);
			}else
			{
				holder.img.setImageResource(R.drawable.agenda_tip_check);
			}
			
			return convertView;
		}
		
	}
	
	private class GridHolder{
		ImageView img;
		TextView txt;
	}

}
