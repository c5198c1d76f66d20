/*
 * Shows a list of notes. Each row has a title, content cut to 140 characters, a creation time
 * whose format depends on whether it falls on today, an attachment icon when the remark JSON lists
 * files, and a label for notes not yet synchronised. The list is replaced by reference through
 * setData, and rows reuse a Panel kept in the view tag.
 */
package cn.beldano.umlx.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlx.bean.notepad.NotePadBean;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 便签列表 
 */
public class LXAdapterNotePad extends BaseAdapter{

	private Context context = null;
	/**
	 * Starts empty so that getCount works before setData. setData keeps the caller's list itself
	 * rather than a copy.
	 */
	private List<NotePadBean> list = null;

	public LXAdapterNotePad(Context context) {
		this.context = context;
		list = new ArrayList<NotePadBean>();
	}

	public void setData(List<NotePadBean> list){
		this.list = list;
	}

	public int getCount(){
		return list.size();
	}

	public Object getItem(int position){
		return null;
	}

	public long getItemId(int position){
		return 0;
	}

	public View getView(int position,View v,ViewGroup parent) {
		Panel p = null;
		if(v == null){
			v = LayoutInflater.from(context).inflate(R.layout.lx_item_notepad, null);
			p = new Panel(v);
			v.setTag(p);
		}else{
			p = (Panel)v.getTag();
		}

		NotePadBean bean = list.get(position);
		if(bean != null){
			// Set on every bind, so a recycled view shows no matter what its earlier use left.
			v.setVisibility(View.VISIBLE);
			p.setType(bean.getLocalStatus());	
			p.setTitle(bean.getTitle());
			p.setContent(bean.getContent());
			Calendar tempCalendar = Calendar.getInstance();
			tempCalendar.setTimeInMillis(bean.getCreateDate());
			String timeStr;
			if(isSameDate(tempCalendar)){
				timeStr = StringToolKit.Date2Word(tempCalendar.getTime(),6);
			}else{
				timeStr = StringToolKit.Date2Word(tempCalendar.getTime(),7);
			}
			p.setDate(timeStr);
			if(hasAttachment(bean.getRemark())){
				p.mImgAttachment.setVisibility(android.view.View.VISIBLE);				
			}else {
				p.mImgAttachment.setVisibility(android.view.View.GONE);	
			}
		}else{
			p.hide();
		}
		return v;
	}
	/**
	 * Compares year, month and day of month against the current time from Calendar.getInstance. A
	 * note from the same date one year earlier therefore does not count as today.
	 */
	private boolean isSameDate(Calendar calendar)
	{
		Calendar calendarCur = Calendar.getInstance();
		return calendarCur.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && calendarCur.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
				calendarCur.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Returns true only when strJson parses as a JSON object whose "filelist" is a non-empty
	 * array. Null, empty, malformed or non-array input gives false; for example, {"filelist":[]}
	 * gives false and {"filelist":["a"]} gives true.
	 */
	private boolean hasAttachment(String strJson){
		boolean retVal=false;
		JSONObject jobj;

		try {
			jobj=new JSONObject();

			if(strJson!=null){
				if(strJson.length()>0){					
					try {

						jobj=new JSONObject(strJson);

						JSONArray jArray=jobj.optJSONArray("filelist");
						if(jArray!=null){
							if(jArray.length()>0){
								retVal=true;
							}


						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return retVal;
	}

	private class Panel extends BasePanel{

		TextView mTextDate = loadText(R.id.date_text_lx_item_notepad);
		TextView mTextTitle = loadText(R.id.title_text_lx_item_notepad);
		ImageView mImgAttachment = loadImage(R.id.attachment_img_lx_item_notepad);
		TextView mTextContent = loadText(R.id.content_text_lx_item_notepad);
		TextView mTextNoSynchronize = loadText(R.id.nosynchronize_text_lx_item_notepad);



		public Panel(View v) {
			super(v);
		}

		private void setTitle(String text){
			text(mTextTitle, text);
		}

		private void setDate(String text){
			text(mTextDate, text);
		}

		private void setContent(String text){
			// Text of 140 or more characters keeps only its first 140. For example, 200 characters
			// are shown as 140, while 139 are shown in full.
			final int limit=140;
			if(text.length()>0){	 
				if(text.length()<limit){
					text(mTextContent, ""+text);
				}
				else{
					text(mTextContent, text.substring(0, limit));
				}				
			}
			else{
				text(mTextContent, "");
			}
		}
		/**
		 * A false local status shows the not-synchronised label; true hides it.
		 */
		private void setType(boolean flag) {
			if(!flag){
				show(mTextNoSynchronize);
			}else{
				hide(mTextNoSynchronize);
			}
		}
	}

}
