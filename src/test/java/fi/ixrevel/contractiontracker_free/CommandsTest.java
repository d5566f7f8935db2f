/*
 * Drives the user-facing commands end to end. Entries are put into the DataStore and saved before
 * start(); each test then reaches a command through the context menu, an options menu or the
 * statistics send button, answers its dialogs and checks both the stored session and what the list
 * and statistics pages show. Start times come from at(), which pins them to one fixed local day,
 * so the interval arithmetic is exact.
 */
package fi.ixrevel.contractiontracker_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.SeekBar;
import java.util.Calendar;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The commands that the menus, the context menu and the send button reach. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest extends AppTestBase {
    /**
     * T0 is 10:00 on that fixed day; other times are whole-minute offsets from it.
     */
    static final long T0 = at(10, 0);

    static long at(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so any two results differ by whole minutes.
        cal.clear();
        cal.set(2026, Calendar.JUNE, 1, hour, minute);
        return cal.getTimeInMillis();
    }

    void addEntries(long... startTimes) {
        for (long time : startTimes) {
            // Durations grow with the count, 30, 31, 32 and so on, and every entry has rating "2";
            // saving after each add matches a person adding entries one at a time.
            ds.addEntry(new ListEntry(time, 30 + ds.getEntryCount(), 0, false, "2"));
            ds.saveSession();
        }
    }

    /**
     * Position 1 is the list page and 2 the statistics page, as ordered by MainActivity's adapter.
     */
    void showPage(int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        idle();
    }

    @Test
    public void deleteRowsWithAndWithoutTheWaterBrokeRow() {
        addEntries(T0, T0 + 10 * MINUTE, T0 + 25 * MINUTE);
        ds.setWaterBroke(true);
        ds.setWaterBrokeDate(T0);
        ds.saveSession();
        start();

        // With the water-broke row on top and the newest entries next, position 2 is the T0+10
        // entry; removing it leaves T0+25, whose interval from T0 becomes 25 minutes, and four
        // rows shrink to three.
        chooseFromContextMenu(2, "Delete");
        pressPositive(latestDialog());
        Vector<ListEntry> entries = ds.getEntries();
        assertEquals(2, entries.size());
        assertEquals(T0 + 25 * MINUTE, entries.get(1).startTime);
        assertEquals(25, entries.get(1).fromPreviousEntry);
        assertEquals(3, rowCount());

        // Position 0 is now the water-broke row; deleting it clears the flag and leaves both
        // entries.
        chooseFromContextMenu(0, "Delete");
        pressPositive(latestDialog());
        assertFalse(ds.waterBroke());
        assertEquals(2, ds.getEntryCount());

        // Without that row, position 0 is the newest entry, T0+25, so only T0 remains.
        chooseFromContextMenu(0, "Delete");
        pressPositive(latestDialog());
        assertEquals(1, ds.getEntryCount());
        assertEquals(T0, ds.getEntries().get(0).startTime);
        assertEquals(1, rowCount());
    }

    @Test
    public void modifyARowMovesItToItsTimeOrder() {
        addEntries(T0, at(11, 0), at(12, 0));
        start();

        // Position 0 is the newest entry, 12:00; moving it to 9:30 makes it sort first, so the
        // 10:00 entry's interval becomes 30 minutes and it shows as the last list row.
        chooseFromContextMenu(0, "Modify");
        Dialog editor = latestDialog();
        ((SeekBar) editor.findViewById(R.id.seekBarDurationContractionDialogFragment)).setProgress(70);
        ((RatingBar) editor.findViewById(R.id.ratingBarContractionDialogFragment)).setRating(3);
        // Tapping the time label opens a time picker over the editor, which is why the editor
        // reference was taken first.
        editor.findViewById(R.id.timeLabelContractionDialogFragment).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) latestDialog();
        timePicker.updateTime(9, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker's OK is pressed before the editor's, so the editor holds the new time when it
        // saves.
        pressPositive(editor);

        Vector<ListEntry> entries = ds.getEntries();
        assertEquals(3, entries.size());
        assertEquals(at(9, 30), entries.get(0).startTime);
        assertEquals(70, entries.get(0).duration);
        assertEquals("3", entries.get(0).description);
        assertEquals(30, entries.get(1).fromPreviousEntry);
        assertEquals(at(11, 0), entries.get(2).startTime);
        assertTrue(row(2).contains("Duration: 70 s"));
    }

    @Test
    public void modifyTheWaterBrokeRowChangesOnlyItsDate() {
        addEntries(T0);
        ds.setWaterBroke(true);
        ds.setWaterBrokeDate(T0);
        ds.saveSession();
        start();

        // For the water-broke row the editor hides the duration bar and only the date can change.
        chooseFromContextMenu(0, "Modify");
        Dialog editor = latestDialog();
        assertEquals(View.GONE, editor.findViewById(R.id.seekBarDurationContractionDialogFragment).getVisibility());
        editor.findViewById(R.id.dateLabelContractionDialogFragment).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) latestDialog();
        datePicker.updateDate(2026, Calendar.MAY, 30);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pressPositive(editor);

        // Two days earlier keeps the 10:00 time, so the stored date moves back by exactly 2 × 24 ×
        // 60 minutes.
        assertEquals(T0 - 2 * 24 * 60 * MINUTE, ds.waterBrokeDate());
        assertEquals(1, ds.getEntryCount());
        assertEquals(T0, ds.getEntries().get(0).startTime);
    }

    @Test
    public void addAnEntryByHandFromTheListMenu() {
        addEntries(T0);
        start();
        showPage(1);

        chooseFromOptionsMenu("Add");
        Dialog editor = latestDialog();
        ((SeekBar) editor.findViewById(R.id.seekBarDurationContractionDialogFragment)).setProgress(45);
        ((RatingBar) editor.findViewById(R.id.ratingBarContractionDialogFragment)).setRating(5);
        pressPositive(editor);

        assertEquals(2, ds.getEntryCount());
        ListEntry added = ds.getEntries().get(1);
        assertEquals(45, added.duration);
        assertEquals("5", added.description);
        // The test does not set the added entry's start time, so its interval is checked by
        // recomputing whole minutes from T0 instead of against a fixed number.
        assertEquals((added.startTime - T0) / MINUTE, added.fromPreviousEntry);
        assertEquals(2, rowCount());
    }

    @Test
    public void sendSharesTheStatisticsAsText() {
        // Times are placed relative to the real clock so both entries fall inside the statistics
        // period.
        long now = System.currentTimeMillis();
        ds.addEntry(new ListEntry(now - 30 * MINUTE, 40, 0, false, "1"));
        ds.addEntry(new ListEntry(now - 10 * MINUTE, 60, 0, false, "1"));
        ds.saveSession();
        start();
        showPage(2);

        page(StatisticsView.class).getView().findViewById(R.id.sendButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Only the on-screen start time after its first twelve characters must match the start of
        // the shared text.
        assertTrue(text, text.startsWith("Start time: " + text(StatisticsView.class, R.id.startTimeText).substring(12)));
        // The interval average counts the first entry's 0: (0 + 20) / 2 = 10 min; the duration
        // average is (40 + 60) / 2 = 50 s; the water-broke value is blank because the flag is
        // unset.
        assertTrue(text, text.contains("Water broke:  - \nAll time:\nAverage duration: 50 s\nAverage interval: 10 min\n"));
    }

    @Test
    public void waterBrokeFromTheGraphMenuIsSavedAndShown() {
        start();
        long before = System.currentTimeMillis();
        chooseFromOptionsMenu("Water broke");

        assertTrue(ds.waterBroke());
        // The command stamps the current time, so only a lower bound can be checked.
        assertTrue(ds.waterBrokeDate() >= before);
        assertTrue(row(0).startsWith("Water broke: "));
        assertFalse(text(StatisticsView.class, R.id.waterBrokeText).endsWith(" - "));
    }

    @Test
    public void clearSessionAfterConfirmationEmptiesEveryScreen() {
        ds.populateTest();
        ds.setWaterBroke(true);
        ds.saveSession();
        start();

        chooseFromOptionsMenu("Clear session");
        // Nothing is cleared until the confirmation is answered; the sample data's thirteen
        // entries are still stored.
        assertEquals(13, ds.getEntryCount());
        pressPositive(latestDialog());

        assertEquals(0, ds.getEntryCount());
        assertFalse(ds.waterBroke());
        // An empty store shows one placeholder row and blank averages.
        assertEquals("No contractions yet", row(0));
        assertEquals("Average duration:  - ", text(StatisticsView.class, R.id.averageDurationText));
    }
}
