/*
 * Lists the recipients of one notice, given by msgId, with each one's sign status as stored in
 * ENoticeStatusBean. update() queues a handler message that reloads the rows for the current
 * organization and refreshes the list. getView looks up each recipient's phone in the staff table
 * to show a name, an icon that opens a personal card, and a department and job line. It then maps
 * the numeric status to a label, a color and whether the send-SMS control is shown.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.data.enterprise.notice.ENoticeStatusBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseNoticeDetailAdapter extends BaseAdapter {

	private Context context;
	public List<ENoticeStatusBean> data;
	/**
	 * Only the row currently being bound in getView; it is overwritten on every call.
	 */
	private ENoticeStatusBean bean;
	private int msgId;
	
	public EnterpriseNoticeDetailAdapter(Context c,int msgId) {
		this.context = c;
		this.msgId = msgId;
		data = new ArrayList<ENoticeStatusBean>();
		update();
	}

	public void update(){
		hd.sendEmptyMessage(0);
	}
	
	/**
	 * Runs the query on the handler's looper thread. The organization id is read at each reload,
	 * unlike msgId, which is fixed at construction.
	 */
	private Handler hd = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				data = MyApp.db.findAllByWhere(ENoticeStatusBean.class,
						"textId="+msgId+" and orgId="+MyApp.myApp.getOrgid());
				notifyDataSetChanged();
				break;
			}
		}
	};
	
	@Override
	public int getCount() {
		return data == null?0:data.size();
	}

	@Override
	public Object getItem(int pos) {
		return data==null?null:data.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View v, ViewGroup arg2) {
		if(v == null){
			v = LayoutInflater.from(context).inflate(R.layout.item_enterprise_notice_detail, null);
		}
		// A fresh Panel is built on every call, so each bind repeats the view lookups even for
		// recycled views.
		Panel p = new Panel(v);
		int orgId = MyApp.myApp.getOrgid();
		bean = (ENoticeStatusBean) getItem(pos);
		
		// The recipient is matched to a staff entry by phone. When there is no match, the name,
		// icon, click handler and job line are cleared.
		p.name.setText("");
		p.job.setText("");
		p.icon.setIcon((Bitmap) null);
		p.icon.icon.setOnClickListener(null);
		final StaffInfoBean staff = StaffInforBeanDao.queryOneByPhone(bean.getToPhone(), orgId);
		if(staff!=null){
			
			String name = "" + staff.getName();
			final String staffName = name;
			final String staffPhone = staff.getPhone();
			final int staffUmid = staff.getUmid();
			p.name.setText(""+name);
			
			// A cached bitmap for the staff umid is used when there is one; otherwise the icon is
			// drawn from the name.
			Bitmap b = MyApp.myApp.iconLoader.getIcon(staffUmid);
			if(b != null)
				p.icon.setIcon(b);
			else
				p.icon.setIcon(name);
			
			p.icon.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent pcard = new Intent(context,Personal_Card.class);
					pcard.putExtra(Personal_Card.TARGET,"enterprise");
					pcard.putExtra("phone", staffPhone);
					
					pcard.putExtra("LXMultiCardPathName", "通知");
					MultiCardUtils.goCard(context, pcard, staffName, staffPhone, staffUmid);
				}
			});
			String groupName = "";
			String job = "";
			
			// Only the first matching group is used. A blank group name or job falls back to a
			// default label, and with no group the job line stays empty.
			List<GroupInfoBean> beans = MyApp.db.findAllByWhere(GroupInfoBean.class,
					"enterpriseId=="+orgId+" and no=='"+staff.getGroupNo()+"'");
			
			if(beans.size() > 0){
				GroupInfoBean group = beans.get(0);
				
				groupName = group.getName();
				if(StringToolKit.isBlank(groupName))	groupName = "未知部门";
				job = staff.getJob();
				if(StringToolKit.isBlank(job)) job = "成员";
				
				p.job.setText(groupName+" - "+job);
			}
		}
		
		// Codes 0, 1, 11 and 13 show the send-SMS control. Code 13 alone uses the red color. Codes
		// 2, 10 and 12 hide the control.
		switch (bean.getStatus()) {
		case 0:
			p.status.setText("已发送离线消息");
			p.resend.setText("发送短信");
			p.status.setTextColor(p.gColor);
			p.resend.setVisibility(View.VISIBLE);
			break;
		case 1:
		case 11:
			p.status.setText("已发送消息");
			p.resend.setText("发送短信");
			p.status.setTextColor(p.gColor);
			p.resend.setVisibility(View.VISIBLE);
			break;
		case 2:
			p.status.setText("已签阅");
			p.resend.setText("");
			p.status.setTextColor(p.gColor);
			p.resend.setVisibility(View.GONE);
			break;
		case 10:
			p.status.setText("发送中");
			p.status.setTextColor(p.gColor);
			p.resend.setText("");
			p.resend.setVisibility(View.GONE);
			break;
		case 12:
			p.status.setText("已发送短信");
			p.status.setTextColor(p.gColor);
			p.resend.setText("");
			p.resend.setVisibility(View.GONE);
			break;
		case 13:
			p.status.setText("发送失败");
			p.status.setTextColor(p.rColor);
			p.resend.setText("发送短信");
			p.resend.setVisibility(View.VISIBLE);
			break;
		}
		
		return v;
	}

	static class Panel extends BasePanel{

		IconPanel icon;
		TextView name;
		TextView job;
		TextView status;
		TextView resend;
		
		/**
		 * Shared by all rows: the green color for normal states and the red one for a failed send.
		 */
		public static int gColor = Color.parseColor("#6cba6c");
		public static int rColor = Color.parseColor("#ed7265");
		
		public Panel(View v) {
			super(v);
			init();
		}
		
		private void init(){
			this.icon = new IconPanel(mView);
			this.name = (TextView) load(R.id.contactName_contact);
			this.job = (TextView) load(R.id.contactNum_contact);
			this.status = (TextView) load(R.id.status);
			this.resend = (TextView) load(R.id.resend);
		}
	}
}
