/*
 * Adapts a list of UMTaxBean items, sorted by funtype order, into rows for a PinnedHeaderListView.
 * Each row shows an icon, a background color and a caption, plus a section title when its
 * funtypecode differs from the row above. The static flag
 * MoreApp_EnterpriseVersion.isEditApplicationMode chooses the row behaviour. In edit mode a corner
 * icon toggles whether an item is added to the main page through database updates. Otherwise add
 * and shortcut buttons follow per-position flag arrays, and a plain tap opens a details page. A
 * long press enters edit mode, a row tap in edit mode leaves it, and the adapter also serves as
 * the list's scroll listener.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.activity.MoreApp_EnterpriseVersion;
import cn.beldano.enterprise.activity.PinnedHeaderListView;
import cn.beldano.enterprise.activity.PinnedHeaderListView.PinnedHeaderAdapter;
import cn.beldano.enterprise.toolkit.imager.ImageDownloader;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.umlxe.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ViewPagerListViewAdapter extends BaseAdapter implements OnScrollListener, PinnedHeaderAdapter
{
	
	/**
	 * Casts both arguments to UMTaxBean, so the list must hold only that type; the result is the
	 * difference of funtypeorder values, e.g. orders 2 and 5 give -3 and put the first bean
	 * earlier.
	 */
	private class AppsortComparator implements Comparator<Object>
	{
		@Override
		public int compare(Object c1, Object c2)
		{
			UMTaxBean u1 = (UMTaxBean) c1;
			UMTaxBean u2 = (UMTaxBean) c2;
			return (u1.getFuntypeorder() - u2.getFuntypeorder());
		}
	}
	
	/**
	 * Keeps the child views of one inflated row so a recycled row skips findViewById; getView
	 * stores it as the row's tag.
	 */
	private class ViewHolder 
	{
		public ImageView icon;
		public ImageView iv_background;
		public Button add_nil;
		public Button addBtn;
		public TextView info;
		public Button addInfo;
		public ImageView addInfo_EditMode;
		public TextView item_arrow;
		public RelativeLayout rl_title;
		public TextView title;
	}
	
	/**
	 * Registered per screen in addItemEventCallback under the Context's hashCode and called after
	 * an item is added to the main page.
	 */
	public static interface AddToMainPageListener
	{
		public void addToMainPageCallBack(UMTaxBean bean); 
	}

	/**
	 * Shared by every adapter instance: decoded bitmaps keyed by image md5, filled lazily from
	 * FileUtils.getBitmap by getView and setImage; this class never removes entries.
	 */
	public static HashMap<String, Bitmap> imagesMap = new HashMap<String, Bitmap>(16);
	
	private LayoutInflater mInflater;
	private List<UMTaxBean> mData;
	private Context mContext;
	
	/**
	 * One flag per position, where 1 shows the add-to-main-page button on that row; click handlers
	 * reset a position to 0.
	 */
	private int[] addButtonArray;
	/**
	 * One flag per position, where 1 shows the shortcut button on that row; click handlers reset a
	 * position to 0.
	 */
	private int[] addInfoArray;
	
	/**
	 * Listeners keyed by Context.hashCode() and read by addToMainPageCallBack; being static, the
	 * map is shared across adapters.
	 */
	public static SparseArray<AddToMainPageListener> addItemEventCallback = new SparseArray<AddToMainPageListener>(2);
	
	/**
	 * Key of the default drawable in localImagMap; setImage maps funcType 100 to the same default
	 * resource when the map has no entry.
	 */
	private final int Default_Image_Flag = 100;
	/**
	 * Drawables preloaded by initDefaultImageMap, keyed by function type.
	 */
	private HashMap<Integer, Drawable> localImagMap = new HashMap<Integer, Drawable>(10);
	private final ImageDownloader imageDownloader = new ImageDownloader();
	
	// ================================================================================
	public ViewPagerListViewAdapter(Context context, List<UMTaxBean> data)
	{
		mInflater = LayoutInflater.from(context);
		this.mData = data;
		this.mContext = context;
		this.addButtonArray = new int[data.size()+1];
		this.addInfoArray = new int[data.size()+1];
		// Sorts the caller's list in place, so the caller also sees the new order; every position
		// used by the flag arrays and the pinned header refers to this sorted order.
		Collections.sort(mData, new AppsortComparator());
		initDefaultImageMap(mContext);
	}

	@Override
	public int getCount()
	{
		// Returns 0 rather than failing when mData is null.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public UMTaxBean getItem(int pos)
	{
		return mData == null ? null : mData.get(pos);
	}

	@Override
	public long getItemId(int pos)
	{
		// The position doubles as the row id.
		return pos;
	}
	
	/**
	 * Removes by position in the sorted list and asks the list view to redraw.
	 */
	public void removeItem(int position) 
	{
		mData.remove(position);
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int pos, View root, ViewGroup parent)
	{	
		ViewHolder h;
		UMTaxBean u;
	
		// A new row is inflated only when the list view has none to recycle; otherwise the holder
		// saved in the tag is reused.
		if (root == null)
		{
			h = new ViewHolder();
			root = mInflater.inflate(R.layout.enterprise_viewpager_listview_item, null);
			h.iv_background = (ImageView) root.findViewById(R.id.iv_background);
			h.icon = (ImageView) root.findViewById(R.id.iv_icon);
			h.add_nil = (Button) root.findViewById(R.id.Item_add_nil);
			h.info = (TextView) root.findViewById(R.id.ItemName);
			h.addBtn = (Button) root.findViewById(R.id.ItemAddBtn);
			h.addInfo = (Button) root.findViewById(R.id.addInfoTxt);
			h.addInfo_EditMode = (ImageView) root.findViewById(R.id.addInfo_EditMode);
			// 箭头
			h.item_arrow = (TextView) root.findViewById(R.id.mainpage_listview_arrow);
			h.rl_title = (RelativeLayout)root.findViewById(R.id.rl_title);
			h.title = (TextView) root.findViewById(R.id.title);
			root.setTag(h);
		} 
		else
		{
			h = (ViewHolder) root.getTag();
		}
		
		// A position past the end returns the row unbound.
		if (mData.size() > pos) 
		{
			u = mData.get(pos);
			
			// Shows the title only where a funtypecode group starts, e.g. codes A, A, B show
			// titles at positions 0 and 2.
			if(isNeedTitle(pos)){
				h.title.setText(u.getFuntypename());
				h.rl_title.setVisibility(View.VISIBLE);
			}else{
				h.rl_title.setVisibility(View.GONE);
			}
			
			if (u != null)
			{
				String c = u.getBackgroundColor();
				String md5 = u.getImageMd5();
				// Type 3 items use built-in fallback colors and per-funtype drawables; every other
				// itype uses the md5 icon and the item's color or a gray fallback.
				switch (u.getItype())
				{
				case 3:
					// Each case fills in a fallback color when getBackgroundColor is blank and
					// loads the icon by md5, falling back to the drawable for that funtype;
					// funtypes 7 and 8 share the icon of 7.
					switch (u.getFuntype())
					{
					case 1:
						if(StringToolKit.isBlank(c)){
							c = "#3dcc72";
						}
						setImage(h.icon, md5, 1);
						break;
					case 2:
						if(StringToolKit.isBlank(c)){
							c = "#ffb303";
						}
						setImage(h.icon, md5, 2);
						break;
					case 3:
						if(StringToolKit.isBlank(c)){
							c = "#02bcf5";
						}
						setImage(h.icon, md5, 3);
						break;
					case 4:
						if(StringToolKit.isBlank(c)){
							c = "#f6583f";
						}
						setImage(h.icon, md5, 4);
						break;
					case 5:
						if(StringToolKit.isBlank(c)){
							c = "#f6583f";
						}
						setImage(h.icon, md5, 5);
						break;
					case 6:
						if(StringToolKit.isBlank(c)){
							c = "#02bcf5";
						}
						setImage(h.icon, md5, 6);
						break;
					case 7:
					case 8:
						if(StringToolKit.isBlank(c)){
							c = "#6bc628";
						}
						setImage(h.icon, md5, 7);
						break;
					case 9:
						if(StringToolKit.isBlank(c)){
							c = "#3377ff";
						}
						setImage(h.icon, md5, 9);
						break;
					case 10:
						if(StringToolKit.isBlank(c)){
							c = "#6bc628";
						}
						setImage(h.icon, md5, 10);
						break;
					case 12:
						if (StringToolKit.isBlank(c)) {
							c = "#6bc628";
						}
						setImage(h.icon, md5, 12);
						break;
					case 13:
						if (StringToolKit.isBlank(c)) {
							c = "#2cbafc";
						}
						setImage(h.icon, md5, 13);
						break;
					case 14:
						if (StringToolKit.isBlank(c)) {
							c = "#0ad1e9";
						}
						setImage(h.icon, md5, 14);
						break;
					case 15:
						if (StringToolKit.isBlank(c)) {
							c = "#4796e7";
						}
						setImage(h.icon, md5, 15);
						break;
					}
					// Color.parseColor accepts #RRGGBB or #AARRGGBB and throws
					// IllegalArgumentException on other text.
					h.iv_background.setBackgroundColor(Color.parseColor(c));
					break;
				default:
					// 设置图标和背景色
					Bitmap bitmap = imagesMap.get(md5);
					if (bitmap == null) 
					{
						bitmap = FileUtils.getBitmap(md5);
						if (bitmap != null)
						{
							imagesMap.put(md5, bitmap);
						}
					}
					
					if (bitmap != null)
					{
						h.icon.setImageBitmap(bitmap);
					}
					else
					{
						// An empty md5 skips the cache in setImage, so this goes straight to the
						// default drawable stored under flag 100.
						this.setImage(h.icon, "", 100);
					}
					
					if (StringToolKit.notBlank(c))
					{
						// When the second character is '#', the first is dropped, e.g. "x#ffffff"
						// becomes "#ffffff".
						if (c.charAt(1) == '#')
						{
							c = c.substring(1);
						}
						h.iv_background.setBackgroundColor(Color.parseColor(c));
					}
					else
					{
						h.iv_background.setBackgroundColor(Color.parseColor("#dbd9d9"));
					}
					break;
				}
				
				h.info.setText(u.getSCaption());
				
				// add_nil
				if(u.getIsAdd()==1){
					h.add_nil.setVisibility(View.VISIBLE);
				}
				else{
					h.add_nil.setVisibility(View.INVISIBLE);
				}
				
				// 应用编辑模式
				if (MoreApp_EnterpriseVersion.isEditApplicationMode)
				{
					// The mode is a static flag shared with the activity, so each row drawn after
					// a change follows it, whatever its earlier state.
					h.addBtn.setVisibility(View.INVISIBLE);
					h.addInfo.setVisibility(View.INVISIBLE);
					h.item_arrow.setVisibility(View.INVISIBLE);
					h.addInfo_EditMode.setVisibility(View.VISIBLE);
					if (u.getIsAdd() == 1)
					{
						h.addInfo_EditMode.setImageResource(R.drawable.add_editmode_added);
					}
					else
					{
						h.addInfo_EditMode.setImageResource(R.drawable.add_editmode_unadded);
					}

					// The corner icon and the row share this listener type; a tap on the row
					// itself matches layout in onClick and leaves edit mode.
					h.addInfo_EditMode.setOnClickListener(new MyClickListener(root, u, h.add_nil, h.addInfo_EditMode, pos));
					root.setOnClickListener(new MyClickListener(root, u, h.add_nil, h.addInfo_EditMode, pos));
					// No long-click listener in edit mode, so a long press does nothing here.
					root.setOnLongClickListener(null);
				}
				else
				{
					h.addInfo_EditMode.setVisibility(View.INVISIBLE);
					h.item_arrow.setVisibility(View.VISIBLE);
					// "添加应用到主页"
					if(addButtonArray[pos]==1)
					{
						// Visibility comes from the per-position flag, not from the view, because
						// a recycled view may carry another position's state.
						h.addBtn.setVisibility(View.VISIBLE);
					}
					else
					{
						h.addBtn.setVisibility(View.INVISIBLE);
					}
					// "添加APP快捷方式"
					if(addInfoArray[pos]==1)
					{
						h.addInfo.setVisibility(View.VISIBLE);
					}
					else
					{
						h.addInfo.setVisibility(View.INVISIBLE);
					}
					// The button listeners carry the bean; the row listener carries only the
					// position and the layout used for the view == layout test.
					h.addBtn.setOnClickListener(new MyClickListener(u, h.add_nil, h.addBtn, h.addInfo, pos));
					h.addInfo.setOnClickListener(new MyClickListener(u, h.add_nil, h.addBtn, h.addInfo, pos));
					root.setOnClickListener(new MyClickListener(root, pos, h.add_nil, h.addBtn, h.addInfo));
					root.setOnLongClickListener(new MyLongClickListener());
				}
			}
		}
		return root;
	}
	
	/**
	 * True at position 0 and wherever funtypecode differs from the previous row; false for
	 * negative positions or when either bean is null.
	 */
	private boolean isNeedTitle(int position){
		if(position == 0){
			return true;
		}else if(position < 0){
			return false;
		}else{
			UMTaxBean u1 = getItem(position);
			UMTaxBean u2 = getItem(position - 1);
			if(u1!=null && u2!=null){
				if(u1.getFuntypecode()==u2.getFuntypecode()){
					return false;
				}
			}else{
				return false;
			}
			return true;
		}
	}
	
	/**
	 * 初始化本地存储的default image
	 * 
	 * @param context
	 */
	private void initDefaultImageMap(Context context)
	{
		// Preloads drawables for function types 1 to 7, 9, 10, 12 and the default; 13, 14 and 15
		// are absent, so setImage reaches them through its switch by resource id.
		if (localImagMap != null)
		{
			localImagMap.put(1, getDrawable(context, R.drawable.enterprise_version_1));
			localImagMap.put(2, getDrawable(context, R.drawable.enterprise_version_2));
			localImagMap.put(3, getDrawable(context, R.drawable.enterprise_version_3));
			localImagMap.put(4, getDrawable(context, R.drawable.enterprise_version_4));
			localImagMap.put(5, getDrawable(context, R.drawable.enterprise_version_5));
			localImagMap.put(6, getDrawable(context, R.drawable.enterprise_version_6));
			localImagMap.put(7, getDrawable(context, R.drawable.enterprise_version_7));
			localImagMap.put(9, getDrawable(context, R.drawable.enterprise_version_9));
			localImagMap.put(10, getDrawable(context, R.drawable.enterprise_version_10));
			localImagMap.put(12, getDrawable(context, R.drawable.enterprise_version_12));
			localImagMap.put(Default_Image_Flag, getDrawable(context, R.drawable.enterprise_version_default));
		}
	}

	/**
	 * 获取drawable
	 * 
	 * @param context
	 * @param resourseId
	 * @return
	 */
	private Drawable getDrawable(Context context, int resourseId)
	{
		// Loads a Drawable from the context's resources.
		return context.getResources().getDrawable(resourseId);
	}
	
	/**
	 * 获取本地的图片
	 * 
	 * @param funcType
	 * @return
	 */
	private Drawable getDefaultImage(int funcType)
	{
		// Null when the type was not preloaded.
		return localImagMap != null ? localImagMap.get(funcType) : null;
	}
	
	/**
	 * 设置图片
	 * 
	 * @param view
	 * @param imgMD5
	 * @param funcType
	 */
	private void setImage(ImageView view, String imgMD5, int funcType)
	{
		// Tries, in order, the md5 cache, the file from FileUtils.getBitmap, the preloaded
		// drawable for funcType, then a resource picked by funcType; e.g. a blank md5 with
		// funcType 13 skips the first two steps and ends at enterprise_version_13. An unlisted
		// funcType with no bitmap leaves the view as it was.
		if (StringToolKit.notBlank(imgMD5))
		{
			Bitmap bitmap = imagesMap.get(imgMD5);
			if (bitmap == null)
			{
				bitmap = FileUtils.getBitmap(imgMD5);
				if (bitmap != null)
				{
					imagesMap.put(imgMD5, bitmap);
				}
			}
			
			if (bitmap != null)
			{
				view.setImageBitmap(bitmap);
				return;
			}
		}
		
		Drawable image = this.getDefaultImage(funcType);
		if (image != null)
		{
			view.setImageDrawable(image);
		}
		else
		{
			switch (funcType)
			{
			case 1:
				view.setImageResource(R.drawable.enterprise_version_1);
				break;
			case 2:
				view.setImageResource(R.drawable.enterprise_version_2);
				break;
			case 3:
				view.setImageResource(R.drawable.enterprise_version_3);
				break;
			case 4:
				view.setImageResource(R.drawable.enterprise_version_4);
				break;
			case 5:
				view.setImageResource(R.drawable.enterprise_version_5);
				break;
			case 6:
				view.setImageResource(R.drawable.enterprise_version_6);
				break;
			case 7:
				view.setImageResource(R.drawable.enterprise_version_7);
				break;
			case 9:
				view.setImageResource(R.drawable.enterprise_version_9);
				break;
			case 10:
				view.setImageResource(R.drawable.enterprise_version_10);
				break;
			case 12:
				view.setImageResource(R.drawable.enterprise_version_12);
				break;
			case 13:
				view.setImageResource(R.drawable.enterprise_version_13);
				break;
			case 14:
				view.setImageResource(R.drawable.enterprise_version_14);
				break;
			case 15:
				view.setImageResource(R.drawable.enterprise_version_live);
				break;
			case 100:
				view.setImageResource(R.drawable.enterprise_version_default);
				break;
			}
		}
	}
	
	/**
	 * 添加回调
	 * 
	 * @param bean
	 */
	public void addToMainPageCallBack(Context context, UMTaxBean bean)
	{
		// Looks up the listener registered under this context's hashCode; a null context or no
		// registered listener does nothing.
		if (context != null)
		{
			AddToMainPageListener addToMainPageListener = addItemEventCallback.get(context.hashCode());
			if (addToMainPageListener != null)
			{
				addToMainPageListener.addToMainPageCallBack(bean);
			}
		}
	}
	
	/**
	 * 添加到主页面
	 * @param u
	 */
	private boolean addOneToMainPage(UMTaxBean u)
	{
		// Funtype 8 items need MobileToolKit.isAdmain(); otherwise a toast is shown and false
		// returned before any database work.
		if(u.getFuntype()==8 && !MobileToolKit.isAdmain())
		{
			UIToolKit.showToastShort(mContext, "非管理员没有操作权限");
			return false;
		}
		
		try
		{
			// The item gets an orderid one past the highest among added items of the current org,
			// e.g. highest 4 gives 5; with none added it gets 1.
			int orderID = 0;
			int orgid = MyApp.myApp.getOrgid();
			List<UMTaxBean> l = MyApp.db.findAllByWhere(UMTaxBean.class, "isAdd = 1 and orgid="+orgid, " orderid desc");
			if(l.size()>0)
			{
				UMTaxBean bean = l.get(0);
				orderID = bean.getOrderid()+1;
				u.setOrderid(orderID);
			}
			else
			{
				u.setOrderid(++orderID);
			}

			u.setIsAdd(1);
			MyApp.db.update(u, "id=" + u.getId()+" and orgid="+orgid);
			// 添加到主页
			this.addToMainPageCallBack(mContext, u);
			// The registered main-page listener is told only after the database update returns
			// without an exception.
			return true;
		}
		catch (Exception e)
		{
			UIToolKit.showToastShort(mContext, u.getSCaption() + "添加失败");
			return false;
		}
	}
	
	/**
	 * 删除首页中的一个
	 * 
	 * @param u
	 * @return
	 */
	private boolean deleteOneFromMainPage(UMTaxBean u)
	{
		// Clears isAdd in the database for the current org, shows a removal toast and sends
		// message 6 to the activity's handler; false for a null bean or a failed update.
		if (u != null)
		{
			// isAdd is set on the bean before the update and restored to 1 if the update throws.
			u.setIsAdd(0);
			try
			{
				MyApp.db.update(u, "id=" + u.getId()+" and orgid="+MyApp.myApp.getOrgid());
				UIToolKit.showToastShort(mContext, "[" + u.getSCaption() + "]" + "已从常用应用移除");
				MoreApp_EnterpriseVersion.act.mHandler.sendEmptyMessage(6);
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				u.setIsAdd(1);
			}
		}
		return false;
	}
	
	/**
	 * 播放动画，结束后确保view可见
	 * 
	 * @param mContext
	 * @param mView
	 * @param resourceID
	 */
	private void loadStartAnimation(Context mContext, final View mView, int resourceID)
	{
		// Starts the animation and, 1800 ms later, sets the view VISIBLE if it is INVISIBLE or
		// GONE; a null view or animation does nothing.
		Animation mAnimation = AnimationUtils.loadAnimation(mContext, resourceID);
		if (mView != null && mAnimation != null)
		{
			mView.startAnimation(mAnimation);
			mView.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					int visibility = mView.getVisibility();
					if (visibility == View.INVISIBLE || visibility == View.GONE)
					{
						mView.setVisibility(View.VISIBLE);
					}
				}
			}, 1800L);
		}
	}
	
	/**
	 * Turns on edit mode for every row and redraws, then shows the page tip popup when UIToolKit
	 * reports it is needed; returning true consumes the long press so no click follows.
	 */
	private class MyLongClickListener implements OnLongClickListener
	{

		@Override
		public boolean onLongClick(View v)
		{
			MoreApp_EnterpriseVersion.isEditApplicationMode = true;
			ViewPagerListViewAdapter.this.notifyDataSetChanged();
			// 是否需要显示page tips
			try 
			{
				if (UIToolKit.isNeedToShowPageTipsAccordingAccount(mContext, 1, true))
				{
					UIToolKit.showPopupWindowPageTip(mContext, R.layout.enterprise_page_tips, R.drawable.mainpage_tips_right, null, MainActivity.mView);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			return true;
		}
		
	}
	
	/**
	 * Holds the views of one row; each constructor sets only the fields its kind of click uses, so
	 * the rest stay null and onClick must only reach branches that use what was set.
	 */
	private class MyClickListener implements OnClickListener
	{
		private View layout;
		private View nil;
		private UMTaxBean taxBean;
		private View addButton;
		private View info;
		private View editModeView;
		private int position;
		
		// 点击了应用图标
		public MyClickListener(View layout, int position, View nil, View addBtn, View info)
		{
			// Row listener outside edit mode: no bean is kept.
			this.position = position;
			this.layout = layout;
			this.nil = nil;
			this.addButton = addBtn;
			this.info = info;
		}
		
		// 点击了"添加应用到主页面"按钮或者"添加APP快捷方式"按钮
		public MyClickListener(UMTaxBean bean, View nil, View addBtn, View info, int position)
		{
			// Listener for the add or shortcut button: layout stays null, so view == layout never
			// matches.
			this.taxBean = bean;
			this.nil = nil;
			this.addButton = addBtn;
			this.info = info;
			this.position = position;
		}
		
		// 编辑状态下的点击
		public MyClickListener(View layout, UMTaxBean bean, View nil, View editModeView, int position)
		{
			// Edit-mode listener: addButton and info stay null, which the edit-mode branch never
			// reads.
			this.layout = layout;
			this.taxBean = bean;
			this.nil = nil;
			this.position = position;
			this.editModeView = editModeView;
		}
		
		@Override
		public void onClick(View view)
		{
			// Outside edit mode the view id picks the action; a tap on the row falls through to
			// the layout checks below.
			if (!MoreApp_EnterpriseVersion.isEditApplicationMode)
			{
				switch (view.getId())
				{
				case R.id.ItemAddBtn:
					// 添加应用到主页
					if (addOneToMainPage(taxBean))
					{
						// On success hides the add button, shows the added marker and clears this
						// position's flag before redrawing.
						this.addButton.setVisibility(View.GONE);
						this.nil.setVisibility(View.VISIBLE);
						addButtonArray[position]=0;
						ViewPagerListViewAdapter.this.notifyDataSetChanged();
					}
					break;
				case R.id.addInfoTxt:
					// Hides a visible shortcut button, clears its flag and returns after the
					// toast.
					if (this.info.getVisibility() == View.VISIBLE)
					{
						this.info.setVisibility(View.INVISIBLE);
						addInfoArray[position]=0;
						UIToolKit.showToastShort(mContext, "已经添加快捷方式");
						return;
					}
					break;
				default:
					break;
				}
				
				// 点击非编辑模式下，点击空白处时，如果“添加应用到主页面”按钮或者“添加APP快捷方式”按钮显示的话，将其隐藏
				if (view == layout)
				{
					// A row tap first hides whichever action button is visible, the add button
					// first, and returns without opening anything.
					if (this.addButton.getVisibility() == View.VISIBLE)
					{
						this.addButton.setVisibility(View.INVISIBLE);
						addButtonArray[position]=0;
						return;
					}
					if (this.info.getVisibility() == View.VISIBLE)
					{
						this.info.setVisibility(View.INVISIBLE);
						addInfoArray[position]=0;
						return;
					}
				}
				
				// 如果“添加应用到主页面”按钮和“添加APP快捷方式”按钮没有显示出来，点击应用图标区域跳转
				if (this.addButton.getVisibility() == View.INVISIBLE && this.info.getVisibility() == View.INVISIBLE)
				{
					// Opens the details page only when both buttons are INVISIBLE; a GONE button
					// does not match, and nothing opens when the activity reference is null.
					if (MoreApp_EnterpriseVersion.act != null)
					{
						// 跳转详情页面
						MoreApp_EnterpriseVersion.act.jumpToDetailsPageWithFlag(0, position);
					}
					return;
				}
			}
			else // 编辑模式
			{
				// Every edit-mode click on a listener with a bean, a row tap included, marks the
				// page for saving to the server.
				if (taxBean != null)
				{
					// 设置需要保存page
					MoreApp_EnterpriseVersion.isNeedSavePageToServer = true;

					// 判断当前的点击的item是否为添加状态
					switch (view.getId())
					{
						case R.id.addInfo_EditMode: // 编辑状态下, item图标的右上角的editmode状态的图标点击
							// Toggles the item: added items are removed, others added, and the
							// marker and corner icon change only when that step returns true.
							if (this.taxBean.getIsAdd() == 1)
							{
								if(ViewPagerListViewAdapter.this.deleteOneFromMainPage(this.taxBean))
								{
									nil.setVisibility(View.INVISIBLE);
									((ImageView)this.editModeView).setImageResource(R.drawable.add_editmode_unadded);
								}
							}
							else
							{
								if(ViewPagerListViewAdapter.this.addOneToMainPage(this.taxBean))
								{
									nil.setVisibility(View.VISIBLE);
									((ImageView)this.editModeView).setImageResource(R.drawable.add_editmode_added);
								}
							}
							break;
						default:
							break;
					}
				}
				
				// 点击编辑模式, 点击的是空白处
				if (view == layout)
				{
					// A tap on the row itself leaves edit mode and redraws every row.
					MoreApp_EnterpriseVersion.isEditApplicationMode = false;
					ViewPagerListViewAdapter.this.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * True when the next row has a different funtypecode, so this row ends its group; false for
	 * the last row or a null neighbour, e.g. codes A, B give true at position 0.
	 */
	private boolean isMove(int pos) 
	{
		
		boolean b = false;
		if (mData.size() >= 2 && pos + 1 < mData.size()) 
		{
			UMTaxBean uCurrent = mData.get(pos);
			UMTaxBean uNext = mData.get(pos + 1);
			if (uCurrent != null && uNext != null) 
			{
				if (uCurrent.getFuntypecode() != uNext.getFuntypecode()) 
				{
					return true;
				}
			}
		}
		return b;
	}




	/**
	 * Returns 0 for an empty list or negative position, 2 when the row ends its group, else 1;
	 * PinnedHeaderListView interprets these values.
	 */
	@Override
	public int getPinnedHeaderState(int position) 
	{
		if (this.getCount() == 0 || position < 0) 
		{
			return 0;
		}
		
		if (this.isMove(position))
		{
			return 2;
		} else {
			return 1;
		}
	}


	/**
	 * Writes the group name of the row at position into the header's R.id.header text; a blank
	 * name leaves the earlier text.
	 */
	@Override
	public void configurePinnedHeader(View headerView, int position, int alpaha)
	{
		UMTaxBean obj =  mData.get(position);
		String headerValue = obj.getFuntypename();
		if (!TextUtils.isEmpty(headerValue))
		{
			TextView headerTextView = (TextView) headerView.findViewById(R.id.header);
			headerTextView.setText(headerValue);
		}
	}


	/**
	 * Passes the first visible position to PinnedHeaderListView so it can update its header; other
	 * list types are ignored.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (view instanceof PinnedHeaderListView) 
		{
            ((PinnedHeaderListView)view).controlPinnedHeader(firstVisibleItem);  
        }
	}


	/**
	 * Idle and touch scrolling hide the soft keyboard and set the static isNeedToGetIcon flag; a
	 * fling clears it.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		switch (scrollState)
		{
        case OnScrollListener.SCROLL_STATE_IDLE:
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
        	InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
            
        	MoreApp_EnterpriseVersion.isNeedToGetIcon = true;
        	break;
        case OnScrollListener.SCROLL_STATE_FLING:
        	MoreApp_EnterpriseVersion.isNeedToGetIcon = false;
        	break;
		}
	}
}
