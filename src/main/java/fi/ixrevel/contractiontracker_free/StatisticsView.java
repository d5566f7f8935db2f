/*
 * Shows summary statistics for the recorded contractions and lets the user share them as plain
 * text. updateFields, run on resume, on each spinner selection and from updateFragment, reads the
 * application's DataStore, fills the start and water-broke lines, and then calls
 * calculateAverages. calculateAverages sums every entry into an all-time bucket and five nested
 * recent-time buckets, turns the sums into averages, and shows the bucket the spinner selects. The
 * same pass stores the displayed strings in the smsText fields, which send later joins into the
 * shared message.
 */
package fi.ixrevel.contractiontracker_free;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

//This Fragment shows statistics of the recorded contractions.
public class StatisticsView extends Fragment {
	private static String TAG = StatisticsView.class.getSimpleName();
	private DataStore dataStore;
	private TextView mStartText;
	private TextView mWaterBrokeText;
	private Spinner mTimeSpinner;
	private TextView mDurationAverageText;
	private TextView mIntervalAverageText;
	private Button mSendButton;
	/**
	 * The smsText fields keep the last strings shown for start time, water broke, period label,
	 * duration and interval, so send can rebuild the message without recomputing; " - " marks a
	 * value that is not available.
	 */
	private String smsText1=" - ";
	private String smsText2=" - ";
	private String smsText3=" - ";
	private String smsText4=" - ";
	private String smsText5=" - ";

