package cn.beldano.um3.ui.view;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * The avatar of one staff row in the organisation lists of the address book screens: the screen
 * puts the staff's icon in once it is cached, otherwise the row keeps its default picture.
 */
public class StaffAvatarHolder {

	public ImageView avatar;

	public StaffAvatarHolder(ImageView avatar) {
		this.avatar = avatar;
	}

	public void setAvatar(Bitmap bitmap) {
		avatar.setImageBitmap(bitmap);
	}
}
