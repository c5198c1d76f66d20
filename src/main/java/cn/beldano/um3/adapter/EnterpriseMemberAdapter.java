/*
 * Feeds a list view with staff members, showing each one's name and a "department - job" line, and
 * lets a row's icons start a call or open a personal card. Two lists are kept: data1 holds every
 * member and data holds the rows shown. A search builds a ContactSearch index, runs it on a
 * background task that gathers matches in tempList under a shared lock, then swaps them into data
 * on the UI thread. AddStaff edits data1 and shows it whole again, and alphaIndexer maps first
 * pinyin letters to row positions.
 */
package cn.beldano.um3.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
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

public class EnterpriseMemberAdapter extends BaseAdapter{

	
	//搜索多线程相关
		private static Object tempListLock = new Object();
		/**
		 * Rows currently shown; getCount and getItem read it, and a finished search or AddStaff
		 * replaces it.
		 */
		public List<StaffInfoBean> data = new ArrayList<StaffInfoBean>();
		/**
		 * Full member list; it starts as the very list passed to the constructor, so AddStaff
		 * changes the caller's list in place.
		 */
		public List<StaffInfoBean> data1 = new ArrayList<StaffInfoBean>();
		/**
		 * Maps an uppercase first pinyin letter to the lowest row index whose name starts with it;
		 * it is built only in the constructor.
		 */
		public HashMap<String, Integer> alphaIndexer;
		Context context;
		public AddressBookSearch addressbookQueryTask = new AddressBookSearch();
		/**
		 * Built lazily at the first search and never rebuilt afterwards.
		 */
		ContactSearch entercontactsearch = null; //企业通讯录搜索过滤
		/**
		 * Written on the worker thread by each search with the query it ran.
		 */
		public String searchStr = "";
		private ArrayList<ContactSearch.Contact> contactTemp = new ArrayList<ContactSearch.Contact>();
		/**
		 * Matches gathered by doInBackground; onPostExecute empties it, so each search starts from
		 * an empty list.
		 */
		private ArrayList<StaffInfoBean> tempList;


		public EnterpriseMemberAdapter(Context context,List<StaffInfoBean> datas){
			this.context=context;
			this.data=datas;
			data1 = datas;
			initSections();

		}

