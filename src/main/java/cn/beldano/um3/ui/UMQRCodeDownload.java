/*
 * Invite screen: shows the app's website as an underlined, coloured link that opens in a browser.
 * One button shares the invite text through the system share chooser, and the other opens
 * InviteActivity. The left title button acts like Back.
 */
package cn.beldano.um3.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

public class UMQRCodeDownload extends BaseActivity {

	private TitlePanel tp;
	private TextView tv_url;
	private ImageView im_invite,im_msg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_download);
		
		im_invite = (ImageView)findViewById(R.id.btn_invite);
		im_msg = (ImageView)findViewById(R.id.btn_invite_friends);
		tv_url = (TextView)findViewById(R.id.qrcode_url);
		
		tp = new TitlePanel(this);
		tp.setTtile("推荐好友下载");
		tp.doLeft(true);
		
		// Taken from the website string resource and wrapped in HTML so fromHtml renders it
		// coloured and underlined.
		final String url = context.getResources().getString(R.string.website);
		Spanned temp = Html.fromHtml("<font color='#5d6e80'><u>"+url+"</u></font>");
		tv_url.setText(temp);
		
		tv_url.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url0 = url;
				if (!url.startsWith("http")) {
					url0 = "http://" + url;
				}
				Uri uri = Uri.parse(url0);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			}
		});
		
		im_invite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in =new Intent(Intent.ACTION_SEND);
                in.setType("text/plain");
                in.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_sms));
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The share sheet is titled with this activity's title, and the text comes from
                // the invite_sms string resource.
                startActivity(Intent.createChooser(in, getTitle()));
			}
		});
		im_msg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, InviteActivity.class);
				startActivity(intent);
			}
		});
		tp.left.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				 onBackPressed();  
			}			
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
	
		super.onPause();
	}

}
