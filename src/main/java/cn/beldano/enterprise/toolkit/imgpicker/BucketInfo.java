/*
 * Holds one picture album: its name, its pictures in the order they were added, and a count that
 * ImageManager raises with each picture it adds.
 */
package cn.beldano.enterprise.toolkit.imgpicker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One album of the phone's pictures. */
public class BucketInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList = new ArrayList<ImageItem>();
}
