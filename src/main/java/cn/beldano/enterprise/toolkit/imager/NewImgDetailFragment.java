/*
 * Shows one image attachment in a zoomable view. It prefers the full file, accepted only if its
 * MD5 matches the expected checksum, and otherwise a "min_" thumbnail, starting downloads through
 * MyApp.myApp.fileLoader for whatever is missing. While its view exists the fragment is registered
 * with TransFileEventHandler, and loader callbacks are matched by pack id: path plus md5 for the
 * full file, and thumbnail path plus md5 plus "_thumb" for the thumbnail. Matching callbacks
 * become messages to transferHandler, which updates the "view original" label and calls displayImg
 * again after a success. A tap closes the activity, and a long press offers saving to the gallery.
 */
package cn.beldano.enterprise.toolkit.imager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.beldano.enterprise.toolkit.FileTransThreadManager.Status;
import cn.beldano.enterprise.toolkit.FileTransThreadManager.ThreadBean;
import cn.beldano.enterprise.toolkit.imager.PopupImager.ItemData;
import cn.beldano.enterprise.toolkit.imager.photoview.PhotoViewAttacher;
import cn.beldano.enterprise.toolkit.imager.photoview.PhotoViewAttacher.OnPhotoTapListener;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.TransFile;
import cn.beldano.um3.toolKits.TransFileEventHandler;
import cn.beldano.um3.toolKits.TransFileEventHandler.EventHandler;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.umlxe.R;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class NewImgDetailFragment extends Fragment implements EventHandler{
	
	/**
	 * Argument bundle keys written by newInstance and read back in onCreate.
	 */
	private static final String ARG_FILENAME = "filename";
	private String mStrFileName;

	private static final String ARG_FILEPATH = "filepath";
	private static final String ARG_RESMD5 = "resmd5";
	private static final String ARG_FILESIZE = "filesize";
	private static final String ARG_ISLOCAL = "islocal";

	private String mStrFilePath;
	/**
	 * Stays empty for local items, since only onCreateView sets it and only when mIsLocal is
	 * false.
	 */
	private String mStrThumbFilePath = "";
	private String mStrResMd5;
	private Long mLFileSize = 0l;
	private boolean mIsLocal;

	private ImageView mImg;
	private ProgressBar mPrgLoading;
	private TextView mTextOriginal;

	private PhotoViewAttacher mAttacher;
	
	private PopupImager popupMenu;

    public static NewImgDetailFragment newInstance(String strFilePath,String strFileName,String strResMd5,Long lFileSize,Boolean isLocal) {
    	NewImgDetailFragment fragment = new NewImgDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILEPATH, strFilePath);
        args.putString(ARG_FILENAME, strFileName);
        args.putString(ARG_RESMD5, strResMd5);
        args.putLong(ARG_FILESIZE, lFileSize);
        args.putBoolean(ARG_ISLOCAL,isLocal);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	mStrFilePath = getArguments().getString(ARG_FILEPATH);
        	mStrFileName = getArguments().getString(ARG_FILENAME);
        	mStrResMd5 = getArguments().getString(ARG_RESMD5);
        	mLFileSize =  getArguments().getLong(ARG_FILESIZE, 0);
        	// Defaults to true when the key is absent, but newInstance always writes it.
        	mIsLocal = getArguments().getBoolean(ARG_ISLOCAL,true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_new_img_detail, container, false);
    	mImg = (ImageView) view.findViewById(R.id.img_fragment_new_img_detail);
    	mPrgLoading = (ProgressBar) view.findViewById(R.id.loading_progress_fragment_new_img_detail);
    	mTextOriginal = (TextView) view.findViewById(R.id.original_text_fragment_new_img_detail);

    	mTextOriginal.setText("查看原图("+
    			StringToolKit.parseBytesUnit(mLFileSize)+")");
		//设置查看原图
		mTextOriginal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					// Disabled so the download cannot be started twice. transferHandler turns it
					// back on after a failure, an incomplete file or a full-file success.
					mTextOriginal.setClickable(false);
					// The pack id mStrFilePath+mStrResMd5 is the same key that onTransData,
					// onSuccess, onFailed and onAborted compare against.
					MyApp.myApp.fileLoader.downloadFile(mStrFilePath+mStrResMd5, mStrFilePath, mStrResMd5, TransFileEventHandler.getInstance());
				}catch(Exception ex){
					ex.printStackTrace();
					mTextOriginal.setClickable(true);
				}
			}
		});

    	mAttacher = new PhotoViewAttacher(mImg);
    	mAttacher.setOnPhotoTapListener(new OnPhotoTapListener() {

			@Override
			public void onPhotoTap(View view, float x, float y) {
				getActivity().finish();
			}
		});
    	mAttacher.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				showPop(v);
				return true;
			}
		});
        // Keyed by toString(); onDestroyView removes the same key, so transfer callbacks reach
        // this fragment only while its view exists.
        TransFileEventHandler.getInstance().event.put(toString(), this);

		if(!mIsLocal){
			// The thumbnail is stored in the download directory under the file name with a "min_"
			// prefix.
			mStrThumbFilePath= FileUtils.getDownFilePath("min_" + mStrFileName);
		}
		displayImg();
        return view;
    }
    
    @Override
    public void onDestroyView() {
        TransFileEventHandler.getInstance().event.remove(toString());
        super.onDestroyView();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    /**
     * Hides the label first and shows it again only when the full file is not available, either
     * because it is still downloading or because it is missing or corrupt and the item is remote.
     */
    public void displayImg(){
    	mTextOriginal.setVisibility(View.GONE);
    	
    	String strTempFilePath = "";
    	boolean fileExist = false;
    	//先看线程池中是否有这个未完成的传输
    	ThreadBean bean = MyApp.myApp.fileLoader.getThread(mStrFilePath,mStrResMd5);
    	// While the full file is still transferring, the thumbnail is shown if present or else
    	// downloaded. The label then shows progress, and downloadFile is called again with the
    	// same pack id.
    	if(bean != null && bean.getStatus() == Status.Transferring){
    		mTextOriginal.setVisibility(View.VISIBLE);
			if(!mIsLocal){
				File file = new File(mStrThumbFilePath);
				if(file.exists() && file.isFile()){
					strTempFilePath = mStrThumbFilePath;
					fileExist = true;
				}else{//缩略图不存在，重新下载
					MyApp.myApp.fileLoader.downloadFile(mStrThumbFilePath+mStrResMd5+"_thumb", mStrThumbFilePath, mStrResMd5, TransFileEventHandler.getInstance());
				}
			}
    		// Progress label, for example "查看原图(42.50%)" if getDecimalForTwo returns a two-decimal
    		// percentage of transfered over total.
    		mTextOriginal.setText("查看原图("+FileUtils.getDecimalForTwo(bean.getTransfered(),bean.getTotal())+"%)");
            MyApp.myApp.fileLoader.downloadFile(mStrFilePath+mStrResMd5, mStrFilePath, mStrResMd5, TransFileEventHandler.getInstance());
    	}else{
        	File file = new File(mStrFilePath);
    		if (file.exists() && file.isFile()) {
    			String m5 = getFileMD5(file);
    			// toString(16) drops leading zeros, so a digest whose first hex digits are 0 comes
    			// back shorter. '0' is prepended up to 32 characters before comparing with the
    			// 32-character checksum.
    			while (m5.length() < 32) {
    				m5="0"+m5;
    			}
    			// A file whose checksum differs is deleted, so a remote item falls through to the
    			// thumbnail below, and the next successful download rewrites it.
    			if (!m5.equals(mStrResMd5)) {
    				file.delete();
    			}else{
    				strTempFilePath = mStrFilePath;
    				fileExist = true;
    			}
    		}
			// Only remote items fall back to a thumbnail. A local item with no valid file shows no
			// image and no label.
			if(!fileExist && !mIsLocal){
				mTextOriginal.setVisibility(View.VISIBLE);
				File file2 = new File(mStrThumbFilePath);
				if(file2.exists() && file2.isFile()){
					strTempFilePath = mStrThumbFilePath;
					fileExist= true;
				}else{
					MyApp.myApp.fileLoader.downloadFile(mStrThumbFilePath+mStrResMd5+"_thumb", mStrThumbFilePath, mStrResMd5, TransFileEventHandler.getInstance());
				}
				
			}
    	}
    	
    	// strTempFilePath is the full file or the thumbnail, whichever was found. The attacher is
    	// updated after the drawable changes.
    	if(fileExist){
			Bitmap bitmap = FileUtils.getImage(strTempFilePath);
	        
	        if(bitmap!=null){
	        	mImg.setImageBitmap(bitmap);
	        	mAttacher.update();
	        }
    	}
    }
    
    /**
     * Returns "" when the path is not a regular file and null when hashing throws. Otherwise it
     * returns the digest as lowercase hex without leading zeros, so a digest starting with byte
     * 0x0f yields 31 characters; both callers pad to 32.
     */
    public String getFileMD5(File file) {
        if (!file.isFile()){
              Logger.w(file.getAbsolutePath()+"is not a FILE");
              return "";
        }
        MessageDigest digest = null;
        FileInputStream in   = null;
        byte buffer[]        = new byte[1024];
        int len;
        try {
              digest = MessageDigest.getInstance("MD5");
              in     = new FileInputStream(file);
              // Reads in 1024-byte chunks, so large images are hashed without loading them whole.
              while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
              }
              in.close();
        } catch (Exception e) {
              e.printStackTrace();
              return null;
        }
        // Signum 1 makes the 16 digest bytes a non-negative number, so no minus sign appears in
        // the hex.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return bigInt.toString(16);
    }
    
    /**
     * Message codes: 1 is progress with the percent in obj, 2 is success with arg1 0 for the
     * original and 1 for the thumbnail, 3 is failure or abort, and 4 is a checksum mismatch.
     */
    Handler transferHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1:
				mTextOriginal.setText("查看原图("+msg.obj+"%)");
				break;
			case 2:
				// A thumbnail success does not re-enable the label, because the full download it
				// accompanies is still running.
				if(msg.arg1 == 0){//原图下载成功
	                mTextOriginal.setClickable(true);
				}
				UIToolKit.showToastShort(getActivity(), "下载成功");
				// Re-running displayImg shows whichever file has just arrived, the verified
				// original or the thumbnail.
				displayImg();
				break;
			case 3:
				mTextOriginal.setClickable(true);
				mTextOriginal.setText("查看原图("+
		    			StringToolKit.parseBytesUnit(mLFileSize)+")");
				UIToolKit.showToastShort(getActivity(), "下载失败");		
				break;
			case 4:
				mTextOriginal.setClickable(true);
				mTextOriginal.setText("查看原图("+
		    			StringToolKit.parseBytesUnit(mLFileSize)+")");
				UIToolKit.showToastShort(getActivity(), "文件下载不完整，请重新下载");		
				break;
			}
			
		}
	};
    
	@Override
	public void onStart(TransFile obj) {
		
	}

	@Override
	public void onTransData(long transfered, long total, TransFile obj) {
		// Only progress of the full file is reported; thumbnail progress is ignored.
		if(obj.getPackid().equals(mStrFilePath+mStrResMd5)){				
			Message msg = new Message();
			msg.what =1;
			msg.obj =FileUtils.getDecimalForTwo(transfered,total);
			transferHandler.sendMessage(msg);
		}
	}

	@Override
	public void onSuccess(TransFile obj) {
		if(obj.getPackid().equals(mStrFilePath+mStrResMd5)){
			Logger.i("ImageDetailFragment sucess:"+obj.getFilePath()+" md5:"+obj.getFileMD5Checksum());
			File f = new File(obj.getFilePath());
			// The finished file is hashed again and padded to 32 hex characters before it is
			// compared with the checksum the loader carries.
			String md5 = getFileMD5(f);
			while(md5!=null && md5.length()<32)
				md5="0"+md5;
			// A null hash means the file could not be read, and it is treated the same as a
			// mismatch: the label is reset and the file deleted.
			if(md5==null||!md5.equals(obj.getFileMD5Checksum())){//下载不完整
				transferHandler.sendEmptyMessage(4);
				f.delete();
			}else{
				// arg1: 0 为原图, 1 为缩略图
				transferHandler.obtainMessage(2, 0, 0).sendToTarget();
			}
		}else if(obj.getPackid().equals(mStrThumbFilePath+mStrResMd5+"_thumb") ){
			// The thumbnail is not checksum-checked and is shown as soon as it arrives.
			transferHandler.obtainMessage(2, 1, 0).sendToTarget();
		}
	}

	@Override
	public void onFailed(TransFile obj) {
		// Thumbnail failures send no message, so the label is left as it was.
		if(obj.getPackid().equals(mStrFilePath+mStrResMd5))
			transferHandler.sendEmptyMessage(3);
	}

	@Override
	public void onAborted(TransFile obj,String errorInfo) {
		if(obj.getPackid().equals(mStrFilePath+mStrResMd5))
			transferHandler.sendEmptyMessage(3);
	}
	
	/**本地相关操作弹出窗口*/
	private void showPop(View v){
		// Position 0 saves and position 1 cancels; onItemClick depends on this order.
		List<ItemData> data = new ArrayList<ItemData>();
		ItemData item1 = new ItemData("保存到本地相册");
		ItemData item2 = new ItemData("取消");
		data.add(item1);
		data.add(item2);
		//弹出窗口
		popupMenu = new PopupImager(getActivity(),data);
		//设置监听
		popupMenu.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				
				popupMenu.dismiss();
				switch(pos){
				case 0:
					try {
						// Saves from mStrFilePath even when only the thumbnail is on screen. If
						// that file does not exist, nothing is saved and no toast appears.
						File f = new File(mStrFilePath);
						if (f != null && f.isFile()) {
							// MediaStore.Images.Media.insertImage copies the file into the system
							// image store, using the file name as its title.
							MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), mStrFilePath, f.getName(), null);
							UIToolKit.showToastShort(getActivity(), "保存成功");
						}
					} catch (Exception e) {
						e.printStackTrace();
						UIToolKit.showToastShort(getActivity(), "保存失败");
					}
					break;
				case 1:
					break;
				}
			}
		});
		popupMenu.showAtLocation(v, Gravity.CENTER, 0, 0);
		
	}
}
