/*
 * Checks the Log wrapper: init sets an application tag under which lines go with a [tag] prefix, a
 * filter level drops lower levels, and formatting falls back when the arguments do not fit. Tag
 * and level are static, so tearDown resets them.
 */
package com.velrelia.android.message;

import static com.velrelia.android.message.AndroidHost.logged;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
	private static final String APP_TAG = "Unity Demo/1.0";

	@After
	public void tearDown() {
		Log.setApplicationTag(null);
		Log.setFilterLevel(Log.ALL);
	}

	@Test
	public void initTagsEachLineWithLabelAndVersion() {
		Log.init(RuntimeEnvironment.getApplication(), true);
		Log.v("Net", "ok");
		Log.d(null, "plain");
		Log.i(APP_TAG, "own");
		// A null tag, or the app tag itself, gets no prefix, and nothing goes out under the
		// caller's tag.
		assertEquals(List.of("[Net]ok", "plain", "own"), logged(APP_TAG));
		assertEquals(0, logged("Net").size());
	}

	@Test
	public void filterLevelDropsWhatIsBelowIt() {
		// Initialised with false, even errors are dropped until a level is set.
		Log.init(RuntimeEnvironment.getApplication(), false);
		Log.e("T", "silenced");
		Log.e("T", "%s", "silenced");
		assertEquals(0, logged(APP_TAG).size());

		Log.setFilterLevel(Log.WARN);
		Log.d("T", "d");
		Log.i("T", "%s", "i");
		Log.w("T", "w");
		Log.e("T", "%s", "e");
		assertEquals(List.of("[T]w", "[T]e"), logged(APP_TAG));
	}

	@Test
	public void formatFallsBackToTheFormatAndItsArguments() {
		Log.d("T", "%d items", 3);
		// %d cannot take a string, so the format and its argument are joined as they are: "%d" and
		// "x" give "%dx".
		Log.d("T", "%d", "x");
		assertEquals(List.of("3 items", "%dx"), logged("T"));
	}
}
