/*
 * Backs a contact-selection list. The constructor filters a copy of the app's user list by mode
 * and seeds each user's checked flag, getView draws one row per user from that list and map, and
 * refresh narrows or rebuilds the list from a search string before sort reorders it. The mode
 * drives both the filter and sort's comparator, and refresh(…, false) restarts from asu's
 * snapshot, taken after filtering ends.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.toolKits.AddSearchUser;
import cn.beldano.um3.toolKits.ContactComparator;
import cn.beldano.um3.toolKits.Im;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Lists a copy of the app's user list. hashMap holds each listed user's checked state, keyed by
 * user id. asu is built over a copy of the list as it stands after filtering.
 */
public class SelectionAdapter extends BaseAdapter {
	public AddSearchUser asu;
	public HashMap<Integer, Boolean> hashMap = new HashMap<Integer, Boolean>();
	/**
	 * Copied when the adapter is built, so later changes to MyApp.myApp.userList do not show here;
	 * it is then filtered in place and replaced by refresh(…, false).
	 */
	public ArrayList<User> allUserList = new ArrayList<User>(MyApp.myApp.userList);
	/**
	 * Fixed in the constructor; selects both the filter rules below and the ContactComparator used
	 * by sort.
	 */
	private int mode;
	private Context context;
	/**
	 * When set, rows whose default status is 0 or 1 hide the status button instead of showing it.
	 */
	public boolean isMsg = false;

	public SelectionAdapter(Context context, int mode) {
		this.context = context;
		this.mode = mode;
		// Copies the app list again when the field's copy came out empty.
		if (allUserList.size()==0){
			allUserList = new ArrayList<User>(MyApp.myApp.userList);
		}
		// Removing at i shifts the next user into slot i, so each removal is paired with i-- to
		// recheck that slot; e.g. dropping index 2 of five users moves the old index 3 to 2, and
		// the loop's i++ returns to 2.
		for (int i = 0; i < allUserList.size(); i++) {
			switch (mode) {
			// Mode 0 drops users whose default UMer has status 4 or UMId 800 and checks every
			// other user.
			case 0:
				if (allUserList.get(i).defaultUmer().status() == 4) {
					allUserList.remove(i);
					i--;
				} else if (allUserList.get(i).defaultUmer().UMId() == 800) {
					allUserList.remove(i);
					i--;
				} else {
					hashMap.put(allUserList.get(i).id(), true);
				}
				break;
			// Mode 1 keeps all users, checked unless their default status is 2.
			case 1:
				if (allUserList.get(i).defaultUmer().status() != 2) {
					hashMap.put(allUserList.get(i).id(), true);
				} else {
					hashMap.put(allUserList.get(i).id(), false);
				}
				break;
			case 2:// 只保留状态为2且号码为手机号的联系人
				// A user whose default UMer is null is dropped as well.
				UMer um = allUserList.get(i).defaultUmer();
				if(um != null && um.status() == 2 && StringToolKit.isMoblieNumber(um.key())){
					hashMap.put(allUserList.get(i).id(), false);
				}else{
					allUserList.remove(i);
					i--;
				}
				break;
			default:
				break;
			}
		}
		asu = new AddSearchUser(new ArrayList<User>(allUserList));
	}

	@Override
	public int getCount() {
		return allUserList.size();
	}

