/*
 * Builds a vCard 3.0 text from a StaffInfoBean and encodes it, or any other text, into a square QR
 * bitmap. The bean overload writes FN, TEL, ORG and EMAIL lines even when a field is null (as
 * empty values), then passes the text to the string overload. That overload encodes with UTF-8 and
 * a one-module quiet zone and paints each module black or white into an ARGB bitmap. Both return
 * null for a null bean, empty content or a failed encode.
 */
package cn.beldano.enterprise.toolkit.zxing;

import android.graphics.Bitmap;

import cn.beldano.um3.data.enterprise.StaffInfoBean;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * Makes the QR images the card and invite screens show: a vCard of a staff member, or any text
 * (a link). MipcaActivityCapture reads these back through ZXingCaputerResult.
 */
public class ZXingUtil {

	private static final int QR_SIZE = 400;

	public static Bitmap getCodeImageVCARD(StaffInfoBean bean) {
		if (bean == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("BEGIN:VCARD\n");
		sb.append("VERSION:3.0\n");
		sb.append("FN:").append(nvl(bean.getName())).append("\n");
		sb.append("TEL:").append(nvl(bean.getPhone())).append("\n");
		// Unlike the other fields, the work number line is left out entirely when there is none.
		if (bean.getTel() != null && bean.getTel().length() > 0) {
			sb.append("TEL;WORK:").append(bean.getTel()).append("\n");
		}
		sb.append("ORG:").append(nvl(bean.getScompany())).append("\n");
		sb.append("EMAIL:").append(nvl(bean.getEmail())).append("\n");
		sb.append("END:VCARD");
		return getCodeImageVCARD(sb.toString());
	}

	public static Bitmap getCodeImageVCARD(String content) {
		if (content == null || content.length() == 0) {
			return null;
		}
		try {
			Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
			// The sizes are read back from the matrix rather than assumed to be QR_SIZE.
			int w = matrix.getWidth();
			int h = matrix.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Row-major index: with w = 400, the module at x = 3, y = 2 lands at 2 * 400 +
					// 3 = 803.
					pixels[y * w + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
