/*
 * Renders log entries for a review screen, reading rows from the static LXActivityReview.act
 * rather than from a list held by the adapter. For each row, getView resets nine thumbnail slots
 * and queries the local database for the log's attachments. It shows an attachment icon when there
 * are non-image attachments and fills up to nine image slots. Each image slot's parent view is
 * tagged with its index, its attachment, the full image list and the large-image path list, and a
 * click passes these to the PicDownloadListener. Thumbnails only come from the LruCache, which
 * getView reads but never fills. The log type, the reviewed marker, the content and the like and
 * review counts are filled in last.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.ui.notepad.LXActivityReview;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

//配合LXActivityReview程序使用
public class LXAdapterReview extends BaseAdapter{

	/**
	 * Used only to inflate row layouts.
	 */
	Context context;

	/**
	 * Receives thumbnail clicks; while it is null, a click does nothing.
	 */
	private PicDownloadListener mDownloadListener = null;

	// 图片附件列表
	private ArrayList<LXLogEnclosureBean> mListDataEnclosurePic = new ArrayList<LXLogEnclosureBean>();

	// 大图片附件Url数组
	private ArrayList<String> mStrPicUrls = new ArrayList<String>();

	private LruCache<String, Bitmap> mLruCacheThumbnail;

	public LXAdapterReview(Context context){
		this.context = context;
		// 每个应用程序最大分配的内存，内存上限
		int maxMemory = (int)Runtime.getRuntime().maxMemory();
		// The budget is a sixth of the maximum heap in bytes, so a 192 MB heap gives 32 MB; sizeOf
		// also reports bytes, so the limit and the entries use the same unit.
		mLruCacheThumbnail = new LruCache<String, Bitmap>(maxMemory / 6) {// 最大限量内存
			@Override
			protected int sizeOf( String key, Bitmap value) { // 每张缩略图
				// Row bytes times height is the pixel buffer size; for example, a 200x200
				// ARGB_8888 bitmap gives 800 * 200 = 160000 bytes.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public PicDownloadListener getDownloadListener() {
		return mDownloadListener;
	}

	public void setDownloadListener(PicDownloadListener mDownloadListener) {
		this.mDownloadListener = mDownloadListener;
	}

	public int getCount() {
		// The row count comes from the static activity instance, and with no instance set the list
		// is empty.
		return LXActivityReview.act!=null?LXActivityReview.act.data.size():0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The position indexes the same static list that getCount sizes.
		final LXLogBean bean = LXActivityReview.act.data.get(position);
		Panel panel;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.lx_item_review, null);
			panel = new Panel(convertView);
			convertView.setTag(panel);
		}else{
			panel = (Panel)convertView.getTag();
		}

		panel.mImgAttachment.setVisibility(View.GONE); // 有附件时显示
		panel.mImgThumbnailOne.setVisibility(View.GONE); // 若有附件，初始状态设为不能显示
		panel.mImgThumbnailOne.setTag(null); // 避免Item重用干扰
		// The placeholder colour replaces any bitmap left by the previous row, so a cache miss
		// shows an empty tile rather than another log's picture.
		panel.mImgThumbnailOne.setImageResource(R.color.thumbnail_empty);
		panel.mImgThumbnailTwo.setVisibility(View.GONE);
		panel.mImgThumbnailTwo.setTag(null);
		panel.mImgThumbnailTwo.setImageResource(R.color.thumbnail_empty);
		panel.mImgThumbnailThree.setVisibility(View.GONE);
		panel.mImgThumbnailThree.setTag(null);
		panel.mImgThumbnailThree.setImageResource(R.color.thumbnail_empty);
		panel.mImgThumbnailFour.setVisibility(View.GONE);
		panel.mImgThumbnailFour.setTag(null);
		panel.mImgThumbnailFour.setImageResource(R.color.thumbnail_empty);
		panel.mImgThumbnailFive.setVisibility(View.GONE);
		panel.mImgThumbnailFive.setTag(null);
		panel.mImgThumbnailFive.setImageResource(R.color.thumbnail_empty);
		panel.mImgThumbnailSix.setVisibility(View.GONE);
		panel.mImgThumbnailSix.setTag(null);
		panel.mImgThumbnailSix.setImageResource(R.color.thumbnail_empty);
		panel.mImgThumbnailSenven.setVisibility(View.GONE);
		panel.mImgThumbnailSenven.setTag(null);
		panel.mImgThumbnailSenven.setImageResource(R.color.thumbnail_empty);
		panel.mImgThumbnailEight.setVisibility(View.GONE);
		panel.mImgThumbnailEight.setTag(null);
		panel.mImgThumbnailEight.setImageResource(R.color.thumbnail_empty);
		panel.mImgThumbnailNine.setVisibility(View.GONE);
		panel.mImgThumbnailNine.setTag(null);
		panel.mImgThumbnailNine.setImageResource(R.color.thumbnail_empty);

		panel.iv_reviewed.setVisibility(View.GONE);
		// The title is the creation date formatted by StringToolKit.
		panel.tv_title.setText(StringToolKit.Long2WordYMDW(bean.getCreateDate()));

		// 日志id中的单引号转义后再拼入查询条件
		String logId = String.valueOf(bean.getDailylogid()).replace("'", "''");

		//是否有附件
		List<LXLogEnclosureBean> listDataEnclosure = MyApp.db.findAllByWhere(LXLogEnclosureBean.class,"dailylogid = '"+logId+"' and enclosuretype != 0");
		// Any attachment with a type other than 0 turns on the icon; type 0 attachments are
		// treated as images below.
		if(listDataEnclosure != null && listDataEnclosure.size() > 0){
			panel.mImgAttachment.setVisibility(View.VISIBLE);
		}

		//有没有图片附件
		List<LXLogEnclosureBean> listDataEnclosurePic = MyApp.db.findAllByWhere(LXLogEnclosureBean.class,"dailylogid = '"+logId+"' and enclosuretype = 0");
		if(listDataEnclosurePic != null){
			ArrayList<String> strPicUrls = new ArrayList<String>();
			String strFilePath;
			String strFilePathBig;
			String strMd5;
			String key;
			LXLogEnclosureBean data;
			// Only the first nine images get a slot: from i = 9 on, tempImg stays null and nothing
			// is shown, but the path is still added to strPicUrls.
			for (int i = 0; listDataEnclosurePic != null && i < listDataEnclosurePic.size(); i++) {
				ImageView tempImg = null;
				TextView tempText = null;
				data = listDataEnclosurePic.get(i);
				data.getEnclosurename();
				// Until the file is marked as downloaded, both the thumbnail path and the large
				// path are the stored enclosure path.
				strFilePath = data.getEnclosurepath();
				strFilePathBig = data.getEnclosurepath();//地址
				strMd5 = data.getEnclosuremd5();
				switch (i) {
				case 0:
					tempImg = panel.mImgThumbnailOne;
					tempText = panel.mTextProgressOne;
					break;
				case 1:
					tempImg = panel.mImgThumbnailTwo;
					tempText = panel.mTextProgressTwo;
					break;
				case 2:
					tempImg = panel.mImgThumbnailThree;
					tempText = panel.mTextProgressThree;
					break;
				case 3:
					tempImg = panel.mImgThumbnailFour;
					tempText = panel.mTextProgressFour;
					break;
				case 4:
					tempImg = panel.mImgThumbnailFive;
					tempText = panel.mTextProgressFive;
					break;
				case 5:
					tempImg = panel.mImgThumbnailSix;
					tempText = panel.mTextProgressSix;
					break;
				case 6:
					tempImg = panel.mImgThumbnailSenven;
					tempText = panel.mTextProgressSenven;
					break;
				case 7:
					tempImg = panel.mImgThumbnailEight;
					tempText = panel.mTextProgressEight;
					break;
				case 8:
					tempImg = panel.mImgThumbnailNine;
					tempText = panel.mTextProgressNine;
					break;
				}
				// 缓存的缩略图Key的影射关系
				if (data.getLocalstatus() == 1) {
					// 已下载
					strFilePath = FileUtils.getDownFilePath("min_" + data.getEnclosurename());
					// Once downloaded, the thumbnail path uses the "min_" prefixed name and the
					// large path uses the plain name, both resolved by FileUtils.
					strFilePathBig = FileUtils.getDownFilePath(data.getEnclosurename());
				}
				// The cache key joins the thumbnail path, the md5 and a suffix; path
				// "/d/min_a.jpg" with md5 "abc" gives "/d/min_a.jpgabc_thumb".
				key = strFilePath + strMd5 + "_thumb";

				if (tempImg != null) {
					// The progress label is tagged with the large path plus md5, which is a
					// different key from the thumbnail's.
					tempText.setTag(strFilePathBig+strMd5);
					tempImg.setVisibility(View.VISIBLE);
					// The cache key is stored on the view; it was reset to null above, so a
					// recycled view never keeps another row's key.
					tempImg.setTag(key);
					tempImg.setOnClickListener(new View.OnClickListener() {
						@SuppressWarnings("unchecked")
						@Override
						public void onClick(View view) {
							if (mDownloadListener != null) {
								// 下载图片的路径使用大Url
								ArrayList<Object> innerObjArray = (ArrayList<Object>) ((View) (view.getParent())).getTag();
								mDownloadListener.myOnClick(view,
										(LXLogEnclosureBean) innerObjArray.get(1),
										(ArrayList<LXLogEnclosureBean>) innerObjArray.get(2),
										(ArrayList<String>) innerObjArray.get(3),
										(Integer) innerObjArray.get(0),
										0);
							}
						}

					});

					// 设置父View的Tag，内容为序号、附件、图片附件列表和图片Url列表
					ArrayList<Object> objArray = new ArrayList<Object>();
					// Slot number, equal to the attachment's index in the image list.
					objArray.add(i);
					// 本组附件
					objArray.add(data);
					objArray.add(listDataEnclosurePic);
					// 本组附件下载图片路径（已下载的即是本地路径）
					objArray.add(strPicUrls);
					((View) (tempImg.getParent()))
					.setTag(objArray);

					// Only a cached bitmap is shown; on a miss the placeholder colour stays.
					Bitmap bitmap = mLruCacheThumbnail.get(key);
					if (bitmap != null) {
						tempImg.setImageBitmap(bitmap);
					}

				}
				// Added for every image, shown or not, so index i in strPicUrls matches index i in
				// listDataEnclosurePic.
				strPicUrls.add(strFilePathBig);
			}
		}

		//日志类型
		String strDailyLogType = "日报";
		// Types 0, 1 and 2 map to the daily, weekly and monthly labels with matching backgrounds;
		// any other value keeps the daily label and sets no background, so a recycled view keeps
		// its previous one.
		switch(bean.getDailylogtype()){
		case 0:
			strDailyLogType = "日报";
			panel.tv_dailylogtype.setBackgroundResource(R.drawable.dailylogtype_day); // 是周报、月报需要更换为相应颜色
			break;
		case 1:
			strDailyLogType = "周报";
			panel.tv_dailylogtype.setBackgroundResource(R.drawable.dailylogtype_week); // 是周报、月报需要更换为相应颜色
			break;
		case 2:
			strDailyLogType = "月报";
			panel.tv_dailylogtype.setBackgroundResource(R.drawable.dailylogtype_month); // 是周报、月报需要更换为相应颜色
			break;
		default:
			break;
		}
		panel.tv_dailylogtype.setText(strDailyLogType); // 设置日志类型

		// 当前用户是否批阅过
		Logger.d("MyReviewStatus:" + bean.getMyReviewIt());
		// The marker was hidden at the start of getView, so it appears only for logs the current
		// user has reviewed.
		if (bean.getMyReviewIt()) {
			panel.iv_reviewed.setVisibility(View.VISIBLE);
		}

		//日志内容
		panel.setContent(bean.getContent());

		//赞、批阅的数量
		panel.mTextZanCount.setText(bean.getZancount()+"");
		panel.mTextPingCount.setText(bean.getPingcount()+"");

		return convertView;
	}

	public LruCache<String, Bitmap> getmLruCacheThumbnail() {
		return mLruCacheThumbnail;
	}

	public void setmLruCacheThumbnail(LruCache<String, Bitmap> mLruCacheThumbnail) {
		// Replaces the cache object, so bitmaps held by the previous cache are no longer found by
		// getView.
		this.mLruCacheThumbnail = mLruCacheThumbnail;
	}

	/**
	 * Holds the row's views: the title, type and content, nine thumbnail and progress pairs for
	 * slots 0 to 8, and the like and review counts.
	 */
	public class Panel extends BasePanel{

		TextView tv_title = loadText(R.id.tv_title);
		ImageView mImgAttachment = loadImage(R.id.attachment_img_lx_item_review);
		TextView tv_dailylogtype = loadText(R.id.tv_dailylogtype);
		TextView tv_content = loadText(R.id.tv_content);
		LinearLayout ll_main = (LinearLayout)load(R.id.main);

		ImageView iv_reviewed = loadImage(R.id.btn_reviewed);

		ImageView mImgThumbnailOne = loadImage(R.id.thumbnail_one_img_lx_item_review);
		TextView mTextProgressOne = loadText(R.id.progress_one_text_lx_item_review);
		ImageView mImgThumbnailTwo = loadImage(R.id.thumbnail_two_img_lx_item_review);
		TextView mTextProgressTwo = loadText(R.id.progress_two_text_lx_item_review);
		ImageView mImgThumbnailThree = loadImage(R.id.thumbnail_three_img_lx_item_review);
		TextView mTextProgressThree = loadText(R.id.progress_three_text_lx_item_review);
		ImageView mImgThumbnailFour = loadImage(R.id.thumbnail_four_img_lx_item_review);
		TextView mTextProgressFour = loadText(R.id.progress_four_text_lx_item_review);
		ImageView mImgThumbnailFive = loadImage(R.id.thumbnail_five_img_lx_item_review);
		TextView mTextProgressFive = loadText(R.id.progress_five_text_lx_item_review);

		ImageView mImgThumbnailSix = loadImage(R.id.thumbnail_six_img_lx_item_review);
		TextView mTextProgressSix = loadText(R.id.progress_six_text_lx_item_review);
		ImageView mImgThumbnailSenven = loadImage(R.id.thumbnail_senven_img_lx_item_review);
		TextView mTextProgressSenven = loadText(R.id.progress_senven_text_lx_item_review);
		ImageView mImgThumbnailEight = loadImage(R.id.thumbnail_eight_img_lx_item_review);
		TextView mTextProgressEight = loadText(R.id.progress_eight_text_lx_item_review);
		ImageView mImgThumbnailNine = loadImage(R.id.thumbnail_nine_img_lx_item_review);
		TextView mTextProgressNine = loadText(R.id.progress_nine_text_lx_item_review);

		TextView mTextZanCount = loadText(R.id.zan_count_text_lx_item_review);
		TextView mTextPingCount = loadText(R.id.ping_count_text_lx_item_review);
		
		public Panel(View v) {
			super(v);
		}

		public void setContent(String text){
			tv_content.setText(text);
		}

	}

}
