/*
 * Shows a two-page pager of supply entries (page 0) and demand entries (page 1) for the UMTaxBean
 * passed in the launching Intent, and loads each list over HTTP. Users whose company user type is
 * 0 can also publish, edit or delete entries. HTTP replies arrive through htmlListener, which
 * forwards the request flag and page HTML to the Handler hd. The flag picks the action: 0 and 1
 * parse lists into bs1 and bs2 and refill the adapters through buildData, 3 and 4 reload a list
 * after a delete, 6 and 7 open the edit screen, and 5 is a ten-second timeout posted by
 * showProgress. The demand list is fetched through getDemand, which rewrites the supply URL, and
 * the static PUB_Edit_TYPE, read and reset in onResume, decides which list reloads when the screen
 * returns to the front.
 */
package cn.beldano.business.tpl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.business.lytax.TaxLoader;
import cn.beldano.business.lytax.adapter.TaxTplAdapterImageList;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.business.lytax.bean.UMTplBean;
import cn.beldano.business.lytax.bean.UMTplPublish;
import cn.beldano.business.lytax.tpl.Start;
import cn.beldano.http.HTTPUtils;
import cn.beldano.http.WebPage;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.SysDialogToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TplViewPageSupplyDemandActivity extends BaseActivity{
    private TitlePanel tp;
    /**
     * Intent extra key under which the launching code passes the UMTaxBean; onCreate finishes the
     * activity when nothing is stored under it.
     */
    public static final String Extra = "TplViewPageSupplyDemandActivity";
    /**
     * Extra key for the mode int sent to the publish and upload screens; the publish button sends
     * 0, which equals TYPE_ADD, and JumpToEdit sends TYPE_EDIT.
     */
    public static final String Type = "Type";
    public static final int TYPE_ADD = 0;
    public static final int TYPE_EDIT = 1;
    public static final int TYPE_DEL = 2;
    /**
     * Static, so it outlives this instance and can be set before this screen resumes. onResume
     * reloads the supply list for 5 and the demand list for 6, does nothing extra for other
     * positive values, and then resets it to -1.
     */
    public static int PUB_Edit_TYPE = -1;// 发布-编辑回退(-1: 未编辑)

    /**
     * Supply rows from flag-0 replies. Item clicks and long presses index it by list position, so
     * it has to be the same list that buildData hands to adapter1.
     */
    public List<UMTplBean> bs1;
    /**
     * Demand rows from flag-1 replies, indexed the same way for listView2. It stays null until the
     * first demand reply parses, and onPageSelected uses that to fetch on the first visit.
     */
    public List<UMTplBean> bs2;
    Panel p;
    public final String ClaTag = "TplViewPageSupplyDemandActivity";
    /**
     * The entry from the Intent; its URL drives supply requests and, once rewritten by getDemand,
     * demand requests.
     */
    UMTaxBean tax = null;
    /**
     * Current progress dialog; initProgress replaces it, and showProgress and dismissProgress act
     * on whichever one is current.
     */
    ProgressDialog dialog = null;
    /**
     * Entry chosen for editing on the supply page, kept until the flag-6 reply arrives so
     * JumpToEdit can pair it with the parsed publish data; editTax1 and publish1 do the same for
     * the demand page and flag 7.
     */
    UMTaxBean editTax0 = null;
    UMTaxBean editTax1 = null;
    UMTplPublish publish0 = null;
    UMTplPublish publish1 = null;
    int type = 0;
    int id = -1;

    /**
     * Without a UMTaxBean under Extra it shows a toast and finishes. Otherwise it sets the title,
     * adds the publish button, builds the Panel and prepares a progress dialog without showing it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tpl_activity_vp_supply_demand);
        tax = (UMTaxBean) getIntent().getSerializableExtra(Extra);
        if(tax != null){
            tp = new TitlePanel(this);
            tp.setTtile("供求信息");
            // Asks MyApp to load the company when it has none; if app.company is still null
            // afterwards, no publish button is added.
            if(MyApp.myApp.company == null){
                MyApp.myApp.getAppCompany();
            }
            if(app.company != null)
            {
                if(app.company.getUserType() ==0){
                    tp.setRightTitle("发布");
                    tp.right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent in = new Intent(context, TplPublic_SupplyDemand.class);
                            in.putExtra("TplPublic_SupplyDemand",tax);
                            in.putExtra(Type, 0);
                            startActivity(in);
                        };
                    });
                }
            }
            p = new Panel(this);
            initProgress("提示", "正在获取数据...");
        }else{
            UIToolKit.showToastShort(context, "数据异常...");
            finish();
        }
    }

    /**
     * Registers htmlListener on every return to the front, while onDestroy is the only place that
     * removes it.
     */
    @Override
    protected void onResume() {
        app.http.setListener(this, htmlListener);
        Logger.O("PUB_Edit_TYPE"+ PUB_Edit_TYPE+ " currentIndex:"+ p.currIndex);
        // Only item type 1 is shown in the pager; any other type opens the entry's URL in the
        // browser screen and finishes, so no list is loaded.
        if(tax.getItype() == 1){// 客户端列表
                // A PUB_Edit_TYPE of 5 reloads supply with flag 0 and 6 reloads demand through
                // getDemand. With -1 or 0 the supply list reloads only when page 0 is showing, so
                // returning on the demand page keeps its list.
                if(PUB_Edit_TYPE > 0){
                    if(PUB_Edit_TYPE == 5){
                        app.http.request(TplViewPageSupplyDemandActivity.this, tax, 0);
                    } else if(PUB_Edit_TYPE == 6){
                    	getDemand();
                    }
                }else{
                    if(p.currIndex == 0){
                        app.http.request(TplViewPageSupplyDemandActivity.this, tax, 0);
                    }
                }
                // Reset so that the next plain resume falls back to the page-0 reload.
                PUB_Edit_TYPE = -1;
        }else{//网页
            Start.webBowser(context, tax.getSCaption(), tax.getSUrl());
            finish();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Drops a pending timeout so its toast cannot appear while paused, and hides the dialog;
        // this also closes the edit-data dialog once JumpToEdit starts the next screen.
        hd.removeMessages(5);
        dismissProgress();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        app.http.removeListener(this);
        super.onDestroy();
    }

    /**
     * 创建两个viewpage页面
     */
    public class Panel extends BasePanel {
        /**
         * The Panel holds the two pager pages: index 0 shows listView1 with supply rows from bs1,
         * index 1 shows listView2 with demand rows from bs2. The tab titles switch pages, and the
         * tab line under them slides one page width per step.
         */
        ListView listView1;
        ListView listView2;
        private View view1, view2;// 用来存放两个页面
        ImageView imageView; // 移动条图片
        /**
         * Left margin that centres the tab line within one half of the screen; InitImageView sets
         * it.
         */
        private int offset = 0;// 动画图片偏移量
        private int bmpW;// 动画图片宽度
        private int currIndex = 0;// 当前页卡编号
        /**
         * The two page views in page order; MyPagerAdapter reuses these instances instead of
         * inflating new ones.
         */
        private List<View> views = new ArrayList<View>();// Tab页面列表
        private TextView tvSupply,tvDemand;
        private ViewPager vp;
        TaxTplAdapterImageList adapter1;
        TaxTplAdapterImageList adapter2;

        public Panel(Activity act) {
            super(act);
            // Runs first because switchTabTextColor depends on the offset and bmpW computed here.
            InitImageView();
            tvSupply = loadText(R.id.main_btn1);
            tvDemand = loadText(R.id.main_btn2);
            vp = (ViewPager) load(R.id.viewpager);
            initViewPage(act);
            initListAdapter(act);
            initListviewLisener();
            // Adapter and listener are attached only after both pages and their list adapters
            // exist, since the pager asks for pages as soon as it has an adapter.
            vp.setAdapter(new MyPagerAdapter());
            vp.setOnPageChangeListener(new MyOnPageChangeListener());
            // The demand tab fetches on every tap, which also refreshes an already loaded list;
            // the supply tab only switches page.
            tvDemand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDemand();
                    vp.setCurrentItem(1);
                }
            });
            tvSupply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vp.setCurrentItem(0);
                }
            });
        }

        public int getCurrentIndex(){
            Logger.O("getCurrentIndex index:"+currIndex);
            return currIndex;
        }
        /**
         * 移动条图片初始化
         */
        private void InitImageView() {
            // Reads the line image's natural width and the screen width, then shifts the tab line
            // right by offset. Example: a 720-pixel screen and a 200-pixel image give (360 - 200)
            // / 2 = 80, so the line starts 80 pixels into the left half.
            imageView = (ImageView) TplViewPageSupplyDemandActivity.this.findViewById(R.id.tab_line);
            bmpW = BitmapFactory.decodeResource(TplViewPageSupplyDemandActivity.this.getResources(),R.drawable.viewpage_line).getWidth();
            DisplayMetrics dm = new DisplayMetrics();
            TplViewPageSupplyDemandActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenW = dm.widthPixels;
            offset = (screenW / 2 - bmpW) / 2;// 计算偏移量
            Matrix matrix = new Matrix();
            matrix.postTranslate(offset, 0); 
            imageView.setImageMatrix(matrix);
        }

        /*创建viewpage,将需要滑动的两个界面放入view中*/
        private void initViewPage(Activity act) {
            // Both pages inflate the same layout; each ListView is looked up inside its own
            // inflated view, so the shared id does not clash.
            view1 = act.getLayoutInflater().inflate(R.layout.tpl_activity_vp_supdem_item, null);
            listView1 = (ListView) view1.findViewById(R.id.list);
            view2 = act.getLayoutInflater().inflate(R.layout.tpl_activity_vp_supdem_item, null);
            listView2 = (ListView) view2.findViewById(R.id.list);
            views.add(view1);
            views.add(view2);
        }

        /*为两个页面的listview适配数据*/
        private void initListAdapter(Context con) {
            // Both adapters start empty; buildData fills them later from bs1 and bs2.
            adapter1 = new TaxTplAdapterImageList(con);
            adapter2 = new TaxTplAdapterImageList(con);
            listView1.setAdapter(adapter1);
            listView2.setAdapter(adapter2);
        }

        private void initListviewLisener() {
            // Converts the tapped supply row to a UMTaxBean with the supply caption and opens it
            // through Start.next; the position indexes bs1 directly.
            listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                UMTaxBean mUmTaxBean;
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    UMTplBean bean = bs1.get(position);
                    Logger.i("tester_____TplViewPageSupplyDemandActivity1", bean.toTaxBean().EntityToString());
                    mUmTaxBean = bean.toTaxBean();
                    mUmTaxBean.setsCaption("供应信息");
                    Start.next(TplViewPageSupplyDemandActivity.this.context, mUmTaxBean);
                }
            });

            // Same as the supply page, but it reads bs2 and sets the demand caption.
            listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                UMTaxBean mUmTaxBean;
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    UMTplBean bean = bs2.get(position);
                    mUmTaxBean = bean.toTaxBean();
                    mUmTaxBean.setsCaption("需求信息");
                    Start.next(TplViewPageSupplyDemandActivity.this.context, mUmTaxBean);
                }
            });
            // Long-press edit and delete are attached only when the company's user type is 0, the
            // same check that shows the publish button.
            if(MyApp.myApp.company == null){
                MyApp.myApp.getAppCompany();
            }
            if(TplViewPageSupplyDemandActivity.this.app.company != null)
            {
                if(TplViewPageSupplyDemandActivity.this.app.company.getUserType() ==0){
                    setOnItemLongClickListener();
                }
            }
        }
        /**
         * 长按编辑或删除自己发表的内容
         */
        private void setOnItemLongClickListener(){
            // Long press on a supply row offers edit or delete; returning true consumes the
            // gesture, so the row's click listener does not fire as well.
            listView1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    final UMTplBean bean = bs1.get(position);
                    String[] items = {"编辑", "删除"};

                    AlertDialog.Builder builder = new AlertDialog.Builder(TplViewPageSupplyDemandActivity.this.context);
                    builder.setTitle("提示");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:// 编辑
                                    // Item type 1 fetches the edit data first, with reply flag 6,
                                    // under a timed progress dialog; type 0 opens the entry's edit
                                    // URL in the browser screen with isEditUrl set; any other type
                                    // does nothing.
                                    editTax0 = bean.toTaxBean();
                                    if(editTax0.getItype() ==1){
                                        initProgress("提示", "正在获取编辑数据...");
                                        showProgress(); // --TYPE_EDIT-->JumpToEdit()
                                        TplViewPageSupplyDemandActivity.this.app.http.request(TplViewPageSupplyDemandActivity.this.context, editTax0, 6);
                                    }else if(editTax0.getItype() ==0){
                                        Intent next = Start.goWebBowser(TplViewPageSupplyDemandActivity.this.context, editTax0.getSCaption(), editTax0.getEditurl(), editTax0);
                                        next.putExtra("isEditUrl", true);
                                        startActivity(next);
                                    }
                                    break;
                                case 1:// 删除
                                    SysDialogToolKit.ShowInfoBuilder(TplViewPageSupplyDemandActivity.this.context,"提示", "确定要删除此条内容?",
                                            "确定", "", "取消",new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Builds the delete request from the row's edit URL:
                                                    // the id goes after ? or after &, depending on
                                                    // whether a query already exists, and then type=2
                                                    // (TYPE_DEL) is added. Example: p.aspx with id 12
                                                    // gives p.aspx?id=12&type=2, and p.aspx?a=1 gives
                                                    // p.aspx?a=1&id=12&type=2.
                                                    String temurl = bean.getEditUrl();
                                                    Logger.i(ClaTag, "onItemLongClick  current 0 >>>>editurl:"+temurl+" id:"+bean.getId());
                                                    int id = bean.getId();
                                                    if(temurl.contains("?")){
                                                        temurl+="&id="+id;
                                                    }else{
                                                        temurl+="?id="+id;
                                                    }
                                                    temurl+="&type="+2;
                                                    initProgress("提示", "正在删除...");
                                                    showProgress();
                                                    // Flag 3 makes the handler reload the supply list
                                                    // once the server answers.
                                                    TplViewPageSupplyDemandActivity.this.app.http.request(TplViewPageSupplyDemandActivity.this.context,
                                                            HTTPUtils.RequestType.HttpClientPost,
                                                            temurl, null, 3,
                                                            "UTF-8");
                                                }
                                            }, null, null);
                                    break;
                            }
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();
                    return true;
                }
            });
            // Mirror of the supply long press for the demand page: it reads bs2, keeps the edit
            // entry in editTax1 and uses flags 7 and 4, so the replies act on the demand side.
            listView2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    final UMTplBean bean = bs2.get(position);
                    String[] items = {"编辑", "删除"};

                    AlertDialog.Builder builder = new AlertDialog.Builder(TplViewPageSupplyDemandActivity.this.context);
                    builder.setTitle("提示");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:// 编辑
                                    editTax1 = bean.toTaxBean();
                                    if(editTax1.getItype() ==1){
                                        initProgress("提示", "正在获取编辑数据...");
                                        showProgress();
                                        TplViewPageSupplyDemandActivity.this.app.http.request(TplViewPageSupplyDemandActivity.this.context, editTax1, 7);
                                    }else if(editTax1.getItype() ==0){
                                        Intent next = Start.goWebBowser(TplViewPageSupplyDemandActivity.this.context, editTax1.getSCaption(), editTax1.getEditurl(), editTax1);
                                        next.putExtra("isEditUrl", true);
                                        startActivity(next);
                                    }
                                    break;
                                case 1:// 删除
                                    SysDialogToolKit.ShowInfoBuilder(TplViewPageSupplyDemandActivity.this.context,"提示", "确定要删除此条内容?",
                                    "确定", "", "取消",new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String temurl = bean.getEditUrl();
                                                    Logger.i(ClaTag, "onItemLongClick  current 1 >>>>editurl:"+temurl+" id:"+bean.getId());
                                                    int id = bean.getId();
                                                    if(temurl.contains("?")){
                                                        temurl+="&id="+id;
                                                    }else{
                                                        temurl+="?id="+id;
                                                    }
                                                    temurl+="&type="+2;
                                                    initProgress("提示", "正在删除...");
                                                    showProgress();
                                                    // Flag 4 makes the handler reload the demand list
                                                    // through getDemand.
                                                    TplViewPageSupplyDemandActivity.this.app.http.request(TplViewPageSupplyDemandActivity.this.context,
                                                            HTTPUtils.RequestType.HttpClientPost,
                                                            temurl, null,4,
                                                            "UTF-8");
                                                }
                                            }, null, null);
                                    break;
                            }
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();
                    return true;
                }
            });
        }

        /**
         * Colours the chosen tab's title and slides the line from the old page's position to the
         * new one. one is the distance between pages, offset * 2 + bmpW; for example 80 * 2 + 200
         * = 360, so moving from page 0 to page 1 animates from 0 to 360 pixels.
         */
        public void switchTabTextColor(int index){
            int one = offset * 2 + bmpW; 

            tvSupply.setTextColor(Color.parseColor("#333333"));
            tvDemand.setTextColor(Color.parseColor("#333333"));
            switch (index) {
                case 0:
                    tvSupply.setTextColor(Color.parseColor("#005999"));
                    break;
                case 1:
                    tvDemand.setTextColor(Color.parseColor("#005999"));
                    break;
            }
            // The animation has to be built before currIndex changes, because its start position
            // comes from the old index.
            Animation animation = new TranslateAnimation(one * currIndex, one
                    * index, 0, 0);
            currIndex = index;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(300);
            imageView.startAnimation(animation);
        }

        /**
         * Serves the two prebuilt views as pages; each view is its own page key, which
         * isViewFromObject checks by identity.
         */
        class MyPagerAdapter extends PagerAdapter {
            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(views.get(position));
            }

            @Override
            public void finishUpdate(View container) {
            }

            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public Object instantiateItem(View container, int position) {
                // A view may still be attached from an earlier pass, and adding a view that
                // already has a parent throws, so it is detached first.
                View v = views.get(position);
                if(v.getParent() != null){
                    ((ViewPager) container).removeView(v);
                }
                ((ViewPager) container).addView(v, 0);
                return v;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void restoreState(Parcelable arg0, ClassLoader arg1) {
            }

            /**
             * Returns null, so the pager keeps no saved state of its own.
             */
            @Override
            public Parcelable saveState() {
                return null;
            }

            @Override
            public void startUpdate(View container) {
            }
        }

        /**
         * Keeps the tab line and titles in step with swipes and tab taps, and loads the demand
         * list the first time page 1 is shown.
         */
        public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                switchTabTextColor(arg0);
                switch (arg0) {
                    case 0:
                        Logger.O("00000000000onPageSelected ...........arg0:"+arg0);
                        break;
                    case 1:
                        Logger.O("111111111111onPageSelected ..........arg0:"+arg0);
                        // Fetches only while bs2 is still null, so later visits to the demand page
                        // reuse the loaded list.
                        if(bs2 == null){
                            getDemand();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Refills both lists from bs1 and bs2 after a list reply. Adapters are recreated only when
     * missing, and a null list leaves its adapter's rows as they were.
     */
    public void buildData(){
        if(p.adapter1 == null){
            p.adapter1 = new TaxTplAdapterImageList(context);
            p.listView1.setAdapter(p.adapter1);
        }
        if(p.adapter2 == null){
            p.adapter2 = new TaxTplAdapterImageList(context);
            p.listView2.setAdapter(p.adapter2);
        }
        if(bs1 != null){
            p.adapter1.setData(bs1);
            p.adapter1.notifyDataSetChanged();
        }
        if(bs2 != null){
            p.adapter2.setData(bs2);
            p.adapter2.notifyDataSetChanged();
        }
    }

    /**
     * The request's flag becomes the message code, and the HTML goes through hd, which was created
     * with the activity on the main thread. The pending timeout is removed first, so its toast
     * does not appear after an answer has arrived.
     */
    HTTPUtils.HTTPListener htmlListener = new HTTPUtils.HTTPListener(){
        @Override
        public void onHttpListener(int flag, WebPage page) {
            Logger.i("HTTPListener get page");
            hd.removeMessages(5);
            hd.obtainMessage(flag,page.getHtml()).sendToTarget();
        }
    };

    Handler hd = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Message codes follow the flags given to app.http.request: 0 is the supply list, 1
            // the demand list, 3 and 4 follow a delete on page 0 or 1, 5 is the timeout, and 6 and
            // 7 carry edit data for page 0 or 1.
            switch(msg.what){
                case 0:
                    String json = msg.obj.toString();
                    Logger.i("Handler set TextView String.json:"+json);
                    try {
                        // The rows are the JSON array under ummsg. A missing key or malformed text
                        // throws and ends in the toast before buildData runs, so bs1 and the shown
                        // list stay unchanged.
                        JSONObject jsobj = new JSONObject(json);
                        String list = jsobj.get("ummsg").toString();
                        Gson gson = new Gson();
                        List<UMTplBean> got = (List<UMTplBean>) gson.fromJson(list, new TypeToken<List<UMTplBean>>() {
                        }.getType());
                        // Gson gives null when "ummsg" holds JSON null. bs1 then keeps the rows
                        // buildData leaves shown, so row clicks still find them.
                        if(got == null){
                            Logger.w("bs1 null");
                        }else{
                            bs1 = got;
                            Logger.w("bs size:" + bs1.size());
                            for(UMTplBean b : bs1){
                                Logger.i("--"+TaxLoader.superToString(b));
                            }
                        }
                        buildData();
                    } catch (Exception e) {
                        e.printStackTrace();
                        UIToolKit.showToastShort(context, "解析网络数据异常！");
                    }

                    break;
                case 1:
                    String json1 = msg.obj.toString();
                    Logger.i("Handler set TextView String.json1:" + json1);
                    try {
                        // Same parsing as case 0, but for the demand rows kept in bs2.
                        JSONObject jsobj = new JSONObject(json1);
                        String list = jsobj.get("ummsg").toString();
                        Gson gson = new Gson();
                        List<UMTplBean> got = (List<UMTplBean>) gson.fromJson(list, new TypeToken<List<UMTplBean>>() {

                        }.getType());
                        if (got == null) {
                            Logger.w("bs2 null");
                        } else {
                            bs2 = got;
                            Logger.w("bs2 size:" + bs2.size());
                            for (UMTplBean b : bs2) {
                                Logger.i("--" + TaxLoader.superToString(b));
                            }
                        }
                        buildData();
                    } catch (Exception e) {
                        e.printStackTrace();
                        UIToolKit.showToastShort(context, "解析网络数据异常！");
                    }
                    break;
                case 3:// current 0
                    Logger.i(ClaTag,"Handler 3 delete 0");
                    dismissProgress();
                    // Reloads the supply list from the unchanged entry, so it shows the server's
                    // rows after the delete.
                    app.http.request(TplViewPageSupplyDemandActivity.this.context, tax, 0);
                    break;
                case 4:// current 1
                    Logger.i(ClaTag,"Handler 4 delete 1");
                    dismissProgress();
                    // The demand list needs the URL that getDemand rewrites, not tax's own URL.
                    getDemand();
                    break;
                case 5:// 超时
                    // Reached only when showProgress's ten-second delay passes without a reply,
                    // since each reply and onPause remove this message.
                    dismissProgress();
                    Logger.i(ClaTag,"Handler 5 delete 1");
                    UIToolKit.showToastShort(TplViewPageSupplyDemandActivity.this.context, "操作超时");
                    break;
                case 6:// current 0  edittax0
                    String html6 = msg.obj.toString();
                    try{
                        Gson gs = new Gson();
                        // The reply body is the whole UMTplPublish JSON, and JumpToEdit opens the
                        // upload screen with it and editTax0. The dialog is not dismissed here;
                        // starting the next screen pauses this one, and onPause hides it.
                        publish0 = gs.fromJson(html6, UMTplPublish.class);
                        Logger.i(ClaTag, "Handler 6 "+TaxLoader.superToString(publish0));
                        JumpToEdit(editTax0, publish0);
                    }catch(Exception ex){
                        UIToolKit.showToastShort(context, "解析数据异常");
                        ex.printStackTrace();
                    }
                    break;
                case 7:// current 1
                    String html7 = msg.obj.toString();
                    try{
                        Gson gs = new Gson();
                        // Same as case 6 for the demand page, pairing publish1 with editTax1.
                        publish1 = gs.fromJson(html7,UMTplPublish.class);
                        Logger.i(ClaTag, "Handler 7 "+TaxLoader.superToString(publish1));
                        JumpToEdit(editTax1, publish1);
                    }catch(Exception ex){
                        UIToolKit.showToastShort(context, "解析数据异常");
                        ex.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Creates a new dialog on each call without showing it; only showProgress puts it on screen.
     */
    private void initProgress(String title, String message) {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // 设置可定义的进度提示语
        dialog.setMessage(message);
        dialog.setTitle(title);
    }

    private void dismissProgress() {
        // Does nothing when no dialog exists or it is already hidden, so onPause and the handler
        // can call it at any time.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showProgress() {
        // Shows only a hidden dialog and arms a single timeout of 10 * 1000 ms; removing message 5
        // first keeps at most one timeout pending.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
            hd.removeMessages(5);
            hd.sendEmptyMessageDelayed(5, 10 * 1000);
        }
    }

    private void getDemand(){
        // Builds the demand request from the supply URL and sends it with flag 1. Example: for a
        // URL ending in news3.aspx, flagb ends with news and flage is .aspx, giving news6.aspx.
        // Without both markers, or with a null or empty URL, the URL goes out unchanged.
        String url = tax.getSUrl();
        if(url != null && url.length() > 0){
            int end = url.lastIndexOf(".");
            int begin = url.lastIndexOf("news");
            if(end != -1 && begin != -1){
                // 将 url 中 "news" 之后、扩展名之前的部分换成 "6"
                String flagb = url.substring(0, begin + 4);
                String flage = url.substring(end);
                Logger.O("flagb :"+flagb + " flage:"+flage+" url:"+url);
                url = flagb + "6" + flage;
            }
            Logger.O("end :"+end+" begin:"+begin+ " newsflag:"+url);
        }
        // The rewrite goes on a copy, so tax keeps the supply URL that flag-0 reloads use.
        UMTaxBean tempTax = new UMTaxBean();
        tempTax.coypIn(tax);
        tempTax.setSUrl(url);
        app.http.request(context, tempTax, 1);
        Logger.O("getDemand>>>>>tax.getSUrl()"+tax.getSUrl() +" tempTax.getSUrl() :"+tempTax.getSUrl());
    }

    private void JumpToEdit(UMTaxBean editTax, UMTplPublish publish){
        // Opens TplUploadPublishActivity in edit mode with the row's entry and the publish data
        // fetched for it.
        Intent edit = new Intent(context, TplUploadPublishActivity.class);
        edit.putExtra("TplUploadPublishActivity", editTax);
        edit.putExtra(Type, TYPE_EDIT);
        edit.putExtra("data", publish);
        startActivity(edit);
    }
}
