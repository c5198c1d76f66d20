package cn.beldano.umlx.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import cn.beldano.um3.data.MessageDetail;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;

/**
 * Adapter whose inner panels each wrap one row view and expose setters for its child views.
 */
public class LXMessageDetailAdapter extends BaseAdapter {
	
	private String name;
	private int umid;
	
	/**
	 * Panel for a sent personal card row. Inside this class, name and umid mean its TextViews and
	 * hide the adapter fields of the same names.
	 */
	private class SendPersonalCard extends BasePanel{

		private View mView;
		private IconPanel icon;
		private LinearLayout content_messageDetail_to;
		private TextView name;
		private FrameLayout framlayout;
		private TextView saveState;
		private TextView sex;
		private TextView umid;
		private TextView timeTv;
		private FrameLayout line_panel;
		private RelativeLayout msgDetailLayout;
		public SendPersonalCard(View view) {
			super(view);
			this.mView = view;
			init();
		}
		
		private void init(){
			icon = new IconPanel(mView);
			name = (TextView) load(R.id.name);
			sex = (TextView) load(R.id.sex);
			umid = (TextView) load(R.id.umid);
			saveState = (TextView) load(R.id.status);
			framlayout = (FrameLayout) load(R.id.icon_layout1);
			content_messageDetail_to = (LinearLayout)load(R.id.contentLL_messageDetail_to);
			line_panel = (FrameLayout) load(R.id.line);
			timeTv = (TextView) load(R.id.chat_time);
			msgDetailLayout = (RelativeLayout)load(R.id.msgDetailLayout);
			// Must run after msgDetailLayout is loaded, or the background is applied to null.
			setItemBgColor(msgDetailLayout);
			content_messageDetail_to.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Returning false leaves the long press unconsumed, so the platform's own
					// long-press handling still runs.
					return false;
				}
			});
		};
		
		private void setTime(boolean visible){
			line_panel.setVisibility(visible?View.VISIBLE:View.GONE);
			timeTv.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		
		/**
		 * Only sets the text; callers must call setTime(true) to show the time and its line.
		 */
		private void setTime(String textStr){
			timeTv.setText(textStr);
		}
		
		private void setName(String n){
			name.setText(n);
		}
		
		private void setUmid(String umidInt){
			umid.setText(umidInt);
		}
		
		private void setSexBacground(int id){
			sex.setBackgroundResource(id);
		}
		
		private void setSaveSate(String isSave){
			saveState.setText(isSave);
		}
		
		/**
		 * Builds a new IconPanel on every call; nothing is cached.
		 */
		private IconPanel getFrameIcon(){
			return (new IconPanel(framlayout));
		}

	}	
	
	/**
	 * Panel for an outgoing picture row, with read label, status icon and progress bar.
	 */
	private class sendPic extends BasePanel{
		
		private ImageView picTv;
		private TextView sizeTv;
		private TextView dateTv;
		private TextView timeTv;
		private ImageView status;
		private ProgressBar progressBar;
		private TextView level;
		private RelativeLayout level_panel;
		
		private IconPanel icon;
		private FrameLayout timePanle;
		private RelativeLayout msgDetailLayout;
		private TextView tv_read;
		private View v;
		
		public sendPic(View v) {
			super(v);
			this.v=v;
			
			init();
		}

		private void init(){
			icon = new IconPanel(v);
			timeTv=(TextView)load(R.id.chat_time);
			tv_read = (TextView) load(R.id.tv_read);
			status=(ImageView)load(R.id.status_messageDetail_to);
			picTv=(ImageView)load(R.id.content_messageDetail_to);
			sizeTv=(TextView)load(R.id.prompt_messageDetail_size);
			dateTv=(TextView)load(R.id.prompt_messageDetail_date);
			level_panel = (RelativeLayout)load(R.id.level_panel);
			level = (TextView)load(R.id.level);
			// The date label starts hidden; only setDate shows it.
			dateTv.setVisibility(View.GONE);
			timePanle = (FrameLayout)load(R.id.line);
			progressBar = (ProgressBar)load(R.id.progressBar1);
			msgDetailLayout = (RelativeLayout)load(R.id.msgDetailLayout);
			setItemBgColor(msgDetailLayout);
			picTv.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			});
		}
		private void setLevel(boolean visible){
			level_panel.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		private void setLevel(String text){
			level.setText(text);
		}
		private void setTime(boolean visible){
			timeTv.setVisibility(visible?View.VISIBLE:View.GONE);
			timePanle.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		/**
		 * Unlike the file and card panels, setting the text here also makes the time and its line
		 * visible.
		 */
		private void setTime(String text){
			setTime(true);
			timeTv.setText(text);
		}
		
		private void setPicture(Bitmap pic){
			picTv.setImageBitmap(pic);
		}
		
		private void setSize(long size){
			sizeTv.setText(StringToolKit.parseBytesUnit(size));
		}
		
		/**
		 * The argument does not change the output; the same fixed label is always shown.
		 */
		private void setDate(int state){
			dateTv.setVisibility(View.VISIBLE);
			dateTv.setText("到期");
		}
		/**
		 * state goes straight to setVisibility, so it must be View.VISIBLE, INVISIBLE or GONE. A
		 * null bar is skipped.
		 */
		private void setProgressVisible(int state){
			if(progressBar!=null){
				progressBar.setVisibility(state);
			}
		}
		
	}
	
	/**
	 * Panel for an incoming picture row, with accept and cancel buttons and a device label.
	 */
	private class getPic extends BasePanel{
		
		private ImageView pic;
		private TextView time;
		private TextView date;
		private TextView device;
		private Button btn_ok;
		private Button btn_cancel;
		private RelativeLayout level_panel;
		private TextView level;
		private FrameLayout timePanle;
		private LinearLayout imageLayout;
		private IconPanel icon;
		private RelativeLayout msgDetailLayout;
		private View v;
		private ProgressBar progressBar;
	private ImageView iv_shape;
		public getPic(View v) {
			super(v);
			this.v=v;
			init();
		}

		private void init(){
			icon = new IconPanel(v);
			pic=(ImageView)load(R.id.content_messageDetail_from);
iv_shape = (ImageView) load(R.id.iv_shape);
			// The field named time holds the size prompt and date holds the chat time view. So
			// setDate, not setTime, controls the chat time and its line.
			time=(TextView)load(R.id.prompt_messageDetail_size);
			date=(TextView)load(R.id.chat_time);
			device=(TextView)load(R.id.deviceText);
			
			btn_ok = (Button) load(R.id.btn_ok);
			btn_cancel = (Button) load(R.id.btn_cancel);
			level_panel = (RelativeLayout)load(R.id.level_panel);
			level = (TextView)load(R.id.level);
			timePanle = (FrameLayout)load(R.id.line);
			imageLayout = (LinearLayout)load(R.id.imageLayout);
			progressBar = (ProgressBar)load(R.id.progressBar1);
			msgDetailLayout = (RelativeLayout)load(R.id.msgDetailLayout);
			setItemBgColor(msgDetailLayout);
			pic.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			});
		}
		private void setLevel(boolean visible){
			level_panel.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		private void setLevel(String text){
			level.setText(text);
		}
		
		private void setPicture(Bitmap pic){
			this.pic.setImageBitmap(pic);
		}
		
		private void setTime(String text){
			setTime(true);
			time.setText(text);
		}
		
		/**
		 * Toggles only the size prompt; the line panel follows setDate instead.
		 */
		private void setTime(boolean visible){
			time.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		private void setDate(String text){
			setDate(true);
			date.setText(text);
		}
		
		private void setDate(boolean visible){
			date.setVisibility(visible?View.VISIBLE:View.GONE);
			timePanle.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		
		/**
		 * A blank text hides the label before msg is read, so msg is only dereferenced when text
		 * is non-blank.
		 */
		private void setDevice(MessageDetail msg,String text){
			if(StringToolKit.isBlank(text)){
				device.setVisibility(View.GONE);
			}else{
				// the device label is hidden for save states -1, 1 and 2
				if(msg.getSavestate()==-1||msg.getSavestate()==1||msg.getSavestate()==2){
					device.setVisibility(View.GONE);
				}
				else{
					device.setVisibility(View.VISIBLE);
					device.setText(text);
				}
			}
		}
		
		private void setProgressVisible(int state){
			if(progressBar!=null){
				progressBar.setVisibility(state);
			}
		}
		
	}
	
	/**
	 * Panel for an outgoing file row: type icon, name, size, expiry and read label.
	 */
	private class sendFile extends BasePanel{
		
		private TextView file_style_iconTv;
		private TextView filedateTv;
		private TextView filenameTv;
		private TextView filesizeTv;
		private TextView timeTv;
		private TextView tv_read;
		private RelativeLayout level_panel;
		private TextView level;
		
		private IconPanel icon;
		private FrameLayout line_panel;
		private RelativeLayout msgDetailLayout;
		private ImageView status;
		private ProgressBar progressBar;
		private View v;
		public sendFile(View v) {
			super(v);
			this.v=v;
			init();
		}

		private void init(){
			icon = new IconPanel(v);
			timeTv = (TextView)load(R.id.chat_time);
			status = (ImageView)load(R.id.status_messageDetail_to);
			file_style_iconTv=(TextView)load(R.id.file_type_icon);
			tv_read = (TextView)load(R.id.tv_read);
			filenameTv = (TextView)load(R.id.file_name);
			filesizeTv = (TextView)load(R.id.file_size);
			filedateTv = (TextView)load(R.id.file_date);
			level_panel = (RelativeLayout)load(R.id.level_panel);
			
			line_panel = (FrameLayout)load(R.id.line);
			level = (TextView)load(R.id.level);
			progressBar = (ProgressBar)load(R.id.progressBar1);
			msgDetailLayout = (RelativeLayout)load(R.id.msgDetailLayout);
			setItemBgColor(msgDetailLayout);
		}
		private void setLevel(boolean visible){
			level_panel.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		private void setLevel(String text){
			level.setText(text);
		}
		private void setTime(boolean visible){
			line_panel.setVisibility(visible?View.VISIBLE:View.GONE);
			timeTv.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		
		/**
		 * Only sets the text; callers must call setTime(true) to show the time and its line.
		 */
		private void setTime(String textStr){
			timeTv.setText(textStr);
		}
		
		/**
		 * The long overload formats a byte count through parseBytesUnit. The String overload shows
		 * its text as given.
		 */
		private void setFileSize(long filesize){
			filesizeTv.setText(StringToolKit.parseBytesUnit(filesize));
		}
		
		private void setFileSize(String filesize){
			filesizeTv.setText(filesize);
		}
		
		private void setFileName(String filename){
			filenameTv.setText(filename);
		}
		
		/**
		 * The argument does not change the output; the same fixed label is always shown.
		 */
		private void setFileDate(int date){
			filedateTv.setVisibility(View.VISIBLE);
			filedateTv.setText("到期");
		}
		
		private void setFileDate(String date){
			filedateTv.setVisibility(View.VISIBLE);
			filedateTv.setText(date);
		}
		
		private void setProgressbarState(int state){
			if(progressBar!=null){
				progressBar.setVisibility(state);
			}
		}
		
		/**
		 * The first matching check wins, so a name that also passes an earlier test keeps that
		 * earlier icon. Anything unmatched gets the generic icon.
		 */
		private void setFileStyleIcon(String tv){
			if(FileUtils.isImageFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_image);
			}else if(FileUtils.isVideoFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_video);
			}else if(FileUtils.isAudioFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_music);
			}else if(FileUtils.isDocumentFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_office);
			}else if(FileUtils.isCompressedFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_zip);
			}else if(FileUtils.isPPtFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_ppt);
			}else if(FileUtils.isExcelFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_excel);
			}else{
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_other);
			}
		}
		
	}
	
	@SuppressWarnings("unused")
	private class downFile extends BasePanel{
		
		private TextView file_style_iconTv;
		private TextView filedateTv;
		private TextView filenameTv;
		private TextView filesizeTv;
		private TextView timeTv;
		private RelativeLayout level_panel;
		private TextView level;
		private TextView deviceText;
		private Button btn_ok;
		private Button btn_cancel;
		private IconPanel icon;
		private FrameLayout line_panel;
		private LinearLayout btn_panel;
		private RelativeLayout msgDetailLayout;
		private ImageView status;
		private ProgressBar progressBar;
	private ImageView iv_shape;
		private RelativeLayout rl_layout;
		private View v;
		public downFile(View v) {
			super(v);
			this.v=v;
			init();
		}
		private void init(){
			icon = new IconPanel(v);
			timeTv = (TextView)load(R.id.chat_time);
			status = (ImageView)load(R.id.status_messageDetail_to);
iv_shape = (ImageView) load(R.id.iv_shape);
			file_style_iconTv=(TextView)load(R.id.file_type_icon);
			filenameTv = (TextView)load(R.id.file_name);
			filesizeTv = (TextView)load(R.id.file_size);
			filedateTv = (TextView)load(R.id.file_date);
			level_panel = (RelativeLayout)load(R.id.level_panel);
			deviceText = (TextView)load(R.id.deviceText);
			rl_layout = (RelativeLayout)load(R.id.rl_layout);
			line_panel = (FrameLayout)load(R.id.line);
			level = (TextView)load(R.id.level);
			btn_ok = (Button) load(R.id.btn_ok);
			btn_cancel = (Button) load(R.id.btn_cancel);
			btn_panel = (LinearLayout) load(R.id.btn_panel);
			progressBar = (ProgressBar)load(R.id.progressBar1);
			msgDetailLayout = (RelativeLayout)load(R.id.msgDetailLayout);
			setItemBgColor(msgDetailLayout);
		}
		private void setLevel(boolean visible){
			level_panel.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		private void setLevel(String text){
			level.setText(text);
		}
		/**
		 * A blank text hides the label before msg is read, so msg is only dereferenced when text
		 * is non-blank.
		 */
		private void setDevice(MessageDetail msg,String text){
			if(StringToolKit.isBlank(text)){
				deviceText.setVisibility(View.GONE);
			}else{
				// the device label is hidden for save states -1, 1 and 2
				if(msg.getSavestate()==-1||msg.getSavestate()==1||msg.getSavestate()==2){
					deviceText.setVisibility(View.GONE);
				}
				else{
					deviceText.setVisibility(View.VISIBLE);
					deviceText.setText(text);
				}
			}
		}
		
		private void setTime(boolean visible){
			line_panel.setVisibility(visible?View.VISIBLE:View.GONE);
			timeTv.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		
		/**
		 * Only sets the text; callers must call setTime(true) to show the time and its line.
		 */
		private void setTime(String textStr){
			timeTv.setText(textStr);
		}
		
		private void setFileSize(long filesize){
			filesizeTv.setText(StringToolKit.parseBytesUnit(filesize));
		}
		
		private void setFileSize(String filesize){
			filesizeTv.setText(filesize);
		}
		
		private void setFileName(String filename){
			filenameTv.setText(filename);
		}
		
		/**
		 * Shows or hides the whole button panel; btn_ok and btn_cancel are never toggled on their
		 * own.
		 */
		private void setButton(boolean visible){
			btn_panel.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		
		/**
		 * Always makes the date visible, even for an empty string.
		 */
		private void setFileDate(String filedate){
			filedateTv.setVisibility(View.VISIBLE);
			filedateTv.setText(filedate);
		}
		
		/**
		 * state goes straight to setVisibility, so it must be View.VISIBLE, INVISIBLE or GONE. A
		 * null bar is skipped.
		 */
		private void setProgressVisible(int state){
			if(progressBar!=null){
				progressBar.setVisibility(state);
			}
		}
		
		/**
		 * The first matching check wins, so a name that also passes an earlier test keeps that
		 * earlier icon. Anything unmatched gets the generic icon.
		 */
		private void setFileStyleIcon(String tv){
			if(FileUtils.isImageFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_image);
			}else if(FileUtils.isVideoFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_video);
			}else if(FileUtils.isAudioFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_music);
			}else if(FileUtils.isDocumentFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_office);
			}else if(FileUtils.isCompressedFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_zip);
			}else if(FileUtils.isPPtFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_ppt);
			}else if(FileUtils.isExcelFile(tv)){
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_excel);
			}else{
				file_style_iconTv.setBackgroundResource(R.drawable.file_icon_other);
			}
		}
		
	}
}
