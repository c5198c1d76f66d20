/*
 * Runs the mobile tax screen: a four-column grid that lists tax service entries stored in a local
 * FinalDb, followed by built-in shortcut entries. On create and on every resume it picks
 * enterprise mode (localItemType -1) when the logged-in company's org id equals
 * MyApp.myApp.taxOrgId, and personal mode (-2) otherwise, then rebuilds taxList from the database
 * plus the defaults. While resumed it is registered with GetTaxInfors under "MoreApp_UmTax" and
 * asks for tax info. Each onGetTaxInfor callback merges the entry, saves it and its icon, and
 * schedules a delayed reload. Grid clicks open a built-in screen or a web view for the tapped
 * entry.
 */
package cn.beldano.um3.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.um3.adapter.TaxGridAdapter2;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.data.enterprise.EnterpriseDB;
import cn.beldano.um3.protocol.tax.Protocol_GetTaxInfor;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.message.FileExplorerNext;
import cn.beldano.um3.ui.tax.Tax_Login;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.notepad.LXActivityNotePad;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 移动税务
 */
public class MoreApp_UmTax extends BaseActivity implements Protocol_GetTaxInfor.EventHandler {
	
	/**
	 * Preference keys read by buildDefaultTaxList; a negative stored int hides that default entry.
	 * Index 2 is never read there, so the system entry is always added.
	 */
	public static final String[] tabKeys = {"tax_notebook","tax_myfile","tax_system_repair","tax_feedback","tax_download_qrcode","tax_about"};

    /**
     * Set in onCreate and cleared in onDestroy; the same reference is handed to the adapter.
     */
    public static MoreApp_UmTax instance;

    GridView gridView;

    private List<View> views = new ArrayList<View>();

    private int currIndex = 0;
    
    public  TaxGridAdapter2 adapter;
    
    /**
     * Holds what the grid displays: stored entries first, then defaults. The adapter keeps this
     * list object, so loadTaxData refills it in place rather than replacing it.
     */
    public List<UMTaxBean> taxList=new ArrayList<UMTaxBean>();
    /**
     * Mirrors the stored rows for the current mode and takes the merges made in onGetTaxInfor.
     */
    public List<UMTaxBean> localTaxList=new ArrayList<UMTaxBean>();
    public List<UMTaxBean> defaultTaxList=new ArrayList<UMTaxBean>();
    
    /** 税务数据库 */
    FinalDb db;
    /** 本账号组织Id */
    int orgId;
    /**
     * Last total reported by onGetTaxInfor.
     */
    int allCount=0;
    /**
     * Chooses the mode passed to loadTaxData: -1 for enterprise, -2 for personal.
     */
    boolean isTax=false;
    
    /**
     * When set, the next onResume performs one extra reload and then clears the flag.
     */
    public boolean needRefresh=false;
    
    /**
     * True from the end of onCreate until the first onPause; onResume rebinds the adapter only
     * once it is false.
     */
    boolean firstLoad;
    
