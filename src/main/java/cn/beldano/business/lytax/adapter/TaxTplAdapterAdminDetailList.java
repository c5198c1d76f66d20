/*
 * List adapter for admin detail rows. getView reuses each row's Panel through the view tag and
 * fills in the content and a summary of tax type, shortened industry and date. setUserList turns a
 * colon-separated phone list into staff names looked up in the local database.
 */
package cn.beldano.business.lytax.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.business.lytax.bean.UMTplAdminDetail;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class TaxTplAdapterAdminDetailList extends BaseAdapter{
	
	private List<UMTplAdminDetail> bs=new ArrayList<UMTplAdminDetail>();
	Context context;
	
	public TaxTplAdapterAdminDetailList(Context context){
		this.context=context;
	}
	
	public void setData(List<UMTplAdminDetail> bs){
		// Keeps the caller's list and notifies nothing, so the caller must refresh the view after
		// changing the data.
		this.bs=bs;
	}

	public int getCount() {
		return bs.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Panel p=null;
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.tax_adapter_tpl_admin_detail_list, null);
			p=new Panel(convertView);
			convertView.setTag(p);
		}else{
			p=(Panel)convertView.getTag();
		}
		UMTplAdminDetail b=bs.get(position);
		p.setContent(b.getContent());
		
		//设置统计信息
		String ins=b.getInsType();
		int len=ins.length();
		// Industry text longer than five characters keeps its first four plus "...". A
		// six-character value shows four characters and the ellipsis, while a five-character value
		// is shown whole.
		if(len>5){
			ins=ins.substring(0,4)+"...";
		}
		String info="类型:"+b.getTaxType()+"   行业:"+ins+"   时间:"+b.getDate();
		p.tv_info.setText(""+info);
		//设置纳税人
		p.setUserList(b.getUserList());
		return convertView;
	}
	
	
	public class Panel extends BasePanel{
		
		/**
		 * Field initializers run after super(v), so these lookups happen once BasePanel's
		 * constructor has handled v.
		 */
		TextView tv_info=loadText(R.id.info);
		TextView tv_user=loadText(R.id.user);
		TextView tv_userList=loadText(R.id.userList);
		TextView tv_content=loadText(R.id.content);
		

		public Panel(View v) {
			super(v);
		}
		
		public void setContent(String text) {
			text(tv_content, text);
		}
		public void setInfo(String text){
			text(tv_info, text);
		}
		public void setUser(String text){
			text(tv_userList,text);
		}
		public void setUserList(String userPhone){
			String userList="";
			// Both views are cleared first, so a reused row never keeps the previous row's users.
			text(tv_userList, userList);
			text(tv_user, userList);
			if(StringToolKit.notBlank(userPhone)){
				String []users=userPhone.split(":");
				if(users.length>0){
					for(String user:users){
						List<StaffInfoBean> blist=MyApp.db.findAllByWhere
								(StaffInfoBean.class, "phone=='"+user.replace("'", "''")+"' and version=0 and enterpriseId="+MyApp.myApp.getOrgid());
						if(blist!=null&&blist.size()>0){
							userList+=blist.get(0).getName()+",";
						}
					}
					int len=userList.length();
					// For phones a:b matching X and Y, "X,Y," becomes "X,Y". With no match, the
					// label and list stay empty.
					if(len>1){
						userList=userList.substring(0, len-1);
						text(tv_userList, userList);
						text(tv_user, "纳税人:");
					}
				}
			}
		}
	}

}
