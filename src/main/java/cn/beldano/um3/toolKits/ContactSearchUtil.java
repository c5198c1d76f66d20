/*
 * Builds and maintains the app-wide contact search index held in MyApp.myApp.contactSearch, from
 * user records and business-directory beans. Each entry gets a sequential gid from a counter
 * stored in shared preferences: every builder reads the counter, adds one per entry and saves the
 * last value back, and resetGid puts it back to 0 while the global index is empty. An entry's
 * infos hold the name, its numbers and at most one "um" marker. Its user_data map holds the source
 * object, under key 1 for a user or under the bean's Weight for a directory bean, and
 * SearchGetObject reads it back. With existence checking on, an older entry with the same number
 * and key is found in the global index and removed before the new one is added.
 */
package cn.beldano.um3.toolKits;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.toolKits.ContactSearch.Contact;
import cn.beldano.um3.ui.ActivateMainActivity;
import cn.beldano.umlx.data.UnityDB.UnityContactDataBean;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//TAG 1:User 2:Unity 3:UnityOne
public class ContactSearchUtil {

	public final static String ContactSearchTAG = "ContactSearchTAG";

	//初始化  联系人排序列表 tag:	1 User 2 Unity 3 单个Unity
	public static ContactSearch initContactSearch(ContactSearch contactSearch,
													Map<Integer, Object> usermap,int tag,boolean isneedcheckExist) {
		// A null index is returned as null with nothing done.
		if(contactSearch==null){
		}else{
			// This checks the global index, not the argument, and must run before any builder
			// reads the counter, so that an empty index numbers its entries again from 1.
			resetGid();
			long initsearchbegintime = System.currentTimeMillis();
			// The payload must sit under key 0, as ContactSearchaAdd puts it there.
			Object obj  = usermap.get(0);
			// The tag picks the cast: 1 expects an ArrayList of User, 2 an ArrayList of beans and
			// 3 a single bean; a payload of another type throws ClassCastException, and any other
			// tag returns the index unchanged.
			switch (tag) {
			case 1:
				//用户
				ArrayList<User> userList = (ArrayList<User>) obj;
				contactSearch = UserListInitSearch(userList, contactSearch,isneedcheckExist);
				break;
			case 2:
				//商务通讯录
				ArrayList<UnityContactDataBean> unityList = (ArrayList<UnityContactDataBean>) obj;
				contactSearch = UnityListInitSearch(unityList,contactSearch,isneedcheckExist);
				break;
			case 3:
				//添加单个商务通讯录
				UnityContactDataBean unity = (UnityContactDataBean)obj;
				contactSearch = SearchAddUnity(unity,contactSearch,isneedcheckExist);
				break;

			default:
				break;
			}
			// Each builder has already saved its last gid; it is read back here for the log and
			// saved again unchanged.
			int gid = getLastSearchgid();
			// Adding a single bean (tag 3) is not timed or logged.
			if(tag!=3){

				long initsearchendtime = System.currentTimeMillis();
				Logger.v("contact", "initContactSearch use time:"+ (initsearchendtime-initsearchbegintime)+"毫秒"+" tag:"+tag+" check:"+isneedcheckExist);
				Logger.v("contact", "contactSearch.length:"+ (contactSearch.userdata_dict.size()+" gid:"+gid));
			}
			setLastSearchgid(gid);
		}
		return contactSearch;
	}

	//更改组内成员商务通讯录联系人排序
	public static void UpdateEnterpriseMember(ArrayList<UnityContactDataBean> list,int tag){
		// Nothing happens while the global index is null.
		if(MyApp.myApp.contactSearch!=null){
			Logger.info("begin >>MyApp.myApp.contactSearch size:" +MyApp.myApp.contactSearch.userdata_dict.size()+" tag:"+tag
					+" list.size():"+list.size());
			// Tag 1 removes the entry for each bean's number stored under key 2, whatever the
			// bean's own Weight is. Tag 0 adds the beans and replaces older entries. Other tags
			// only log.
			if(tag==1){
				for(int i=0;i<list.size();i++){
					UnityContactDataBean unity = list.get(i);
					deleteOneBynum(unity.getNumber(),2);
				}
			}else if(tag==0){
				ContactSearch contactSearch = UnityListInitSearch(list, MyApp.myApp.contactSearch,true);
				MyApp.myApp.contactSearch=contactSearch;
			}
			Logger.info("end <<MyApp.myApp.contactSearch size:"+MyApp.myApp.contactSearch.userdata_dict.size());

		}

	}

