/*
 * Renders a list of circle request and notification messages, each a CircleApply, as list rows in
 * one of five layouts picked from the message's circlemsgtype. getView runs two switches on that
 * type: the first inflates the layout and tags the row, the second binds data through a small
 * panel class and attaches click handlers. The handlers either open circle or personal-card
 * screens or send an accept/reject reply through MyApp.myApp.applyaddesincircle. Before
 * navigating, they store the row index in Message_Request.selecPos_circleRequest. Before replying,
 * they set this adapter's currentPos and isAgree fields so code outside the adapter can read them.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleApply;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleDB;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.data.circle.SteerMemberBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.circle.Circle_Apply;
import cn.beldano.um3.ui.circle.Circle_Board_New;
import cn.beldano.um3.ui.message.Message_Request;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.CircleRequestPanel;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CircleRequestAdapter extends BaseAdapter {
	/**
	 * Held by reference, not copied. getView and getItemViewType cast each element to CircleApply,
	 * so any other element type throws ClassCastException.
	 */
	public List<Object> requestList;
	/**
	 * Written only by the accept and reject button handlers, just before a reply is sent. It holds
	 * the position of the row that was answered.
	 */
	public int currentPos;
	/**
	 * Set to true by the accept handlers and false by the reject handlers, at the same moment as
	 * currentPos.
	 */
	public boolean isAgree;
	/**
	 * Every row kind formats CircleApply.getMsgdate() with this 24-hour pattern.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	Context context;

	public CircleRequestAdapter(Context context, List<Object> list) {
		this.requestList = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return requestList.size();
	}

	@Override
	public Object getItem(int position) {
		return requestList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		CircleApply ca = (CircleApply) getItem(position);
		if(ca == null)
			return -1;
		switch(ca.getCirclemsgtype()){
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;
		}
		return -1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	    final int pos = position;
		// The item is dereferenced on the logging line below, so a null item throws there, before
		// the later null checks are reached.
		final CircleApply ca = (CircleApply) requestList.get(position);
		int type = getItemViewType(position);
		Logger.log("getview type:"+type+"ca.getCirclemsgtype:"+ca.getCirclemsgtype());
		// Known types always get a fresh layout inflated with no parent, and the passed-in
		// convertView is not reused. Types 3 and 4 share one layout but carry different tags. For
		// type -1 neither switch matches, and the incoming convertView is returned unchanged.
		switch (type) {
		case 0:
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_circle_apply, null);
			convertView.setTag(0);
			break;
		case 1:
			convertView = LayoutInflater.from(context).inflate(
					R.layout.circle_request_item, null);
			convertView.setTag(1);
			break;
		case 2:
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_steermember_admin, null);
			convertView.setTag(2);
			break;
		case 3:
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_steermember_reponse, null);
			convertView.setTag(3);
			break;
		case 4:
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_steermember_reponse, null);
			convertView.setTag(4);
			break;
		}
		
		switch (type) {
		case 0:
			final CA_Add cad = new CA_Add(convertView);
			cad.initView();
			// The message date is treated as epoch milliseconds by new Date(long).
			String time = sdf.format(new Date(ca.getMsgdate()));
			cad.datetime.setText(time);
			cad.icon.setText(StringToolKit.getCircleTypeName(ca.getCircletype()));
			// Looks the circle up in the local database on each click, opening and closing
			// CircleDB around the query. A msgtype of 1 opens Circle_Apply and any other value
			// opens Circle_Board_New. If the circle is not stored locally, only a toast is shown.
			cad.icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int cid = ca.getApplycircleid();
					CircleDB circledb = new CircleDB(context);
					circledb.open();
					CircleBean cb = circledb.queryOneCircleByCircleId(cid);
					circledb.close();
					if(cb!=null){
						Message_Request.selecPos_circleRequest = pos;
						if(ca.getMsgtype() == 1){
							Intent next = new Intent(context, Circle_Apply.class);
							next.putExtra("circleBean", cb);
							context.startActivity(next);
						}else{
							Intent next = new Intent(context, Circle_Board_New.class);
							next.putExtra("circleBean", cb);
							context.startActivity(next);
						}
					}else{
						UIToolKit.showToastShort(context, "本地数据为空");
					}
				}
			});
			cad.name.setText(ca.getCircleName());
			cad.content.setText(ca.getApplytxt());
			break;

		// Join-request row: shows the applicant's name, id, sex and request text.
		case 1:
			final CircleRequestPanel crp = new CircleRequestPanel(convertView);
			crp.init();
			String crpTime = sdf.format(new Date(ca.getMsgdate()));
			if(crpTime !=null){
				crp.setTime(crpTime);
			}
			crp.setCicle(ca.getCircleName(), String.valueOf(ca.getApplycircleid()));
			// The name-based icon is set first, then replaced by the cached bitmap for applyumid
			// when iconLoader has one. When getIcon returns null, the name-based icon stays.
			crp.setIcon(ca.getName());
			Bitmap bm = MyApp.myApp.iconLoader.getIcon(ca.getApplyumid());
			if(bm != null){
				crp.setIcon(bm);
			}
			// Opens the applicant's personal card. MultiCardUtils.goCard receives the prepared
			// Intent together with name, number and umid.
			crp.icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Message_Request.selecPos_circleRequest = pos;
					Intent pcard = new Intent(context,
							Personal_Card.class);
					pcard.putExtra(Personal_Card.TARGET, "circleboardnew");
					pcard.putExtra("name", ca.getName());
					pcard.putExtra("umid", ca.getApplyumid());
					pcard.putExtra("LXMultiCardPathName", "圈子");
					MultiCardUtils.goCard(context, pcard, ca.getName(), ca.getNumber(), ca.getApplyumid());
				}
			});
			crp.setName(ca.getName());
			crp.setId(""+ca.getApplyumid());
			crp.setSex(sex(ca.getSex()));
			crp.setCity("验证消息:" + ca.getApplytxt());
			// msgtype 2 shows status 8 with the reply buttons. 0 shows status 1 and 1 shows status
			// 2, both without buttons. Any other msgtype sets neither status nor buttons.
			if (ca.getMsgtype() == 2) {
				crp.setStatus(8);
				crp.setButton(true);
				crp.btn_yes.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A reply is sent only when connNotificationState equals 2. In every other
						// state a no-network toast appears and nothing changes.
						if(MyApp.myApp.connNotificationState!=2)
						{
							UIToolKit.showToastShort(context, context.getString(R.string.no_net_contect));
						}
						else
						{
							// The position and choice are recorded before the request goes out, so
							// whatever reads currentPos/isAgree sees this row. The fourth argument
							// is 0 for accept and 1 for reject, with first argument 2 and an empty
							// text.
							currentPos = pos;
							isAgree = true;
							MyApp.myApp.applyaddesincircle.ApplyAddedInCircle(
									2, ca.getApplycircleid(), "", 0, ca.getApplyumid());
							// Both buttons are hidden right after sending, so a second tap on this
							// row cannot send a second reply.
							crp.btn_yes.setVisibility(View.INVISIBLE);
							crp.btn_no.setVisibility(View.INVISIBLE);
							System.out.println("Applycircleid"
									+ ca.getApplycircleid());
						}
					}
				});
				crp.btn_no.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(MyApp.myApp.connNotificationState!=2)
						{
							UIToolKit.showToastShort(context, context.getString(R.string.no_net_contect));
						}
						else
						{
							currentPos = pos;
							isAgree = false;
							// Same call as the accept handler, except the fourth argument is 1 to
							// reject.
							MyApp.myApp.applyaddesincircle.ApplyAddedInCircle(
									2, ca.getApplycircleid(), "", 1, ca.getApplyumid());
							crp.btn_yes.setVisibility(View.INVISIBLE);
							crp.btn_no.setVisibility(View.INVISIBLE);
							System.out.println("Applycircleid"
									+ ca.getApplycircleid());
						}
					}
				});
			} else {
				if (ca.getMsgtype() == 0) {
					crp.setStatus(1);
					crp.setButton(false);
				} else if (ca.getMsgtype() == 1) {
					crp.setStatus(2);
					crp.setButton(false);
				}
			}
			break;
		case 2:
			// Recommendation row seen by an admin. The request text is parsed into the recommended
			// person's details.
			SteerMemberBean smb = null;
			if(ca!=null){
				try {
					// An empty text skips parsing, and any parse exception is swallowed. In both
					// cases smb stays null, and the recommended person's phone, name, icon and
					// click handler are never filled in.
					if (ca.getApplytxt().length() > 0) {
						smb = new SteerMemberBean().parse(ca.getApplytxt());
					}
				} catch (Exception e) {
				}
			}
			Logger.log("ca.getMsgtype():"+ca.getMsgtype());
			final CA_SteerAdmin stadmin = new CA_SteerAdmin(convertView);
			stadmin.initView();
			if(smb!=null){
				final String rec_name = smb.getName();
				// A recommended person with umid 0 has no account id, so the card additionally
				// receives their phone number and company.
				final int umid = smb.getUmid();
				final String number = smb.getPhone();
				final String company = smb.getCompany();
				stadmin.setUMid("手机:" + smb.getPhone());
				stadmin.setName(smb.getName());
				stadmin.icon.setIcon(smb.getName());
				Bitmap sabm = MyApp.myApp.iconLoader.getIcon(smb.getUmid());
				if(sabm != null){
					stadmin.icon.setIcon(sabm);
				}
				stadmin.icon.icon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Message_Request.selecPos_circleRequest = pos;
						Intent pcard = new Intent(context,
								Personal_Card.class);
						pcard.putExtra(Personal_Card.TARGET, "circleboardnew");
						pcard.putExtra("name", rec_name);
						pcard.putExtra("umid", umid);
						if(umid == 0){
							pcard.putExtra("number", number);
							pcard.putExtra("company", company);
						}
						pcard.putExtra("LXMultiCardPathName", "圈子");
						MultiCardUtils.goCard(context, pcard, rec_name, number, umid);
					}
				});
			}
			stadmin.circle.setText(Html.fromHtml("<u>"
					+ ca.getCircleName() + "</u>"));
			String adminTime = sdf.format(new Date(ca.getMsgdate()));
			if(adminTime !=null ){
				stadmin.setDateTime(adminTime);
			}
			// msgtype 0 or 1 means the request was already answered: the buttons are hidden and
			// setStatus shows 已加入 for 0 or 已拒绝 for 1. For example, msgtype 1 hides both buttons
			// and shows 已拒绝. A msgtype of 2 or more keeps the buttons.
			if(ca.getMsgtype()<2){
				stadmin.btn_yes.setVisibility(View.GONE);
				stadmin.btn_no.setVisibility(View.GONE);
				stadmin.setStatus(ca.getMsgtype());
			}
			stadmin.who.setText(Html.fromHtml("<u>"+ca.getName()+"</u>"));
			// Looks up the recommender as a member of this circle by applyumid and circle id. If
			// that member is not stored locally, a toast asks the user to open the circle first.
			stadmin.who.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CircleMemberDB cmdb = new CircleMemberDB(context);
					cmdb.open();
					CircleMember cm = cmdb.queryCircleMemberByUmid(ca.getApplyumid(), ca.getApplycircleid());
					cmdb.close();
					if(cm != null){
						Message_Request.selecPos_circleRequest = pos;
						Intent info = new Intent(context, Personal_Card.class);
						info.putExtra("data", cm);
						info.putExtra(Personal_Card.TARGET, "CircleMemberView");
						info.putExtra("LXMultiCardPathName",
								"圈子");
						MultiCardUtils.goCard(context, info, cm.getName(), cm.getNumber(), cm.getUserumid());
					}else{
						UIToolKit.showToastShort(context, "请点击此圈子，查看推荐人是否存在后重试");
					}
				}
			});
			// Unlike the other circle links, a click here always opens Circle_Board_New. A circle
			// that is not found locally does nothing.
			stadmin.circle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int cid = ca.getApplycircleid();
					CircleDB circledb = new CircleDB(context);
					circledb.open();
					CircleBean cb = circledb.queryOneCircleByCircleId(cid);
					circledb.close();
					if(cb!=null){
						Message_Request.selecPos_circleRequest = pos;
						Intent next = new Intent(context, Circle_Board_New.class);
						next.putExtra("circleBean", cb);
						context.startActivity(next);
					}
				}
			});
			// Sends the reply with first argument 6 and the original request text. Unlike the
			// join-request buttons, no connection-state check comes first.
			stadmin.btn_yes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					currentPos = pos;
					isAgree = true;
					stadmin.btn_no.setVisibility(View.GONE);
					stadmin.btn_yes.setVisibility(View.GONE);
					MyApp.myApp.applyaddesincircle.ApplyAddedInCircle(6,
							ca.getApplycircleid(), ca.getApplytxt(), 0, ca.getApplyumid());
				}
			});
			stadmin.btn_no.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					currentPos = pos;
					isAgree = false;
					stadmin.btn_no.setVisibility(View.GONE);
					stadmin.btn_yes.setVisibility(View.GONE);
					MyApp.myApp.applyaddesincircle.ApplyAddedInCircle(6,
							ca.getApplycircleid(), ca.getApplytxt(), 1, ca.getApplyumid());
				}
			});
			break;
		case 3:
			Logger.log("ca.getname:" + ca.getName() + "content:"
					+ ca.getApplytxt());
			// Recommendation verification row. Parsing follows the same swallow-on-failure rule as
			// the admin row above.
			SteerMemberBean steerSmb = null;
			if(ca != null){
				try {
					if (ca.getApplytxt().length() > 0) {
						steerSmb = new SteerMemberBean().parse(ca.getApplytxt());
					}
				} catch (Exception e) {
				}
			}
			final CA_Steer steer = new CA_Steer(convertView);
			steer.initView();
			steer.setTitle("推荐验证消息");
			steer.setContent(ca.getName());
			if(steerSmb!=null){
				// The quote marks and name are built with append so the underlined Spanned from
				// Html.fromHtml keeps its formatting inside the plain quotes.
				steer.sname.setText("  \"");
				steer.sname.append(Html.fromHtml("<u>" + steerSmb.getName()
						+ "</u>"));
				steer.sname.append("\"");
			}
			steer.icon.setText(StringToolKit.getCircleTypeName(ca.getCircletype()));
			steer.setName(ca.getCircleName());
			String steerTime = sdf.format(new Date(ca.getMsgdate()));
			if(steerTime!=null){
				steer.setDateTime(steerTime);
			}
			steer.icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int cid = ca.getApplycircleid();
					CircleDB circledb = new CircleDB(context);
					circledb.open();
					CircleBean cb = circledb.queryOneCircleByCircleId(cid);
					circledb.close();
					if(cb!=null){
						Message_Request.selecPos_circleRequest = pos;
						// Chooses the screen by msgtype exactly as the type 0 row does, but a
						// circle that is not stored locally gets no toast.
						if(ca.getMsgtype() == 1){
							Intent next = new Intent(context, Circle_Apply.class);
							next.putExtra("circleBean", cb);
							context.startActivity(next);
						}else{
							Intent next = new Intent(context, Circle_Board_New.class);
							next.putExtra("circleBean", cb);
							context.startActivity(next);
						}
					}
				}
			});
			if(steerSmb!=null){
				final String rec_name = steerSmb.getName();
				final int umid = steerSmb.getUmid();
				final String number = steerSmb.getPhone();
				final String company = steerSmb.getCompany();
				// The recommended person's name opens their card. For umid 0, phone and company
				// are passed, as in the admin row.
				steer.sname.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Message_Request.selecPos_circleRequest = pos;
						Intent pcard = new Intent(context,
								Personal_Card.class);
						pcard.putExtra(Personal_Card.TARGET, "circleboardnew");
						pcard.putExtra("name", rec_name);
						pcard.putExtra("umid", umid);
						if(umid == 0){
							pcard.putExtra("number", number);
							pcard.putExtra("company", company);
						}
						pcard.putExtra("LXMultiCardPathName", "圈子");
						MultiCardUtils.goCard(context, pcard, rec_name, number, umid);
					}
				});
			}
			break;
		case 4:
			// The parsed bean is not kept. This block only prints a stack trace on failure and
			// never stops the row from being bound.
			try {
			    if(ca != null){
					if (ca.getApplytxt().length() > 0) {
						new SteerMemberBean().parse(ca.getApplytxt());
					}
			    }
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			final CA_Steer notifySteer = new CA_Steer(convertView);
			notifySteer.initView();
			// msgState 1 and 7 each get their own title. Any other state leaves the layout's
			// default title text.
			if(ca.getMsgState() ==1){
				notifySteer.setTitle("圈子通知消息");
			}else if(ca.getMsgState() ==7){
				notifySteer.setTitle("群组通知消息");
			}
			// A notification has no recommended person, so the message text goes into content and
			// sname is hidden.
			notifySteer.setContent(ca.getApplytxt());
			notifySteer.sname.setVisibility(View.GONE);
			
			notifySteer.icon.setText(StringToolKit.getCircleTypeName(ca.getCircletype()));
			notifySteer.setName(ca.getCircleName());
			String notifyTime = sdf.format(new Date(ca.getMsgdate()));
			if(notifyTime != null){
				notifySteer.setDateTime(notifyTime);
			}
			notifySteer.icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A notification whose text contains 解散 (disband) ignores clicks entirely.
					// Otherwise the circle screen opens with the stored circle if it is found
					// locally. If it is not found, Circle_Apply receives only the circle id plus
					// tag 1.
					if(!ca.getApplytxt().contains("解散")){
						int cid = ca.getApplycircleid();
						CircleDB circledb = new CircleDB(context);
						circledb.open();
						CircleBean cb = circledb.queryOneCircleByCircleId(cid);
						circledb.close();
						// Unlike the other circle links, the selected position is stored even when
						// the circle is not in the local database.
						Message_Request.selecPos_circleRequest = pos;
						if(cb != null){
							Logger.log("==================cb!=null");
							Intent next = new Intent(context, Circle_Apply.class);
							next.putExtra("circleBean", cb);
							context.startActivity(next);
						}else{
							Intent next = new Intent(context , Circle_Apply.class);
							next.putExtra("circleid", ca.getApplycircleid());
							next.putExtra("tag", 1);
							Logger.log("circle:"+ca.getApplycircleid());
							context.startActivity(next);
						}
					}
				}
			});
			break;
		}
		return convertView;
	}
	
	/**
	 * Returns true only for the exact string "0". Null or any other value gives false, and
	 * CircleRequestPanel.setSex takes that boolean.
	 */
	public boolean sex(String sex) {
		boolean tag = false;
		if(sex!=null){
			if (sex.equals("0"))
				tag = true;
		}
		return tag;
	}

	/**
	 * Holds the views of item_circle_apply. initView must run before any field or setter is used,
	 * or the fields are still null.
	 */
	public class CA_Add extends BasePanel {
		public TextView name;
		public TextView icon;
		public TextView datetime;
		public TextView content;

		public CA_Add(View v) {
			super(v);
		}

		public void initView() {
			datetime = (TextView) load(R.id.chat_time);
			icon = (TextView) load(R.id.icon);
			name = (TextView) load(R.id.name);
			content = (TextView) load(R.id.content);
		}

		public void setDateTime(String text) {
			text(datetime, text);
		}
		
		public void setIcon(String text) {
			text(icon, text);
		}

		public void setName(String text) {
			text(name, text);
		}

		public void setContent(String text) {
			text(content, text);
		}
	}

	/**
	 * Holds the views shared by the type 3 and type 4 rows, both inflated from
	 * item_steermember_reponse.
	 */
	public class CA_Steer extends BasePanel {
		public TextView icon;
		public TextView datetime;
		public TextView name;
		public TextView content;
		public TextView sname;
		public TextView p_title;

		public CA_Steer(View v) {
			super(v);
		}

		public void initView() {
			datetime = (TextView) load(R.id.chat_time);
			icon = (TextView) load(R.id.icon);
			name = (TextView) load(R.id.name);
			content = (TextView) load(R.id.content);
			sname = (TextView) load(R.id.sname);
		}
		
		/**
		 * The title view is looked up on each call rather than in initView. The text is written
		 * only when the layout contains top_title.
		 */
		public void setTitle(String text) {
			p_title = (TextView) load(R.id.top_title);
			if(p_title!=null){
				text(p_title, text);
			}
		}
		
		public void setDateTime(String text) {
			text(datetime, text);
		}

		public void setSname(String text) {
			text(sname, text);
		}

		public void setIcon(String text) {
			text(icon, text);
		}

		public void setName(String text) {
			text(name, text);
		}

		public void setContent(String text) {
			// Logs whether the content view was found before writing to it.
			Logger.log("content isnull:"+(content==null));
			text(content, text);
		}
	}

	/**
	 * Holds the views of item_steermember_admin. The icon is an IconPanel built over the whole row
	 * view, and its inner icon view receives the card click handler.
	 */
	public class CA_SteerAdmin extends BasePanel {
		public IconPanel icon;
		public TextView name;
		public TextView sex;
		public TextView datetime;
		public TextView who;
		public TextView circle;
		public TextView umid;
		public TextView status;
		public Button btn_yes;
		public Button btn_no;

		public CA_SteerAdmin(View v) {
			super(v);
		}

		public void initView() {
			icon = new IconPanel(mView);
			name = (TextView) load(R.id.name);
			sex = (TextView) load(R.id.sex);
			datetime = (TextView) load(R.id.chat_time);
			who = (TextView) load(R.id.who);
			circle = (TextView) load(R.id.circle);
			umid = (TextView) load(R.id.umid);
			status = (TextView) load(R.id.status);
			btn_yes = (Button) load(R.id.btn_yes);
			btn_no = (Button) load(R.id.btn_no);
		}

		public void setDateTime(String text) {
			text(datetime, text);
		}

		public void setSex(boolean flag) {
			// true selects the boy background and false the girl background, matching the meaning
			// of sex() above.
			sex.setBackgroundResource(flag ? R.drawable.bg_personnalinfor_top_photo_boy
					: R.drawable.bg_personnalinfor_top_photo_girl);
		}

		public void setWho(String text) {
			text(who, text);
		}

		public void setName(String text) {
			text(this.name, text);
		}

		public void setCircle(String text) {
			text(this.circle, text);
		}

		public void setUMid(String text) {
			text(umid, text);
		}

		/**
		 * 0:已加入 1:已拒绝
		 * 
		 * @param status
		 */
		public void setStatus(int status) {
			// The status view is always made visible, even for a code outside 0 and 1, which
			// leaves it showing an empty string.
			this.status.setVisibility(View.VISIBLE);
			String statusStr = "";
			switch (status) {
			case 0:
				statusStr = "已加入";
				break;
			case 1:
				statusStr = "已拒绝";
				break;
			}
			this.status.setText(statusStr);
		}
	}
}
