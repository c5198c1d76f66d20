/*
 * A serializable record for one picture, passed between the album and grid screens in intent
 * extras, with a pick flag the grid toggles.
 */
package cn.beldano.enterprise.toolkit.imgpicker;

import java.io.Serializable;

public class ImageItem implements Serializable {
	
	private static final long serialVersionUID = -3613750090880810573L;
	
	public String path;
	public String thumbnailPath;// 缩略图的存路径
	public String bucketName;// 图片分组名
	public boolean selected = false;
}
