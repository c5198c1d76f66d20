package cn.beldano.business.lytax;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.business.lytax.protocol.Protocol_ManageModel;
import cn.beldano.um3.core.Core;
import cn.beldano.um3.protocol.Defines;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlxe.R;

/**
 * The views of ManageModelDetailActivity. Tapping the switch asks the server (0x84) to show or
 * hide the module; the reply reaches the activity as its ManageModelListener.
 */
public class ModelDetailPresenter extends BasePanel {
	TextView caption = loadText(R.id.caption);
	TextView title = loadText(R.id.title);
	TextView memo = loadText(R.id.memo);
	TextView state = loadText(R.id.state);
	CheckBox toggle = loadCheckBox(R.id.toggle);
	ImageView image = loadImage(R.id.image);

	public ModelDetailPresenter(final ManageModelDetailActivity act, final Protocol_ManageModel.ManageModelListener listener) {
		super(act);
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The switch shows the server's state: it changes only when the reply comes.
				boolean shown = act.taxBean.getLocalShowState() == 0;
				setChecked(shown);
				act.showProgress(shown ? "正在隐藏..." : "正在显示...");
				Protocol_ManageModel protocol = (Protocol_ManageModel) Core.getInstance().getProtocol(Defines.ManageModel);
				protocol.ManageModel(act.taxBean.getId(), !shown);
			}
		});
	}

	public void setCaption(String text) {
		text(caption, text);
	}

	public void setTitle(String text) {
		text(title, text);
	}

	public void setMemo(String text) {
		text(memo, text);
	}

	public void showOn() {
		text(state, "已显示");
	}

	public void showOff() {
		text(state, "已隐藏");
	}

	public void setChecked(boolean checked) {
		toggle.setChecked(checked);
	}

	public void setImage(byte[] img) {
		if (img != null && img.length > 0) {
			image.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
		}
	}
}
