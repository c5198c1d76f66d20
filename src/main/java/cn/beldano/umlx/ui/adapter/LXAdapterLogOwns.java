/*
 * Binds each of the current user's own log entries, read from LXActivityLog.act.ownData, to a
 * recycled row view held by the Panel holder. For every row, getView first clears all nine
 * thumbnail slots and their progress labels. It then queries MyApp.db for the entry's enclosures:
 * non-picture ones only switch on the attachment icon, while picture ones fill the slots in order
 * from an optional thumbnail LruCache. Each filled slot's parent view carries a tag list that the
 * click listener hands to the optional PicDownloadListener. The cache and the listener are both
 * set from outside and may stay null.
 */
package cn.beldano.umlx.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.ui.notepad.LXActivityLog;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的日记
 */
public class LXAdapterLogOwns extends BaseAdapter{
	Context context;
	/**
	 * Thumbnail bitmaps keyed by path + md5 + "_thumb". This stays null until
	 * setmLruCacheThumbnail is called, and until then getView shows only the placeholder colour.
	 */
	private LruCache<String, Bitmap> mLruCacheThumbnail;
	/**
	 * Receives thumbnail clicks; while it is null, clicking a thumbnail does nothing.
	 */
	private PicDownloadListener mDownloadListener = null;

	public LXAdapterLogOwns(Context context){
		this.context = context;
	}

	public PicDownloadListener getDownloadListener() {
		return mDownloadListener;
	}

	public void setDownloadListener(PicDownloadListener mDownloadListener) {
		this.mDownloadListener = mDownloadListener;
	}

