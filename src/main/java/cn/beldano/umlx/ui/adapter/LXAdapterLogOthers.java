/*
 * Binds each entry of LXActivityLog.act.clgData into a list row with the author's avatar and name,
 * date, log-type badge, like and comment counts, content text, an attachment marker and up to nine
 * picture thumbnails. Rows are recycled through a Panel holder kept in the row view's tag, and
 * getView resets every thumbnail slot before filling it. Enclosure records are queried from
 * MyApp.db on each bind: non-picture ones only toggle the attachment icon, and picture ones fill
 * the thumbnail slots. Bitmaps come only from a thumbnail LruCache supplied through
 * setmLruCacheThumbnail, and thumbnail taps are forwarded to the PicDownloadListener.
 */
package cn.beldano.umlx.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.ui.notepad.LXActivityLog;
import cn.beldano.umlx.ui.notepad.LXActivityReview;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class LXAdapterLogOthers extends BaseAdapter{

	/**
	 * Thumbnail bitmaps keyed by the thumbnail path plus md5 plus "_thumb". While this is null,
	 * getView shows no bitmaps and every visible slot keeps its placeholder color.
	 */
	private LruCache<String, Bitmap> mLruCacheThumbnail;
	
	/**
	 * Receives thumbnail taps. While this is null, tapping a thumbnail does nothing.
	 */
	private PicDownloadListener mDownloadListener = null;  
	 
	Context context;
	
	public LXAdapterLogOthers(Context context){
		this.context=context;
	}
	
	

	public PicDownloadListener getDownloadListener() {
		return mDownloadListener;
	}

	public void setDownloadListener(PicDownloadListener mDownloadListener) {
		this.mDownloadListener = mDownloadListener;
	}

	@Override
	public int getCount() {
		// Row count follows the static activity's list and is zero while no activity instance is
		// set.
		return LXActivityLog.act!=null?LXActivityLog.act.clgData.size():0;
	}

	@Override
	public Object getItem(int position) {
		// Rows are read straight from LXActivityLog.act.clgData in getView, so neither getItem nor
		// getItemId is used for binding.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Panel p;
		
		// Holder pattern: a view is inflated and given a Panel only once, and recycled views reuse
		// the Panel stored in their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context)
					.inflate(R.layout.lx_item_log_others, null);
			p=new Panel(convertView);
			convertView.setTag(p);
		}else{
			p=(Panel)convertView.getTag();
		}
		
		// A recycled view still carries the previous row's visibility, tags and images, so all
		// nine slots are hidden, untagged and reset to the placeholder before this row fills only
		// as many slots as it has pictures.
		p.mImgAttachment.setVisibility(View.GONE);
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

		LXLogBean bean = LXActivityLog.act.clgData.get(position);
		
		// Without a staff record, the name falls back to the raw user id and umid stays 0 for the
		// avatar lookup.
		StaffInfoBean staffBean = getStaffObj(bean);
		String name=bean.getUserId();
		int iUmid=0;
		
		if(staffBean!=null){
			name=staffBean.getName();
			iUmid=staffBean.getUmid();
		}
		
		p.setIcon(p.mIconLogo, iUmid, name, Common.dp2px(12, context));
		
		// The bean is stored on the icon so the click handler reads the row that is bound now and
		// opens LXActivityReview with that user id as the "phone" extra.
		p.mIconLogo.icon.setTag(bean);
		p.mIconLogo.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				LXLogBean bean=(LXLogBean)v.getTag();
				String userId = bean.getUserId();
				Logger.w("userId="+userId+" umid:"+bean.getUmid());
				
				Intent read = new Intent(context, LXActivityReview.class);
				read.putExtra("phone",userId);
				context.startActivity(read);
			}
		});
		
		p.tv_name.setText(name);
		
		// Enclosures with a non-zero enclosuretype are only used to decide whether the attachment
		// icon shows. Their contents are not displayed.
		List<LXLogEnclosureBean> listDataEnclosure = MyApp.db.findAllByWhere(LXLogEnclosureBean.class, "dailylogid = '"+bean.getDailylogid()+"' and enclosuretype != 0");
		
		if(listDataEnclosure!=null&&listDataEnclosure.size()>0){
			p.mImgAttachment.setVisibility(View.VISIBLE);
		}
		
		// Enclosures of type 0 are the pictures and fill thumbnail slots in the order the query
		// returns them.
		List<LXLogEnclosureBean> listDataEnclosurePic = MyApp.db.findAllByWhere(LXLogEnclosureBean.class, "dailylogid = '"+bean.getDailylogid()+"' and enclosuretype = 0");
	
		 
		if(listDataEnclosurePic!=null){
			
			int i = 0;
			// One list shared by every slot's tag array: it is appended after each slot, so by the
			// time a tap happens it holds the full-size paths of all pictures in this row.
			ArrayList<String> strPicUrls = new ArrayList<String>();
			while(listDataEnclosurePic!=null&&i<listDataEnclosurePic.size()){
				
				ImageView tempImg = null;
				TextView tempText = null;
				
				LXLogEnclosureBean data = listDataEnclosurePic.get(i);
				data.getEnclosurename();
			
				String strFilePath = data.getEnclosurepath();
				String strFilePathBig = data.getEnclosurepath();
				String strMd5 = data.getEnclosuremd5();
				
				// Index i picks slot i. From the tenth picture on, tempImg stays null, so extra
				// pictures get no slot but still add their path to strPicUrls. For example, 11
				// pictures show 9 thumbnails while strPicUrls holds 11 paths.
				switch(i){
					case 0:
						tempImg = p.mImgThumbnailOne;
						tempText = p.mTextProgressOne;
						break;
					case 1:
						tempImg = p.mImgThumbnailTwo;
						tempText = p.mTextProgressTwo;
						break;
					case 2:
						tempImg = p.mImgThumbnailThree;
						tempText = p.mTextProgressThree;
						break;
					case 3:
						tempImg = p.mImgThumbnailFour;
						tempText = p.mTextProgressFour;
						break;
					case 4:
						tempImg = p.mImgThumbnailFive;
						tempText = p.mTextProgressFive;
						break;
					case 5:
						tempImg = p.mImgThumbnailSix;
						tempText = p.mTextProgressSix;
						break;
					case 6:
						tempImg = p.mImgThumbnailSenven;
						tempText = p.mTextProgressSenven;
						break;
					case 7:
						tempImg = p.mImgThumbnailEight;
						tempText = p.mTextProgressEight;
						break;
					case 8://9
						tempImg = p.mImgThumbnailNine;
						tempText = p.mTextProgressNine;
						break;
				}
				 
				
				
				//本地是否存在原文件
				if(data.getLocalstatus()==1){
					// When localstatus is 1, both paths are rebuilt from the download folder: the
					// thumbnail uses "min_" plus the enclosure name and the full image uses the
					// plain name. Otherwise both stay enclosurepath.
					strFilePath=FileUtils.getDownFilePath("min_"+data.getEnclosurename());
					strFilePathBig=FileUtils.getDownFilePath(data.getEnclosurename());
				}
				
				// Forms the cache key, e.g. path P and md5 M give "PM_thumb". The same string goes
				// into the ImageView tag, so whatever fills the cache must use it unchanged.
				strFilePath += strMd5+"_thumb";
				
				
				// tempImg and tempText are set together in the switch, so a non-null image means
				// the progress text is non-null too.
				if(tempImg!=null){
					
					// The progress text's tag holds the full-size path plus md5, with no "_thumb"
					// suffix.
					tempText.setTag(strFilePathBig+strMd5);
					tempImg.setVisibility(View.VISIBLE);
					tempImg.setTag(strFilePath);
		 

					//点击事件
					tempImg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							
							if(mDownloadListener!=null){
								// The tap reads the array stored on the thumbnail's parent: index
								// 0 is the slot position, 1 the enclosure, 2 all picture
								// enclosures and 3 the full-size paths. The constant 2 is passed
								// through as is.
								ArrayList<Object> innerObjArray = (ArrayList<Object>) ((View)view.getParent()).getTag();
								mDownloadListener.myOnClick(view,(LXLogEnclosureBean)innerObjArray.get(1),(ArrayList)innerObjArray.get(2),(ArrayList<String>)innerObjArray.get(3),(Integer)innerObjArray.get(0),2);
							}
						}
					});

					//参数
					ArrayList<Object> objArray = new ArrayList<Object>();
					// The element order here must match the indices read in onClick. Each slot
					// needs its own parent view, since a shared parent would keep only the last
					// slot's array.
					objArray.add(i);
					objArray.add(data);
					objArray.add(listDataEnclosurePic);
					objArray.add(strPicUrls); 
					((View)tempImg.getParent()).setTag(objArray);
					
					//内存已经有了数据
					Bitmap bitmap;

					// The cache is optional and may be set after the adapter is created.
					if(mLruCacheThumbnail==null){
						bitmap = null;
					}else{
						bitmap = mLruCacheThumbnail.get(strFilePath);
					}

					// On a cache miss, the slot stays visible with the placeholder color set
					// during the reset.
					if(bitmap!=null){
						tempImg.setImageBitmap(bitmap);
					}

				}
				
				// This runs for every picture, including ones past the ninth, so indexes in
				// strPicUrls match indexes in listDataEnclosurePic.
				strPicUrls.add(strFilePathBig);
				
				i++;
			}
		
		}
		
		p.tv_date.setText(StringToolKit.Long2WordYMDW(bean.getCreateDate()));
		
		 
		String strDailyLogType = "日报";
		
		// Types 0, 1 and 2 get the day, week and month labels and badges. Any other value keeps
		// the day label and leaves whatever background the recycled view already had.
		switch (bean.getDailylogtype()) {
			case 0:
				strDailyLogType = "日报";
				p.tv_dailylogtype.setBackgroundResource(R.drawable.dailylogtype_day);
				break;
			case 1:
				strDailyLogType = "周报";
				p.tv_dailylogtype.setBackgroundResource(R.drawable.dailylogtype_week);
				break;
			case 2:
				strDailyLogType = "月报";
				p.tv_dailylogtype.setBackgroundResource(R.drawable.dailylogtype_month);
				break;
		}

		p.tv_dailylogtype.setText(strDailyLogType);
		
		// Each count is turned into a String first, because setText(int) would treat the number as
		// a resource id.
		p.mTextZanCount.setText(bean.getZancount()+""); 
		
		p.mTextPingCount.setText(bean.getPingcount()+"");
		
		p.setContent(bean.getContent());

		
		return convertView;
	}
	
	/**
	 * Looks up the staff record by umid within the bean's org, then falls back to the user id as a
	 * phone number. Returns null for a null bean or when neither lookup matches.
	 */
	public StaffInfoBean getStaffObj(LXLogBean bean){
		StaffInfoBean bean1 = null;
		if(bean!=null){
			bean1 = StaffInforBeanDao.queryOneByUmid(bean.getUmid(), bean.getOrgId());
			if(bean1==null){
				bean1 = StaffInforBeanDao.queryOneByPhone(bean.getUserId(), bean.getOrgId());
			}
		}
	
		return bean1;
	}

	/**
	 * View holder for one row: the constructor resolves every child view once per inflated layout
	 * so getView does no repeated lookups.
	 */
	public class Panel extends BasePanel{

		public Panel(View v) {
			super(v);

			mFLayoutPortrait = (FrameLayout)v.findViewById(R.id.portrait_flayout_item_log_others);
			// The avatar is drawn by an IconPanel built on the portrait frame.
			mIconLogo  =  new IconPanel(mFLayoutPortrait);
			tv_name=loadText(R.id.tv_name);
			tv_date = loadText(R.id.tv_date);//时间
			mImgAttachment = loadImage(R.id.attachment_img_lx_item_log_others);//是否有图片附件
			tv_dailylogtype = loadText(R.id.tv_dailylogtype);//日报类型
			tv_content = loadText(R.id.tv_content);//日报内容
			mImgReviewed = loadImage(R.id.reviewed_btn_lx_item_log_others);//是否阅读

			ll_main=(LinearLayout)load(R.id.main);
			
			//9张缩略图
			mImgThumbnailOne = loadImage(R.id.thumbnail_one_img_lx_item_log_others);
			mTextProgressOne = loadText(R.id.progress_one_text_lx_item_log_others);
			mImgThumbnailTwo = loadImage(R.id.thumbnail_two_img_lx_item_log_others);
			mTextProgressTwo = loadText(R.id.progress_two_text_lx_item_log_others);
			mImgThumbnailThree = loadImage(R.id.thumbnail_three_img_lx_item_log_others);
			mTextProgressThree = loadText(R.id.progress_three_text_lx_item_log_others);
			mImgThumbnailFour = loadImage(R.id.thumbnail_four_img_lx_item_log_others);
			mTextProgressFour = loadText(R.id.progress_four_text_lx_item_log_others);
			mImgThumbnailFive = loadImage(R.id.thumbnail_five_img_lx_item_log_others);
			mTextProgressFive = loadText(R.id.progress_five_text_lx_item_log_others);
			mImgThumbnailSix = loadImage(R.id.thumbnail_six_img_lx_item_log_others);
			mTextProgressSix = loadText(R.id.progress_six_text_lx_item_log_others);
			mImgThumbnailSenven = loadImage(R.id.thumbnail_senven_img_lx_item_log_others);
			mTextProgressSenven = loadText(R.id.progress_senven_text_lx_item_log_others);
			mImgThumbnailEight = loadImage(R.id.thumbnail_eight_img_lx_item_log_others);
			mTextProgressEight = loadText(R.id.progress_eight_text_lx_item_log_others);
			mImgThumbnailNine = loadImage(R.id.thumbnail_nine_img_lx_item_log_others);
			mTextProgressNine = loadText(R.id.progress_nine_text_lx_item_log_others);

			mTextZanCount = loadText(R.id.zan_count_text_lx_item_log_others);
			mTextPingCount = loadText(R.id.ping_count_text_lx_item_log_others);

			
			
		}
		
		public void setContent(String text){
			tv_content.setText(text);
		}

		IconPanel mIconLogo;//头像图标
		FrameLayout mFLayoutPortrait;
		TextView tv_name;//姓名
		TextView tv_date;//时间
		ImageView mImgAttachment;//是否有图片附件
		TextView tv_dailylogtype;//日报类型
		TextView tv_content;//日报内容
		ImageView mImgReviewed;//是否阅读
		LinearLayout ll_main;
		
		//图片缩略图
		ImageView mImgThumbnailOne;
		TextView  mTextProgressOne;
		ImageView mImgThumbnailTwo;
		TextView  mTextProgressTwo;
		ImageView mImgThumbnailThree;
		TextView  mTextProgressThree;
		ImageView mImgThumbnailFour;
		TextView  mTextProgressFour;
		ImageView mImgThumbnailFive;
		TextView  mTextProgressFive;
		ImageView mImgThumbnailSix;
		TextView  mTextProgressSix;
		ImageView mImgThumbnailSenven;
		TextView  mTextProgressSenven;
		ImageView mImgThumbnailEight;
		TextView  mTextProgressEight;
		ImageView mImgThumbnailNine;
		TextView  mTextProgressNine;
		
		TextView mTextZanCount; // 点赞数
		TextView mTextPingCount; // 点评数

		/**
		 * Uses the icon cached by iconLoader for this umid. When there is none, it draws a text
		 * avatar from the name at the given font size.
		 */
		public void setIcon(IconPanel view, int umid, String name, int fontSize) {
			Bitmap bm = MyApp.myApp.iconLoader.getIcon(umid);
			if (bm != null) {
				view.setIcon(bm);
			} else
				view.setIcon(name, fontSize);
		}
		
	}



	public LruCache<String, Bitmap> getmLruCacheThumbnail() {
		return mLruCacheThumbnail;
	}



	/**
	 * Only getView calls made after this see the new cache, so rows already bound keep their
	 * placeholders until they are bound again.
	 */
	public void setmLruCacheThumbnail(LruCache<String, Bitmap> mLruCacheThumbnail) {
		this.mLruCacheThumbnail = mLruCacheThumbnail;
	}

	
}