    private List<Recommend> recommendList = new ArrayList<Recommend>();
    private List<Recommend> recommendCache = new ArrayList<Recommend>();
    /**
     * Debounced reload: onGetTaxInfor drops any pending message 0 and posts a new one 500 ms
     * later, so a burst of callbacks causes one rebuild from the database. dispatchMessage is
     * overridden, so every message runs the rebuild.
     */
    Handler refreshHandler=new Handler()
	{
	public void dispatchMessage(android.os.Message msg) 
	{
		taxList.clear();
		if(isTax){
		   loadTaxData(-1, true);
		}else{
		   loadTaxData(-2, false);
		}
		adapter.notifyDataSetChanged();
	}
	};
	
	
	/**
	 * Every message sent here is ignored.
	 */
	public Handler uiHandler=new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
		}};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_more_tax);
        instance=this;
        titleBar = new TitlePanel(this);
        db=EnterpriseDB.getDB(context);
        // orgId stays 0 when no company is set, and queries and callback tagging then use org 0.
        if(MyApp.myApp.company!=null){
         	orgId=MyApp.myApp.company.getOrgId();
        }
        
        if (MyApp.myApp.isEnterprise && MyApp.myApp.company.getOrgId() == MyApp.myApp.taxOrgId){
        	isTax=true;
        }
 	    	 
        // The list is filled before the adapter exists; this works because the adapter is given
        // the same taxList object.
        if (isTax){
    		//企业版
    		loadTaxData(-1, true);

    	}else{
    		//个人版
    		loadTaxData(-2, false);

    	}
        adapter=new TaxGridAdapter2(taxList,instance);
        titleBar.setTtile("移动税务");
        titleBar.doLeft(false);
        titleBar.doRight(true);
        // initGridView binds the adapter, so it must run after the adapter is built.
        initGridView();
        firstLoad=true;
    	Logger.print("MoreApp_UmTax onCreate isfirstload:"+firstLoad);
    }


    /**
     * Called on every resume. The listeners are set again each time, and the right button depends
     * on the current isEnterprise value.
     */
    public void bindTitleBar()
    {
    	titleBar.doLeft(true);
    	titleBar.left.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
		    	MainActivity.act.setActivity(0);
			}});
		if(MyApp.myApp.isEnterprise){
	    	//企业账号
	    	titleBar.setRightTitle("注销");
			
	    	titleBar.right.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage("确定退出企业版吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The enterprise account is logged out and taxType set to unlogin
							// before the login screen opens. This activity then finishes.
							MyApp.myApp.logout.logout();
							MyApp.myApp.taxType = MyApp.TaxType.unlogin;
							startActivity(new Intent(context,Tax_Login.class));
							finish();
						}

						
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
				}});
	    	
	    	
		}else{
	    	titleBar.setRightTitle("登录");
        	
	    	titleBar.right.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					startActivity(new Intent(context,Tax_Login.class));
				}});
		}
    	
    }


	@Override
	protected void onDestroy() {
    	Logger.print("MoreApp_UmTax onDestroy isfirstload"+firstLoad);
		instance=null;
		// Dropping a pending reload matters, because it would call loadTaxData on the lists that
		// are nulled below.
		refreshHandler.removeMessages(0);
    	taxList=null;
    	localTaxList=null;
    	defaultTaxList=null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(firstLoad){
			firstLoad=false;
		}
    	Logger.print("MoreApp_UmTax onPause isfirstload:"+firstLoad);
		// Pairs with the put in onResume, so tax callbacks reach this screen only while it is
		// resumed.
		MyApp.myApp.GetTaxInfors.ehMap.remove("MoreApp_UmTax");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.info("tax","MoreApp_UmTax onResume isfirstload:"+firstLoad+" currIndex:"+currIndex +" istax:"+isTax);
		MyApp.myApp.GetTaxInfors.ehMap.put("MoreApp_UmTax", this);
	
        // The mode is worked out again on each resume, so a login or logout on another screen
        // switches the grid. isTax is set after the load, which is fine because the mode is passed
        // in as an argument.
        if (MyApp.myApp.isEnterprise&&MyApp.myApp.company.getOrgId()==MyApp.myApp.taxOrgId) {
            Logger.info("tax","app.isEnterprise&&app.company.getOrgId()==app.taxOrgId !istax");
            
            //企业版
            loadTaxData(-1, true);
            adapter.notifyDataSetChanged();
            isTax=true;
            
        }else if (!MyApp.myApp.isEnterprise || (MyApp.myApp.isEnterprise&&MyApp.myApp.company.getOrgId()!=MyApp.myApp.taxOrgId)) {
        	Logger.info("tax","!app.isEnterprise || (app.isEnterprise&&app.company.getOrgId()!=app.taxOrgId)");
        	loadTaxData(-2, false);
        	adapter.notifyDataSetChanged();
        	isTax=false;
        	
        }
        if(needRefresh){
    		if(isTax){
    		   loadTaxData(-1, true);
    		   adapter.notifyDataSetChanged();
    		}else{
    		   loadTaxData(-2, false);
    		   adapter.notifyDataSetChanged();
    		}
    		needRefresh=false;
        }
        // Personal mode sends org 0, period 0, an empty token and sync flag 1. Enterprise mode
        // sends taxOrgId, accountType as the period, the token and sync flag 0. Failures are only
        // printed, so the stored entries stay visible.
        int taxOrgId=0;
        int taxPeriod=0;
        String taxTokenString="";
        int syncFlag=1;
        if(isTax){
        	taxOrgId=MyApp.myApp.taxOrgId;
        	taxPeriod=MyApp.myApp.accountType;
        	taxTokenString=MyApp.myApp.token;
        	syncFlag=0;
        }
        try {
        	MyApp.myApp.GetTaxInfors.getTaxInfor(taxOrgId, DataManager.getInstance().mySelf().UMId(), (byte)syncFlag, 0, 0, taxPeriod, taxTokenString);
        } catch (Exception e) {
            e.printStackTrace();
        }
		// The first resume after onCreate skips this step, because initGridView already bound the
		// adapter. Later resumes call setAdapter again. Setting firstLoad to false here changes
		// nothing.
		if(!firstLoad){
			bindAdapter();
			firstLoad=false;
		}
		bindTitleBar();
	}
	
