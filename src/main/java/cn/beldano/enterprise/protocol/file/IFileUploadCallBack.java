/*
 * Receives an upload's progress: onStart before file info, onTrans with a percent per data chunk,
 * then onSuccess or onFail.
 */
package cn.beldano.enterprise.protocol.file;

import cn.beldano.enterprise.db.bean.FileTransBean;

public interface IFileUploadCallBack {

	public void onFail(FileTransBean item);
	
	public void onTrans(FileTransBean item,int percent);
	
	public void onSuccess(FileTransBean item);
	
	public void onStart(FileTransBean item);
	
	public void onConnectError(FileTransBean item);
	
	public void onConnect(FileTransBean item);
}
