/*
 * Shows circle members in rows built from circle_lbs_list_item, with the first member whose
 * usertype is 1 moved to the front. Each row shows a name, an icon from the app's icon loader, a
 * number or company, an admin mark, and taps that open a card, send an invite SMS or place a call.
 * MemberQuery runs MemberSearchTask. Its background step fills tempList under a static lock from
 * ContactSearch results, and onPostExecute copies tempList into memberList, refreshes the view and
 * resets tempList. Searching needs the four-argument constructor; with a null membersearch both
 * steps return without changing anything.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.CircleLBSListItem;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class CircleMemberAdapter extends BaseAdapter {
	
	public boolean showInvate=false;
	
	Context context;
	/**
	 * The rows currently shown; a finished search replaces this with its results.
	 */
	public List<Object> memberList;
	/**
	 * Set only by the four-argument constructor to the full, reordered list; it keeps that list
	 * after memberList is replaced, and is used to restore all rows when the keyword is empty.
	 */
	public List<Object> memberList1;
	/**
	 * The circle name, inserted into the invite text.
	 */
	public String cb;
	public String Tag="CircleMemberView";
	
	
	ContactSearch membersearch=null;
	
	public MemberSearchTask memberSearchtask;
	
	/**
	 * Collects search hits. It is created lazily and replaced with an empty list after each post.
	 */
	private ArrayList<Object> tempList;
	/**
	 * Static, so this one lock is shared by every adapter instance.
	 */
	private static Object tempListLock = new Object(); 
	private ArrayList<ContactSearch.Contact> contactTemp= new ArrayList<ContactSearch.Contact>();
	
	/**
	 * Removes the first usertype-1 member from the caller's own list before copying it. For
	 * example, [A(0), B(1), C(0)] is shown as [B, A, C], and the caller's list is left as [A, C].
	 * Every element must be a CircleMember, or the cast fails.
	 */
	public CircleMemberAdapter(Context context,List<Object> membList,String circleName){
		
		this.cb = circleName;
		
		CircleMember cm1 = null;
		
		for(int i =0;i<membList.size();i++){
			CircleMember cm = (CircleMember) membList.get(i);
			if(cm.getUsertype() ==1 ){
				cm1 = cm;
				membList.remove(i);
				break;
			}
		}
		
		memberList = new ArrayList<Object>(membList);
		
		if(cm1 != null){
			memberList.add(0,cm1);
		}
		
			
		this.context=context;
	}
	
	/**
	 * Copies the list first and moves the usertype-1 member within the copy, so the caller's list
	 * is unchanged. The loop stops at the first removal, so reading the copy with the original
	 * size stays in range.
	 */
	public CircleMemberAdapter(Context context,List<Object> membList,String circleName, ContactSearch membersearch){
		
		CircleMember cm1 = null;
		
		this.cb=circleName;

		memberList = new ArrayList<Object>(membList);
		
		for(int i =0;i<membList.size();i++){
			CircleMember cm = (CircleMember) memberList.get(i);
			if(cm.getUsertype() ==1 ){
				cm1 = cm;
				memberList.remove(i);
				break;
			}
		}
		
		if(cm1 != null){
			memberList.add(0,cm1);
		}
		
		memberList1 = memberList;
		this.context=context;
		this.membersearch = membersearch;
	}

	@Override
	public int getCount() {
		return memberList.size();
	}

	@Override
	public Object getItem(int position) {
		return memberList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			LayoutInflater lf = LayoutInflater.from(context);
			convertView = lf.inflate(R.layout.circle_lbs_list_item, null);
		}
		
		final CircleMember cm = (CircleMember) memberList.get(position);
		
		CircleLBSListItem cli = new CircleLBSListItem(convertView);
		
		// Places the name at the top with a 57dp left margin; -1 is RelativeLayout.TRUE for
		// addRule.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);
		lp.setMargins(UIToolKit.dip2px(context, 57.0F), 3,5, 0);
		cli.name.setLayoutParams(lp);
		
		cli.setData("");
		
		cli.sex.setVisibility(View.GONE);
		
		if(cm != null){
			cli.setName(cm.getName());
		}
		
		// A placeholder icon made from the name and position, replaced below when the loader
		// already has a bitmap for the user id.
		cli.setIcon(cm.getName(),position);
		
		Bitmap bm= MyApp.myApp.iconLoader.getIcon(cm.getUserumid());
		
		if(bm != null){
			cli.setIcon(bm);
		}
		
		/*
		 * 公司栏  和 um号显示问题
		 * 
		 * */
		String company = cm.getCompany();
		
		// With no company, the number goes in the cell slot and the phone slot is blank; otherwise
		// the number goes in the phone slot and the company in the cell slot.
		if(StringToolKit.isBlank(company)){
			cli.setPhone("");
			cli.setCell(cm.getNumber());
		}else{
			cli.setPhone(cm.getNumber());
			cli.setCell(company);
		}	
		
		cli.data.setHeight(42);
		cli.data.setWidth(42);
		
		// Any positive usertype marks an admin and hides the phone view, and with it the number
		// when a company is shown.
		if(cm.getUsertype() > 0){
			cli.Admin(true);
			cli.phone.setVisibility(View.GONE);
		}else{
			cli.Admin(false);
			cli.phone.setVisibility(View.VISIBLE);
		}
		
		cli.icon.icon.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				Intent card=new Intent(context,Personal_Card.class);
				
				
				card.putExtra(Personal_Card.TARGET,Tag);
				card.putExtra("LXMultiCardPathName", "圈子");
				
				card.putExtra("data", cm);
				MultiCardUtils.goCard(context, card, cm.getName(), cm.getNumber(), cm.getUserumid());
				
				
			}});
		
		
		
		// Both branches turn off the invite and data controls; only the UM tag depends on a
		// nonzero user id.
		if(cm.getUserumid() != 0){
			cli.setInvate(false);
			cli.doData(false);
			cli.setUMTag(true);
		}else{
			cli.setInvate(false);
			cli.doData(false);
			cli.setUMTag(false);
		}
		
		
		cli.invate.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// The SMS text is built from the user's own name, the circle name, the app name
				// and the umcall_url resource.
				String invateStr = MyApp.myApp.myName+"邀请您加入["+cb+"]圈子，下载"+context.getString(R.string.app_name)+"安装加入http://"+context.getString(R.string.umcall_url)+"/dl";
				MobileToolKit.SendSMSBySystem(context, cm.getNumber(), invateStr);
				
			}});
		
		cli.data.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// A positive user id starts an in-app call, unless it is the user's own id, which
				// only shows a toast. Without an id, a non-empty number is dialled directly with
				// ACTION_CALL after a notice.
				if(cm.getUserumid() > 0){
					if(cm.getUserumid() == DataManager.getInstance().mySelf().UMId()){
						UIToolKit.showToastShort(context, R.string.circle_search_phone);
					}else{
						MyApp.myApp.jumpToCallAct(context, cm.getNumber(), cm.getName(),cm.getUserumid(),0);
					}
				}else{
					if(cm.getNumber() != null && cm.getNumber().length() > 0){
						UIToolKit.showToastLong(context, context.getString(R.string.not_umumer_convert_to_common));
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + cm.getNumber()));
						context.startActivity(intent);
					}
				}
			}});
		
		return convertView;
	}

	
	/**
	 * isAdd is true when the keyword has just grown; each call starts a new task.
	 */
	public void MemberQuery(String keyword,boolean isAdd) {
		
		//启动联系人查询线程
		memberSearchtask = new MemberSearchTask();
		// The parameter order is fixed: index 0 is the Boolean isAdd and index 1 is the keyword.
		memberSearchtask.execute(isAdd,keyword);
	}
	
	public class MemberSearchTask extends AsyncTask<Object, Void, Void>{
		@Override
		protected Void doInBackground(Object... params) {
			
			String keyword=(String) params[1];
			
			if(tempList==null)tempList=new ArrayList<Object>();
			
			if(membersearch==null){
				
				return null;
				
			}else{
				synchronized (tempListLock) {
					// For a longer keyword, search hits are kept only if the lower-cased name, the
					// number or the company contains the lowercased keyword. A hit is also kept when the keyword
					// is "um" and any info from index 2 on equals "um".
					if((Boolean) params[0]){//当query字符串逐步变长（增加字符）时
						
						Logger.O("增加字符搜索======="+keyword);
						
						String searchStr = keyword.toLowerCase();
						
						try {
							// Each hit's user_data is cast to CircleMember. Hits are appended to
							// tempList, which is empty after the previous post.
							contactTemp = membersearch.search(searchStr,0);
							
							Logger.O("contactTemp:"+contactTemp.size());
							
							for (int i = 0; i < contactTemp.size(); i++) {
								ContactSearch.Contact c = contactTemp.get(i);
								CircleMember obj = (CircleMember) c.user_data;
								
								Logger.O("membersearch:"+obj.getName());

								if(	obj.getName().toLowerCase().contains(searchStr) 
										|| obj.getNumber().contains(searchStr)
										|| obj.getCompany().contains(searchStr)){
									
									tempList.add(obj);
									
								}else{
									// Applies only when the keyword is exactly "um"; the first
									// matching info adds the member once.
									if(c.infos.size() > 2 && searchStr.equals("um")){
										for(int j = 2;j<c.infos.size();j++){
											if(c.infos.get(j).equals("um")){
												tempList.add(obj);
												break;
											}	
										}
									}
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}else{
						
						Logger.O("减少字符搜索======="+keyword);
						
						//在原始的列表中再进行一次匹配查找
						if(!keyword.equals("")){
							try {
								contactTemp = membersearch.search(keyword.toLowerCase(),0);
								for (int i = 0; i < contactTemp.size(); i++) {
									ContactSearch.Contact c = contactTemp.get(i);
									CircleMember user = (CircleMember) c.user_data;
									tempList.add(user);//找到号码相关联的可搜索列表
								}				
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}else{
							// An empty keyword restores a copy of the full list. memberList1 is
							// set whenever membersearch is non-null, since both come from the same
							// constructor.
							tempList = new ArrayList<Object>(memberList1);
						}
					}
				}
								
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(membersearch==null){
				
				return;
				
			}else{
				synchronized (tempListLock) {
					if(tempList != null){
						Logger.O("templistSize==="+tempList.size());
						// The results are copied into a new memberList before the refresh, so
						// memberList1 keeps the full list.
						memberList = new ArrayList<Object>(tempList);
						notifyDataSetChanged();	
						Logger.O("notifyDataSetChanged templistSize==="+tempList.size());
					}
					// Resets tempList so the next search starts empty.
					tempList = new ArrayList<Object>();
				}
			}
		}
		
		
	}

}