		/**
		 * Null observers are ignored rather than passed to BaseAdapter.
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return data.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		
		
		private void initSections() {
			alphaIndexer = new HashMap<String, Integer>();
			int lx = 0;
			if(data == null){
				lx = 0;
			}
			else{
				lx = data.size();
			}
			if (lx > 0) {
				Im im = new Im();
				// Walks backwards so an earlier row overwrites a later one: with rows 0 and 3 both
				// starting with 'b', B maps to 3 and then to 0. Names whose pinyin starts with a
				// non-letter get no entry.
				for (int i = lx - 1; i >= 0; i--) {
					StaffInfoBean staffInfoBean = data.get(i);
					String name = staffInfoBean.getName();
					String pinyin = im.strToPinYin(name);
					if (pinyin != null && pinyin.length() > 0) {
						char f = pinyin.charAt(0);
						if (('A' <= f && 'Z' >= f)||('a' <= f && 'z' >= f))
							alphaIndexer.put(String.valueOf(f).toUpperCase(), i);
					}
				}
			}

		}
		
		

		@SuppressLint("InflateParams") @Override
		public View getView(int arg0, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A row view is inflated once and then reused; its holder, kept in the tag, saves
			// repeated findViewById calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.contactitem, null);
				holder.contactName = (TextView) convertView
						.findViewById(R.id.contactName_contact);
				holder.contactNum = (TextView) convertView
						.findViewById(R.id.contactNum_contact);
				holder.status = (ImageView) convertView
						.findViewById(R.id.status_contact);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final StaffInfoBean u = (StaffInfoBean) getItem(arg0);
			
			IconPanel ip  = new IconPanel(convertView);

			{
				// Uses the cached avatar for the umid if there is one, otherwise an icon drawn
				// from the name.
				Bitmap bm = MyApp.myApp.iconLoader.getIcon(u.getUmid());

				if (bm != null) {
					ip.setIcon(bm);
				}else{
					ip.setIcon(u.getName());
				}

			}
			
			holder.contactName.setText(u.getName());
			
			String job = u.getJob();
			FinalDb db = MyApp.db;
			if(MyApp.myApp==null){
				MyApp.myApp=new MyApp();
			}
			// Finds the department by org id and group number; single quotes in the group number
			// are doubled so the SQL string literal stays intact, and only the first row found is
			// used.
			List<GroupInfoBean> blist = db.findAllByWhere(GroupInfoBean.class, "enterpriseId=="+MyApp.myApp.getOrgid()+" and no=='"+String.valueOf(u.getGroupNo()).replace("'", "''")+"'");
			// Default department label, kept when no group row exists or its name is blank.
			String tempName = "未知部门";
			if (blist.size()>0) {
				tempName = blist.get(0).getName();
				if(!StringToolKit.notBlank(tempName)){
					tempName = "未知部门";
				}
			}
			if(StringToolKit.notBlank(job)){
				holder.contactNum.setText(tempName+" - "+u.getJob());
			}else{
				holder.contactNum.setText(tempName+" - 成员");
			}
			
			if(u.getUmid()>0){
				holder.status.setBackgroundResource(0);
			}
			else{
				holder.status.setBackgroundDrawable(null);
			}

			holder.status.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Outside state 2, a member with umid above 0 is called through jumpToCallAct,
					// and others get a toast and a plain tel: call via ACTION_CALL, which needs
					// the CALL_PHONE permission. In state 2, any member with a phone gets the
					// plain call. An empty phone shows showNoConnectToast in both cases.
					if(MyApp.myApp.connNotificationState!=2){
						if(u.getPhone() != null && u.getPhone().length()>0){
							if(u.getUmid()>0){
								MyApp.myApp.jumpToCallAct(context,u.getPhone(),u.getName(),u.getUmid(),0);
							}
							else{
								UIToolKit.showToastShort(context, "非UM用户，自动转为普通电话...");
								Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+u.getPhone()));
								context.startActivity(intent);
							}
						}
						else{
							MyApp.myApp.showNoConnectToast(context);
						}
						
					}
					else{
						if(u.getPhone() != null && u.getPhone().length()>0){
							UIToolKit.showToastShort(context, "不能连接网络，自动转为普通电话...");
							Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+u.getPhone()));
							context.startActivity(intent);
						}
						else{
							MyApp.myApp.showNoConnectToast(context);
						}
					}
				}
			});
			
			ip.icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The card intent carries target "enterprise" and the phone, and goCard also
					// gets the name and umid.
					Intent pcard = new Intent(context, Personal_Card.class);
					pcard.putExtra(Personal_Card.TARGET, "enterprise");
					Logger.i("ePersonal phone :" + u.getPhone());
					pcard.putExtra("phone", u.getPhone());
					MultiCardUtils.goCard(context, pcard, u.getName(),u.getPhone(),u.getUmid());
				}
			});

			return convertView;
		}
		
		
		

		
		
		/**
		 * 初始化搜索数据
		 */
		private void initEnterContactSearch() {
			// One Contact is added per row of data, with gid set to its row index and infos
			// holding name, then phone. A failed add is logged and skipped.
			entercontactsearch = new ContactSearch(3);
			for (int i = 0; i < data.size(); i++) {
				StaffInfoBean user = data.get(i);
				String name = user.getName();
				String key = user.getPhone();
				ContactSearch.Contact c = entercontactsearch.new Contact();
				c.gid = i;
				
				c.infos.add(name);
				c.infos.add(key);
				c.user_data = user;
				try {
					entercontactsearch.add(c);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

		}
		
		/**
		 * 搜索的异步方法
		 */
		public void addressbookQuery(String str,boolean isAdd) {
			// The index is built at the first search, from the full list shown until then.
			if (entercontactsearch == null) initEnterContactSearch();
			// An AsyncTask runs only once, so each query gets a new one; the argument order
			// (isAdd, str) must match the casts in doInBackground.
			addressbookQueryTask = new AddressBookSearch();
			addressbookQueryTask
					.execute(isAdd,str );
		}
		
		public class AddressBookSearch extends AsyncTask<Object, Void, Void> {

			@Override
			protected Void doInBackground(Object... params) {
				String str = (String) params[1];
				searchStr = str;

				if (tempList == null) {
					tempList = new ArrayList<StaffInfoBean>();
				}
				if (entercontactsearch != null) {
					// Both branches filter the same way. A match is kept if weights.get(0) has any
					// of bits 0 to 62 set. Otherwise it is kept only for the query "um", and only
					// if an info after name and phone equals "um".
					synchronized (tempListLock) {
						if ((Boolean) params[0]) {

							Logger.O("增加字符搜索=======" + str);
							try {
								contactTemp = entercontactsearch.search(str.toLowerCase(), 0);

								Logger.O("contactTemp:" + contactTemp.size());
								for (int j = 0; j < contactTemp.size(); ++j) {
									ContactSearch.Contact c = contactTemp.get(j);
									StaffInfoBean user = (StaffInfoBean) c.user_data;
									Logger.O("entercontactsearch:" + user.getName());
									if (weightToPosition(c.weights.get(0)).length > 0) {
										tempList.add(user);
									} else {//判断是不是um用户
										if (c.infos.size() > 2) {
											if (str.toLowerCase().equals("um")) {
												for (int k = 2; k < c.infos.size();
														k++) {
													String s = c.infos.get(k);
													if (s.equals("um")) {
														tempList.add(user);
														break;
													}
												}
											}
										}
									}

								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

						} else {
							Logger.O("减少字符搜索=======" + str);
							// searchStr was just set to str, so this tests for an empty query,
							// which restores a copy of the full list.
							if (!searchStr.equals("")) {
								try {
									contactTemp = entercontactsearch.search(str.toLowerCase(), 0);
									for (int j = 0; j < contactTemp.size(); ++j) {
										ContactSearch.Contact c = contactTemp.get(j);
										StaffInfoBean user = (StaffInfoBean) c.user_data;

										if (weightToPosition(c.weights.get(0)).length > 0) {
											tempList.add(user);
										} else {//判断是不是um用户
											if (c.infos.size() > 2) {
												if (str.toLowerCase().equals("um")) {
													for (int k = 2; k < c.infos.size();
															k++) {
														String s = c.infos.get(k);
														if (s.equals("um")) {
															tempList.add(user);
															break;
														}

													}
												}
											}
										}

									}
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							} else {
								tempList = new ArrayList<StaffInfoBean>(data1);
							}
						}
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (entercontactsearch != null) {
					synchronized (tempListLock) {
						if (tempList != null) {
							System.out.println("templistSize===" + tempList.size());
							data = new ArrayList<StaffInfoBean>(tempList);

							notifyDataSetChanged();

							Logger.O("notifyDataSetChanged templistSize===" + tempList.size());
						}
						tempList = new ArrayList<StaffInfoBean>();
					}
				}

			}

		}
		
		/**
		 * 把二进制数据拆成相应的位置
		 */

		private short[] weightToPosition(long weight) {

			// Collects the set bits of weight as positions counted from bit 62 (position 0) down
			// to bit 0 (position 62); bit 63 is never tested. For example, weight 5 (bits 2 and 0)
			// gives [60, 62].
			List<Short> posList = new ArrayList<Short>();
			// Equals 1L << 62; shifting it right until it reaches zero gives 63 checks.
			long testW = 4611686018427387904L;

			short pos = 0;

			while (testW != 0) {

				if ((weight & testW) != 0)
					posList.add(pos);

				testW >>= 1;
				pos++;
			}

			short[] posArray = new short[posList.size()];
			for (int i = 0; i < posArray.length; ++i)
				posArray[i] = posList.get(i);

			return posArray;
		}
		
		/**
		 * For editType 0 or 1, it replaces the member in data1 with the same staffNo or appends
		 * it. For editType 2, it removes the first such member. Other types, or a null or blank
		 * staffNo, change nothing. After an edit, data points at data1, so any search filter is
		 * dropped; alphaIndexer is not rebuilt.
		 */
		public void AddStaff(StaffInfoBean response) {
			// Locks the current data object, not tempListLock.
			synchronized (data) {
				if (response == null || StringToolKit.isBlank(response.getStaffNo()))
					return;
				if (response.getEditType() == 0 || response.getEditType() == 1) {
					boolean ishave = false;
					for (int i = 0; i < data1.size(); i++) {
						StaffInfoBean staffInfoBean = data1.get(i);
						if (staffInfoBean.getStaffNo().equals(response.getStaffNo())) {
							data1.set(i, response);
							ishave = true;
							break;
						}
					}
					if (!ishave) {

						data1.add(response);
					}

					this.data = data1;
					
					notifyDataSetChanged();
				} else if (response.getEditType() == 2) {

					for (int i = 0; i < data1.size(); i++) {

						StaffInfoBean staffInfoBean = data1.get(i);
						if (staffInfoBean.getStaffNo().equals(response.getStaffNo())) {
							data1.remove(i);
							break;
						}

					}

					this.data = data1;
					
					notifyDataSetChanged();
				}
			}
		}

	/**
	 * Views of one row, kept in the row's tag for reuse.
	 */
	private class ViewHolder {
			public TextView contactName;
			public TextView contactNum;
			public ImageView status;
		}

	
}
