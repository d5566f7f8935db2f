/*
 * Shows the contraction history as a list and lets the user add, edit or delete rows.
 * updateListItems rebuilds the rows from the DataStore: the water-broke time comes first when it
 * is set, then every contraction newest first, or a single no-data row when there is nothing. A
 * long press on a row offers delete and modify, and the options menu offers add. Modify and add
 * open ContractionDialogFragment with the row position or -1, while delete asks for confirmation
 * and then maps the row back to a data-store index before saving the session.
 */
package fi.ixrevel.contractiontracker_free;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ContractionListView extends ListFragment implements SeekBar.OnSeekBarChangeListener {

    private static String TAG = ContractionListView.class.getSimpleName();

    public static int CONTRACTION_DIALOG_REQUEST_CODE = 1;

    /**
     * Rows currently shown, rebuilt from scratch by each updateListItems; deleteEntry uses its
     * size to map rows to data indices.
     */
    private Vector<ListElement> mListItems = new Vector<ListElement>();
    private DataStore dataStore;
    private DatePicker datePicker;
    private TimePicker timePicker;

    private TextView mSeekBarTextView;
    private SeekBar mSeekBar;
    private ListEntry mModifiedEntry = null;

    /**
     * Images for ratings 1 to 5 in order, so the index is the rating minus 1.
     */
    private int[] mStarImageResourceIds = {R.drawable.stars_1,
            R.drawable.stars_2,
            R.drawable.stars_3,
            R.drawable.stars_4,
            R.drawable.stars_5,
    };

    /**
     * Menu item ids: delete and modify for the context menu, and add for the options menu.
     */
    private static final int deleteCmd = Menu.FIRST;
    private static final int modifyCmd = Menu.FIRST + 1;
    private static final int addCmd = Menu.FIRST + 2;

    static ContractionListView newInstance() {
        Log.d(TAG, "newInstance");
        return new ContractionListView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application object is the DataStore that the dialog also uses.
        dataStore = (DataStore) getActivity().getApplicationContext();
        // Required so that onCreateOptionsMenu is called and the add item appears.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getListView().setCacheColorHint(Color.WHITE);
        getListView().setBackgroundColor(Color.WHITE);
        // Rows are separated by green dividers 5 pixels high.
        getListView().setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.greenAccentColor)));
        getListView().setDividerHeight(5);
        updateListItems();
        // A long press on a row opens the delete and modify context menu.
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Items are offered only when a real row exists; the no-data placeholder row gets none.
        if (dataStore.getEntryCount() > 0 || dataStore.waterBroke()) {
            menu.add(0, deleteCmd, 0, R.string.optionsDelete);
            menu.add(0, modifyCmd, 0, R.string.modify);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, addCmd, 0, R.string.addCmd);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == addCmd) {
            // Position -1 makes the dialog create a new entry.
            modifyEntry(-1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void updateFragment() {
        updateListItems();
    }

    /**
     * Rebuilds mListItems and the adapter from the DataStore. This row order defines the positions
     * used elsewhere: with water broken, row 0 is its time and row k is the k-th newest entry;
     * otherwise row 0 is the newest entry.
     */
    public void updateListItems() {
        Log.d(TAG, "updateListItems");
        Activity activity = getActivity();
        if (activity == null && !isAdded()) return;
        // Initialization.
        int entryCount = dataStore.getEntryCount();
        boolean isWaterBroke = dataStore.waterBroke();
        mListItems.removeAllElements();
        Calendar cal = Calendar.getInstance();
        Resources resource = getResources();

        if (isWaterBroke) {
            DateFormat mTimeFormat =
                    android.text.format.DateFormat.getTimeFormat(getContext());

            DateFormat mDateFormat =
                    android.text.format.DateFormat.getDateFormat(getContext());

            String text = resource.getString(R.string.listWaterBrokeLabel) + ": " +
                    mDateFormat.format(dataStore.waterBrokeDate()) + " "
                    + mTimeFormat.format(dataStore.waterBrokeDate());

            ListElement element = new ListElement(text, Integer.toString(R.drawable.empty_image));
            mListItems.add(element);
        }

        Vector<ListEntry> entries = dataStore.getEntries();
        // Walks from the last stored entry back to the first, so the newest contraction is listed
        // first.
        for (int i = entryCount; i > 0; i--) {
            ListEntry entry = entries.elementAt(i - 1);

            DateFormat mTimeFormat =
                    android.text.format.DateFormat.getTimeFormat(getContext());

            DateFormat mDateFormat =
                    android.text.format.DateFormat.getDateFormat(getContext());
            String text = mDateFormat.format(entry.startTime) + " " + mTimeFormat.format(entry.startTime) + " \n" +
                    resource.getString(R.string.listDurationLabel) + ": " + entry.duration + " s \n" +
                    resource.getString(R.string.listIntervalLabel) + ": " + entry.fromPreviousEntry + " min";
            // The description holds the rating text, which picks the star image.
            ListElement element = new ListElement(text, getStarImageResourceId(entry.description));
            mListItems.add(element);
        }

        // Placeholder row so the list is never empty; it has no matching data entry.
        if (entryCount == 0 && !isWaterBroke) {
            ListElement element = new ListElement(getString(R.string.noDataTitle), Integer.toString(R.drawable.empty_image));
            mListItems.add(element);
        }

        // SimpleAdapter binds the key "txt" to R.id.listText and "img" to R.id.ratingImage by
        // matching array order.
        int[] ids = {R.id.listText, R.id.ratingImage};
        String[] from = {"txt", "img"};
        List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < mListItems.size(); i++) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("txt", mListItems.elementAt(i).text);
            // The image is kept as a resource id in a string; SimpleAdapter turns numeric strings
            // into image resources.
            hm.put("img", mListItems.elementAt(i).imageResId);
            aList.add(hm);
        }


        SimpleAdapter adapter = new SimpleAdapter(activity.getBaseContext(), aList, R.layout.listview_layout,
                from, ids);

        setListAdapter(adapter);
    }

    /**
     * Maps rating text to a star image id given as a string: "3" gives stars_3, while 0, values
     * above 5 and text that is not a number all give stars_1.
     */
    private String getStarImageResourceId(String text) {
        int index = 0;
        try {
            index = Integer.parseInt(text);
        } catch (Exception e) {
        }
        return (index > 0 && index < 6) ?
                Integer.toString(mStarImageResourceIds[index - 1])
                : Integer.toString(mStarImageResourceIds[0]);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        AdapterView.AdapterContextMenuInfo menuInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case deleteCmd:
                deleteItem(menuInfo.position);
                break;
            case modifyCmd:
                modifyEntry(menuInfo.position);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Asks for confirmation; only the positive button deletes, and the dialog closes either way.
     */
    private void deleteItem(int position) {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setTitle(getResources().getString(R.string.confirmationTextDelSesTitle));
        alertDialog.setMessage(getResources().getString(R.string.confirmationTextDelEntry));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.optionsDelete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteEntry(position);
                dialog.dismiss();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancelCmd), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    private void deleteEntry(int position) {
        // Because of how the list is done, the water broke entry is always the first one
        // Therefore, if the water broke is selected we need to change the position in the list to match the entry in data store
        int deletionIndex = position;
        int elementCount = mListItems.size();
        if (dataStore.waterBroke()) {
            if (position == 0) {
                // Deleting the water-broke row only clears the flag; no contraction is removed.
                dataStore.setWaterBroke(false);
                dataStore.saveSession();
                return;
            } else {
                deletionIndex--;
                elementCount--;
            }
        }

        // Counts back from the newest entry: with water broken and 4 entries (5 rows), row 1
        // becomes index 0 with a count of 4, so 4 - 0 - 1 = 3, which is the last stored entry.
        deletionIndex = elementCount - deletionIndex - 1;
        dataStore.deleteEntry(deletionIndex);
        dataStore.saveSession();
    }

    /**
     * Opens ContractionDialogFragment for the given row, or for a new entry when the position is
     * -1. A dialog already shown under the "dialog" tag is removed first so that only one is open,
     * and the transaction goes on the back stack.
     */
    private void modifyEntry(int position) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ContractionDialogFragment fragment = ContractionDialogFragment.newInstance(position);
        fragment.show(ft, "dialog");
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mSeekBarTextView.setText(Integer.toString(progress) + " " + getString(R.string.statisticsSeconds));
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * One list row: its text, plus its image resource id as a string, which is the form
     * SimpleAdapter expects.
     */
    public final class ListElement {
        public String text;
        public String imageResId;

        public ListElement(String text, String imageResId) {
            this.text = text;
            this.imageResId = imageResId;
        }
    }
}
