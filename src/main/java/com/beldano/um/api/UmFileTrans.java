/*
 * Relays play-complete notices to eventHandler with itself as sender; with no handler set, they
 * are dropped.
 */
package com.beldano.um.api;

import cn.beldano.um2.toolKits.PlayCompleteListener;

public class UmFileTrans extends UmObject implements PlayCompleteListener
{

	public UmFileTrans$PlayCompleteEventHandler eventHandler;
	@Override
	public void onPlayComplete(String fileName)
	{
		if(eventHandler!=null)
		{
			eventHandler.onPlayComplete(this, fileName);
		}
	}

}
