/*
 * Checks Im's pinyin conversion and its keypad-digit matching of a Chinese name against digits
 * built from typed pinyin or characters.
 */
package cn.beldano.um3.toolKits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImTest {

	/** Search as SelectionAdapter does it: the typed text goes to keypad digits of its pinyin. */
	@Test
	public void keypadSearchFindsNamesByInitialsOrFullPinyin() {
		Im im = new Im();
		assertEquals("zhangsan", im.strToPinYin("张三"));
		// On a phone keypad, z is on key 9 and s on key 7.
		assertEquals("97", im.pinYinToNumber("zs"));
		assertTrue(im.isKeySimilar("张三", im.pinYinToNumber(im.strToPinYin("zs"))).result);
		// A single typed character also matches, through its full pinyin turned into digits.
		assertTrue(im.isKeySimilar("张三", im.pinYinToNumber(im.strToPinYin("张"))).result);
		// The other name's pinyin digits do not match those of "zs".
		assertFalse(im.isKeySimilar("李四", im.pinYinToNumber(im.strToPinYin("zs"))).result);
	}
}