	@Override
	public int getCount() {
		// Reads the list straight from the activity's static instance, so the count is 0 whenever
		// that instance is null.
		return LXActivityLog.act!=null?LXActivityLog.act.ownData.size():0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null, so entries are fetched from ownData by position, as getView does.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Panel p = null;
		// Reuses the Panel stored in a recycled view's tag, so the layout is inflated and its
		// views looked up only once per row view.
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.lx_item_log_owns, null);
			p = new Panel(convertView);
			convertView.setTag(p);
		}else{
			p = (Panel)convertView.getTag();
		}

		//reset all
		p.mImgAttachment.setVisibility(View.GONE);

		// A recycled row still carries the previous entry's pictures and tags, so every slot is
		// hidden, untagged and set back to the empty colour before this entry's pictures are laid
		// out.
		p.mImgThumbnailOne.setVisibility(View.GONE);
		p.mImgThumbnailOne.setTag(null);
		p.mImgThumbnailOne.setImageResource(R.color.thumbnail_empty);
		p.mTextProgressOne.setVisibility(View.GONE);
		p.mTextProgressOne.setTag(null);

		p.mImgThumbnailTwo.setVisibility(View.GONE);
		p.mImgThumbnailTwo.setTag(null);
		p.mImgThumbnailTwo.setImageResource(R.color.thumbnail_empty);
		p.mTextProgressTwo.setVisibility(View.GONE);
		p.mTextProgressTwo.setTag(null);

		p.mImgThumbnailThree.setVisibility(View.GONE);
		p.mImgThumbnailThree.setTag(null);
		p.mImgThumbnailThree.setImageResource(R.color.thumbnail_empty);
		p.mTextProgressThree.setVisibility(View.GONE);
		p.mTextProgressThree.setTag(null);

		p.mImgThumbnailFour.setVisibility(View.GONE);
		p.mImgThumbnailFour.setTag(null);
		p.mImgThumbnailFour.setImageResource(R.color.thumbnail_empty);
		p.mTextProgressFour.setVisibility(View.GONE);
		p.mTextProgressFour.setTag(null);

		p.mImgThumbnailFive.setVisibility(View.GONE);
		p.mImgThumbnailFive.setTag(null);
		p.mImgThumbnailFive.setImageResource(R.color.thumbnail_empty);
		p.mTextProgressFive.setVisibility(View.GONE);
		p.mTextProgressFive.setTag(null);

		p.mImgThumbnailSix.setVisibility(View.GONE);
		p.mImgThumbnailSix.setTag(null);
		p.mImgThumbnailSix.setImageResource(R.color.thumbnail_empty);
		p.mTextProgressSix.setVisibility(View.GONE);
		p.mTextProgressSix.setTag(null);

		p.mImgThumbnailSenven.setVisibility(View.GONE);
		p.mImgThumbnailSenven.setTag(null);
		p.mImgThumbnailSenven.setImageResource(R.color.thumbnail_empty);
		p.mTextProgressSenven.setVisibility(View.GONE);
		p.mTextProgressSenven.setTag(null);

		p.mImgThumbnailEight.setVisibility(View.GONE);
		p.mImgThumbnailEight.setTag(null);
		p.mImgThumbnailEight.setImageResource(R.color.thumbnail_empty);
		p.mTextProgressEight.setVisibility(View.GONE);
		p.mTextProgressEight.setTag(null);

		p.mImgThumbnailNine.setVisibility(View.GONE);
		p.mImgThumbnailNine.setTag(null);
		p.mImgThumbnailNine.setImageResource(R.color.thumbnail_empty);
		p.mTextProgressNine.setVisibility(View.GONE);
		p.mTextProgressNine.setTag(null);

		LXLogBean bean = LXActivityLog.act. ownData.get(position);
		p.tv_title.setText(StringToolKit.Long2WordYMDW(bean.getCreateDate()));
		
		//如果有附件
		List<LXLogEnclosureBean> listDataEnclosure = MyApp.db.findAllByWhere(LXLogEnclosureBean.class,"dailylogid = '"+bean.getDailylogid()+"' and enclosuretype != 0");
		
		// Any enclosure whose enclosuretype is not 0 counts as an attachment. Pictures (type 0)
		// are queried separately below and do not switch this icon on.
		if(listDataEnclosure != null && listDataEnclosure.size() > 0){
			p.mImgAttachment.setVisibility(View.VISIBLE);
		}

		List<LXLogEnclosureBean> listDataEnclosurePic = MyApp.db.findAllByWhere(LXLogEnclosureBean.class,"dailylogid = '"+bean.getDailylogid()+"' and enclosuretype = 0");
		if(listDataEnclosurePic != null){
			//set pic list
			ArrayList<String> strPicUrls = new ArrayList<String>();

			// Slots follow query order, so picture i goes to slot i for i from 0 to 8. From the
			// tenth picture on no case matches and tempImg stays null: that picture gets no slot,
			// but its path is still added to strPicUrls.
			for(int i=0;i<listDataEnclosurePic.size();i++){
				String strFilePath;
				ImageView tempImg = null;
				TextView tempText = null;

				LXLogEnclosureBean data = listDataEnclosurePic.get(i);
				strFilePath = data.getEnclosurepath();
				String strFilePathBig = data.getEnclosurepath();
				String strMd5 = data.getEnclosuremd5();

				switch(i){
				case 0:{
					tempImg = p.mImgThumbnailOne;
					tempText = p.mTextProgressOne;
				}
				break;
				case 1:{
					tempImg = p.mImgThumbnailTwo;
					tempText = p.mTextProgressTwo;		
				}
				break;
				case 2:{
					tempImg = p.mImgThumbnailThree;
					tempText = p.mTextProgressThree;	
				}
				break;
				case 3:{
					tempImg = p.mImgThumbnailFour;
					tempText = p.mTextProgressFour;		
				}
				break;
				case 4:{
					tempImg = p.mImgThumbnailFive;
					tempText = p.mTextProgressFive;
				}
				break;
				case 5:{
					tempImg = p.mImgThumbnailSix;
					tempText = p.mTextProgressSix;
				}
				break;
				case 6:{
					tempImg = p.mImgThumbnailSenven;
					tempText = p.mTextProgressSenven;
				}
				break;
				case 7:{
					tempImg = p.mImgThumbnailEight;
					tempText = p.mTextProgressEight;
				}
				break;
				case 8:{
					tempImg = p.mImgThumbnailNine;
					tempText = p.mTextProgressNine;
				}
				break;
				}

				// Local status 1 switches both paths from the stored enclosure path to files in
				// the download folder: "min_" plus the enclosure name for the thumbnail, and the
				// plain name for the full picture.
				if(data.getLocalstatus() == 1){

					strFilePath = FileUtils.getDownFilePath("min_"+data.getEnclosurename());
					strFilePathBig = FileUtils.getDownFilePath(data.getEnclosurename());

				}


				// Used both as the cache key and as the view tag. For example, a thumbnail path
				// "min_a.jpg" with md5 "m" gives "min_a.jpgm_thumb".
				String key = strFilePath + strMd5+"_thumb";
				if(tempImg != null){

					// The progress label is tagged with the full-size path plus md5, not with the
					// thumbnail key.
					tempText.setTag(strFilePathBig + strMd5);//for progress
					tempImg.setVisibility(View.VISIBLE);
					tempImg.setTag(key);
					tempImg.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(mDownloadListener != null){
								// The listener takes its arguments from the tag on the clicked
								// view's parent rather than from this loop's variables. Index 0 is
								// the slot number, 1 this enclosure, 2 all picture enclosures of
								// the row and 3 the full-size paths; the final 0 is passed
								// unchanged.
								ArrayList<Object> innerObjArray = (ArrayList<Object>)((View)v.getParent()).getTag();
								mDownloadListener.myOnClick(v,(LXLogEnclosureBean)innerObjArray.get(1),
										(ArrayList<LXLogEnclosureBean>)innerObjArray.get(2),(ArrayList<String>)innerObjArray.get(3),(Integer)innerObjArray.get(0),0);
							}
						}
					});

					// Order matters because the click handler reads these entries by position 0 to
					// 3.
					ArrayList<Object> objArray = new ArrayList<Object>();
					objArray.add(Integer.valueOf(i));
					objArray.add(data);
					objArray.add(listDataEnclosurePic);
					// The same strPicUrls object is stored for every slot while the loop is still
					// filling it, so by the time a click happens it holds the full-size path of
					// every picture in the row.
					objArray.add(strPicUrls);
					((View)tempImg.getParent()).setTag(objArray);


					Bitmap bitmap = null;
					// On a cache miss, or with no cache set, the slot keeps the empty colour from
					// the reset above.
					if(mLruCacheThumbnail == null){
						bitmap = null;
					}else{
						bitmap =  mLruCacheThumbnail.get(key);
					}

					if(bitmap!=null){
						tempImg.setImageBitmap((bitmap));
					}
				}

				// Added after the slot work so that picture i sits at index i of strPicUrls,
				// matching the slot number stored in the tag.
				strPicUrls.add(strFilePathBig);
			}
		}

		// Type 0 shows daily, 1 weekly and 2 monthly. Any other value keeps the daily text set
		// here but leaves the background unchanged.
		String strDailyLogType="日报";
		switch (bean.getDailylogtype()) {
		case 0:
			strDailyLogType="日报";		
			p.tv_dailylogtype.setBackgroundResource(R.drawable.dailylogtype_day);
			break;

		case 1:
			strDailyLogType="周报";		
			p.tv_dailylogtype.setBackgroundResource(R.drawable.dailylogtype_week);
			break;

		case 2:
			strDailyLogType="月报";		
			p.tv_dailylogtype.setBackgroundResource(R.drawable.dailylogtype_month);
			break;

		default:
			break;
		}

		p.tv_dailylogtype.setText(strDailyLogType);
		// A true local status hides tv_type; false shows it.
		p.setType(bean.getLocalStatus());
		// Prefixing "" turns the value into a String before it reaches the view.
		p.setContent(""+bean.getContent());
		p.tv_date.setText(""+StringToolKit.Long2WordMDHM(bean.getCreateDate()));			
		p.tv_zanCount.setText(""+bean.getZancount());			
		p.tv_readCount.setText(""+bean.getPingcount());

		return convertView;
	}

	/**
	 * Holder for one row's views, kept in the row view's tag. Its field initialisers run after
	 * super(v) returns, so loadText and loadImage look the views up in the row view handed to
	 * BasePanel.
	 */
	public class Panel extends BasePanel {

		TextView tv_title = loadText(R.id.tv_title);
		ImageView mImgAttachment = loadImage(R.id.attachment_img_lx_item_log_owns);
		TextView tv_dailylogtype = loadText(R.id.tv_dailylogtype );
		TextView tv_date = loadText(R.id.tv_date );
		TextView tv_content = loadText(R.id.tv_content );
		TextView tv_zanCount = loadText(R.id.tv_read_zan_count);
		TextView tv_readCount = loadText(R.id.tv_read_count);
		TextView tv_type = loadText(R.id.tv_type);

		/**
		 * The nine thumbnail slots, each paired with a progress label, match switch cases 0 to 8
		 * in getView.
		 */
		ImageView mImgThumbnailOne = loadImage(R.id.thumbnail_one_img_lx_item_log_owns);
		TextView mTextProgressOne= loadText(R.id.progress_one_text_lx_item_log_owns);

		ImageView mImgThumbnailTwo = loadImage(R.id.thumbnail_two_img_lx_item_log_owns);
		TextView mTextProgressTwo = loadText(R.id.progress_two_text_lx_item_log_owns);

		ImageView mImgThumbnailThree = loadImage(R.id.thumbnail_three_img_lx_item_log_owns);
		TextView mTextProgressThree = loadText(R.id.progress_three_text_lx_item_log_owns);

		ImageView mImgThumbnailFour = loadImage(R.id.thumbnail_four_img_lx_item_log_owns);
		TextView mTextProgressFour = loadText(R.id.progress_four_text_lx_item_log_owns);

		ImageView mImgThumbnailFive = loadImage(R.id.thumbnail_five_img_lx_item_log_owns);
		TextView mTextProgressFive = loadText(R.id.progress_five_text_lx_item_log_owns);

		ImageView mImgThumbnailSix = loadImage(R.id.thumbnail_six_img_lx_item_log_owns);
		TextView mTextProgressSix = loadText(R.id.progress_six_text_lx_item_log_owns);

		ImageView mImgThumbnailSenven = loadImage(R.id.thumbnail_senven_img_lx_item_log_owns);
		TextView mTextProgressSenven = loadText(R.id.progress_senven_text_lx_item_log_owns);

		ImageView mImgThumbnailEight = loadImage(R.id.thumbnail_eight_img_lx_item_log_owns);
		TextView mTextProgressEight = loadText(R.id.progress_eight_text_lx_item_log_owns);

		ImageView mImgThumbnailNine = loadImage(R.id.thumbnail_nine_img_lx_item_log_owns);
		TextView mTextProgressNine = loadText(R.id.progress_nine_text_lx_item_log_owns);

		public Panel(View v) {
			super(v);
		}
		public void setContent(String text) {
			tv_content.setText(text);
		}	
		public void setType(boolean flag) {
			tv_type.setVisibility(flag ? View.GONE : View.VISIBLE);
		}	


	}

	public LruCache<String, Bitmap> getmLruCacheThumbnail() {
		return mLruCacheThumbnail;
	}
	/**
	 * Can be set after rows are already shown; rows bound earlier pick up cached bitmaps only when
	 * getView runs for them again.
	 */
	public void setmLruCacheThumbnail(LruCache<String, Bitmap> mLruCacheThumbnail) {
		this.mLruCacheThumbnail = mLruCacheThumbnail;
	}

}
