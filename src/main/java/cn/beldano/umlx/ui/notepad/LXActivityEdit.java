package cn.beldano.umlx.ui.notepad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.notepad.NotePadBean;
import cn.beldano.umlx.protocol.notepad.LXProtocol_NotePadEdit;
import cn.beldano.umlxe.R;

/**
 * 云记事本编辑：LXActivityEdit_TYPE 1 a new note (may carry "content"), 2 the note given as "data".
 * The note is saved locally as not yet synced; the screen that started this one sends it
 * (synchLocalNotePad). The note comes back as "data" with result 0, or with result 1 when the user
 * deletes it.
 */
public class LXActivityEdit extends BaseActivity {

	public static final String TYPE = "LXActivityEdit_TYPE";
	public static final int TYPE_ADD = 1;
	public static final int TYPE_EDIT = 2;
	public static final int RESULT_SAVED = 0;
	public static final int RESULT_DELETE = 1;

	TitlePanel tp;
	Panel p;
	NotePadBean bean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout(R.layout.lx_activity_edit);
		tp = new TitlePanel(this);
		p = new Panel(this);
		tp.setTtile("云记事本");
		if (getIntent().getIntExtra(TYPE, TYPE_ADD) == TYPE_EDIT) {
			bean = (NotePadBean) getIntent().getSerializableExtra("data");
		}
		if (bean != null) {
			p.et_title.setText(bean.getTitle());
			p.et_content.setText(bean.getContent());
			p.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					back(RESULT_DELETE);
				}
			});
		} else {
			p.hide(p.delete);
			String content = getIntent().getStringExtra("content");
			if (content != null) {
				p.et_content.setText(content);
			}
		}
		tp.doRight(true);
		tp.setRightTitle("保存");
		tp.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	/** Empty content is refused; a blank title takes the first 12 characters of the content. */
	private void save() {
		String content = p.et_content.getText().toString();
		if (content.length() == 0) {
			UIToolKit.showToastShort(context, "内容不可为空");
			return;
		}
		String title = p.et_title.getText().toString();
		if (StringToolKit.isBlank(title)) {
			title = content.length() > 12 ? content.substring(0, 12) : content;
		}
		long now = System.currentTimeMillis();
		boolean isNew = bean == null;
		if (isNew) {
			bean = new NotePadBean();
			bean.setCreateDate(now);
			bean.setRemark("");
		}
		bean.setTitle(StringToolKit.replaceBr(title));
		bean.setContent(content);
		bean.setLastDate(now);
		// The sync sends type 0 as an add and type 1 as an edit of the server's copy.
		bean.setType(bean.getMsgId() > 0 ? LXProtocol_NotePadEdit.TYPE_EDIT : LXProtocol_NotePadEdit.TYPE_ADD);
		bean.setLocalStatus(false);
		if (isNew) {
			MyApp.db.save(bean);
		} else {
			MyApp.db.update(bean);
		}
		back(RESULT_SAVED);
	}

	private void back(int resultCode) {
		Intent data = new Intent();
		data.putExtra("data", bean);
		setResult(resultCode, data);
		finish();
	}

	public class Panel extends BasePanel {
		EditText et_title = loadEdit(R.id.title_edit_activity_edit);
		EditText et_content = loadEdit(R.id.content_edit_activity_edit);
		TextView delete = loadText(R.id.delete_text_activity_edit);

		public Panel(Activity act) {
			super(act);
		}
	}
}
