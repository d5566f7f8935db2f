/*
 * Checks DataStore on its own, with no activity: adding, deleting and saving entries, the derived
 * minute intervals, reset, the sample data, and getInstance. Persistence is proven with restart(),
 * a second DataStore built over the running application's base context, so a value counts as saved
 * only if the new instance reads it back.
 */
package fi.ixrevel.contractiontracker_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    private static final long MINUTE = 60 * 1000;
    private DataStore ds;

    @Before
    public void setUp() {
        ds = (DataStore) RuntimeEnvironment.getApplication();
    }

    /** A new DataStore over the same files, as after the app is started again. */
    private DataStore restart() {
        DataStore fresh = new DataStore();
        // attachBaseContext is protected, so reflection calls it to hand the new object the
        // running application's base context.
        ReflectionHelpers.callInstanceMethod(fresh, "attachBaseContext",
                ClassParameter.from(Context.class, ds.getBaseContext()));
        return fresh;
    }

    @Test
    public void getInstanceIsTheRunningApplication() {
        // getInstance returns the application object Robolectric created, not a new one.
        assertSame(ds, DataStore.getInstance());
    }

    @Test
    public void sessionLastsAcrossARestart() {
        ds.addEntry(new ListEntry(10 * MINUTE, 40, 0, false, "3"));
        ds.addEntry(new ListEntry(17 * MINUTE, 55, 0, false, "5"));
        ds.setWaterBroke(true);
        ds.setWaterBrokeDate(12345L);
        ds.setAcceptDisclaimerAlways(true);
        ds.setSavedSessionExists(true);
        ds.setPremium(true);
        ds.saveSession();

        DataStore after = restart();
        assertTrue(after.isPremium());
        assertTrue(after.waterBroke());
        assertEquals(12345L, after.waterBrokeDate());
        assertTrue(after.acceptDisclaimerAlways());
        assertTrue(after.savedSessionExists());
        Vector<ListEntry> entries = after.getEntries();
        assertEquals(2, entries.size());
        assertEquals(17 * MINUTE, entries.get(1).startTime);
        assertEquals(55, entries.get(1).duration);
        // The interval comes from start times, 17 − 10 = 7 minutes, not from the 0 passed in.
        assertEquals(7, entries.get(1).fromPreviousEntry);
        assertEquals("5", entries.get(1).description);
    }

    @Test
    public void addEntryKeepsTimeOrderAndRecomputesIntervals() {
        // The 99 intervals passed in are discarded; entries end up sorted by start time with
        // intervals recomputed.
        ds.addEntry(new ListEntry(20 * MINUTE, 30, 99, false, "1"));
        ds.addEntry(new ListEntry(5 * MINUTE, 30, 99, false, "1"));
        ds.addEntry(new ListEntry(12 * MINUTE + 59 * 1000, 30, 99, false, "1"));
        ds.saveSession();

        Vector<ListEntry> entries = ds.getEntries();
        assertEquals(5 * MINUTE, entries.get(0).startTime);
        assertEquals(0, entries.get(0).fromPreviousEntry);
        // 12 min 59 s after 5 min is 7 min 59 s, truncated to 7; 20 min is 7 min 1 s after that,
        // also 7.
        assertEquals(7, entries.get(1).fromPreviousEntry);
        assertEquals(20 * MINUTE, entries.get(2).startTime);
        assertEquals(7, entries.get(2).fromPreviousEntry);

        // Removing the middle entry makes the last interval span 5 to 20 minutes, 15.
        ds.deleteEntry(1);
        ds.saveSession();
        assertEquals(2, ds.getEntryCount());
        assertEquals(15, ds.getEntries().get(1).fromPreviousEntry);
    }

    @Test
    public void resetClearsTheSessionButKeepsDisclaimerAndPremium() {
        ds.populateTest();
        ds.setWaterBroke(true);
        ds.setWaterBrokeDate(1000L);
        ds.setAcceptDisclaimerAlways(true);
        ds.setSavedSessionExists(true);
        ds.setPremium(true);
        ds.saveSession();

        // No saveSession follows, so the restarted store seeing the cleared state shows that reset
        // stores it itself.
        ds.resetDataStore();

        DataStore after = restart();
        assertEquals(0, after.getEntryCount());
        assertFalse(after.waterBroke());
        assertEquals(0, after.waterBrokeDate());
        assertFalse(after.savedSessionExists());
        // Disclaimer acceptance and premium outlive the reset.
        assertTrue(after.acceptDisclaimerAlways());
        assertTrue(after.isPremium());
    }

    @Test
    public void populateTestFillsThirteenOrderedEntries() {
        // Saving before populateTest means the thirteen entries read after restart were stored by
        // populateTest itself.
        ds.saveSession();
        ds.populateTest();

        Vector<ListEntry> entries = restart().getEntries();
        assertEquals(13, entries.size());
        // Sample intervals run from 22 minutes at the second entry down to 5 at the last, whose
        // duration is 75 s.
        assertEquals(22, entries.get(1).fromPreviousEntry);
        assertEquals(5, entries.get(12).fromPreviousEntry);
        assertEquals(75, entries.get(12).duration);
    }
}
