/*
 * Lets the user enter a title, content, submitter and editor for a record and posts them to the
 * edit URL carried by the UMTaxBean extra. onCreate reads that bean and the Type extra, then
 * builds the title bar and Panel. After that, setAction wires the right-hand button and, in edit
 * mode, fills the fields and id from the "data" extra. A click validates the fields, builds the
 * form map and URL, shows a progress dialog and sends a POST. The listener registered in onResume
 * passes the reply to the handler, which closes the dialog and finishes the screen only on an "OK"
 * reply.
 */
package cn.beldano.business.tpl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.business.lytax.bean.UMTplPublish;
import cn.beldano.http.HTTPUtils;
import cn.beldano.http.WebPage;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;
import cn.beldano.umlxe.R;

import java.util.HashMap;

public class TplUploadPublishActivity extends BaseActivity {
	/**
	 * Intent extra key for the UMTaxBean; when it is absent, onCreate shows an error toast and
	 * closes the screen.
	 */
	public static final String Extra = "TplUploadPublishActivity";
	public static final String Type = "Type";
	public static final int TYPE_ADD = 0;
	public static final int TYPE_EDIT = 1;
	public static final int TYPE_DEL = 2;

	Panel panel;
	TitlePanel titlePanel;
	UMTaxBean tax = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tax = (UMTaxBean) getIntent().getSerializableExtra(Extra);
		// A missing Type extra yields -1, which matches neither add nor edit, so no id is sent, no
		// name default is applied and the URL carries type=-1.
		type = getIntent().getIntExtra(Type, -1);
		Logger.i("----UploadPublish----onCreate----------type:" + type
				+ " tax null:" + (tax == null));
		if (tax != null) {
			layout(R.layout.tpl_activity_upload_publish);
			titlePanel = new TitlePanel(this);
			panel = new Panel(this);
			setAction();
		} else {
			UIToolKit.showToastShort(context, "解析数据异常");
			finish();
		}
	}

	ProgressDialog dialog = null;
	/**
	 * id stays -1 until an edit-mode "data" extra supplies it; it is added to the URL and the map
	 * only in edit mode.
	 */
	int type = TYPE_ADD, id = -1;

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is set on every resume and removed in onDestroy, so replies reach this
		// screen only while it holds a registered listener.
		app.http.setListener(context, listener);
	}

	@Override
	protected void onDestroy() {
		app.http.removeListener(context);
		super.onDestroy();
	}

	/**
	 * 请求事件
	 */
	HTTPUtils.HTTPListener listener = new HTTPUtils.HTTPListener() {

		@Override
		public void onHttpListener(int flag, WebPage page) {
			switch (flag) {
			// Flag 0 matches the flag passed with the POST in the click handler; the body goes
			// through the handler so the UI work runs on the main thread.
			case 0:
				Logger.i("http:" + page.getHtml());
				handler.obtainMessage(0, page.getHtml()).sendToTarget();
				break;

			default:
				break;
			}
		}
	};

	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// The progress dialog is closed before any result is shown, whether the reply is a
			// success or a failure.
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			switch (msg.what) {

			case 0:
				String html = msg.obj.toString();
				// Only the exact body OK counts as success; any other reply leaves the screen open
				// with the typed values so the user can submit again.
				if ("OK".equals(html))
					UIToolKit.showToastShort(context, "编辑成功！");
				else {
					UIToolKit.showToastShort(context, "编辑失败！");
					return;
				}
				finish();
				break;

			default:
				break;
			}
		}
	};

	public void buildProcess(String text) {
		dialog = new ProgressDialog(context);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(text);
		dialog.show();
	}

	public void setAction() {
		titlePanel.setTtile(tax.getSCaption());
		titlePanel.setRightTitle("完成");
		titlePanel.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String title = panel.getTitle(), content = panel.getContent();
				if (StringToolKit.isBlank(title)) {
					UIToolKit.showToastShort(context, "标题不能为空！");
					return;
				} else if (StringToolKit.isBlank(content)) {
					UIToolKit.showToastShort(context, "内容不能为空！");
					return;
				}
				HashMap<String, String> map = panel.getParam();
				Logger.w("" + map);
				String url = tax.getEditurl();
				// Example: editurl a/b in edit mode with id 5 becomes a/b?id=5 and then
				// a/b?id=5&type=1; in add mode, a/b?x=1 becomes a/b?x=1&type=0.
				if (type == TYPE_EDIT) {
					if (url.contains("?"))
						url += "&id=" + id;
					else
						url += "?id=" + id;
				}
				url += (url.contains("?") ? "&" : "?") + "type=" + type;
				buildProcess("同步数据...");
				app.http.request(context, HTTPUtils.RequestType.HttpClientPost, url, map,
						0, "UTF-8");
			}
		});

		// Prefilling runs after the click listener is set; if the data extra is absent, the fields
		// stay empty and id stays -1.
		if (type == TYPE_EDIT) {
			UMTplPublish data = (UMTplPublish) getIntent().getSerializableExtra(
					"data");
			if (data != null) {
				id = data.getId();
				panel.setTitle(data.getTitle());
				panel.setContent(data.getContent());
				panel.setSubmiter(data.getSubmitter());
				panel.setEditor(data.getEditor());
			}
		}
	}

	public class Panel extends BasePanel {

		EditText et_title, et_content, et_submitter, et_editor;

		public Panel(Activity act) {
			super(act);
			et_title = loadEdit(R.id.et_title);
			et_content = loadEdit(R.id.et_content);
			et_submitter = loadEdit(R.id.et_submitter);
			et_editor = loadEdit(R.id.et_editor);
		}

		public HashMap<String, String> getParam() {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("title", getTitle() + "");
			map.put("content", getContent() + "");
			map.put("submitter", getSubmitter() + "");
			map.put("editor", getEditor() + "");
			// Edit mode sends the id and fills a blank editor with the local staff name; add mode
			// fills a blank submitter instead.
			if (type == TYPE_EDIT) {
				map.put("id", id + "");
				if (map.get("editor").length() == 0) {
					map.put("editor", getMyStaffName());
				}
			} else if (type == TYPE_ADD) {
				if (map.get("submitter").length() == 0) {
					map.put("submitter", getMyStaffName());
				}
			}
			return map;
		}

		public String getTitle() {
			return getText(et_title);
		}

		public String getContent() {
			String content = getText(et_content);
			// Only non-blank text is converted, so whitespace-only content stays blank and the
			// empty check in onClick still rejects it. Spaces become "&nbsp;" and newlines "<br>".
			if (StringToolKit.notBlank(content)) {
				content = content.replace(" ", "&nbsp;").replace("\n", "<br>");
			}
			return content;
		}

		public String getSubmitter() {
			String sub = getText(et_submitter);
			return sub;
		}

		public String getEditor() {
			String sub = getText(et_editor);
			return sub;
		}

		public void setTitle(String text) {
			text(et_title, text);
		}

		public void setSubmiter(String text) {
			text(et_submitter, text);
		}

		public void setEditor(String text) {
			text(et_editor, text);
		}

		public void setContent(String text) {
			text(et_content, text);
		}
	}

	/**
	 * 获取本机人员名称
	 */
	private String getMyStaffName() {
		// The name is looked up only when app.myName is null or empty, then stored there, so later
		// calls reuse the stored value.
		if (app.myName == null || app.myName.length() == 0)
			app.myName = ProjectPlanDataUtils.getMyName();
		return app.myName;
	}
}
