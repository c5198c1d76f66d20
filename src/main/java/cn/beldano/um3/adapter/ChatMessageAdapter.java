/*
 * Turns the rows of a conversation cursor into chat bubbles. getItem reads the row at a position
 * into a new MessageDetail. label picks the text to show from the type range, and isOutgoing picks
 * the outgoing or incoming layout. getView adds the time and, for outgoing rows, a failed, sending
 * or sent status. Every getItem call repositions the shared cursor, so the cursor has to stay open
 * while the list is shown.
 */
package cn.beldano.um3.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import cn.beldano.um3.data.MessageDetail;
import cn.beldano.um3.data.MessageDetailDBAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.MessageItemListener;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlxe.R;

/**
 * The rows of one conversation, read from a cursor of MessageDetailDBAdapter.queryDataByUmid.
 * Texts below type 2000 are outgoing when the type is even; files, pictures and voices are
 * outgoing in the save states -1 (failed), 1 (sending) and 2 (sent). A failed outgoing text offers
 * resend (sendListener) and resend as SMS (smsListener).
 */
public class ChatMessageAdapter extends BaseAdapter {

	private final Context context;
	private final Cursor cursor;
	private final String number;
	private final int umid;
	private final String name;
	private final MessageItemListener sendListener;
	private final MessageItemListener smsListener;
	private final LayoutInflater inflater;
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	public ChatMessageAdapter(Context context, Cursor cursor, String number, int umid, String name,
			MessageItemListener sendListener, MessageItemListener smsListener) {
		this.context = context;
		this.cursor = cursor;
		this.number = number;
		this.umid = umid;
		this.name = name;
		this.sendListener = sendListener;
		this.smsListener = smsListener;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null cursor gives an empty list.
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public MessageDetail getItem(int position) {
		// Returns null when the position is outside the cursor's rows.
		if (cursor == null || !cursor.moveToPosition(position))
			return null;
		// Each call builds a new object, so every getView re-reads its row from the cursor.
		MessageDetail m = new MessageDetail();
		m.setNumber(cursor.getString(cursor.getColumnIndex(MessageDetailDBAdapter.PHONE)));
		m.setType(cursor.getInt(cursor.getColumnIndex(MessageDetailDBAdapter.TYPE)));
		m.setDate(cursor.getLong(cursor.getColumnIndex(MessageDetailDBAdapter.DATE)));
		m.setContent(cursor.getString(cursor.getColumnIndex(MessageDetailDBAdapter.CONTENT)));
		m.setSavestate(cursor.getInt(cursor.getColumnIndex(MessageDetailDBAdapter.STATUS)));
		m.setRemark(cursor.getString(cursor.getColumnIndex(MessageDetailDBAdapter.REMARK)));
		m.setLocalPath(cursor.getString(cursor.getColumnIndex(MessageDetailDBAdapter.LOCALPATH)));
		m.setUmid(cursor.getString(cursor.getColumnIndex(MessageDetailDBAdapter.UMID)));
		m.setMsgid(cursor.getString(cursor.getColumnIndex(MessageDetailDBAdapter.MSGID)));
		return m;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** The text a row shows: the message itself, or a label for cards, pictures, files and voices. */
	private String label(MessageDetail m) {
		int type = m.type();
		String content = m.content() == null ? "" : m.content();
		if (type < 2000)
			return content;
		// Types 2000 to 2999 are cards; the text before the first colon is the name, so "A:123"
		// gives "A的名片".
		if (type < 3000)
			return content.split(":")[0] + "的名片";
		if (type < 4000)
			return "[图片]";
		// Types 4000 to 4999 are files, labelled with the remark's text before its first colon; a
		// null remark leaves only the label.
		if (type < 5000) {
			String[] parts = m.getRemark() == null ? new String[0] : m.getRemark().split(":");
			return "[文件]" + (parts.length > 0 ? parts[0] : "");
		}
		// Types 5000 to 5999 are voices; 6000 and above fall through to the location label.
		if (type < 6000)
			return "[语音]";
		return "[位置]";
	}

	private boolean isOutgoing(MessageDetail m) {
		// For texts the parity of the type decides: 4 is outgoing and 3 is incoming.
		if (m.type() < 2000)
			return m.type() % 2 == 0;
		// Other kinds ignore the type; any save state other than -1, 1 or 2 counts as incoming.
		int state = m.getSavestate();
		return state == -1 || state == 1 || state == 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MessageDetail m = getItem(position);
		boolean out = isOutgoing(m);
		// convertView is never reused; each call inflates the layout that matches the direction.
		View v = inflater.inflate(out ? R.layout.messagedetailitemto_multicard
				: R.layout.messagedetailitemfrom, null);
		TextView content = (TextView) v.findViewById(out ? R.id.content_messageDetail_to
				: R.id.content_messageDetail_from);
		// Only texts go through appendExpression; other kinds show their label as it is.
		content.setText(m.type() < 2000 ? MyApp.myApp.appendExpression(label(m)) : label(m));
		// The day part is left empty when it is 今天, which gives a leading space before the time,
		// as in " 14:05".
		String day = StringToolKit.getDayStyle(m.date());
		((TextView) v.findViewById(R.id.chat_time)).setText(("今天".equals(day) ? "" : day) + " "
				+ timeFormat.format(new Date(m.date())));
		if (out) {
			ImageView status = (ImageView) v.findViewById(R.id.status_messageDetail_to);
			View resendBar = v.findViewById(R.id.resendLL_messageDetail_to);
			// The bar starts hidden; only a failed outgoing text shows it.
			resendBar.setVisibility(View.GONE);
			// Text type 4 counts as failed. Other kinds fail on save state -1, or when upfileOk
			// maps their content to -1.
			boolean failed = m.type() == 4 || (m.type() >= 2000 && (m.getSavestate() == -1
					|| Integer.valueOf(-1).equals(MyApp.myApp.upfileOk.get(m.content()))));
			if (failed) {
				status.setImageResource(R.drawable.message_failed);
				((TextView) v.findViewById(R.id.prompt_messageDetail_to)).setText(R.string.send_message_failed);
				// Failed files, pictures and voices get only the failed icon and prompt, with no
				// resend buttons.
				if (m.type() < 2000) {
					resendBar.setVisibility(View.VISIBLE);
					// The final m is captured, so each button acts on the message of its own row.
					v.findViewById(R.id.resend_messageDetail_to).setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							if (sendListener != null)
								sendListener.onMessageItem(m);
						}
					});
					v.findViewById(R.id.resendSMS_messageDetail_to).setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							if (smsListener != null)
								smsListener.onMessageItem(m);
						}
					});
				}
			} else if (m.type() == 6 || m.getSavestate() == 1) {
				// Text type 6 or save state 1 shows as sending; anything else that has not failed
				// shows as sent.
				status.setImageResource(R.drawable.message_sending);
			} else {
				status.setImageResource(R.drawable.message_ok);
			}
		}
		return v;
	}
}