	//初始化userlis
	private static ContactSearch UserListInitSearch(ArrayList<User> userList,ContactSearch contactSearch,boolean isneedcheckExist){
		// Example: with the counter at 5 and three users, the entries get gids 6, 7 and 8, and 8
		// is saved.
		int gid = getLastSearchgid();
		for(int i=0;i<userList.size();i++){
				User user = userList.get(i);
				ContactSearch.Contact c = contactSearch.new Contact();
				gid++;
				c.gid = gid;
				c.infos.add(user.name());
				c.infos.add(user.defaultUmer().key());
				// isum lets at most one "um" marker into infos, however many of the user's numbers
				// have a positive UMId.
				boolean isum = false;
				if(user.defaultUmer().UMId(true)>0 &&!isum){
					c.infos.add("um");
					isum = true;
				}
				if(user.umer1()!=null){
					// umer1 is skipped when empty or equal to the default number; umer2 and umer3
					// are added when they are not empty, without this comparison.
					if(user.umer1().key().length()>0&& (!user.defaultUmer().key().equals(user.umer1().key()))){
						c.infos.add(user.umer1().key());
					}
				}
				if(user.umer2()!=null){
					if(user.umer2().key().length()>0){
						c.infos.add(user.umer2().key());
					}
					if(user.umer2().UMId(true)>0 &&!isum){
						c.infos.add("um");
						isum =true;
					}
				}
				if(user.umer3()!=null){
					if(user.umer3().key().length()>0){
						c.infos.add(user.umer3().key());
					}
					if(user.umer3().UMId(true)>0 &&!isum){
						c.infos.add("um");
						isum =true;
					}
				}
				Map<Integer, Object> map = new HashMap<Integer, Object>();
				// Key 1 marks the entry as a user for SearchGetObject and for the duplicate lookup
				// below.
				map.put(1, user);
				c.user_data = map;

				try {
					if(isneedcheckExist){//检查是否已存在,剔除老的
						// Duplicates are matched on the default number alone, and only among
						// entries stored under key 1.
						Contact c_old = iscontainOneNum(user.defaultUmer().key(), 1);
						if(c_old!=null){
							deleteOneByGid(c_old);
						}
					}
					contactSearch.add(c);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

		}
		setLastSearchgid(gid);
		return contactSearch;
	}

	//初始化商务通讯录
	private static ContactSearch UnityListInitSearch(ArrayList<UnityContactDataBean> UnityList,ContactSearch contactSearch,boolean isneedcheckExist){
		// Same numbering as for users: each bean takes the next gid, and the last one is saved
		// after the loop.
		int gid = getLastSearchgid();
		for(int i=0;i<UnityList.size();i++){
			UnityContactDataBean unity = UnityList.get(i);
			ContactSearch.Contact c = contactSearch.new Contact();
			gid++;
			c.gid = gid;
			c.infos.add(unity.Name);
			c.infos.add(unity.Number);
			if(unity.getUMID()>0){
				c.infos.add("um");
			}
			Map<Integer, Object> map = new HashMap<Integer, Object>();
			// SearchGetObject only finds this bean later if Weight is 1, 2 or 3.
			map.put(unity.Weight, unity);
			c.user_data=map;

			// Here the lookup runs outside the try, so the old entry is removed even if adding the
			// new one then fails.
			if(isneedcheckExist){//检查是否已存在,剔除老的
				Contact c_old = iscontainOneNum(unity.Number, unity.Weight);
				if(c_old!=null){
					deleteOneByGid(c_old);
				}
			}

			try {
				contactSearch.add(c);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		setLastSearchgid(gid);
		return contactSearch;

	}



	//商务通讯录列表变为联系人列表
	private static List<Object> UnityListToContactList(ArrayList<UnityContactDataBean> UnityList,ContactSearch contactSearch,boolean isneedcheckExist){
		// The contacts are returned rather than added to an index, yet old matches are still
		// removed from the global index and the gid counter still advances.
		List<Object> list = new ArrayList<Object>();
		int gid = getLastSearchgid();
		for(int i=0;i<UnityList.size();i++){
			UnityContactDataBean unity = UnityList.get(i);
			ContactSearch.Contact c = contactSearch.new Contact();
			gid++;
			c.gid = gid;
			c.infos.add(unity.Name);
			c.infos.add(unity.Number);
			if(unity.getUMID()>0){
				c.infos.add("um");
			}
			Map<Integer, Object> map = new HashMap<Integer, Object>();
			map.put(unity.Weight, unity);
			c.user_data=map;

			if(isneedcheckExist){//检查是否已存在,剔除老的
				Contact c_old = iscontainOneNum(unity.Number, unity.Weight);
				if(c_old!=null){
					deleteOneByGid(c_old);
				}
			}
			list.add(c);
		}
		setLastSearchgid(gid);
		return list;

	}

	//单个商务通讯录
	private static ContactSearch SearchAddUnity(UnityContactDataBean unity,ContactSearch contactSearch,boolean isneedcheckExist){
		// Takes exactly one gid, so the counter grows by one per call.
		int gid = getLastSearchgid();
		ContactSearch.Contact c = contactSearch.new Contact();
		gid++;
		c.gid = gid;
		c.infos.add(unity.Name);
		c.infos.add(unity.Number);
		if(unity.getUMID()>0){
			c.infos.add("um");
		}
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		// The bean is keyed by Weight, the same key iscontainOneNum matches by.
		map.put(unity.Weight, unity);
		c.user_data = map;

		if(isneedcheckExist){//检查是否已存在,剔除老的
			Contact c_old = iscontainOneNum(unity.Number, unity.Weight);
			if(c_old!=null){
				deleteOneByGid(c_old);
			}
		}

		try {
			contactSearch.add(c);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		setLastSearchgid(gid);
		return contactSearch;

	}

	//获取最近排序对象 gid
	public static int getLastSearchgid() {
		// Gives 0 when no counter has been saved yet, so the first entry gets gid 1.
		int tag = MyApp.myApp.sp.getInt(ContactSearchTAG, 0);
		return tag;
	}

	public static void setLastSearchgid(int tag) {
		SharedPreferences.Editor editor = MyApp.myApp.sp.edit();
		editor.putInt(ContactSearchTAG, tag);
		// commit writes synchronously, so the next getLastSearchgid sees the new value.
		editor.commit();
	}



	//查询列表中是否有相同的号码
	public static ContactSearch.Contact iscontainOneNum(String num,int weight){
		ContactSearch.Contact c = null;
		try {
			// Looks the number up in the global index; any exception, including a null global
			// index, is caught and gives null.
			ArrayList<ContactSearch.Contact> templist = MyApp.myApp.contactSearch.search(num, 0);
			for(int i=0;i<templist.size();i++){
				ContactSearch.Contact c1= templist.get(i);
				// A hit whose user_data is null is passed over.
				Map<Integer, Object> map = (Map<Integer, Object>)c1.user_data;
				if(map!=null){
					// The first hit that carries this weight and has an info equal to num
					// exactly is returned. Other hits are skipped.
					if(map.containsKey(weight)){
						for(String info:c1.infos){
							if(num.equals(info)){
								c=c1;
								return c;
							}
						}
						continue;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}


	//删除一个联系人 gid
	public static void deleteOneByGid(Contact c){
			// Always removes from the global index, even when the contact was built for another
			// index.
			MyApp.myApp.contactSearch.remove(c);
	}

	//删除一个联系人 number
	public static void deleteOneBynum(String number,int weight){
		Contact c = iscontainOneNum(number, weight);
		if(c!=null){
			deleteOneByGid(c);
		}
	}

	//重置Contact Gid
		public static void resetGid() {
			// Once the index holds any entry, gids keep rising across rebuilds rather than
			// starting again.
			if (MyApp.myApp.contactSearch.userdata_dict.size() == 0) {
				setLastSearchgid(0);
			}
		}


	//Contact 添加
	public static void ContactSearchaAdd(int tag,Object obj){
		// Wraps the object under key 0, the key initContactSearch reads, and always turns on
		// duplicate replacement.
		Map<Integer,Object> usermap = new HashMap<Integer,Object>();
		usermap.put(0, obj);
		MyApp.myApp.contactSearch = ContactSearchUtil.initContactSearch(MyApp.myApp.contactSearch, usermap, tag, true);//Contact add
	}

	//查询结果转换变为对应的对象 user unity oneunity
	public static Object SearchGetObject(Map<Integer, Object> map){
		Object obj = null;
		if(map!=null){
			// Keys are tried in the order 1, 2, 3; a null map or a map with none of them gives
			// null.
			if(map.get(1)!=null){
				obj = map.get(1);
			}else if(map.get(2)!=null){
				obj = map.get(2);
			}else if(map.get(3)!=null){
				obj= map.get(3);
			}
		}
		return obj;

	}

	//UnityToUser
	public static User UnityToUser(UnityContactDataBean unity){
		User user = null;
		if(unity!=null){
			// Only the name, the number and the UM id are copied; status 0 is set only when the
			// UMId is positive.
			user = new User();
			user.setName(unity.getName());
			UMer umer = new UMer();
			umer.setKey(unity.getNumber());
			umer.setUMId(ActivateMainActivity.act, unity.getUMID());
			if(umer.UMId()>0){
				umer.setStatus(0);
			}
			// The id is set only when Outer_ID is 1 and Outer_ID1 passes StringToolKit.isOnlyNum;
			// otherwise it stays unset.
			if(unity.Outer_ID==1 && StringToolKit.isOnlyNum(unity.getOuter_ID1())){
				String id = unity.getOuter_ID1();
				user.setId(Integer.parseInt(id));
			}
			user.setDefaultUmer(umer);

		}
		return user;
	}

	//商务通信录刷新联系人方法
		public static void initContactSearchExecute(Object obj,int tag){
			// ContactSearchInit is an inner class, so an outer instance is needed to create it.
			ContactSearchUtil contactSearchUtil = new ContactSearchUtil();
			// Arguments go in the order object, tag; doInBackground reads them by position.
			contactSearchUtil.new ContactSearchInit().execute(obj,tag);
		}

	class ContactSearchInit extends AsyncTask<Object, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Object...params) {
			Object obj = params[0];
			
			// params[1] must be an Integer, or the unboxing cast throws.
			int tag = (Integer)params[1];
			Logger.info("ContactSearchInit doInBackground>>>>>>>>>>> tag:"+tag);
			// The rebuild itself runs off the main thread inside MyApp.initContactSearch_Unity;
			// the task returns null and has no onPostExecute.
			MyApp.myApp.initContactSearch_Unity(tag, obj);
			return null;
		}

	}

}
