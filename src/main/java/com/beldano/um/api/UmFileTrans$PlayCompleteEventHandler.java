/*
 * Callback told which file finished playing, with the UmFileTrans reporting it.
 */
package com.beldano.um.api;

import java.io.Serializable;

public interface UmFileTrans$PlayCompleteEventHandler extends Serializable
{
	void onPlayComplete(UmFileTrans sender, String fileName);
}
