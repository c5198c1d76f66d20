/*
 * Lists either possibly-known users (type 1) or nearby users (type 2), with the type and title
 * taken from the intent. For type 2, a location fix is started if none is running, and a
 * background loop posts a tick to hd every second until a new position is seen or the tick budget
 * runs out. sendResult submits the matching request, and the protocol callbacks post the returned
 * list to hd, which stores it in dlist. swipeType then builds the adapter, filtered by the
 * data_type chosen in the popup menu. The listener registrations are keyed by getMyName, added in
 * onCreate, dropped in onPause and restored in onResume.
 */
package cn.beldano.um3.ui.circle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.adapter.CircleLBSAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.MayKnowBean;
import cn.beldano.um3.data.circle.ShakeBean;
import cn.beldano.um3.protocol.circle.Protocol_CircleGetAllKindsUMuser;
import cn.beldano.um3.protocol.circle.Protocol_Shake;
import cn.beldano.um3.service.IconLoader;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.um3.ui.view.WaitDialog;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlx.utils.UserUtils;
import cn.beldano.umlxe.R;

import com.baidu.location.LocationClient;

import java.util.ArrayList;
import java.util.List;

public class Circle_LBS extends BaseActivity implements IconLoader.IconListener, Protocol_CircleGetAllKindsUMuser.EventHandler,
		Protocol_Shake.EventHandler {
	ListView list;
	/**
	 * Set from the intent in init; 1 and 2 send requests, and any other value sends nothing.
	 */
	int type = -1;
	boolean isRun = true;
	/**
	 * Counts ticks without a new position: ticks 1 to 51 raise it to 51, and tick 52 sees 51 > 50
	 * and ends the loop, roughly 52 seconds.
	 */
	long count = 0;
	TextView tips_null;

	List<Object> dlist;
	CircleLBSAdapter cla;
	PopupMenu menu;
	WaitDialog wd;
	Circle_LBS clbsAct;
	TitlePanel tp;

	private LocationClient mLocClient;

	/**
	 * Popup positions 0 and 1 select a sex filter; 2 shows the full list and is the default.
	 */
	int data_type = 2;

	Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dispatch is on arg1, not what: the load loop sets only what, so arg1 stays 0 and
			// case 0 runs. The callbacks set arg1 to 1 or 2, and icon refreshes set it to 3.
			switch (msg.arg1) {
			case 0:
				Logger.i("location hd load..." + count);
				boolean isnew = app.isMove();
				if (isnew) {
					// 定位监听监听到了新的信息
					Logger.v("get new local");
					// Ending the loop after the first new position means the location client is
					// stopped at most once from here.
					isRun = false;
					// Failures while stopping the client are ignored so the tick handling itself
					// cannot throw.
					try {
						if (mLocClient != null)
							mLocClient.stop();
					} catch (Exception e) {
					}

				} else {
					if (count > 50) {
						isRun = false;
					} else {
						count++;
					}
				}
				break;
			// Both result cases close the wait dialog; a null list leaves the current view
			// unchanged.
			case 1:
				wd.dismiss();
				if (msg.obj != null) {
					dlist = (List<Object>) msg.obj;
					swipeType();
				}
				break;
			case 2:
				wd.dismiss();
				if (msg.obj != null) {
					dlist = (List<Object>) msg.obj;
					swipeType();
				}
				break;
			case 3:
				if (cla != null)
					cla.notifyDataSetChanged();
				break;
			}
		}
	};

	Runnable load = new Runnable() {

		@Override
		public void run() {

			// Runs on a ThreadPool thread, and hd is created on the activity's thread, so all UI
			// work happens in the handler rather than here.
			while (isRun) {
				try {
					Message msg = hd.obtainMessage();
					msg.what = 0;
					msg.sendToTarget();
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.O("onCreate====================");
		wd = new WaitDialog(this);
		clbsAct = new Circle_LBS();
		app = MyApp.myApp;
		setContentView(R.layout.circle_lbs);
		init();
		// Registration depends on type, so it must follow init(), which reads type from the
		// intent.
		if (type == 2) {
			app.shake.ehMap.put(getMyName(), this);
		}
		if (type == 1) {
			app.CircleGetAllKindsUMuser.ehMap.put(getMyName(), this);
		}
		app.iconLoader.event.put(getMyName(), this);

	}

	private void init() {
		String title = getIntent().getStringExtra("title");
		type = getIntent().getIntExtra("type", -1);
		Logger.e(">>>>>>lbs get type=" + type);
		tp = new TitlePanel(this);
		tp.setTtile(title);
		tp.setRight(R.drawable.x_bg_btn_more);
		if (type == 1) {
			hide(tp.right);
		} else {
			show(tp.right);
		}
		tp.left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		tp.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.showAsDropDown(v);
			}
		});

		// The tick loop is started only when the client was not already running; otherwise isRun
		// stays true but no loop runs.
		if (type == 2) {
			mLocClient = app.getLocationClient();
			// Clears the movement flag that the tick handler polls, so only a change after this
			// point ends the loop.
			app.setMove(false);
			boolean isStarted = mLocClient.isStarted();
			if (!isStarted) {
				// 进行定位
				mLocClient.start();
				app.showLocationInvokeToast("获取附近的人");
				ThreadPool.runMethod(load);
			}
			wd.setTips("正在检索附近的人...");
		} else {
			wd.setTips("正在检索可能认识的人...");
		}

		list = (ListView) findViewById(R.id.list);
		list.setCacheColorHint(0);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unused")
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// Position arg2 indexes cla.list directly; its entries are ShakeBean for type 2
				// and MayKnowBean otherwise.
				if (cla != null && cla.list.size() > 0) {
					Logger.e(">>>>>>list put type=" + type);
					Intent card = new Intent(context, Personal_Card.class);
					card.putExtra(Personal_Card.TARGET, "lbs");
                    card.putExtra("type", type);
                    card.putExtra("LXMultiCardPathName", "圈子");
					if (type == 2) {
						ShakeBean sb = (ShakeBean) cla.list.get(arg2);
						card.putExtra("data", sb);
						String name = UserUtils.spliteNameForString(sb.getName());
						String accont = "";
						MultiCardUtils.goCard(context, card, name, accont, sb.getUmid());
					} else {
						MayKnowBean mkb = (MayKnowBean) cla.list.get(arg2);
						card.putExtra("data", mkb);
						String name = UserUtils.spliteNameForString(mkb.getName());
						String accont = "";
						try {
							// A non-numeric umid skips opening the card without any message.
							int umid = Integer.parseInt(mkb.getUmid());
							MultiCardUtils.goCard(context, card, name, accont, umid);
						} catch (NumberFormatException e) {
						}
					}
				}

			}
		});

		tips_null = (TextView) this.findViewById(R.id.tips_null);
		tips_null.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Replaces wd with a new dialog using a 15-unit timeout; onDestroy dismisses only
				// the dialog held at that time.
				wd = new WaitDialog(context);
				wd.setTimeoutValue(15);
				if (type == 2) {
					wd.setTips("重新检索附近的人...");
				} else {
					wd.setTips("重新检索可能认识的人...");
				}
				wd.setOnTimeOutListener(new WaitDialog.OnTimeOutListener() {

					@Override
					public void onTimeOut() {
						showNullTips();

					}
				});

				wd.show();

				list.setVisibility(View.VISIBLE);
				sendResult();

			}
		});

		// 只看女生
		PopupMenu.MenuBean m1 = new PopupMenu.MenuBean(
				R.drawable.pop_female, "只看女生");

		// 只看男生
		PopupMenu.MenuBean m2 = new PopupMenu.MenuBean(R.drawable.pop_male,
				"只看男生");

		// 查看全部
		PopupMenu.MenuBean m3 = new PopupMenu.MenuBean(
				R.drawable.pop_all, "查看全部");

		// 清除位置
		PopupMenu.MenuBean m4 = new PopupMenu.MenuBean(
				R.drawable.pop_clearlbs, "清除位置");

		List<PopupMenu.MenuBean> data = new ArrayList<PopupMenu.MenuBean>();
		data.add(m1);
		data.add(m2);
		data.add(m3);
		data.add(m4);

		AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				menu.dismiss();
				// Tracing checkSexArea for type 2: position 1 keeps entries whose sex is not "1",
				// and position 0 keeps those whose sex is "1".
				if (arg2 < 3) {
					data_type = arg2;
					swipeType();
				} else if (arg2 == 3) {
					if (UIToolKit.checkNet(context)) {
						app.shake.ClearLocationInfo();
						UIToolKit.showToastShort(context, "位置信息已隐藏");
					}
				}
			}
		};
		menu = new PopupMenu(context, data);
		menu.setOnItemClickListener(oicl);

		Logger.d(context, "type:" + type);
		Logger.d(context, "title:" + title);

		wd.setOnTimeOutListener(new WaitDialog.OnTimeOutListener() {

			@Override
			public void onTimeOut() {
				showNullTips();

			}
		});

		// The request is sent even without a network; only the wait dialog depends on checkNet.
		sendResult();
		if (UIToolKit.checkNet(context)) {
			wd.show();
		}
	}

	public void swipeType() {
		Logger.e("swipe sex type");
		if (dlist != null) {
			if (dlist.size() > 0) {
				list.setVisibility(View.VISIBLE);
				List<Object> dll;
				// Only the unfiltered view is persisted through UnityContactDAO; filtered views
				// are not stored.
				if (data_type == 2) {

					cla = new CircleLBSAdapter(context, type,
							dlist);

					// 将检索结果持久化
					UnityContactDAO unity = new UnityContactDAO(context);
					unity.insertMoreServerSource((dlist), type);
				} else {
					dll = checkSex();
					if (dll != null) {
						if (dll.size() > 0) {
							list.setVisibility(View.VISIBLE);
							cla = new CircleLBSAdapter(context, type,
									dll);
						} else {
							// An empty filter result leaves cla as it was, and that adapter is set
							// on the list below.
							showNullTips();
						}
					}
				}
				list.setAdapter(cla);
			} else {
				showNullTips();
			}
		}
	}

	public void showNullTips() {
		tips_null.setText("没有查询到数据，重试一下吧~");
		list.setVisibility(View.GONE);

	}

	public List<Object> checkSex() {
		List<Object> dll;
		// Type 1 returns dlist unchanged for every data_type; filtering applies only to type 2.
		switch (type) {

		case 1:
			if (data_type == 1) {
				dll = dlist;
			} else if (data_type == 0) {
				dll = dlist;

			} else {
				dll = dlist;
			}
			break;
		case 2:
			if (data_type == 1) {
				dll = checkSexArea(true);

			} else {
				dll = checkSexArea(false);

			}
			break;

		default:
			dll = dlist;
			break;
		}
		return dll;
	}

	/**
	 * true keeps entries whose sex is not "1", false keeps those whose sex is "1".
	 */
	public List<Object> checkSexArea(boolean fos) {
		List<Object> dd = new ArrayList<Object>();
		// Casts every entry to ShakeBean, so this is valid only for type 2 results.
		for (Object o : dlist) {
			ShakeBean sb = (ShakeBean) o;
			if ("1".equals(sb.getUser().getSex())) {
				if (!fos) {
					dd.add(o);
				}
			} else {
				if (fos) {

					dd.add(o);
				}
			}
		}
		return dd;
	}

	public void sendResult() {
		switch (type) {

		case 1:
			try {
				app.CircleGetAllKindsUMuser.RequestSubmit();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			break;
		case 2:
			// Uses the position the app currently holds, which may be from before the new fix
			// arrives.
			double longitude = app.getLontitude();
			double latitude = app.getLatitude();
			double altitude = app.getAltitude();
			app.shake.ShareRequestSubmit(longitude, latitude, altitude, 1);

			break;
		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		Logger.O("onResume====================");
		super.onResume();
		// clbsAct is non-null after onCreate, so the first onResume skips this step; it
		// re-registers only after an onPause.
		if (clbsAct == null) {
			clbsAct = this;
			app.iconLoader.event.put(getMyName(), this);
			if (type == 2) {
				app.shake.ehMap.put(getMyName(), this);
			}
			if (type == 1) {
				app.CircleGetAllKindsUMuser.ehMap.put(getMyName(), this);
			}
		}

	}

	@Override
	protected void onPause() {
		Logger.O("onPause====================");
		clbsAct = null;
		app.iconLoader.event.remove(getMyName());
		// Both protocol maps are cleared whatever the type, since removing an absent key does
		// nothing.
		app.shake.ehMap.remove(getMyName());
		app.CircleGetAllKindsUMuser.ehMap.remove(getMyName());

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Logger.O("onDestroy====================");
		super.onDestroy();
		app.iconLoader.event.remove(getMyName());

		// Ends the tick loop on its next check and stops the location client if it is running.
		isRun = false;
		if (mLocClient != null && mLocClient.isStarted()) {
			mLocClient.stop();
		}
		mLocClient = null;
		if (wd != null) {
			wd.dismiss();
		}
		wd = null;
	}

	@Override
	public void onGetAllKindsUMuserResponsed(List<Object> blist) {

		// Routes the list through hd so that dlist and the adapter are changed on the handler's
		// thread.
		Message msg = hd.obtainMessage();
		msg.arg1 = 1;
		msg.obj = blist;
		msg.sendToTarget();

	}

	@Override
	public void onShakeResponse(List<ShakeBean> data) {

		Logger.O("listsize;" + data.size());
		Message msg = hd.obtainMessage();
		msg.arg1 = 2;
		msg.obj = data;
		msg.sendToTarget();

	}

	@Override
	public void onUMIconSuccess(int umid) {
		Logger.i("get " + umid + " icon");
		// obtainMessage(3) sets only what, so arg1 is also set to 3 to reach the refresh case.
		Message refresh = hd.obtainMessage(3);
		refresh.arg1 = 3;
		refresh.sendToTarget();
	}
}