	/**
	 * One count, duration sum and interval sum per time window; calculateAverages first fills them
	 * with sums, then replaces each sum with its average.
	 */
	private int allTimeCount;
	private long allTimeDuration;
	private long allTimeInterval;
	private int hour1Count;
	private long hour1Duration;
	private long hour1Interval;
	private int hour2Count;
	private long hour2Duration;
	private long hour2Interval;
	private int hour3Count;
	private long hour3Duration;
	private long hour3Interval;
	private int hour8Count;
	private long hour8Duration;
	private long hour8Interval;
	private int hour12Count;
	private long hour12Duration;
	private long hour12Interval;
	static StatisticsView newInstance()
	{
		Log.d(TAG, "newInstance");
		return new StatisticsView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ScrollView rootView = (ScrollView) inflater.inflate(R.layout.statisticsview, container, false);
		// Casting the application context means the app's Application class must be a DataStore,
		// otherwise this throws ClassCastException.
		dataStore = (DataStore) getActivity().getApplicationContext();
		mStartText = (TextView) rootView.findViewById(R.id.startTimeText);
		mWaterBrokeText = (TextView) rootView.findViewById(R.id.waterBrokeText);
		mTimeSpinner = (Spinner) rootView.findViewById(R.id.timePeriodSpinner);
		mDurationAverageText = (TextView) rootView.findViewById(R.id.averageDurationText);
		mIntervalAverageText = (TextView) rootView.findViewById(R.id.averageIntervalText);
		mSendButton = (Button) rootView.findViewById(R.id.sendButton);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});
		// The spinner items come from the statisticsTimes array, and
		// setValuesForDurationAndInterval reads the same array by selected position, so the order
		// there fixes the window each position selects.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),R.array.statisticsTimes, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.mTimeSpinner.setAdapter(adapter); 
		this.mTimeSpinner.setOnItemSelectedListener(new TimeSpinnerListener());
		// Placeholder text until updateFields runs with data.
		mStartText.setText(getResources().getString(R.string.statisticStartTime) +":  - ");
		mWaterBrokeText.setText(getResources().getString(R.string.statisticWaterBroke) +":  - ");
		mDurationAverageText.setText(getResources().getString(R.string.statisticDuration) +":  - ");
		mIntervalAverageText.setText(getResources().getString(R.string.statisticInterval) +":  - ");
		return rootView;
	}

	
	@Override
	public void onResume()
	{
		Log.d(TAG, "onResume");
		super.onResume();
		// Refreshes on every return to the fragment so newly recorded contractions are included.
		updateFields();
	}
	private void updateValues(int pos)
	{
	}
	void updateFragment()
	{
		Log.d(TAG, "updateFragment");
		updateFields();
	}
	
	public void updateFields()
	{
		Log.d(TAG, "updateFields");
		// Resetting all share texts first means an empty or missing DataStore leaves every shared
		// value as " - " rather than stale data.
		this.smsText1 = " - ";
		this.smsText2 = " - ";
		this.smsText3 = " - ";
		this.smsText4 = " - ";
		this.smsText5 = " - ";
		// Views and resources are only touched while the fragment is attached; otherwise only the
		// share texts are reset.
		if(isAdded())
		{
			mDurationAverageText.setText(getResources().getString(R.string.statisticDuration) +":  - ");
			mIntervalAverageText.setText(getResources().getString(R.string.statisticInterval) +":  - ");
			if(dataStore != null)
			{
				if(dataStore.waterBroke())
				{
					this.smsText2 = formatTime(dataStore.waterBrokeDate());
					mWaterBrokeText.setText(getResources().getString(R.string.statisticWaterBroke) + ": " + this.smsText2);
				}
				else
				{
					mWaterBrokeText.setText(getResources().getString(R.string.statisticWaterBroke) +":  - ");
					this.smsText2 = " - ";
				}
				
				// smsText1 is " - " here, so the start line shows the placeholder unless an entry
				// replaces it below.
				mStartText.setText(getResources().getString(R.string.statisticStartTime) + ": " + this.smsText1);
				if (dataStore.getEntryCount()!=0)
				{
					// The first element is used as the start of tracking, so the start time relies
					// on the entries being kept oldest first.
					ListEntry entry = dataStore.getEntries().firstElement();
					this.smsText1 = formatTime(entry.startTime);
					mStartText.setText(getResources().getString(R.string.statisticStartTime) + ": " + this.smsText1);
					// Averages are computed only when at least one entry exists, so their fields
					// keep the " - " set above when there are none.
					calculateAverages();
				}
			}
		}
	}
	
	private String formatTime(long time)
	{
		//Use the user preference to figure out if 24 or 12 hour time in use
        // The formats are looked up on every call, so a change to the 12/24 hour setting takes
        // effect at the next update.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        return dateFormat.format(time)+" "+timeFormat.format(time);
	}
	
	private void calculateAverages()
	{
		//Get the vector with all data
		Vector<ListEntry> entryVector = dataStore.getEntries();
		this.allTimeCount = dataStore.getEntryCount();
		// Window membership is measured from this single timestamp, so every entry is compared
		// against the same "now".
		long currentTime = new Date().getTime();
		this.allTimeDuration = 0;
		this.allTimeInterval= 0;
		this.hour1Count = 0;
		this.hour1Duration = 0;
		this.hour1Interval= 0;
		this.hour2Count = 0;
		this.hour2Duration = 0;
		this.hour2Interval= 0;
		this.hour3Count = 0;
		this.hour3Duration = 0;
		this.hour3Interval= 0;
		this.hour8Count = 0;
		this.hour8Duration = 0;
		this.hour8Interval= 0;
		this.hour12Count = 0;
		this.hour12Duration = 0;
		this.hour12Interval= 0;
		// Every entry adds to the all-time sums; its age then decides which nested windows it also
		// joins.
		for(int i=entryVector.size()-1; i>=0; i--)
		{
			ListEntry entry = entryVector.elementAt(i);
			allTimeDuration = allTimeDuration + entry.duration;
			allTimeInterval = allTimeInterval + entry.fromPreviousEntry;
			long time = entry.startTime;
			time = currentTime - time;
			// Ages are in milliseconds: 43200000, 28800000, 10800000, 7200000 and 3600000 are 12,
			// 8, 3, 2 and 1 hours. The windows nest, so an entry 90 minutes old counts in the 2,
			// 3, 8 and 12 hour buckets but not the 1 hour bucket. An entry dated after now has a
			// negative age and counts in all of them.
			if(time <= 43200000)
			{
				hour12Count++;
				hour12Duration = hour12Duration + entry.duration;
				hour12Interval = hour12Interval + entry.fromPreviousEntry;
				if(time <= 28800000)
				{
					hour8Count++;
					hour8Duration = hour8Duration + entry.duration;
					hour8Interval = hour8Interval + entry.fromPreviousEntry;
					if(time <= 10800000)
					{
						hour3Count++;
						hour3Duration = hour3Duration + entry.duration;
						hour3Interval = hour3Interval + entry.fromPreviousEntry;
						if(time <= 7200000)
						{
							hour2Count++;
							hour2Duration = hour2Duration + entry.duration;
							hour2Interval = hour2Interval + entry.fromPreviousEntry;
							if(time <= 3600000)
							{
								hour1Count++;
								hour1Duration = hour1Duration + entry.duration;
								hour1Interval = hour1Interval + entry.fromPreviousEntry;
							}
						}
					}
				}
			}
		}
		
		// Each division happens only when its count is positive, so an empty window keeps a zero
		// sum and shows 0 instead of dividing by zero. Integer division truncates: durations 40,
		// 45 and 46 sum to 131 and average 43.
		if(this.allTimeCount>0)
		{
			this.allTimeDuration = this.allTimeDuration/this.allTimeCount;
			this.allTimeInterval = this.allTimeInterval/this.allTimeCount;
		}
		if(this.hour1Count>0)
		{
			this.hour1Duration = this.hour1Duration/this.hour1Count;
			this.hour1Interval = this.hour1Interval/this.hour1Count;
		}
		if(this.hour2Count>0)
		{
			this.hour2Duration = this.hour2Duration/this.hour2Count;
			this.hour2Interval = this.hour2Interval/this.hour2Count;
		}
		if(this.hour3Count>0)
		{
			this.hour3Duration = this.hour3Duration/this.hour3Count;
			this.hour3Interval = this.hour3Interval/this.hour3Count;
		}
		if(this.hour8Count>0)
		{
			this.hour8Duration = this.hour8Duration/this.hour8Count;
			this.hour8Interval = this.hour8Interval/this.hour8Count;
		}
		if(this.hour12Count>0)
		{
			this.hour12Duration = this.hour12Duration/this.hour12Count;
			this.hour12Interval = this.hour12Interval/this.hour12Count;
		}
		this.setValuesForDurationAndInterval();
	}
	
	private void setValuesForDurationAndInterval()
	{
		// Position 0, or any position not matched below, shows the all-time averages.
		long duration = allTimeDuration;
		long interval = allTimeInterval;
		if (this.mTimeSpinner.getSelectedItemPosition()==1)
		{
			duration = this.hour1Duration;
			interval = this.hour1Interval;
		}
		// This chain does not include position 1, but the hour1 values set just above stay because
		// positions 2 to 5 cannot match at the same time.
		if (this.mTimeSpinner.getSelectedItemPosition()==2)
		{
			duration = this.hour2Duration;
			interval = this.hour2Interval;
		}
		else if(this.mTimeSpinner.getSelectedItemPosition()==3)
		{
			duration = this.hour3Duration;
			interval = this.hour3Interval;
		}
		else if(this.mTimeSpinner.getSelectedItemPosition()==4)
		{
			duration = this.hour8Duration;
			interval = this.hour8Interval;
		}
		else if(this.mTimeSpinner.getSelectedItemPosition()==5)
		{
			duration = this.hour12Duration;
			interval = this.hour12Interval;
		}
		//Set the text
		String durationString = duration + " " + getResources().getString(R.string.statisticsSeconds);
		String intervalString = interval + " " + getResources().getString(R.string.statisticsMinutes);
		mDurationAverageText.setText(getResources().getString(R.string.statisticDuration) + ": " +durationString);
		mIntervalAverageText.setText(getResources().getString(R.string.statisticInterval) + ": " +intervalString);
		String[] timeArray = getResources().getStringArray(R.array.statisticsTimes);
		// The label of the selected period heads the averages block in the shared text.
		this.smsText3 = timeArray[this.mTimeSpinner.getSelectedItemPosition()];
		this.smsText4 = durationString;
		this.smsText5 = intervalString;
		
	}
	public void send()
	{
		// Joins the cached strings into a multi-line message, so it reflects the last update
		// rather than the current store contents.
		String  showSms = getResources().getString(R.string.statisticStartTime) + ": " + this.smsText1+"\n";
		showSms += getResources().getString(R.string.statisticWaterBroke) + ": " + this.smsText2+"\n";
		showSms += this.smsText3+":\n";
		showSms += getResources().getString(R.string.statisticDuration) + ": " +this.smsText4+"\n";
		showSms += getResources().getString(R.string.statisticInterval) + ": " +this.smsText5+"\n";
		showSms += getResources().getString(R.string.learnMore);
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT,showSms);
		// A chooser lets the user pick any app that accepts plain text via ACTION_SEND.
		startActivity(Intent.createChooser(sendIntent, getString(R.string.sendCmd)));
	}
	//An OnItemSelectedListener for the Spinner
	public class TimeSpinnerListener implements AdapterView.OnItemSelectedListener 
	{
		/**
		 * Any selection recomputes everything through updateFields, which is what brings the
		 * averages for the new period onto the screen.
		 */
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			updateFields();
		}
		public void onNothingSelected(AdapterView parent)
		{
		}
	}
	
	
}
