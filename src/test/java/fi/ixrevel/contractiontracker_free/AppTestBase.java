/*
 * Shared helpers for Robolectric tests of the launcher activity. start() builds MainActivity and
 * takes it through setup, after which the page, row, text and menu helpers find fragments through
 * the support fragment manager and drive them with clicks, key events and dialog buttons. ds is
 * the running application cast to DataStore, so a test can fill the store before start() and read
 * it after a gesture. The gesture helpers idle the main looper before returning, so posted work
 * and dialog display finish before the test checks state.
 */
package fi.ixrevel.contractiontracker_free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Starts the launcher activity under Robolectric and reaches its screens as a person does. */
abstract class AppTestBase {
    /**
     * One minute in milliseconds, used to build start times and to divide them back into the
     * whole-minute intervals the store keeps.
     */
    static final long MINUTE = 60 * 1000;

    final DataStore ds = (DataStore) RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * Must run before any helper that reads activity; setup() takes the activity through create,
     * start and resume, so its pages are attached afterwards.
     */
    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends Fragment> T page(Class<T> type) {
        // Returns the first attached fragment of the requested type and fails the test when none
        // is attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    ViewGroup graphLayout() {
        return (ViewGroup) page(GraphView.class).getView();
    }

    Button startStopButton() {
        // Child 1 of the graph page's root is the start/stop button; the tests treat child 0 as
        // the drawing and child 2, when present, as the ad view.
        return (Button) graphLayout().getChildAt(1);
    }

    String row(int position) {
        ListAdapter adapter = page(ContractionListView.class).getListAdapter();
        // Each list item is a map: its "txt" key holds the row's text and its "img" key the rating
        // image id as a string.
        return (String) ((Map<?, ?>) adapter.getItem(position)).get("txt");
    }

    int rowCount() {
        return page(ContractionListView.class).getListAdapter().getCount();
    }

    String text(Class<? extends Fragment> type, int id) {
        return ((TextView) page(type).getView().findViewById(id)).getText().toString();
    }

    void pressBack() {
        // Only ACTION_DOWN is sent, which is enough to reach onKeyDown, where MainActivity offers
        // the key to the graph before default handling.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    void chooseFromOptionsMenu(String title) {
        // A fresh menu is filled through the same panel call the framework uses, then the first
        // item whose shown title matches exactly is selected, so titles follow the test's string
        // resources.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError(title + " is not in the options menu");
    }

    void chooseFromContextMenu(int position, String title) {
        ListView list = page(ContractionListView.class).getListView();
        // The position counts visible child views, which equals the adapter position only while
        // the list is scrolled to the top.
        list.getChildAt(position).performLongClick();
        idle();
        // The context menu appears as a framework AlertDialog, unlike the support AlertDialog that
        // pressPositive expects.
        android.app.AlertDialog menu = (android.app.AlertDialog) latestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError(title + " is not in the context menu");
    }

    /**
     * Only the newest dialog is returned, so a test that opens a picker from an editor must keep
     * its own reference to the editor first.
     */
    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The cast fails for any dialog that is not a support-library AlertDialog.
     */
    static void pressPositive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
