/*
 * Exercises the main screen across the pager pages: timing a contraction with the start/stop
 * button and its rating dialog, the graph's drawing and interval bars, the back key, the timer
 * thread's lifetime, list rows, statistics periods, the help text and the ad view's placement.
 * Each test fills the DataStore, starts the activity through AppTestBase, then checks what the
 * pages show, including drawn pixels and the canvas's rectangle history.
 */
package fi.ixrevel.contractiontracker_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.Spinner;
import com.google.android.gms.ads.AdView;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {
    @Test
    public void timingAContractionStoresItAndEveryScreenShowsIt() {
        start();
        Button button = startStopButton();
        assertEquals("Start", button.getText().toString());
        button.performClick();
        assertEquals("Stop", button.getText().toString());
        // The counter's digit images (time_0 is black) over ct_time_bg, centred in the graph.
        View graphView = graphLayout().getChildAt(0);
        Bitmap graph = Bitmap.createBitmap(graphView.getWidth(), graphView.getHeight(), Bitmap.Config.ARGB_8888);
        graphView.draw(new Canvas(graph));
        int centreX = graph.getWidth() / 2, centreY = (graph.getHeight() - 10) / 2;
        assertEquals(Color.BLACK, graph.getPixel(centreX, centreY));
        assertEquals(0xFFE0E0E0, graph.getPixel(centreX + 40, centreY));

        button.performClick();
        // Stopping leads to the rating dialog, so the looper is idled before the dialog is looked
        // up.
        idle();
        assertEquals("Start", button.getText().toString());
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        // OK stores the entry with the rating as text; with no time passed between the two clicks
        // the duration is 0 s, and every page shows the entry.
        dialog.findViewById(R.id.ct_dlg_button_ok).performClick();
        idle();

        assertFalse(dialog.isShowing());
        assertEquals(1, ds.getEntryCount());
        assertEquals("4", ds.getEntries().get(0).description);
        assertEquals(1, rowCount());
        assertTrue(row(0).contains("Duration: 0 s"));
        assertEquals("Average duration: 0 s", text(StatisticsView.class, R.id.averageDurationText));
    }

    @Test
    public void graphDrawsIntervalBarsForTheNewestTwelveEntries() {
        ds.populateTest();
        start();
        View graph = graphLayout().getChildAt(0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888));
        graph.draw(canvas);
        // Bars standing on the interval chart's base line, by their left edge; the oldest entry's
        // interval is 0, the next ones shrink from 22 to 5 minutes.
        float base = (graph.getHeight() - 13) / 2 * 2;
        TreeMap<Float, Float> bars = new TreeMap<>();
        ShadowCanvas drawn = shadowOf(canvas);
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent rect = drawn.getDrawnRect(i);
            // Keyed by left edge, so the map orders bars left to right and rectangles repeated at
            // one edge count once.
            if (rect.bottom == base) bars.put(rect.left, base - rect.top);
        }
        // Exactly twelve distinct bars; the leftmost is tallest and the rightmost shortest yet
        // above zero, so the oldest entry's 0 interval is not among them.
        assertEquals(12, bars.size());
        assertEquals(Collections.max(bars.values()), bars.firstEntry().getValue());
        assertEquals(Collections.min(bars.values()), bars.lastEntry().getValue());
        assertTrue(bars.lastEntry().getValue() > 0);
    }

    @Test
    public void backWhileTimingOpensTheSaveDialogAndWhenIdleCloses() {
        start();
        startStopButton().performClick();
        // Back while timing stops the timer and opens the save dialog, and the key is consumed, so
        // the activity keeps running.
        pressBack();
        assertTrue(latestDialog().isShowing());
        assertEquals("Start", startStopButton().getText().toString());
        assertFalse(activity.isFinishing());

        latestDialog().findViewById(R.id.ct_dlg_button_ok).performClick();
        // With the dialog closed and no timing, Back reaches default handling and finishes the
        // activity.
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingTheScreenWhileTimingStopsTheTimerThread() throws InterruptedException {
        start();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        startStopButton().performClick();
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeAll(before);
        // The thread sets before and after the click differ by exactly one new thread, the timer.
        assertEquals(1, timers.size());

        controller.pause().stop().destroy();
        Thread timer = timers.iterator().next();
        // Destroying the activity must end that thread; join waits at most two seconds.
        timer.join(2000);
        assertFalse(timer.isAlive());
    }

    @Test
    public void listShowsWaterBrokeFirstThenNewestEntriesOrNoData() {
        start();
        // An empty store still gives one row, the placeholder.
        assertEquals(1, rowCount());
        assertEquals("No contractions yet", row(0));

        ds.addEntry(new ListEntry(System.currentTimeMillis() - 30 * MINUTE, 41, 0, false, "2"));
        ds.addEntry(new ListEntry(System.currentTimeMillis() - 10 * MINUTE, 52, 0, false, "5"));
        ds.setWaterBroke(true);
        ds.setWaterBrokeDate(System.currentTimeMillis());
        ds.saveSession();

        // Saving while the activity runs refreshes the list: the water-broke row first, then
        // newest first; 20 minutes is (now − 10) − (now − 30).
        assertEquals(3, rowCount());
        assertTrue(row(0).startsWith("Water broke: "));
        assertTrue(row(1).contains("Duration: 52 s \nInterval: 20 min"));
        assertTrue(row(2).contains("Duration: 41 s \nInterval: 0 min"));
        ListAdapter adapter = page(ContractionListView.class).getListAdapter();
        // The image value is the drawable id as text, chosen by the rating "5".
        assertEquals(String.valueOf(R.drawable.stars_5), ((Map<?, ?>) adapter.getItem(1)).get("img"));
    }

    @Test
    public void statisticsAverageOverThePickedPeriod() {
        long now = System.currentTimeMillis();
        ds.addEntry(new ListEntry(now - 300 * MINUTE, 100, 0, false, "1"));
        ds.addEntry(new ListEntry(now - 50 * MINUTE, 40, 0, false, "1"));
        ds.addEntry(new ListEntry(now - 20 * MINUTE, 50, 0, false, "1"));
        ds.saveSession();
        start();

        // All time: (100 + 40 + 50) / 3 = 63.3, shown as 63 s; intervals 0, 250 and 30 give 280 /
        // 3 = 93.3, shown as 93 min.
        assertEquals("Average duration: 63 s", text(StatisticsView.class, R.id.averageDurationText));
        assertEquals("Average interval: 93 min", text(StatisticsView.class, R.id.averageIntervalText));

        ((Spinner) page(StatisticsView.class).getView().findViewById(R.id.timePeriodSpinner)).setSelection(1);
        idle();
        assertEquals("Average duration: 45 s", text(StatisticsView.class, R.id.averageDurationText));
        assertEquals("Average interval: 140 min", text(StatisticsView.class, R.id.averageIntervalText));
    }

    @Test
    public void helpShowsTheVersionFromTheManifest() {
        start();
        assertTrue(text(HelpView.class, R.id.helpViewText2).contains("Version: 1.0"));
    }

    @Test
    public void adPlaceholderIsUnderTheGraphOnlyWhenNotPremium() {
        start();
        // Without premium the ad view is the third child under the graph; after premium is saved
        // and the activity started again, only the graph and the button remain.
        assertTrue(graphLayout().getChildAt(2) instanceof AdView);
        controller.pause().stop().destroy();

        ds.setPremium(true);
        ds.saveSession();
        start();
        assertEquals(2, graphLayout().getChildCount());
    }
}
