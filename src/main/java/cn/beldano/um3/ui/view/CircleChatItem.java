package cn.beldano.um3.ui.view;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import cn.beldano.umlxe.R;

/**
 * A text row of a circle or meeting chat: side 1 is the user's own message (selfItem, with its
 * sending state and resend button), side 2 someone else's (otherItem, with the sender's name).
 */
public class CircleChatItem {

	public SelfItem selfItem;
	public OtherItem otherItem;

	public CircleChatItem(View v, int side) {
		if (side == 1) {
			selfItem = new SelfItem(v);
		} else {
			otherItem = new OtherItem(v);
		}
	}

	/** 0 sending, 1 sent, 2 failed (the resend button shows). */
	public void setStatus(int state) {
		selfItem.sending.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
		selfItem.btn_resend.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
	}

	public void setName(String name) {
		otherItem.name.setText(name);
	}

	public void setIcon(Bitmap bm) {
		otherItem.iconPanel.setIcon(bm);
	}

	public void setIcon(String name) {
		otherItem.iconPanel.setIcon(name);
	}

	public static class SelfItem {
		public IconPanel iconPanel;
		public TextView m_text;
		public View btn_resend;
		View sending;

		SelfItem(View v) {
			iconPanel = new IconPanel(v);
			m_text = (TextView) v.findViewById(R.id.chat_self_text);
			btn_resend = v.findViewById(R.id.chat_resend);
			sending = v.findViewById(R.id.chat_sending);
		}

		public void setIcon(String name) {
			iconPanel.setIcon(name);
		}
	}

	public static class OtherItem {
		public IconPanel iconPanel;
		public TextView o_text;
		public TextView name;

		OtherItem(View v) {
			iconPanel = new IconPanel(v);
			o_text = (TextView) v.findViewById(R.id.chat_other_text);
			name = (TextView) v.findViewById(R.id.chat_other_name);
		}
	}
}