private TitlePanel titleBar;

    public void bindAdapter(){
    	gridView.setAdapter(adapter);
    }

    private void initGridListeners(){
    	// A transparent colour drawable removes the grid's press highlight.
    	gridView.setSelector(new ColorDrawable(0));
    	gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Position i indexes taxList directly. Stored server entries carry type -1 or -2
				// and open UMWebBowser with the bean as an extra. Defaults carry types 1 to 6 and
				// go to onTaxMenuClick.
				UMTaxBean temp=taxList.get(i);
				if(temp.getLocalItemType()>0){
					onTaxMenuClick(temp.getLocalItemType());
				}else{
					Intent intent = new Intent(context,UMWebBowser.class);
			    	intent.putExtra("bean", temp);
			    	startActivity(intent);
				}
			}
		});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //填充菜单项
        menu.add(0, 0, 0, R.string.exit);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                //退出
                UIToolKit.showExitDialog(this);
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back shows the main window instead of finishing this activity.
        Logger.debug("onBackPressed", "MoreActivity onKeyPressed!");
        UIToolKit.showMainWindow();
    }

	@Override
	public void onGetTaxInfor(int result, List<Object> param_list,UMTaxBean taxbean, int allCount, int currIndex) 
	{
		Logger.info("MoreApp_UmTax","onGetTaxInfor result:"+result+" allcount:"+allCount+" taxlist.size:"+taxList.size());
        // Failed results and null beans are dropped without any change.
        if (result != 0 || taxbean == null) return;
        // The bean is tagged with enterprise type, orgId and mode, so queryLocalTaxList finds it
        // on the next load.
        taxbean.setEnterpriseType(MyApp.myApp.EnterpriseType);
        taxbean.setOrgid(orgId);
        if(isTax){
        	taxbean.setLocalItemType(-1);
        }else if(!isTax){
        	taxbean.setLocalItemType(-2);
        }
        this.allCount=allCount;
        boolean addnew=true;
        // Matches on id among entries with localItemType <= 0. A nonzero localShowState removes
        // the entry; state 0 replaces it. For example, id 7 with state 0 replaces the stored entry
        // 7, and id 7 with state 2 removes it, while saveTax deletes its row. An unknown id is
        // appended.
        if(localTaxList.size()!=0)
        {
        	 // 已有同id的服务端条目则替换或移除，否则追加
        	 for(int i=0;i<localTaxList.size();i++)
        	 {
        		 UMTaxBean temp=localTaxList.get(i);
        		 if(temp.getLocalItemType()<=0&&taxbean.getId()==temp.getId())
        		 {
        			 if(taxbean.getLocalShowState()!=0){
        				 localTaxList.remove(i);
        			 }else{
        				if(taxbean.getLocalShowState()==0){
                			localTaxList.set(i, taxbean);
                		}
        				
        			 }
        			 Logger.info("protocol ", "111111111111111111111");
		    		 // The grid is not updated from localTaxList directly. The delayed reload
		    		 // rebuilds from the database, which saveTax below updates inside this same
		    		 // call.
		    		 refreshHandler.removeMessages(0);
		    		 refreshHandler.sendEmptyMessageDelayed(0, 500);
        		    addnew=false;
        			break;
        		 }
        	 }
		     if(addnew){
		    	 Logger.info("protocol ", "222222222222222222222222");
		    	 localTaxList.add(taxbean);
		    	 refreshHandler.removeMessages(0);
		    	 refreshHandler.sendEmptyMessageDelayed(0, 500);
		     }
        }else
        {
        	localTaxList.add(taxbean);
   		 	Logger.info("protocol ", "000000000000000000000000");
   		 	refreshHandler.removeMessages(0);
   		 	refreshHandler.sendEmptyMessageDelayed(0, 500);
        }
        
        // This runs for every accepted bean, including ones that were only removed from the list.
        saveTax(taxbean);
		
	}
    /** 默认功能项 */
	private List<UMTaxBean> buildDefaultTaxList(int baseId) {
		List<UMTaxBean> ret = new ArrayList<UMTaxBean>();
		
		//云记事本
		if(MyApp.myApp.sp.getInt(tabKeys[0], 0)>=0){
			UMTaxBean temp=new UMTaxBean();
			temp.setId(baseId + 1);
			temp.setSCaption("云记事本");
			temp.setLocalItemType(1);
			ret.add(temp);
		}
		
		//文件夹
		if(MyApp.myApp.sp.getInt(tabKeys[1], 0)>=0){
			UMTaxBean temp=new UMTaxBean();
			temp.setId(baseId + 2);
			temp.setSCaption("文件夹");
			temp.setLocalItemType(2);
			ret.add(temp);
		}

		//系统维护
		UMTaxBean temp=new UMTaxBean();
		temp.setId(baseId + 3);
		temp.setSCaption("系统维护");
		temp.setLocalItemType(3);
		ret.add(temp);
		
		//建议反馈
		if(MyApp.myApp.sp.getInt(tabKeys[3], 0)>=0){
			UMTaxBean temp2=new UMTaxBean();
			temp2.setId(baseId + 4);
			temp2.setSCaption("建议反馈");
			temp2.setLocalItemType(4);
			ret.add(temp2);
		}

		//推荐下载
		if(MyApp.myApp.sp.getInt(tabKeys[4], 0)>=0){
			UMTaxBean temp2=new UMTaxBean();
			temp2.setId(baseId + 5);
			temp2.setSCaption("推荐下载");
			temp2.setLocalItemType(5);
			ret.add(temp2);
		}

		//关于
		if(MyApp.myApp.sp.getInt(tabKeys[5], 0)>=0){
			UMTaxBean temp2=new UMTaxBean();
			temp2.setId(baseId + 6);
			temp2.setSCaption("关于");
			temp2.setLocalItemType(6);
			ret.add(temp2);
		}
		
		
		return ret;
	}


    /** The built-in entries 1..6: notebook, files, system, feedback, download, about. */
    private void onTaxMenuClick(int localItemType) {
    	// Any other type leaves the intent null, and nothing starts.
    	Intent intent = null;
    	switch (localItemType) {
    	case 1:
    		intent = new Intent(context, LXActivityNotePad.class);
    		break;
    	case 2:
    		intent = new Intent(context, FileExplorerNext.class);
    		intent.putExtra("filetag", 0);
    		intent.putExtra("isonlycheck", true);
    		break;
    	case 3:
    		intent = new Intent(context, UMSystemSetting_New.class);
    		break;
    	case 4:
    		intent = new Intent(context, FeedBackActivity.class);
    		break;
    	case 5:
    		intent = new Intent(context, UMQRCodeDownload.class);
    		break;
    	case 6:
    		intent = new Intent(context, AboutActivity.class);
    		break;
    	}
    	if (intent != null) {
    		startActivity(intent);
    	}
    }

    private void initGridView(){
    	gridView = (GridView) findViewById(R.id.app_gridlist);
    	gridView.setNumColumns(4);
    	bindAdapter();
    	initGridListeners();
    }



	/**
	 * 保存税务信息
	 * 
	 * @param tax
	 */
	private void saveTax(UMTaxBean tax) {
		// Looks up the stored row with the same server id. When several rows match, the first one
		// is used.
		UMTaxBean taxbean=null;
		Logger.info("tax","SaveTax tax.getId():"+ tax.getId()+" tax.getSCaption():"+tax.getSCaption()+" tax.getShoworder():"+tax.getShoworder() );
		List<UMTaxBean> templist = db.findAllByWhere(UMTaxBean.class, "id=="+ tax.getId());
	    if(templist!=null){
	    	Logger.info("tax","SaveTax templist.size():"+ templist.size() );
	    	if(templist.size()>0)
	    	{
	    		taxbean=templist.get(0);
	    	}
	    }
        String filename=null;
        // State 2 marks a deletion, so no icon file is written for it. Otherwise the image bytes
        // are decoded and saved as a JPEG. Bytes that cannot be decoded give a null bitmap, hence
        // a null filename, and the old path is kept further down.
        if(tax.getLocalShowState()!=2)
        {
        	filename=saveBitmapToSd(BitmapFactory.decodeByteArray(tax.getImgbyte(), 0, tax.getImgbyte().length), tax.getSCaption()+".jpg");
        }
        Logger.info("tax","filename:"+filename);
        
    	if(filename!=null)
    	{
    		tax.setImage(filename);
    	}
		// With an existing row: state 2 deletes the row by its id0 and removes its icon file. Any
		// other state deletes the old icon when a new one was written, or keeps the old path when
		// none was written, then updates the row. With no existing row, the bean is inserted.
		if ( taxbean != null) {
        	if(tax.getLocalShowState()==2){
        		Logger.info("tax","taxdb delete tax.getid():"+ tax.getId());
        		db.deleteById(UMTaxBean.class, taxbean.getId0());
        		File oldimageFile = taxbean.getImage() != null ? new File(taxbean.getImage()) : null;
                if (oldimageFile != null&&oldimageFile.isFile()&&oldimageFile.exists()) {
                	oldimageFile.delete();
                }
        	}else{
        		if(filename!=null&&taxbean.getImage()!=null){
                    Logger.info("tax","filename:"+filename+ "taxbean.getImage():"+ taxbean.getImage());
                    File oldimageFile = new File(taxbean.getImage());
                    if (oldimageFile.isFile()&&oldimageFile.exists()) {
                    	oldimageFile.delete();
                    }
        		}
        		else{
        			if(filename==null){
                		String fname=taxbean.getImage();
                        Logger.info("tax","update set  image:"+ fname);
                        tax.setImage(fname);
        			}
        		}
        		// Copying id0 from the stored row makes update write to that row rather than
        		// create a new one.
        		tax.setId0(taxbean.getId0());
        		Logger.info("tax","taxdb update tax.getid():"+ tax.getId()+" tax.getImage():"+ tax.getImage());
        		db.update(tax);
        	}
		} else {
			Logger.info("tax","taxdb save tax.getid():"+ tax.getId());
			db.save(tax);
		}

	}

	/**
	 * Returns the absolute path of the written file, or null when there is no bitmap, no target
	 * file, or a write error.
	 */
	private String saveBitmapToSd(Bitmap bmp,String name){
		if(bmp==null){
			return null;
		}
		// Prefixing the current millisecond time gives repeated saves of the same caption separate
		// files, named like <millis>Caption.jpg.
		File imageFile=FileUtils.getPicFile(System.currentTimeMillis()+name);
		Logger.print("storeInSD imagefile "+(imageFile==null)+"  name:"+name);
		if(imageFile==null){
			return null;
		}else{
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(imageFile);
				// JPEG at quality 100; the stream is flushed and closed on success.
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (fos != null) fos.close();
				} catch (IOException e2) {
				}
				return null;
			}
			Logger.print("imageFile.getName()=="+imageFile.getAbsolutePath());
			
			return imageFile.getAbsolutePath();
		}
		
	}
	
	 /**
	  * Returns rows that have localShowState 0 and match the type, enterprise type and org,
	  * ordered by id. The result may be null or empty.
	  */
	 private List<UMTaxBean> queryLocalTaxList(int localitemtype,int enterprisetype,int orgid){
			Logger.info("tax","getlocalShowData localitemtype:"+ localitemtype+" enterprisetype:"+enterprisetype+" orgid:"+orgid );
		 int enptype=enterprisetype;
		 
		 // Personal entries are stored with the enterpriseType of the current app. The query
		 // therefore matches enterpriseType 0 for -2, while enterprise mode uses the value passed
		 // in, which is 2 from loadTaxData.
		 if(localitemtype==-2){
			 enptype=0;
		 }
		    List<UMTaxBean> tempList = db.findAllByWhere(UMTaxBean.class, "localShowState==0 And localItemType=="+ localitemtype+"  And enterpriseType=="+ enptype+"  And orgid=="+ orgid,"id");
		    if(tempList!=null&&tempList.size()>0){
		    	Logger.info("tax","tempList.size():"+ tempList.size() );
		    	for(int i=0;i<tempList.size();i++)
		    	{
		    		UMTaxBean temp=tempList.get(i);
		    		Logger.info("tax","id:"+temp.getId()+" title:"+temp.getSCaption()+"img[]:"+ temp.getImgbyte()+" image:"+ temp.getImage());
		    	}
		     return 	tempList;
		    }
		    return 	tempList;
	 }
	    /**
	     * Rebuilds both lists from scratch. localTaxList gets the stored rows, and taxList gets
	     * those rows followed by the defaults; for example, 3 stored rows and 6 defaults give 9
	     * grid cells. Callers must call notifyDataSetChanged afterwards.
	     */
	    private void loadTaxData(int localitemtype,boolean removedefault){
	    	taxList.clear();
	    	localTaxList.clear();
	    	// 加载本地本账号组织信息列表
	        List<UMTaxBean> temp = queryLocalTaxList(localitemtype, 2, orgId);
	        if (temp != null && temp.size() > 0) {
	        	for(int i=0;i<temp.size();i++)
	        	{
	        		UMTaxBean tax=temp.get(i);
	        		Logger.info("tax","id:"+tax.getId()+" title:"+tax.getSCaption()+"img[]:"+ tax.getImgbyte()+" image:"+ tax.getImage());
	        	}
	        	localTaxList.addAll(temp);
	        }
	        taxList.addAll(localTaxList);
	        // Rebuilding the defaults on each load picks up any preference changes made since the
	        // last load.
	        defaultTaxList = buildDefaultTaxList(10000);
    		taxList.addAll(defaultTaxList);

	    }

    
}
