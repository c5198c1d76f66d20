/*
 * Shows a week-by-week calendar strip as five GridView pages in a ViewPager, each holding seven
 * Calendar days that start on a Sunday. The field mc holds the Sunday of the shown week in GMT+8;
 * helpers shift it for a moment and shift it back, so every method relies on it being restored.
 * Swipes rotate the pages in a ring: the page furthest behind is refilled with the week two ahead,
 * or the reverse, tracked by first and last. A day click stores the new date and hands it to
 * CaldroidActivity through its static instance.
 */
package cn.beldano.enterprise.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.beldano.enterprise.calendar.calendar.InfinitePagerAdapter;
import cn.beldano.enterprise.calendar.calendar.OneWeekDate;
import cn.beldano.enterprise.calendar.calendar.OneWeekGridviewAdapter;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("ValidFragment")
public class OneWeekFragment extends Fragment {
    
    public static OneWeekFragment act;
    
    private View mView;
    // 上下文
    private Context mContext = null;
    // 日历	
    private GregorianCalendar mc = null;
	// viewPager对象
	private ViewPager mViewPager = null;
	// ViewPager页卡适配器
	private PagerAdapter myPagerAdapter;
	// ViewPager的view对象
	private SparseArray<GridView> pagerViews;
	// 布局填充器
	private LayoutInflater mLayoutInflater = null;
	// 当前显示的gridview页数
	private int gridViewPagerItem = 0;
	// 日期数据
	private SparseArray<ArrayList<Calendar>> mviewPageDateData = new SparseArray<ArrayList<Calendar>>(5);
	// 当前一周数据
	private OneWeekDate mWeekDate;
	// viewPager第一页的item位置
	private int first = 0;
	// viewPager最后一页的item位置
    private int last = 4;

    /**
     * The system re-creates the fragment with this one (after the screen turns or the app is
     * restored): the current week, shown in the activity it is attached to.
     */
    public OneWeekFragment() {
        this(null, Calendar.getInstance());
    }

    /**
     * Only the year, month and day of cal are kept, in mWeekDate; mContext may be null and is then
     * taken from the activity in onCreateView.
     */
    public OneWeekFragment(Context context, Calendar cal){
        mContext = context;
        mWeekDate = new OneWeekDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	mView = inflater.inflate(R.layout.calendar_oneweek_fragment, container, false);
    	if (mContext == null)
    		mContext = getActivity();
    	act = this;
    	initViews();
    	return mView;
    }
    
    /**
     * Order matters: mc is set to mWeekDate's date, moved back to that week's Sunday, and only
     * then are the five weeks and pages built around it.
     */
    private void initViews() {
    	// 初始化mc
		mc = new GregorianCalendar(TimeZone.getTimeZone("GMT+8"), Locale.ENGLISH);
    	// 获取当前一周日期
		mc = getCurrentDate();
		// 获取这一周的周日日期
		getSundyDate(mc);
		// 初始化viewpager存储的gridview数据
		initPageDateData(mc, mviewPageDateData);
		// 初始化ViewPager
		initViewPager(mView);
    }
    
    /**
     * Only year, month and day are set, so the time of day stays at the current clock time in
     * GMT+8.
     */
    private GregorianCalendar getCurrentDate() {
    	GregorianCalendar currentTime = new GregorianCalendar(TimeZone.getTimeZone("GMT+8"), Locale.ENGLISH);
    	currentTime.set(mWeekDate.getYear(),mWeekDate.getMonth(),mWeekDate.getDay());
    	return currentTime;
    }
    
    /**
     * Moves the passed calendar itself, since sundaymc is the same object. DAY_OF_WEEK runs from
     * SUNDAY (1) to SATURDAY (7), so for a Wednesday (4) dis is 1 - 4 = -3 and the date goes back
     * three days; a Sunday stays put.
     */
    private void getSundyDate(GregorianCalendar currentDate) {
    	GregorianCalendar sundaymc = currentDate;
		int weeknum = sundaymc.get(Calendar.DAY_OF_WEEK);
		int dis = Calendar.SUNDAY-weeknum;
		sundaymc.add(Calendar.DATE, dis);
    }
    
    
	/**
	 * @param sundayc
	 *            周日的日期
	 * @return 存有一周date的ArrayList
	 */
	public ArrayList<Calendar> initDateData(GregorianCalendar sundayc) {
		// Each day is its own clone so later shifts of sundayc leave the list unchanged, and the
		// final -7 days undoes the seven steps so the caller gets the same Sunday back.
		ArrayList<Calendar> oneWeekDate = new ArrayList<Calendar>(7);
		for (int i = 0; i < 7; ++i) {
			Calendar cal = (Calendar) sundayc.clone();
			cal.setTime(sundayc.getTime());
			oneWeekDate.add(cal);
			sundayc.add(Calendar.DATE, 1);
		}
		sundayc.add(Calendar.DATE, -7);
		return oneWeekDate;
	}
	
	
	/**
	 * 给一个GridView设置适配器
	 */
	private void setGridViewAdapter(List<Calendar> weekList,OneWeekDate mWeekDate,GridView girdView) {
		girdView.setAdapter(new OneWeekGridviewAdapter(mContext,weekList,mWeekDate));
	}


