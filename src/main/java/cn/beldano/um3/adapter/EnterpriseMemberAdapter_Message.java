/*
 * Shows a list of staff members, each with its department and job, and narrows that list by
 * keyword in the background. At construction every member goes into a ContactSearch index. An
 * empty-query search of that index sets the display order, and a letter-to-position index is then
 * built from the result. messageMemberQuery runs a MessageMemberSearch task. The task fills
 * tempList on a worker thread and swaps it into dataList on the UI thread, with both steps holding
 * the shared static lock. savedList keeps the constructor's list so that an emptied keyword can
 * restore it.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EnterpriseMemberAdapter_Message extends BaseAdapter  {
	/**
	 * Backs getCount, getItem and getView; it is replaced by the sorted list and then by a fresh
	 * copy after each search.
	 */
	public List<StaffInfoBean> dataList = new ArrayList<StaffInfoBean>();
	/**
	 * Same reference as the constructor's list; a shrinking search with an empty keyword copies it
	 * back into view.
	 */
	private List<StaffInfoBean> savedList = new ArrayList<StaffInfoBean>();
	private Context context;
	/**
	 * Maps an uppercase first letter to the lowest position in dataList whose name's pinyin starts
	 * with that letter.
	 */
	public HashMap<String,Integer> alphaIndexer;
	public MessageMemberSearch messageMemberQueryTask = new MessageMemberSearch();
	private ContactSearch entercontactsearch = null;
	public String searchStr = "";
	private ArrayList<ContactSearch.Contact> contactTemp = new ArrayList<>();
	private ArrayList<StaffInfoBean> tempList;
	/**
	 * Static, so searches from every instance of this adapter serialize on the same lock.
	 */
	private static Object tempListLock = new Object();
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	public EnterpriseMemberAdapter_Message(Context context,List<StaffInfoBean> mData) {
		this.context=context;
		this.dataList = mData;
		this.savedList = mData;
		// The letter index is built from the list that is displayed, after the sort below may
		// replace dataList.
		initEnterContactSearch(mData);
		// If the search yields nothing, for example because the list is empty or indexing threw,
		// dataList stays the constructor's list.
		List<StaffInfoBean> sorted_List = enterContactSearchQuerySort();
		if(sorted_List != null && sorted_List.size()>0)
			dataList = sorted_List;
		initSections();
	}
	
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	 private void initSections() {
	        alphaIndexer = new HashMap<String, Integer>();
	        Im im=new Im();
	        // Walks backward so that an earlier position overwrites a later one: with "Z" names at
	        // 5 and 2, 5 is put first and 2 wins.
	        for (int i = dataList.size()-1; i >=0 ; i--) {
	            // 当前汉语拼音首字母
	        	StaffInfoBean staff=dataList.get(i);
	        	String name=staff.getName();
	            String englishs = im.strToPinYin(name);
	            if(englishs.length() == 0)
	            	continue;
	            String s1=englishs.substring(0, 1).toUpperCase();
	            
	            // Only A–Z initials are indexed; names whose pinyin begins with a digit or a
	            // symbol get no entry.
	            if ('A' <= s1.charAt(0) && 'Z' >= s1.charAt(0)) {
					alphaIndexer.put(s1, i);
				}
	        }
	    }
	@Override
	 public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				LayoutInflater li=LayoutInflater.from(context);
				convertView=li.inflate(R.layout.contactitem, null);
			}
		 	final StaffInfoBean u = (StaffInfoBean) getItem(position);
		 	IconPanel ip=new IconPanel(convertView);
		 	// Uses a cached picture for the member's umid when there is one, and otherwise an icon
		 	// drawn from the name.
		 	Bitmap bm=MyApp.myApp.iconLoader.getIcon(u.getUmid());

            if(bm!=null){
                ip.setIcon(bm);
            }else{
                ip.setIcon(u.getName());
            }
			
			TextView name=(TextView)convertView.findViewById(R.id.contactName_contact);
			TextView number=(TextView)convertView.findViewById(R.id.contactNum_contact);
			ImageView status = (ImageView) convertView.findViewById(R.id.status_contact);
			name.setText(u.getName());
			String job = u.getJob();
			
			FinalDb db = MyApp.db;
			if(MyApp.myApp==null)
				MyApp.myApp = new MyApp();
			// Looks up the member's department by org id and the SQL-escaped group number; only
			// the first match's name is used, and the default label stays when there is no match
			// or the name is blank.
			List<GroupInfoBean> blist =db.findAllByWhere(GroupInfoBean.class, "enterpriseId=="+MyApp.myApp.getOrgid()+" and no=="+DatabaseUtils.sqlEscapeString(String.valueOf(u.getGroupNo())));
			String group="未知部门";
			if(blist.size()>0){
				String tempName = blist.get(0).getName();
				if(StringToolKit.notBlank(tempName))
					group = tempName;
			}
			if (StringToolKit.notBlank(job))
				number.setText(group + " - " + u.getJob());
			else
				number.setText(group + " - 成员");
			
			if(u.getUmid() > 0)
				status.setBackgroundResource(0);
			else
				status.setBackgroundDrawable(null);
			// When connNotificationState is not 2, UM users (umid > 0) go through the in-app call
			// and others are dialled through the system; with no phone a no-connection toast
			// shows. When it is 2, a phone number is always dialled through the system and nothing
			// happens without one.
			status.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(MyApp.myApp.connNotificationState != 2){
						if(u.getPhone() != null&&u.getPhone().length()>0){
							if(u.getUmid()>0){
								MyApp.myApp.jumpToCallAct(context,u.getPhone(),u.getName(),u.getUmid(),0);
							}else{
								UIToolKit.showToastShort(context, "非UM用户，自动转为普通电话...");
								Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+u.getPhone()));
								context.startActivity(intent);
							}
						}else{
							MyApp.myApp.showNoConnectToast(context);
						}
					}else{
						if(u.getPhone() != null&&u.getPhone().length()>0){
							UIToolKit.showToastShort(context,"不能连接网络，自动转为普通电话...");
							Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+u.getPhone()));
							context.startActivity(intent);
						}
					}
				}
			});
			
			// Opens the member's card with the "enterprise" target and the phone number in the
			// intent.
			ip.icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent pcard = new Intent(context, Personal_Card.class);
					pcard.putExtra(Personal_Card.TARGET,
							"enterprise");
					Logger.i("ePersonal phone :" + u.getPhone());
					pcard.putExtra("phone",u.getPhone());
					MultiCardUtils.goCard(context, pcard,u.getName(),u.getPhone(),u.getUmid());
				}
			});
			return convertView;
	 }
	/**
	 * Parameters are passed as isAdd then keyword, the order doInBackground reads them in; each
	 * call builds a new task because an AsyncTask can run only once.
	 */
	public void messageMemberQuery(String keyword,boolean isAdd) {
		messageMemberQueryTask = new MessageMemberSearch();
		messageMemberQueryTask.execute(isAdd,keyword);
	}
	public class MessageMemberSearch extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			String keyword = (String)params[1];
			// Set before the null check, so the keyword is recorded even when no index exists.
			searchStr = keyword;
			if(entercontactsearch == null)
				return null;
			synchronized (tempListLock) {
				tempList = new ArrayList<StaffInfoBean>();
				// A growing keyword keeps every search hit in the order the search returns.
				if((Boolean)params[0]){
					Logger.O("增加字符搜索======="+keyword);
					try {
						contactTemp = entercontactsearch.search(keyword.toLowerCase(), 0);
						Logger.O("contactTemp:"+contactTemp.size());
						for (int i = 0; i < contactTemp.size(); i++) {
							ContactSearch.Contact c = contactTemp.get(i);
							StaffInfoBean user = (StaffInfoBean) c.user_data;
							Logger.O("entercontactsearch:"+user.getName());
							tempList.add(user);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {
					Logger.O("减少字符搜索======="+keyword);
					// A shrinking, non-empty keyword keeps a hit only if its first weight has a
					// set bit. For the keyword "um" it also keeps contacts whose infos from index
					// 2 on include the "um" marker added for UM users.
					if (!searchStr.equals("")) {
						try {
							contactTemp = entercontactsearch.search(keyword.toLowerCase(), 0);
							for (int i = 0; i < contactTemp.size(); i++) {
								ContactSearch.Contact c = contactTemp.get(i);
								StaffInfoBean user = (StaffInfoBean) c.user_data;
								if(weightToPosition(c.weights.get(0)).length > 0)
									tempList.add(user);
								else if(c.infos.size()>2&&keyword.toLowerCase().equals("um")){
									for (int j = 2; j < c.infos.size(); j++)
										if(c.infos.get(j).equals("um")){
											tempList.add(user);
											break;
										}
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					else{
						// An emptied keyword restores a copy of the full constructor list.
						tempList = new ArrayList<StaffInfoBean>(savedList);
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(entercontactsearch == null)
				return;
			synchronized (tempListLock) {
				if(tempList != null){
					System.out.println("templistSize==="+tempList.size());
					// Runs on the UI thread; copying means later background writes to tempList do
					// not change the displayed list.
					dataList =  new ArrayList<StaffInfoBean>(tempList);
					EnterpriseMemberAdapter_Message.this.notifyDataSetChanged();
					Logger.O("notifyDataSetChanged templistSize==="+tempList.size());
				}
			}
		}
	}
	/**
	 * Returns the set bits of weight as positions, scanning bit 62 down to bit 0, so bit 62 is
	 * position 0 and bit 63 is never checked. Example: 0x4000000000000001 gives {0, 62}. The mask
	 * stays positive, so after 63 right shifts it reaches 0 and the loop ends.
	 */
	private short[] weightToPosition(long weight) {
		List<Short> posList = new ArrayList<Short>();
		long mask = 0x4000000000000000L;
		int pos = 0;
		while (mask != 0) {
			if ((weight & mask) != 0) {
				posList.add((short) pos);
			}
			mask = mask >> 1;
			++pos;
		}
		short[] posArr = new short[posList.size()];
		for (int i = 0; i < posArr.length; i++) {
			posArr[i] = posList.get(i);
		}
		return posArr;
	}
	/************初始化企业联系人对象*****************/
	private void initEnterContactSearch(List<StaffInfoBean> data) {
		entercontactsearch = new ContactSearch(3);

		for (int i = 0; i < data.size(); i++) {
			StaffInfoBean user = data.get(i);
			String name = user.getName();
			String key = user.getPhone();
			ContactSearch.Contact c;
			c = entercontactsearch.new Contact();
			// gid is the member's index in the constructor's list. infos hold the name, then the
			// phone, then "um" only for umid > 0; the shrinking search looks for that marker from
			// index 2.
			c.gid = i;
			c.infos.add(name);
			c.infos.add(key);
			if(user.getUmid() > 0)
				c.infos.add("um");
			c.user_data = user;
			try {
				entercontactsearch.add(c);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	private List<StaffInfoBean> enterContactSearchQuerySort() {
		List<ContactSearch.Contact> contactTemp = new ArrayList<>();
		List<StaffInfoBean> tempList = new ArrayList<StaffInfoBean>();
		try {
			// An empty query is used to list every indexed contact in the search's own order. If
			// it throws, whatever was gathered is returned.
			contactTemp = entercontactsearch.search("",0);
			Logger.O("contactTemp:" + contactTemp.size());
			for (int i = 0; i < contactTemp.size(); i++) {
				ContactSearch.Contact c = contactTemp.get(i);
				StaffInfoBean user = (StaffInfoBean) c.user_data;
				tempList.add(user);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return tempList;
	}
}
