/*
 * Binds location-based search results to rows, with type choosing how each item is cast and drawn:
 * 3 is circle search (CircleBean when searchtype is 0, otherwise CircleMember), 2 is shake results
 * (ShakeBean) and 1 is people you may know (MayKnowBean). Any other type returns the row
 * unchanged. A new CircleLBSListItem wraps the row on every bind. A shake row whose data panel was
 * rebuilt is tagged, and getView inflates a fresh row rather than reuse it.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.data.circle.MayKnowBean;
import cn.beldano.um3.data.circle.ShakeBean;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.view.CircleLBSListItem;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class CircleLBSAdapter extends BaseAdapter {

	/**
	 * Stays an empty list with the two-argument constructor; the other constructors replace it
	 * with the caller's list, which is used as is.
	 */
	public List<Object> list=new ArrayList<Object>();
	int type;
	Context context;
	
	
	public CircleLBSAdapter(Context context,int type){
		this.context=context;
		this.type=type;
	}
	public CircleLBSAdapter(Context context,int type,List<Object> list){
		this.context=context;
		this.type=type;
		this.list=list;
		Logger.d("type:"+type);
		Logger.d("list size:"+list.size());
	}
	
	/**
	 * Read only when type is 3: 0 means the items are circles, anything else means members.
	 */
	int saerchtype_adapter = 0;
	public CircleLBSAdapter(Context context,int type,List<Object> list,int searchtype){
		this.context=context;
		this.type=type;
		this.list=list;
		this.saerchtype_adapter=searchtype;
	}
	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Tagged rows had their data panel rebuilt, so only untagged rows are reused.
		if(convertView==null || convertView.getTag()!=null){
			convertView=LayoutInflater.from(context).inflate(R.layout.circle_lbs_list_item, null);
		}
		// A new CircleLBSListItem is built on every bind; the view's tag only marks a rebuilt data panel.
		final CircleLBSListItem clli=new CircleLBSListItem(convertView);
		
		switch (type) {
		// The circle case breaks out early; a nonzero searchtype falls through to the member
		// rendering below.
		case 3://圈子搜索
			if(saerchtype_adapter == 0){
				final CircleBean cb=(CircleBean) list.get(position);
				clli.sex.setVisibility(View.GONE);
				clli.setName(cb.getCircleName());
				clli.data.setVisibility(View.VISIBLE);
				clli.setData("人数:"+cb.getUsercount());
				String icon=StringToolKit.getCircleTypeName(cb.getCircletype());
				clli.setIcon(icon,position);
				if(cb.getUserType()==1){
					clli.setCircleOwn(true);
				}else
					clli.setCircleOwn(false);
				
				//更换图标底色
				clli.icon.icon.setBackgroundColor(Color.parseColor("#88cc00"));
				clli.icon.icon.setText(icon);
				
				break;
			}
			final CircleMember cm=(CircleMember) list.get(position);
			Logger.O("cm.getSex():"+cm.getSex());
			// Sex 0 is passed as true.
			clli.setSex(cm.getSex()==0);
			clli.setName(cm.getName());
			clli.setIcon(cm.getName(), position);
			Bitmap cmap=MyApp.myApp.iconLoader.getIcon(cm.getUserumid());
			if(cmap!=null)
			{
				clli.setIcon(cmap);
			}
			
			// The second setData clears the text, so the data view shows only the user_um
			// background and works as a call button.
			clli.setData(String.valueOf(cm.getUserumid()));
			clli.setData("");
			clli.data.setBackgroundResource(R.drawable.user_um);
			clli.data.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Any connNotificationState other than 2 only shows the no-network toast.
					if(MyApp.myApp.connNotificationState!=2)
					{
						UIToolKit.showToastShort(context,  context.getString(R.string.no_net_contect));
					}
					else 
					{
					String name="";
					if(cm.getName()!=null&&cm.getName().length()>0)
						name=cm.getName();
					else
						name=cm.getName();
					if(cm.getUserumid()!=DataManager.getInstance().mySelf().UMId()){
						MyApp.myApp.jumpToCallAct(context, cm.getUserumid()+"",name,cm.getUserumid(),0);
					}else{
						UIToolKit.showToastShort(context, R.string.circle_search_phone);
					}
					}
				}
			});
			
			break;
		case 2://摇一摇
			ShakeBean sb = (ShakeBean) list.get(position);
			ShakeBean.ShakeUser su = sb.getUser();
			
			// Sex "1" gives false; any other number or an unparsable value gives true.
			try {
				int sex = Integer.parseInt(su.getSex());
				clli.setSex(sex != 1);
			} catch (NumberFormatException e) {
				clli.setSex(true);
			}
			clli.setIcon(su.getName(), position);
			Bitmap cmap1 = MyApp.myApp.iconLoader.getIcon(sb.getUmid());
			if(cmap1!=null)
			{
				clli.setIcon(cmap1);
			}
			clli.setName(su.getName());
			// With an area, the data panel is emptied and refilled with two right-aligned lines,
			// distance above area; without one, only the distance goes into the data field.
			if(  StringToolKit.notBlank(su.getArea())  ){
				LinearLayout linear = (LinearLayout) convertView.findViewById(R.id.data_panel);
				linear.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL  );
				// This changes the inflated row itself, so the row is tagged and not reused
				// for the next bind.
				convertView.setTag(Boolean.TRUE);
				linear.removeAllViews();
				TextView area = new TextView(context);
				TextView time = new TextView(context);
				area.setGravity(Gravity.RIGHT  | Gravity.CENTER_VERTICAL );
				time.setGravity(Gravity.RIGHT  | Gravity.CENTER_VERTICAL );
				area.setText( su.getArea() );
				time.setText( StringToolKit.TransformMeters( sb.getJuli()) );
				linear.setOrientation(LinearLayout.VERTICAL);
				linear.addView(time);
				linear.addView(area);
			}else{
				if(sb!=null){
					if(clli.data != null){
						clli.setData( StringToolKit.TransformMeters( sb.getJuli()) );
					}
				}	
			}
			break;
		case 1://可能认识
			Logger.i("可能认识的人--");
			final MayKnowBean mkb=(MayKnowBean) list.get(position);
			clli.sex.setVisibility(View.GONE);
			// Falls back to the umid when the name is blank.
			if(StringToolKit.notBlank(mkb.getName()))
				clli.setName(mkb.getName());
			else
				clli.setName(mkb.getUmid());
			clli.setIcon(mkb.getName(), position);
			Bitmap cmap2=MyApp.myApp.iconLoader.getIcon(mkb.getUmid());
			if(cmap2!=null)
			{
				clli.setIcon(cmap2);
			}
			clli.setData(mkb.getArea());
			break;
		default:
			break;
		}
		
		return convertView;
	}


}
