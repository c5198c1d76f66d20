/*
 * Shows contact search results on the call-log screen. query() starts a QueryTask, which runs the
 * app-wide contact search on a background thread, turns each hit into a User, records which name
 * and number characters matched, and drops hits whose default key was already seen. onPostExecute
 * swaps the adapter's userList for the task's list and refreshes, and getView then draws each User
 * with the matched characters coloured through highlight(). getCount and getItem read userList
 * rather than the list given to the ArrayAdapter constructor, so replacing userList is what
 * changes the rows. The background search and the swap both hold one static lock shared by every
 * instance.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User;
import cn.beldano.um3.toolKits.ContactComparator;
import cn.beldano.um3.toolKits.ContactSearch;
import cn.beldano.um3.toolKits.ContactSearchUtil;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.umlx.data.UnityDB.UnityContactDataBean;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CallLogContactAdapter extends ArrayAdapter<cn.beldano.um3.data.User> implements SectionIndexer
{

	/**
	 * These are the rows actually shown. The field starts as the constructor's list and each
	 * finished query replaces it whole.
	 */
	public ArrayList<User> userList;

	/**
	 * The background task writes this at the start of each query, and getView reads it on the UI
	 * thread. An empty string turns highlighting off.
	 */
	public String searchStr = "";

	/**
	 * The lock is static, so searches and sorts in every instance of this adapter run one at a
	 * time.
	 */
	private static Object tempListLock = new Object();
	
	private ArrayList<User> tempList;
	
	private Context context;
	
	public int umcount;
	
	/**
	 * An AsyncTask can execute only once, so query() replaces this with a new task on each call.
	 */
	public QueryTask queryTask = new QueryTask();
	
	private ArrayList<ContactSearch.Contact> contactTemp = new ArrayList<ContactSearch.Contact>();
	
	/**
	 * A message with what 0 triggers a refresh, and other codes are ignored. The Handler binds to
	 * the looper of the thread that constructs the adapter.
	 */
	Handler hd = new Handler()
    {
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				CallLogContactAdapter.this.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	public CallLogContactAdapter(Context context, int textViewResourceId,ArrayList<User> objects)
	{
		super(context, textViewResourceId, objects);
		this.userList = objects;
		this.context = context;
	}

	@Override
	public int getCount()
	{
		return userList.size();
	}

	@Override
	public User getItem(int position)
	{
		return userList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		// Android's Observable throws IllegalArgumentException for a null observer, so a null is
		// ignored here instead of being passed on.
		if (observer != null)
		{
			super.unregisterDataSetObserver(observer);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final User user = getItem(position);
		View view;
		final ViewHolder viewHolder;
		// A new row is inflated on every call, so convertView is not reused and the ViewHolder is
		// built fresh each time.
		view = LayoutInflater.from(getContext()).inflate(R.layout.callog_querycontact_item, null);
		viewHolder = new ViewHolder();
		viewHolder.name = (TextView) view.findViewById(R.id.contactName_contact);
		viewHolder.num = (TextView) view.findViewById(R.id.contactNum_contact);
		viewHolder.isfree = (TextView) view.findViewById(R.id.isfree);
		viewHolder.belongto = (TextView) view.findViewById(R.id.belongto);
		viewHolder.contactdetail = (Button) view.findViewById(R.id.contactdetail);
		view.setTag(viewHolder);

		// Only the first row, and only when its user id is negative, gets blue text. Every other
		// row gets a black name and a grey number.
		if (position < 1&&user.id()<0) {
			viewHolder.name.setTextColor(Color.rgb(0x00, 0x81, 0xb7));
			viewHolder.num.setTextColor(Color.rgb(0x00, 0x81, 0xb7));
		} else {
			viewHolder.name.setTextColor(Color.BLACK);
			viewHolder.num.setTextColor(Color.GRAY);
		}

		if(!searchStr.equals(""))//有搜索字符串时高亮名字和号码中匹配的位置
		{
			String name = user.name();
			String num = user.defaultUmer().key();
			
			// QueryTask fills these positions from the search weights. Null or empty means nothing
			// in that field matched, so the plain text is shown.
			short[] namepos = user.getSimilar_namepos();		
			short[] numpos = user.getSimilar_numpos();
			
			if(namepos!= null&&namepos.length>0)
			{
				String htmlname = highlight(name,namepos);
				Spanned namespan = Html.fromHtml(htmlname);

				if(namespan != null)
				{
					viewHolder.name.setText(namespan);
				}
			}
			else
			{
				viewHolder.name.setText(name);
			}
			
			if(numpos != null&&numpos.length>0)
			{
				String htmlnum = highlight(num,numpos);
				Spanned numspan = Html.fromHtml(htmlnum);
				if(numspan != null)
				{
					viewHolder.num.setText(numspan);
				}
			}
			else
			{
				viewHolder.num.setText(num);
			}
		}
		else
		{
			viewHolder.name.setText(user.name());
			viewHolder.num.setText(user.defaultUmer().key());
		}
		
		// Statuses 0 and 1 show the isfree label and 2 and 3 hide it. Any other value leaves the
		// visibility as inflated.
		switch (user.defaultUmer().status())
		{
		case 0:
			viewHolder.isfree.setVisibility(View.VISIBLE);
			break;
		case 1:
			viewHolder.isfree.setVisibility(View.VISIBLE);
			break;
		case 2:
			viewHolder.isfree.setVisibility(View.INVISIBLE);
			break;
		case 3:
			viewHolder.isfree.setVisibility(View.INVISIBLE);
			break;
		default:
			break;

		}

		
		
		// user is final and captured per row, so each button opens the card of its own row's
		// contact.
		viewHolder.contactdetail.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				Intent i = new Intent();
				i.setClass(context, Personal_Card.class);
				i.putExtra(Personal_Card.TARGET, "AddressBookActivity");
				i.putExtra("data", user);
				i.putExtra("LXMultiCardPathName", "通话");
				MultiCardUtils.goCard(context, i,user.name(),user.defaultUmer().key(),user.defaultUmer().UMId());

			}
			
		});
		return view;
	}

	static class ViewHolder
	{
		Button contactdetail;
		TextView name;
		TextView num;
		TextView isfree;
		TextView belongto;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	/**
	 * Section indexing is stubbed: there are no sections, and every position and section maps to
	 * 0.
	 */
	@Override
	public Object[] getSections()
	{
		return null;
	}

	@Override
	public int getPositionForSection(int section)
	{
		return 0;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		return 0;
	}

	/**
	 * Sorts the visible list in place with comparator mode 0. Lists of zero or one item are left
	 * as they are.
	 */
	private void sort()
	{
		if (userList != null && userList.size() > 1)
		{
			Collections.sort(userList, new ContactComparator(0));
		}
	}
	
	/**
	 * Sorts with comparator mode 3 under the shared lock. Inside QueryTask a field of the same
	 * name hides this tempList.
	 */
	private void tempSort()
	{
		synchronized(tempListLock)
		{
			if (tempList != null && tempList.size() > 1)
			{
				Collections.sort(tempList, new ContactComparator(3));
			}
		}
	}

	public void query(String str,boolean isAdd)
	{
		Logger.debug("str:"+str+" isadd:"+isAdd);
	
		queryTask = new QueryTask();
		
		queryTask.execute(isAdd,str);
	}
	
	/**
	 * The params are {Boolean isAdd, String query}. The result is the deduplicated list of
	 * matching users, or null when no search engine exists.
	 */
	public class QueryTask extends AsyncTask<Object,Void,ArrayList<User>>
	{
		/**
		 * This list hides the adapter's tempList field, and it is the list onPostExecute installs.
		 */
		ArrayList<User> tempList = new ArrayList<User>();
		/**
		 * Holds the default keys already added in this run, so the first hit for a key wins.
		 */
		Set<String> set = new HashSet<String>();
		@Override
		protected ArrayList<User> doInBackground(Object... params)
		{	
			String str = (String)params[1];
			searchStr = str;

			synchronized(tempListLock)
			{
				if((Boolean)params[0])//用户输入字母
				{
					Logger.info("增加字符搜索======="+str);
					if(MyApp.myApp.contactSearch==null)
						return null;
					try {
						contactTemp = MyApp.myApp.contactSearch.search(str,1);
						Logger.info("contactTemp:"+contactTemp.size());
						for(int i=0;i<contactTemp.size();i++)
						{
							ContactSearch.Contact contact = contactTemp.get(i);
							User user = null;
							Object obj = null;
							Map<Integer, Object> value_map = (Map<Integer, Object>)contact.user_data;
							
							obj = ContactSearchUtil.SearchGetObject(value_map);
							if(obj != null)
							{
								if(obj instanceof User)
								{
									user = (User) obj;
								}
								else if(obj instanceof UnityContactDataBean)
								{
									// A bean with outer ID 2 is kept only when a company is loaded
									// and the org id, as a string, equals the bean's outer ID1.
									// Other beans below 4 are converted, and beans with ID 4 or
									// above are skipped.
									UnityContactDataBean bean = (UnityContactDataBean) obj;
									if(bean.getOuter_ID()==2){
										if(MyApp.myApp == null){
											MyApp.myApp = new MyApp();
										}
										if(MyApp.myApp.company != null){
											if((""+MyApp.myApp.getOrgid()).equals(bean.getOuter_ID1())){
												user = ContactSearchUtil.UnityToUser((UnityContactDataBean) obj);
											}
										}
									}else if(bean.getOuter_ID()<4){
										user = ContactSearchUtil.UnityToUser((UnityContactDataBean) obj);
									}
								}
							}
							
							if(user != null)
							{
								// Weight 0 carries the matched name characters and weight 1 the
								// matched number characters. A missing or empty weight sets the
								// stored positions to null, so positions from an earlier query are
								// not kept on this User.
								short[] namepos = null;
								if(contact.weights.size()>0)
								{
									namepos = weightToPosition(contact.weights.get(0));
								}
								
								if(namepos!= null&&namepos.length>0)
								{
									user.setSimilar_namepos(namepos);
								}
								else if(user != null)
								{
									user.setSimilar_namepos(null);
								}
								short[] numpos = null;
								if(contact.weights.size()>1)
								{
									numpos = weightToPosition(contact.weights.get(1));
								}
								
								
								if(numpos != null&&numpos.length>0)
								{
									user.setSimilar_numpos(numpos);
								}
								else if(user != null)
								{
									user.setSimilar_numpos(null);
								}
								
								if(user!= null && !set.contains(user.defaultUmer().key()))
								{
									set.add(user.defaultUmer().key());
									tempList.add(user);
								}
							}
							
						}
						
					} catch (Exception e) {
						// Any exception ends the loop, but the users gathered so far are still
						// returned.
						e.printStackTrace();
					}
					
				}
				else//用户回退
				{
					Logger.verbose("减少字符搜索======="+str);
					// An empty query after a deletion yields an empty list, so the rows are
					// cleared.
					if(!searchStr.equals("")){
						if(MyApp.myApp.contactSearch==null)
							return null;
						try
						{
							contactTemp = MyApp.myApp.contactSearch.search(str,1);
							for( int i = 0; i < contactTemp.size(); i++)
							{
								ContactSearch.Contact contact = contactTemp.get(i);
								User user = null;
								Object obj = null;
								Map<Integer, Object> value_map = (Map<Integer, Object>)contact.user_data;
								obj = ContactSearchUtil.SearchGetObject(value_map);
								if(obj != null)
								{
									if(obj instanceof User)
									{
										user = (User) obj;
									}
									else if(obj instanceof UnityContactDataBean)
									{
										UnityContactDataBean bean = (UnityContactDataBean) obj;
										if(bean.getOuter_ID()==2){
											boolean isNeedAdd = false;
											
											if(MyApp.myApp.company != null){
												if((""+MyApp.myApp.getOrgid()).equals(bean.getOuter_ID1())){
													isNeedAdd = true;
												}
											}
											if(isNeedAdd){
												user = ContactSearchUtil.UnityToUser((UnityContactDataBean) obj);
											}
										}else if(bean.getOuter_ID()<4){
											user = ContactSearchUtil.UnityToUser((UnityContactDataBean) obj);
										}
										
									}
								}
								
								// Unlike the add branch, duplicates are skipped before any
								// positions are set, so a dropped duplicate keeps its old
								// positions.
								if(user != null && !set.contains(user.defaultUmer().key()))
								{
									set.add(user.defaultUmer().key());
								}
								else
									continue;
								
								// Assumes at least two weights. As in the add branch, an empty
								// result resets the user's positions to null.
								short[] namepos = weightToPosition(contact.weights.get(0));
								if(namepos.length>0)
									user.setSimilar_namepos(namepos);
								else
									user.setSimilar_namepos(null);
								
								short[] numpos = weightToPosition(contact.weights.get(1));
								if(numpos.length>0)
									user.setSimilar_numpos(numpos);
								else
									user.setSimilar_numpos(null);
								tempList.add(user);
								
							}
						} catch (UnsupportedEncodingException e)
						{
							// Only UnsupportedEncodingException is caught here; any other
							// exception leaves doInBackground.
							e.printStackTrace();
						}
					}
					else{
						tempList = new ArrayList<User>();
					}
				}
			} // end sync
			Logger.info("mylog","doinbackground result listsize:"+tempList.size()+" query onPost "+userList.size());
			return tempList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<User> result) {
			super.onPostExecute(result);
			synchronized(tempListLock)
			{
				// A null result, which happens when there is no search engine, keeps the current
				// rows. Otherwise result and tempList are the same list.
				if(result != null){
					userList = tempList;
					Logger.warn("mylog","result size:"+result.size()+" query onPost:"+userList.size());

					CallLogContactAdapter.this.notifyDataSetChanged();
					Logger.info("mylog","notifyDataSetChanged end");
				}

				// The task cannot run again, so its working data is released.
				set = null;
				tempList = null;
			}
		}
	}

	/**
	 * Wraps each character at a listed index in a font tag for Html.fromHtml, and skips indices at
	 * or past the length. For example, "abc" with {0,2} gives <font color='#269cf8'>a</font>b<font
	 * color='#269cf8'>c</font>.
	 */
	public String highlight(String input,short[] positions)
	{

		int len = input.length();
		
		String str[] = new String[len];
		
		for(int i=0;i<len;i++)
		{
			str[i] = input.substring(i,i+1);
		}

		for(int i=0;i<positions.length;i++)
		{
			if(positions[i]<len)
			{
				str[positions[i]] = "<font color='#269cf8'>"+str[positions[i]]+"</font>";
			}
		}

		StringBuffer buf = new StringBuffer();
		for(int i=0;i<str.length;i++)
		{
			buf.append(str[i]);

		}
		return buf.toString();
	}
	
	// 权重中从第62位开始每个置位的比特对应一个匹配字符的位置
	private short[] weightToPosition(long weight) 
	{
		List<Short> posList = new ArrayList<Short>();
		// Bit 62 maps to position 0, bit 61 to position 1, and so on down to bit 0 at position 62;
		// bit 63 is never tested. For example, 0x6000000000000000 has bits 62 and 61 set and
		// yields {0,1}. The loop ends after 63 steps, when the mask shifts to 0.
		long mask = 0x4000000000000000L;
		for(short i=0;mask!=0;i++)
		{
			if((weight&mask)!=0)
			{
				posList.add(i);
			}		
			mask = mask>>1;
		}
		short[] posArr = new short[posList.size()];
		for(int i=0;i<posArr.length;i++)
		{
			posArr[i] = posList.get(i);
		}
		return posArr;
	}
}
