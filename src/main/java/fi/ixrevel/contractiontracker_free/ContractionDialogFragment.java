/*
 * Shows a dialog that adds a contraction, edits an existing one, or edits the water-broke time,
 * and writes the result to the application's DataStore. The position argument is a row of the
 * contraction list: -1 means a new entry, 0 with the water-broke flag set means the water-broke
 * time, and any other value is mapped to a data-store index by counting back from the newest
 * entry. onCreate reads the position and the formats, onCreateDialog inflates the layout, and
 * onActivityCreated then finds the controls, loads the row's values and fills the controls. The
 * pickers, the seek bar and the rating bar edit shared fields that saveValues reads when Save is
 * pressed.
 */
package fi.ixrevel.contractiontracker_free;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class ContractionDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {
    private View mView = null;
    /**
     * Entry being edited; it stays null for a new entry and for the water-broke row.
     */
    private ListEntry mEntry = null;
    /**
     * List row this dialog edits, as passed to newInstance; -1 marks a new entry.
     */
    private int mPosition;
    /**
     * Duration in seconds shown on the seek bar; onProgressChanged keeps it current and saveValues
     * stores it as the entry's duration.
     */
    private int mDurationValue;
    /**
     * Star rating shown on the rating bar; it is 1 for a new entry and is otherwise parsed from
     * the entry's description.
     */
    private int mRatingValue;
    private String TAG = ContractionDialogFragment.class.getSimpleName();
    private boolean mIsNewEntry = false;

    private Context mContext;
    private TextView mCurrentValueSeekBarTextView;
    private TextView mIntensityTitleTextView;
    private TextView mModifyDurationTitleTextView;
    private Button mDateLabelButton;
    private Button mTimeLabelButton;
    private SeekBar mSeekBar;
    private RatingBar mRatingBar;
    private DataStore mDataStore;
    private DateFormat mDateFormat;
    private DateFormat mTimeFormat;

    /**
     * Date and time being edited; the picker listeners change single fields of it, and saveValues
     * stores its milliseconds as the start time.
     */
    private Calendar mCurrentDateAndTime;

    /**
     * Copies the picked hour and minute into mCurrentDateAndTime, leaving the date as it was, and
     * refreshes the time button label.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    mCurrentDateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    mCurrentDateAndTime.set(Calendar.MINUTE, minute);
                    mTimeLabelButton.setText(mTimeFormat.format(mCurrentDateAndTime.getTime()));
                }
            };

    /**
     * Copies the picked date into mCurrentDateAndTime; the picker's month is zero-based like
     * Calendar.MONTH, so it is stored unchanged.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    mCurrentDateAndTime.set(Calendar.YEAR, year);
                    mCurrentDateAndTime.set(Calendar.MONTH, monthOfYear);
                    mCurrentDateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    mDateLabelButton.setText(mDateFormat.format(mCurrentDateAndTime.getTime()));
                }
            };


    /**
     * Builds the dialog with the list row in its arguments, so the position survives re-creation;
     * pass -1 to add a new entry.
     */
    static ContractionDialogFragment newInstance(int position) {
        ContractionDialogFragment f = new ContractionDialogFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Only -1 counts as new; any other value selects an existing row or the water-broke row.
        mPosition = getArguments().getInt("position");
        mIsNewEntry = false;
        if (mPosition == -1) {
            mIsNewEntry = true;
        }
        Log.d(TAG, "onCreate is new " + mIsNewEntry);
        // The application object is the DataStore that holds all entries and the water-broke
        // state.
        mDataStore = (DataStore) getActivity().getApplicationContext();
        mDateFormat = android.text.format.DateFormat.getDateFormat(getContext());
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
        mContext = getContext();
        // Starts at the current time; a new entry keeps it, while setUpInitialValues replaces it
        // for an existing row.
        mCurrentDateAndTime = Calendar.getInstance(Locale.getDefault());
    }

    /**
     * Looks up the controls in the inflated layout, so mView must already have been set by
     * onCreateDialog.
     */
    private void findControls() {
        Log.d(TAG, "findControls");
        mTimeLabelButton = (Button) mView.findViewById(R.id.timeLabelContractionDialogFragment);
        mDateLabelButton = (Button) mView.findViewById(R.id.dateLabelContractionDialogFragment);
        mCurrentValueSeekBarTextView = (TextView) mView.findViewById(R.id.currentValueContractionDialogFragment);
        mSeekBar = (SeekBar) mView.findViewById(R.id.seekBarDurationContractionDialogFragment);
        mRatingBar = (RatingBar) mView.findViewById(R.id.ratingBarContractionDialogFragment);
        mModifyDurationTitleTextView = (TextView) mView.findViewById(R.id.durationDialogTitleContractionDialogFragment);
        mIntensityTitleTextView = (TextView) mView.findViewById(R.id.intensityContractionDialogFragment);
    }

    /**
     * Loads the edited row's time, duration and rating. Rows are listed newest first, with the
     * water-broke row at 0 when it is present, so the data index counts back from the end: with 5
     * entries and water broken, row 2 gives 5 - 2 = 3; without it, row 2 gives 5 - 2 - 1 = 2.
     */
    private void setUpInitialValues() {
        Log.d(TAG, "setUpInitialValues");
        Date modDate = new Date(mDataStore.waterBrokeDate());
        int elementCount = mDataStore.getEntryCount();
        // Row 0 with water broken is not a contraction, so no entry is fetched and the water-broke
        // date is used.
        if (elementCount > 0 && !(mDataStore.waterBroke() && mPosition == 0)) {
            Vector<ListEntry> vector = mDataStore.getEntries();
            if (mDataStore.waterBroke()) {
                mEntry = vector.elementAt(elementCount - mPosition);
            } else {
                mEntry = vector.elementAt(elementCount - mPosition - 1);
            }

            modDate = new Date(mEntry.startTime);
        }

        if (mPosition == 0 && mDataStore.waterBroke()) {
            modDate = new Date(mDataStore.waterBrokeDate());
        } else {
            // The seek bar works in whole seconds, so the stored duration is cast to int.
            mDurationValue = (int) mEntry.duration;
            mRatingValue = convertRatingStringToInt(mEntry.description);
        }

        mCurrentDateAndTime.setTime(modDate);
    }

    /**
     * Parses the stored rating text and falls back to 1 when it is not a number: "4" gives 4,
     * while "x" gives 1.
     */
    private int convertRatingStringToInt(String text) {
        int index = 1;
        try {
            index = Integer.parseInt(text);
        } catch (Exception e) {
        }
        return index;
    }

    /**
     * Shows the current time and date on the two buttons; each click opens a picker seeded from
     * mCurrentDateAndTime that reports back through the listeners above.
     */
    private void setUpButtons() {
        Log.d(TAG, "setUpButtons " + mCurrentDateAndTime);
        mTimeLabelButton.setText(mTimeFormat.format(mCurrentDateAndTime.getTime()));
        mTimeLabelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The picker follows the device's 12- or 24-hour setting.
                new TimePickerDialog(mContext,
                        mTimeSetListener,
                        mCurrentDateAndTime.get(Calendar.HOUR_OF_DAY),
                        mCurrentDateAndTime.get(Calendar.MINUTE),
                        android.text.format.DateFormat.is24HourFormat(v.getContext())).show();
            }
        });

        mDateLabelButton.setText(mDateFormat.format(mCurrentDateAndTime.getTime()));
        mDateLabelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerDialog(mContext,
                        mDateSetListener,
                        mCurrentDateAndTime.get(Calendar.YEAR),
                        mCurrentDateAndTime.get(Calendar.MONTH),
                        mCurrentDateAndTime.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    /**
     * Inflates the layout into mView for onActivityCreated and adds two buttons: Save calls
     * saveValues, and Cancel closes the dialog without saving.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        mView = getActivity().getLayoutInflater().inflate(R.layout.contraction_fragment_dialog, null);

        builder.setView(mView)
                .setPositiveButton(getResources().getText(R.string.saveCmd), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveValues();
                    }
                })
                .setNegativeButton(getResources().getText(R.string.cancelCmd), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }

    /**
     * Writes the dialog's values back. A new entry gets its interval from the last stored entry;
     * the water-broke row only updates that date; an existing entry is removed at its data index
     * and added again with the new values. The session is saved at the end in each case.
     */
    private void saveValues() {
        long newTime = mCurrentDateAndTime.getTimeInMillis();

        if (mIsNewEntry) {
            Vector<ListEntry> vector = mDataStore.getEntries();
            long interval = 0;
            if (!vector.isEmpty()) {
                ListEntry entry = vector.lastElement();
                // Interval in whole minutes since the last entry's start: 150000 ms gives 150 s,
                // which gives 2 min; with no previous entry it stays 0.
                interval = (newTime - entry.startTime) / 1000 / 60;
            }

            // The rating is stored as text in the description field, which is where
            // setUpInitialValues and the list read it back from.
            ListEntry listEntry = new ListEntry(newTime, mDurationValue, interval, false, String.valueOf((int) mRatingBar.getRating()));
            mDataStore.addEntry(listEntry);
        } else {
            if (mPosition == 0 && mDataStore.waterBroke()) {
                mDataStore.setWaterBrokeDate(newTime);
            } else {
                //This is clumsy, first we delete the whole thing and
                //then add it back with the modified values
                if (mDataStore.waterBroke()) {
                    // Uses the same row-to-index mapping as setUpInitialValues, so the entry
                    // removed is the one that was loaded.
                    mDataStore.deleteEntry(mDataStore.getEntryCount() - mPosition);
                } else {
                    Log.d(TAG, "deleteEntry position= " + mPosition);
                    mDataStore.deleteEntry(mDataStore.getEntryCount() - mPosition - 1);
                }
                mDataStore.saveSession();

                // mEntry is the object loaded earlier; it is updated in place and added back
                // rather than replaced.
                mEntry.startTime = newTime;
                mEntry.duration = mDurationValue;
                mEntry.description = String.valueOf((int) mRatingBar.getRating());
                mDataStore.addEntry(mEntry);
            }
        }
        mDataStore.saveSession();

    }

    /**
     * Runs after onCreateDialog has inflated mView, so the controls can be found, filled and, for
     * the water-broke row, hidden.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
        findControls();

        if (!mIsNewEntry) {
            setUpInitialValues();
        } else {
            // New entries start at one star and a duration of 0.
            mRatingValue = 1;
        }

        updateControls();
        if (mPosition == 0 && mDataStore.waterBroke()) {
            hideContractionControls();
        }
    }

    /**
     * The water-broke row has only a date and a time, so the duration and intensity controls are
     * removed from the layout.
     */
    private void hideContractionControls() {
        mCurrentValueSeekBarTextView.setVisibility(View.GONE);
        mSeekBar.setVisibility(View.GONE);
        mRatingBar.setVisibility(View.GONE);
        mModifyDurationTitleTextView.setVisibility(View.GONE);
        mIntensityTitleTextView.setVisibility(View.GONE);

    }

    /**
     * Pushes the loaded values into the controls; this must run after findControls and after
     * setUpInitialValues.
     */
    private void updateControls() {
        setUpButtons();
        setDuration();
        setUpRatingBar();
    }

    private void setUpRatingBar() {
        mRatingBar.setRating(mRatingValue);
    }

    private void setDuration() {
        mCurrentValueSeekBarTextView.setText(Integer.toString(mDurationValue) + " " + getString(R.string.statisticsSeconds));
        mSeekBar.setProgress(mDurationValue);
        // The listener is attached after setProgress, so the initial value does not pass through
        // onProgressChanged.
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Keeps mDurationValue and its seconds label in step with the seek bar, whether the user or
     * the code moved it.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mDurationValue = progress;
        mCurrentValueSeekBarTextView.setText(Integer.toString(progress) + " " + getString(R.string.statisticsSeconds));
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
