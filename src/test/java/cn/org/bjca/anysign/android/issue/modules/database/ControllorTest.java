/*
 * Checks Controllor's record store on a fresh Robolectric database: appending returns IDs counting
 * up from 1, lookup by an ID string returns the stored bytes or null, and delete by name reports
 * whether a record went away.
 */
package cn.org.bjca.anysign.android.issue.modules.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControllorTest {

	@Test
	public void recordsAreAppendedReadDeletedAndCounted() {
		Controllor controllor = Controllor.getInstance(RuntimeEnvironment.getApplication());

		// IDs 1 and 2 follow from the store being empty when the test starts.
		assertEquals(1, controllor.appendRecord("first", new byte[] { 1, 2 }));
		assertEquals(2, controllor.appendRecord("second", new byte[] { 3 }));
		assertArrayEquals(new byte[] { 3 }, controllor.getRecord("2"));
		assertNull(controllor.getRecord("9"));

		assertTrue(controllor.deleteRecord("first"));
		// A second delete of the same name, and a null name, both find nothing; a null filter then
		// counts the one record left.
		assertFalse(controllor.deleteRecord("first"));
		assertFalse(controllor.deleteRecord(null));
		assertEquals(1, controllor.getRecordCount(null, null));
	}
}
