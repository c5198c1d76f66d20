/*
 * Fills the download folder and the app's files folder, then opens FileExplorerNext in check-only
 * mode with filetag 0. It compares the listing before and after entering a subfolder. Names are
 * read from the ListView's adapter, so no layout pass is involved.
 */
package cn.beldano.um3.ui.message;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.message.FileBean;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.umlxe.R;

/** 我的文件 (the receive folder): its listing after a look into a subfolder. */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerNextTest {

	/**
	 * The names are sorted, so the comparison does not depend on the screen's order; a null
	 * adapter gives "[]".
	 */
	private static String names(ListView lv) {
		List<String> n = new ArrayList<String>();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++)
			n.add(((FileBean) a.getItem(i)).getFile_name());
		Collections.sort(n);
		return n.toString();
	}

	/** Back from a subfolder lists the root as it opened: app files shown, the voice folder hidden. */
	@Test
	public void backFromASubfolderListsTheRootAsOpened() throws Exception {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		// Points the static instance at this test's application before the screen is built.
		MyApp.myApp = app;
		// Environment then reports external storage as mounted to the code under test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File down = new File(FileUtils.getDownFilePathSdcard());
		new File(down, "voice").mkdirs();
		new File(down, "报价").mkdirs();
		new File(down, "报价/单.txt").createNewFile();
		new File(app.getFilesDir(), "合同.doc").createNewFile();
		Intent open = new Intent().putExtra("filetag", 0).putExtra("isonlycheck", true);
		FileExplorerNext files = Robolectric.buildActivity(FileExplorerNext.class, open).setup().get();
		ListView lv = (ListView) files.findViewById(R.id.listview);
		String root = names(lv);
		// The root shows the file from the app's files folder next to the subfolder, while the
		// voice folder and the file inside 报价 stay out.
		assertEquals("[合同.doc, 报价]", root);

		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if ("报价".equals(((FileBean) lv.getAdapter().getItem(i)).getFile_name()))
				lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
		assertEquals("[单.txt]", names(lv));
		files.onBackPressed();
		// Compared with the sorted names captured before entering the subfolder.
		assertEquals(root, names(lv));
	}
}