	// 初始化ViewPager
	@SuppressLint("InflateParams")
	private void initViewPager(View v) {
		if (mLayoutInflater == null)
			mLayoutInflater = LayoutInflater.from(mContext);
		mViewPager = (ViewPager) v.findViewById(R.id.oneWeekViewPager);
		if (pagerViews == null)
			pagerViews = new SparseArray<GridView>(16);
		// Pages 0 to 4 get weeks -2, -1, 0, +1 and +2 relative to mc through initGridView.
		for (int i = 0; i < 5; ++i) {
			GridView view = (GridView) mLayoutInflater.inflate(R.layout.calendar_oneweek_grid, null);
			pagerViews.put(i, view);
			initGridView(i,view);
		}
		myPagerAdapter = new InfinitePagerAdapter(new MyViewPagerAdapter());
		mViewPager.setAdapter(myPagerAdapter);
		// 设置页面更新监听
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// gridViewPagerItem must equal the shown page, because onPageSelected derives the swipe
		// direction from it.
		gridViewPagerItem = 2;
		mViewPager.setCurrentItem(gridViewPagerItem); // 去中间位置为启动位置
	}

	private void initGridView(int i, GridView gridView) {
		switch(i)
		{
			case 0:
				// backPreWeek and addNextWeek both shift mc by weekNums times seven days, so the
				// sign of weekNums picks the direction: -2 here is two weeks back.
				backPreWeek(gridView,-2,true,true);
				break;
			case 1:
				backPreWeek(gridView,-1,true,true);
				break;
			case 2:
				setGridViewAdapter(initDateData(mc),mWeekDate,gridView);
				break;
			case 3:
				addNextWeek(gridView,1,true,true);
				break;
			case 4:
				addNextWeek(gridView,2,true,true);
				break;
            default:
                break;
		}
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Weeks start on Sunday, so mc plus position is the clicked date, e.g. Sunday the
				// 10th plus position 3 gives Wednesday the 13th; both branches take the offset off
				// again.
				mc.add(Calendar.DATE, position);
				
				// Clicking the date already on top of calendarCache only calls initCaldroid and
				// changes no selection.
				if(isSameDay(CaldroidActivity.act.calendarCache.peek(), mc)){
					mc.add(Calendar.DATE, -position);
					CaldroidActivity.act.initCaldroid(false, false, true, true,false);
				}
				else{
					CaldroidActivity.act.isClick = true;
					CaldroidActivity.act.first = 0;
					CaldroidActivity.act.last = 4;
					mWeekDate.setDate(mc.get(Calendar.YEAR),mc.get(Calendar.MONTH),mc.get(Calendar.DATE));
				
					((OneWeekGridviewAdapter)parent.getAdapter()).notifyDataSetChanged();
				
					// The clicked GMT+8 day is handed on as the same date in the device zone.
					Calendar day = Calendar.getInstance();
					day.set(mc.get(Calendar.YEAR), mc.get(Calendar.MONTH), mc.get(Calendar.DATE));
					// The top cached date is replaced rather than a new one pushed above it.
					CaldroidActivity.act.calendarCachePop();
					CaldroidActivity.act.calendarCache.push(day.getTime());
				
					CaldroidActivity.act.initViewPager(day.getTime(), false);
					mc.add(Calendar.DATE, -position);
					CaldroidActivity.act.isClick = false;
				}
			}
		});
	}

	/**
	 * 增加一周
	 */
	public void addNextWeek(GridView gridView,int weekNums,boolean isAutoPlus,boolean isfirst) {
        
		// isfirst sets a new adapter on gridView; isAutoPlus false writes the shifted date's
		// month, counted from 1 and followed by 月, into the activity's title; mc is then shifted
		// back.
		mc.add(Calendar.DATE, weekNums*7);
		if(isfirst)
			setGridViewAdapter(initDateData(mc),mWeekDate,gridView);
		
		if(!isAutoPlus)
			CaldroidActivity.act.tp.left.setText(mc.get(Calendar.MONTH)+1+"月");	
		
		mc.add(Calendar.DATE, weekNums*-7);
	}
	
	/**
	 * 回退一周
	 */
	public void backPreWeek(GridView gridView,int weekNums,boolean isAutoReduce,boolean isfirst) {
        
		mc.add(Calendar.DATE, weekNums*7);
		if(isfirst)
			setGridViewAdapter(initDateData(mc),mWeekDate,gridView);
		
		if(!isAutoReduce)
			CaldroidActivity.act.tp.left.setText(mc.get(Calendar.MONTH)+1+"月");	
		
		mc.add(Calendar.DATE, weekNums*-7);
	
	}
	
	
	/**
	 * side true moves to the previous week. mc ends one week earlier (or later); meanwhile it goes
	 * two more weeks out to build the week that refills the page at last (or first), the one
	 * furthest on the other side, then comes back. first and last step down (or up) together
	 * modulo 5, so last stays (first + 4) mod 5. Example: first 0, last 4, a left swipe refills
	 * page 4 with the week two before the new current one, giving first 4, last 3.
	 */
	public void slideLeftorRight(GregorianCalendar currentSunday,boolean side,SparseArray<ArrayList<Calendar>> pageDateData) { 	
		ArrayList<Calendar> smallnewweek = new ArrayList<Calendar>(7);
		ArrayList<Calendar> bignewweek = new ArrayList<Calendar>(7);;
		// 向左滑动
		if(side){
			currentSunday.add(Calendar.DATE, -7);
    		// 更新向左滑动的最大一页日历
			currentSunday.add(Calendar.DATE, -14);
			smallnewweek = initDateData(currentSunday);
    		pageDateData.put(last, smallnewweek);
    		setGridViewAdapter(mviewPageDateData.get(last),mWeekDate,pagerViews.get(last));
    		currentSunday.add(Calendar.DATE, 14);
    		// 更新viewpager的边界
			if(first==0)
				first=4;
			else
				first--;
			if(last==0)
				last=4;
			else
				last--;
		}
		// 向右滑动
		else{
			currentSunday.add(Calendar.DATE, 7);
    		// 更新向右滑动的最大一页日历
			currentSunday.add(Calendar.DATE, +14);
			bignewweek = initDateData(currentSunday);
			pageDateData.put(first, bignewweek);
    		setGridViewAdapter(mviewPageDateData.get(first),mWeekDate,pagerViews.get(first));
    		currentSunday.add(Calendar.DATE, -14);
    		// 更新viewpager的边界
			if(first==4)
				first=0;
			else
				first++;
			if(last==4)
				last=0;
			else
				last++;
		}
	}
	
	// 初始化日期数据
	public void initPageDateData(GregorianCalendar calendar,SparseArray<ArrayList<Calendar>> pageDateData) { 	
		// Steps back two weeks and builds five weeks seven days apart; the loop leaves calendar at
		// +35 - 14 = +21 days, so the final -21 returns it to the starting Sunday.
		calendar.add(Calendar.DATE, -14);
		for(int i=0;i<5;++i){
			pageDateData.put(i,initDateData(calendar));
			calendar.add(Calendar.DATE, +7);
		}
		calendar.add(Calendar.DATE, -21);
	}
	
	
	/**
	 * Serves the five prebuilt GridViews by index, only attaching them to and removing them from
	 * the pager.
	 */
	class MyViewPagerAdapter extends PagerAdapter{

        @Override
        public void destroyItem(View container, int index, Object object)
        {
            ((ViewPager)container).removeView(pagerViews.get(index));
        }
        @Override
        public void finishUpdate(View container)
        {
        }
        // 获得ViewPagerView的数量
        @Override
        public int getCount()
        {
            return pagerViews.size();
        }
        @Override
        public Object instantiateItem(View container, int index)
        {
            ((ViewPager)container).addView(pagerViews.get(index), 0);
            return pagerViews.get(index);
        }
        @Override
        public boolean isViewFromObject(View view, Object obj)
        {
            return view == obj;
        }
        @Override
        public void restoreState(Parcelable parcelable, ClassLoader classLoader)
        {
        }
        @Override
        public Parcelable saveState()
        {
            return null;
        }
        @Override
        public void startUpdate(View view)
        {
        }
    
	}
	
	
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{
    	
    	int dis;
                                      
		@Override
		public void onPageSelected(int index) {
			index = index%5;
			dis = index-gridViewPagerItem;
			// 向左滑动
			if ((dis < 0&&dis!=-4) || dis == 4) {
				slideLeftorRight(mc,true,mviewPageDateData); 
				// With isfirst false these calls set no adapter; they only write to the title the
				// month of mc shifted one further week, then restore mc.
				backPreWeek(pagerViews.get(index),-1,false,false);
            // 向右滑动
			} 
			if ((dis > 0&&dis!=4) || dis == -4) {
				slideLeftorRight(mc,false,mviewPageDateData);
				addNextWeek(pagerViews.get(index),1,false,false);
			}
			gridViewPagerItem = index; 
		}
          
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		@Override
		public void onPageScrollStateChanged(int arg0) {	
		}
    }
	
    // 获取两个时间的比较
   	private boolean isSameDay(Date one,Calendar calTwo) {    		
   		Calendar calOne = Calendar.getInstance(); 
   		// one is read in the device's default time zone, while calTwo's fields are read in its own
   		// zone, GMT+8 for mc.
   		calOne.setTime(one);
   		return calOne.get(Calendar.YEAR)==calTwo.get(Calendar.YEAR)&&calOne.get(Calendar.MONTH)==calTwo.get(Calendar.MONTH)&&calOne.get(Calendar.DATE)==calTwo.get(Calendar.DATE);		
   	}

}