	@Override
	public Object getItem(int i) {
		return allUserList.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position serves as the id, so ids change whenever sort or refresh reorders the list.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		final User user = allUserList.get(i);
		ViewHolder viewHolder = null;
		LayoutInflater lf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (view == null) {
			view = lf.inflate(R.layout.selectioncontactitem, null);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) view.findViewById(R.id.name_selection);
			viewHolder.number = (TextView) view
					.findViewById(R.id.number_selection);
			viewHolder.checkBox = view.findViewById(R.id.checkBox_selection);
			viewHolder.status = (ImageButton) view
					.findViewById(R.id.status_selection);
			viewHolder.ipl = new IconPanel(view);
			viewHolder.isFree = view.findViewById(R.id.isFree);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.name.setText(user.name());

		// The name-based icon is set first; a cached bitmap for a positive UMId replaces it, and
		// the name icon stays when getIcon returns null.
		viewHolder.ipl.setIcon(user.name());
		int umid0 = user.defaultUmer().UMId();
		if (umid0 > 0) {
			Bitmap bm = MyApp.myApp.iconLoader.getIcon(umid0);
			if (bm != null) {
				viewHolder.ipl.setIcon(bm);
			}
		}

		// A new listener per bind captures this row's user, so a recycled row opens the card of
		// the user it now shows.
		viewHolder.ipl.icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent pcard = new Intent(context, Personal_Card.class);
				pcard.putExtra("data", user);
				pcard.putExtra(Personal_Card.TARGET,
						"addressbookactivity");
				MultiCardUtils.goCard(context, pcard, user.name(),
						user.defaultUmer().key(), user
								.defaultUmer().UMId());
			}
		});
		
		viewHolder.number.setText(user.defaultUmer()
				.key());
		
		// Unboxes the stored flag, so every listed user needs an entry in hashMap.
		if(hashMap.get(user.id())){
			viewHolder.checkBox.setBackgroundResource(R.drawable.invite_check_checked_bg);
			}else{
			viewHolder.checkBox.setBackgroundResource(R.drawable.invite_check_bg);
			}
		
		// Statuses 0 and 1 show the status button unless isMsg is set; status 2 hides it and
		// isFree; status 4 or any other value leaves both views as the row last had them.
		switch (user.defaultUmer().status()) {
		case 0:
			viewHolder.isFree.setVisibility(View.GONE);
			if (isMsg) {
				viewHolder.status.setVisibility(View.GONE);
			} else {
				viewHolder.status.setImageResource(R.drawable.x_user_um);
				viewHolder.status.setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			viewHolder.isFree.setVisibility(View.GONE);
			if (isMsg) {
				viewHolder.status.setVisibility(View.GONE);
			} else {
				viewHolder.status.setImageResource(R.drawable.x_user_um);
				viewHolder.status.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			viewHolder.isFree.setVisibility(View.GONE);
			viewHolder.status.setVisibility(View.GONE);
			break;
		case 4:
			break;
		}
		viewHolder.status.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.v("mylog", "ibclick" + user.id());
			}
		});
		return view;
	}

	/** 排序 **/
	public void sort() {

		// Sorts only with two or more users, but notifies in every case so the view still redraws
		// after refresh.
		if (allUserList != null && allUserList.size() > 1) {
			Collections.sort(allUserList, new ContactComparator(mode));
		}
		notifyDataSetChanged();

	}


	/** 刷新 **/
	public void refresh(String str, boolean flag) {
		Log.v("mylog", "refresh str:"+str);
		Im im = new Im();
		// With flag set, filtering narrows the current list further and unchecks each user it
		// drops. Otherwise it restarts from the mode's list (asu's copy) and unchecks every user,
		// kept or dropped.
		if (flag) {
			for (int i = 0; i < allUserList.size(); i++) {

				User user = allUserList.get(i);
				
				// A user stays when the name matches str turned into pinyin and then digits, or
				// when the default key contains str; e.g. str "138" keeps any user whose key
				// contains 138.
				if (!im
						.isKeySimilar(user.name(),
								im.pinYinToNumber(im.strToPinYin(str)))
						.result
						&& user.defaultUmer().key().indexOf(str) == -1) {
					allUserList.remove(user);
					hashMap.put(user.id(),false);
					i--;
				}
			}
		} else {
			// Works on a copy, so removals below leave asu's list intact for the next restart.
			allUserList = new ArrayList<User>(asu.allUserList1);
			for (int i = 0; i < allUserList.size(); i++) {

				User user = allUserList.get(i);
				
				if (!im.isKeySimilar(user.name(),
						im.pinYinToNumber(im.strToPinYin(str))).result
						&& user.defaultUmer().key().indexOf(str) == -1) {
					allUserList.remove(user);
					i--;
					Log.v("mylog",user.name());
				}
				hashMap.put(user.id(),false);
			}
		}

		// sort() also calls notifyDataSetChanged.
		sort();
	}

	/**
	 * Caches one row's views in its tag; checkBox is a plain View whose background drawable shows
	 * the checked state.
	 */
	static class ViewHolder {
		TextView name;
		TextView number;
		View checkBox;
		ImageButton status;
		IconPanel ipl;
		View isFree;
	}

}
