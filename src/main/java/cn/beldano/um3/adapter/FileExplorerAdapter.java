/*
 * Lists file sources from FileBeans; each row shows an icon chosen by file type, the name, and a
 * child count with a fixed suffix. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.um3.data.message.FileBean;
import cn.beldano.umlxe.R;

import java.util.ArrayList;

/**
 * 文件浏览类型adapter
 *
 */
public class FileExplorerAdapter extends BaseAdapter {
	
    /**
     * Public and filled by the caller; every element must be a FileBean, because getView casts
     * each item.
     */
    public ArrayList<Object> list = null; 
    private Context context = null;
    private LayoutInflater mInflater ;
	
	public FileExplorerAdapter(ArrayList<Object> list,Context _context){
		
		this.list = list;
		context = _context;
		mInflater = LayoutInflater.from(context);
		
	}
	
	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		FileBean fb = (FileBean)getItem(position);
		ViewHolder viewHolder;
		
		// A new row is inflated only when there is none to recycle; a recycled row reuses its
		// holder, and each field is rewritten below.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.fileexplorer_item, null);
			
			viewHolder = new ViewHolder();
			
			viewHolder.icon_left = (TextView)convertView.findViewById(R.id.icon);
			viewHolder.icon_arrow = (TextView)convertView.findViewById(R.id.icon_arrow);
			viewHolder.filename = (TextView)convertView.findViewById(R.id.filename);
			viewHolder.filecontent = (TextView)convertView.findViewById(R.id.filecontent);
			convertView.setTag(viewHolder);
		} else {
			viewHolder =(ViewHolder)convertView.getTag();
		}
		// Types 0, 1 and 2 each pick their own icon; any other value falls back to the same icon
		// as type 2.
		switch(fb.getFileType()){
		case 0:
			viewHolder.icon_left.setBackgroundResource(R.drawable.file_icon_history);
			break;
		case 1:
			viewHolder.icon_left.setBackgroundResource(R.drawable.file_icon_phone);
			break;
		case 2:
			viewHolder.icon_left.setBackgroundResource(R.drawable.file_icon_sdcard);
			break;
		default:
			viewHolder.icon_left.setBackgroundResource(R.drawable.file_icon_sdcard);
			break;
		}
		viewHolder.filename.setText(fb.getFile_name());
		// The number of children is shown followed by the literal suffix.
		viewHolder.filecontent.setText(""+fb.getChildcount()+"个文件");
		return convertView;
	}
	
	private static class ViewHolder {
		TextView icon_left;
		TextView icon_arrow;
		TextView filename;
		TextView filecontent;
	}
	
}
