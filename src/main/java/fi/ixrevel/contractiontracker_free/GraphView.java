/*
 * Shows the timing screen: a custom view draws two bar charts of the newest contractions from the
 * shared DataStore, with durations above and intervals below, and a button underneath starts and
 * stops timing. The button, or back while timing, calls buttonPushed. Starting schedules a
 * once-per-second CountUp task that redraws a digit counter. Stopping computes duration and
 * interval, then opens a rating dialog whose OK button adds a ListEntry and saves the session. The
 * fragment and its nested view share state: the view reads the fragment's button and margin, and
 * the fragment reads the view's timerRunning flag.
 */
package fi.ixrevel.contractiontracker_free;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class GraphView extends Fragment {
	private static final String TAG = GraphView.class.getSimpleName();

	/**
	 * Menu item ids, added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int clearCmd = 1;
	private static final int waterCmd = 2;

	private DataStore ds;
	private GraphCanvasView mView;
	/**
	 * Static, so it is shared by all instances and set by newInstance before the fragment exists.
	 */
	private static Context mContext;
	private int variety;
	/**
	 * Serves as both the top and bottom margin of the button; getCustomHeight also subtracts it
	 * from the view height.
	 */
	private int mButtonBottomMargin = 5;

	private Button startStopButton;

	private LinearLayout mMainLineLayout;
	private AdView mAdView;
	private int startX;

	/**
	 * Stores the context in the static field and returns a fresh fragment; the whole view tree is
	 * built later in onCreate.
	 */
	static GraphView newInstance(Context context) {
		mContext = context;
		Log.d("GraphView", "newInstance");

		return new GraphView();
	}

	/**
	 * Returns the layout built in onCreate instead of inflating one, so it relies on onCreate
	 * having run first in the fragment lifecycle.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		return mMainLineLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");
		variety = 0;
		setHasOptionsMenu(true);

		// The cast requires the application object to be a DataStore, which holds the entries and
		// session state shared with other screens.
		ds = (DataStore) getActivity().getApplicationContext();

		// Built before the button, but the view only reaches startStopButton through this fragment
		// when buttonPushed runs, by which time the button exists.
		mView = new GraphCanvasView(getActivity(), this);

		// Create the adView
		if (!ds.isPremium()) {
			mAdView = new AdView(getActivity());
			mAdView.setAdSize(AdSize.BANNER);
			mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}

		mMainLineLayout = new LinearLayout(getActivity());
		mMainLineLayout.setOrientation(LinearLayout.VERTICAL);
		mMainLineLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		mMainLineLayout.setBackgroundColor(Color.WHITE);

		startStopButton = (Button) getActivity().getLayoutInflater().inflate(R.layout.custom_button, null);
		startStopButton.setText(R.string.startCmd);

		//Get the size of the display
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		// Ten percent of the screen width on each side, e.g. a 1080 px wide display gives 108 px
		// left and right margins.
		int margin = (int) (screenWidth * 0.1);

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(margin, mButtonBottomMargin, margin, mButtonBottomMargin);

		startStopButton.setLayoutParams(params);

		setButtonListeners();

		// Children stack vertically in this order: chart, button, then the optional banner.
		mMainLineLayout.addView(mView);
		mMainLineLayout.addView(startStopButton);
		if (!ds.isPremium()) {
			mMainLineLayout.addView(mAdView);
		}

		// Set parameters to the graph window
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		mView.setLayoutParams(params);

	}

	@Override
	public void onResume() {
		Log.e(TAG, "onResume");

		super.onResume();

	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");

		if (mAdView != null) {
			mAdView.destroy();
		}
		// Cancels a running timer so CountUp stops posting redraws to a view that is going away.
		mView.resetTimer();
		super.onDestroy();
	}

	/**
	 * Lets other code force a chart redraw after the data changes; the null check covers calls
	 * made before onCreate has built the view.
	 */
	public void updateFragment() {
		Log.e(TAG, "updateFragment");

		if (mView != null) {
			mView.invalidate();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, waterCmd, 0, R.string.waterBrokeCmd);
		menu.add(0, clearCmd, 0, R.string.clearSessionCmd);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Records the flag and the current time in milliseconds, then persists them.
			case waterCmd:
				ds.setWaterBroke(true);
				ds.setWaterBrokeDate(new Date().getTime());
				ds.saveSession();
				return true;
			case clearCmd:
				new AlertDialog.Builder(getContext())
						.setTitle(R.string.confirmationTextDelSesTitle)
						.setPositiveButton(R.string.optionsDelete, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ds.resetDataStore();
								// resetDataStore does not notify the observer, so save once more to refresh every screen.
								ds.saveSession();
							}
						})
						.setNegativeButton(R.string.cancelCmd, null)
						.show();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Back while timing stops the timing, which opens the rating dialog, instead of leaving;
	 * otherwise it finishes the activity. Back is reported as consumed, and every other key
	 * returns false so the caller can handle it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mView.timerRunning) {
				mView.buttonPushed();
			} else {
				getActivity().finish();
			}
			return true;
		}
		return false;
	}

	/**
	 * Get a height of start/stop button
	 * 
	 */
	public int getButtonHeight() {
		return mButtonBottomMargin;
	}

	private void setButtonListeners() {
		startStopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mView.buttonPushed();
			}
		});
	}

	/**
	 * Draws the charts and the running seconds counter, and owns the timing state. It is only
	 * constructed in code with its parent fragment, so the usual XML constructors are not needed.
	 */
	@SuppressLint("ViewConstructor")
	private static class GraphCanvasView extends View {

		private Context mContext;
		private GraphView graphView;
		private Paint mPaint = new Paint();

		private int screenWidth;
		private int screenHeight;
		/**
		 * Both are subtracted from the usable height in onDraw before it is split between the two
		 * charts.
		 */
		private int buttonYOffset = 3;
		private int buttonIconHeight;

		/**
		 * Replaced by a new Timer on every start in buttonPushed, because a cancelled
		 * java.util.Timer cannot schedule tasks again.
		 */
		private Timer timer = new Timer();
		private CountUp countUpTask;

		/**
		 * Read by onDraw to show the counter and by the fragment's onKeyDown to decide what back
		 * does.
		 */
		private boolean timerRunning = false;
		/**
		 * Start time in epoch milliseconds; duration in whole seconds and interval in whole
		 * minutes, both filled when timing stops.
		 */
		private long mStartTime;
		private long mDuration;
		private long mInterval;

		/**
		 * Axis labels for the five lower gridlines: durations step by 20 s up to a 100 s chart
		 * top, and intervals step by 5 min up to a 25 min top.
		 */
		private String[] durationValueTexts = { "0", "20", "40", "60", "80" };
		private String[] intervalValueTexts = { "0", "5", "10", "15", "20" };

		private int mTimeIconHeight = 0;
		private int mTimeIconWidth = 0;

		/**
		 * Elapsed seconds counted by CountUp, capped at 9999 so it fits four digit images.
		 */
		private int animationTimePhase = 0;

		/**
		 * Indexed by digit value, so imageArrayTime[d] draws digit d.
		 */
		private Bitmap[] imageArrayTime = new Bitmap[10];
		private Bitmap timeBackground;

		private String durationLabel;
		private String intervalLabel;
		/**
		 * Width of "99", the widest axis label, used to place the charts' left edge.
		 */
		private int timeValueStringWidth;
		private int zeroValueStringWidth = 0;
		private float smallFontHeight;

		private DataStore ds;

		public GraphCanvasView(Context context, GraphView parent) {
			super(context);

			mContext = context;
			graphView = parent;
			setFocusable(true);

			//Get strings
			durationLabel = getResources().getString(R.string.durationLabel);
			intervalLabel = getResources().getString(R.string.intervalLabel);

			// Set the text size and measure the value labels
			// 22 dp in pixels, for example 66 px at density 3.
			smallFontHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
			mPaint.setTextSize(smallFontHeight);
			timeValueStringWidth = (int) mPaint.measureText("99");
			zeroValueStringWidth = (int) mPaint.measureText("0");

			// Called after the paint setup; it only decodes bitmaps and does not depend on the
			// text measurements.
			createImages();

			ds = (DataStore) context.getApplicationContext();
		}

		/**
		 * Get a custom height of the view
		 * 
		 */
		private int getCustomHeight() {
			// For example, an 800 px tall view leaves 800 - 5 - 5 = 790 px for the charts and
			// counter.
			return getHeight() - graphView.getButtonHeight() - graphView.mButtonBottomMargin;
		}

		/**
		 * Loads the ten digit bitmaps by index and the counter background.
		 */
		private void createImages() {
			Bitmap image;

			try {
				image = BitmapFactory.decodeResource(getResources(), R.drawable.time_0);
				imageArrayTime[0] = image;
				image = BitmapFactory.decodeResource(getResources(), R.drawable.time_1);
				imageArrayTime[1] = image;
				image = BitmapFactory.decodeResource(getResources(), R.drawable.time_2);
				imageArrayTime[2] = image;
				image = BitmapFactory.decodeResource(getResources(), R.drawable.time_3);
				imageArrayTime[3] = image;
				image = BitmapFactory.decodeResource(getResources(), R.drawable.time_4);
				imageArrayTime[4] = image;
				image = BitmapFactory.decodeResource(getResources(), R.drawable.time_5);
				imageArrayTime[5] = image;
				image = BitmapFactory.decodeResource(getResources(), R.drawable.time_6);
				imageArrayTime[6] = image;
				image = BitmapFactory.decodeResource(getResources(), R.drawable.time_7);
				imageArrayTime[7] = image;
				image = BitmapFactory.decodeResource(getResources(), R.drawable.time_8);
				imageArrayTime[8] = image;
				image = BitmapFactory.decodeResource(getResources(), R.drawable.time_9);
				imageArrayTime[9] = image;
				// The size of the last digit sets the spacing for every digit in onDraw, so all
				// digit images are treated as one size.
				mTimeIconHeight = image.getHeight();
				mTimeIconWidth = image.getWidth();
				timeBackground = BitmapFactory.decodeResource(getResources(), R.drawable.ct_time_bg);
			} catch (Exception e) {
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {

			// Only requests a redraw; onDraw recomputes every size from getWidth and the custom
			// height on each pass.
			invalidate();
		}

		/**
		 * Reset a timer
		 * 
		 */
		public void resetTimer() {
			// Acts only while timing and, unlike buttonPushed, saves no entry and leaves the
			// button as it is.
			if (timerRunning) {
				timer.cancel();
				timerRunning = false;
				invalidate();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			mPaint.setAntiAlias(true);
			mPaint.setColor(Color.WHITE);
			mPaint.setStyle(Style.FILL);

			//Clear the background
			// Clears the full view, including the bottom strip that getCustomHeight leaves out.
			canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), mPaint);

			screenWidth = getWidth();
			screenHeight = getCustomHeight();

			//Get the number of stored data
			int entryCount = ds.getEntryCount();

			mPaint.setColor(Color.BLACK);

			// Each chart gets half the remaining height, e.g. usable height 791 with offsets 3 and
			// 0 gives (791 - 0 - 3) / 2 = 394 px, the duration chart's baseline.
			final int graphAreaHeight = (screenHeight - buttonIconHeight - buttonYOffset) / 2;
			// Five rows fit above the baseline after room for the header text, e.g. (394 - 66) / 5
			// = 65 px per row, so yMaxVal is 325.
			final int columnHeight = (graphAreaHeight - (int) smallFontHeight) / 5;
			final int columnStartX = timeValueStringWidth + 2;
			final int yMaxVal = columnHeight * 5;
			final int columnCap = 2;
			// Room for twelve columns right of the labels, e.g. (1080 - 70 - 1 - 26) / 12 = 81 px
			// each.
			final int columnWidth = (screenWidth - timeValueStringWidth - 1 - 26) / 12;
			int elementCount;

			// Only the newest twelve entries are charted.
			if (entryCount < 12) {
				elementCount = entryCount;
			} else {
				elementCount = 12;
			}

			// Draw a header text
			mPaint.setTextAlign(Paint.Align.CENTER);
			// Each header sits 3 px above its chart's top gridline; the interval chart's baseline
			// is at twice graphAreaHeight.
			canvas.drawText(durationLabel, screenWidth / 2, graphAreaHeight - columnHeight * 5 - 3, mPaint);
			canvas.drawText(intervalLabel, screenWidth / 2, graphAreaHeight * 2 - columnHeight * 5 - 3, mPaint);
			mPaint.setTextAlign(Paint.Align.LEFT);

			// The chart top equals 100 s of duration and 25 min of interval, e.g. yMaxVal 325
			// gives 3.25 px per second and 13 px per minute.
			float durationOneSecondInPixels = yMaxVal / 100F;
			float intervalOneMinuteInPixels = yMaxVal;
			intervalOneMinuteInPixels /= 25F;

			// Draw a column for every duration & interval
			Vector<ListEntry> vector = ds.getEntries();
			int internalIndex = 0;
			// i counts down so entries are taken oldest first, e.g. with 15 entries it reads
			// elements 3 to 14 and the newest (i == 1) lands rightmost.
			for (int i = elementCount; i > 0; i--) {

				// Get an entry from the data store
				ListEntry entry = vector.elementAt(entryCount - i);
				// Convert the fetched integer to the graph's height in pixels
				float val = entry.duration;
				val *= durationOneSecondInPixels;
				int durationValue = (int) val;
				// Clamps long values to the chart top so a bar never reaches into the header or
				// the chart above.
				if (durationValue > yMaxVal) {
					durationValue = yMaxVal;
				}

				// Scaled per minute, so fromPreviousEntry is read as minutes.
				val = entry.fromPreviousEntry;
				val *= intervalOneMinuteInPixels;
				int intervalValue = (int) val;
				if (intervalValue > yMaxVal) {
					intervalValue = yMaxVal;
				}

				// The newest entry gets the darker green.
				if (i == 1) {
					mPaint.setARGB(255, 102, 187, 106);
				} else {
					mPaint.setARGB(255, 165, 214, 167);
				}

				// Draw duration columns
				mPaint.setStyle(Style.FILL);
				// The left edge is index * (columnWidth + columnCap) + columnStartX, e.g. index 2
				// with 81 px columns and start 72 is 2 * 83 + 72 = 238.
				canvas.drawRect(columnWidth * internalIndex + internalIndex * columnCap + columnStartX, graphAreaHeight - durationValue, columnWidth * internalIndex
						+ internalIndex * columnCap + columnStartX + columnWidth, graphAreaHeight, mPaint);
				// Draw interval columns
				canvas.drawRect(columnWidth * internalIndex + internalIndex * columnCap + columnStartX, graphAreaHeight * 2 - intervalValue, columnWidth * internalIndex
						+ internalIndex * columnCap + columnStartX + columnWidth, graphAreaHeight * 2, mPaint);
				// Each bar is drawn twice, filled and then outlined in black; the next pass sets
				// its fill colour again.
				mPaint.setColor(Color.BLACK);
				mPaint.setStyle(Style.STROKE);
				// Draw duration columns
				canvas.drawRect(columnWidth * internalIndex + internalIndex * columnCap + columnStartX, graphAreaHeight - durationValue, columnWidth * internalIndex
						+ internalIndex * columnCap + columnStartX + columnWidth, graphAreaHeight, mPaint);
				// Draw interval columns
				canvas.drawRect(columnWidth * internalIndex + internalIndex * columnCap + columnStartX, graphAreaHeight * 2 - intervalValue, columnWidth * internalIndex
						+ internalIndex * columnCap + columnStartX + columnWidth, graphAreaHeight * 2, mPaint);

				internalIndex++;
			}

			mPaint.setColor(Color.BLACK);

			// Draw the vertical lines
			canvas.drawLine(columnStartX, graphAreaHeight - columnHeight * 5, columnStartX, graphAreaHeight, mPaint);
			canvas.drawLine(columnStartX, graphAreaHeight * 2 - columnHeight * 5, columnStartX, graphAreaHeight * 2, mPaint);

			// Dashes 8 px on and 5 px off, used for the inner gridlines.
			final float[] intervals1 = new float[] { 8, 5, 8, 5 };
			final float phase1 = 0;
			final PathEffect effects1 = new DashPathEffect(intervals1, phase1);
			mPaint.setPathEffect(effects1);

			// Draw the horizontal lines (inner ones dashed) and write values on the lines
			for (int i = 0; i < 6; i++) {
				int durationY = graphAreaHeight - columnHeight * i;
				int intervalY = graphAreaHeight * 2 - columnHeight * i;

				if (i < 5) {
					// Text must be drawn without the dash effect left on from the previous line.
					mPaint.setPathEffect(null);

					// Single-digit labels are shifted right by one digit width so they right-align
					// with the two-digit labels; only "0" is single-digit in durations, "0" and
					// "5" in intervals.
					if (i > 0) {
						canvas.drawText(durationValueTexts[i], 1, durationY - 3, mPaint);
					} else {
						canvas.drawText(durationValueTexts[i], zeroValueStringWidth + 1, durationY - 3, mPaint);
					}

					if (i > 1) {
						canvas.drawText(intervalValueTexts[i], 1, intervalY - 3, mPaint);
					} else {
						canvas.drawText(intervalValueTexts[i], zeroValueStringWidth + 1, intervalY - 3, mPaint);
					}
				}

				if (i == 0 || i == 5) {
					mPaint.setPathEffect(null);
				} else {
					mPaint.setPathEffect(effects1);
				}

				canvas.drawLine(0, durationY, screenWidth, durationY, mPaint);
				canvas.drawLine(0, intervalY, screenWidth, intervalY, mPaint);
			}
			mPaint.setPathEffect(null);

			mPaint.setColor(Color.BLACK);
			// The counter shows only while timing, centred on the background image.
			if (timerRunning) {

				int verticalAlignCenter = mTimeIconHeight / 2;
				int horizontalAlignCenter = mTimeIconWidth / 2;
				int horizontalAlignLeft = -mTimeIconWidth;

				canvas.drawBitmap(timeBackground, screenWidth / 2 - timeBackground.getWidth() / 2, screenHeight / 2 - timeBackground.getHeight() / 2, null);
				// The digit count picks the layout so the group stays centred: four digits start
				// at centre minus two widths, three at minus one and a half, two at minus one, one
				// at minus half; e.g. 125 s draws 1, 2 and 5.
				if (animationTimePhase > 999) {
					canvas.drawBitmap(imageArrayTime[(animationTimePhase / 1000) % 10], screenWidth / 2 - mTimeIconWidth + horizontalAlignLeft,
							screenHeight / 2 - verticalAlignCenter, mPaint);
					canvas.drawBitmap(imageArrayTime[(animationTimePhase / 100) % 10], screenWidth / 2 + horizontalAlignLeft, screenHeight / 2 - verticalAlignCenter, mPaint);
					canvas.drawBitmap(imageArrayTime[(animationTimePhase / 10) % 10], screenWidth / 2, screenHeight / 2 - verticalAlignCenter, mPaint);
					canvas.drawBitmap(imageArrayTime[animationTimePhase % 10], screenWidth / 2 + mTimeIconWidth, screenHeight / 2 - verticalAlignCenter, mPaint);
				} else if (animationTimePhase > 99) {
					canvas.drawBitmap(imageArrayTime[(animationTimePhase / 100) % 10], screenWidth / 2 - mTimeIconWidth / 2 + horizontalAlignLeft, screenHeight / 2
							- verticalAlignCenter, mPaint);
					canvas.drawBitmap(imageArrayTime[(animationTimePhase / 10) % 10], screenWidth / 2 - horizontalAlignCenter, screenHeight / 2 - verticalAlignCenter, mPaint);
					canvas.drawBitmap(imageArrayTime[animationTimePhase % 10], screenWidth / 2 + mTimeIconWidth / 2, screenHeight / 2 - verticalAlignCenter, mPaint);

				} else if (animationTimePhase > 9) {
					canvas.drawBitmap(imageArrayTime[(animationTimePhase / 10) % 10], screenWidth / 2 + horizontalAlignLeft, screenHeight / 2 - verticalAlignCenter, mPaint);
					canvas.drawBitmap(imageArrayTime[animationTimePhase % 10], screenWidth / 2, screenHeight / 2 - verticalAlignCenter, mPaint);
				} else {
					canvas.drawBitmap(imageArrayTime[animationTimePhase % 10], screenWidth / 2 - mTimeIconWidth / 2, screenHeight / 2 - verticalAlignCenter, mPaint);
				}
			}
		}

		/**
		 * Start/Stop timer
		 * 
		 */
		void buttonPushed() {
			// Stopping: restores the start look of the button, computes the values, stops the
			// counter and asks for a rating.
			if (timerRunning) {
				// Change the startStopButton to the startCmd
				graphView.startStopButton.setBackgroundResource(R.drawable.green_button);
				graphView.startStopButton.setText(R.string.startCmd);

				// Get current time
				Date date = new Date();
				long timeNow = date.getTime();

				// Save values
				mInterval = 0;
				// Integer division truncates, e.g. 45,800 ms gives 45 s.
				mDuration = timeNow - mStartTime;
				mDuration /= 1000;
				Vector<ListEntry> vector = ds.getEntries();
				// The interval runs from the last stored entry's start to now, in whole minutes,
				// e.g. 7 min 50 s gives 7; with no entries it stays 0.
				if (!vector.isEmpty()) {
					ListEntry entry = vector.lastElement();
					mInterval = timeNow - entry.startTime;
					mInterval /= 1000;
					mInterval /= 60;
				}

				// Stop reference timer
				timer.cancel();
				timerRunning = false;
				invalidate();

				// Create an pop-up dialog

				final Dialog contractionDialog = new Dialog(graphView.getContext());
				// Touch outside and back cannot close the dialog, leaving its OK button, which
				// stores the entry, as the way out.
				contractionDialog.setCanceledOnTouchOutside(false);
				contractionDialog.setCancelable(false);

				// Disable title bar
				contractionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				// Set the message
				String dialogTitle = getResources().getString(R.string.alertTitleInGraph);
				String message = getResources().getString(R.string.listDurationLabel) + ": " + mDuration + " s \n" + getResources().getString(R.string.listIntervalLabel) + ": "
						+ mInterval + " min";

				// Set the layout
				contractionDialog.setContentView(R.layout.contraction_dialog);

				// Insert the message text
				TextView content = (TextView) contractionDialog.findViewById(R.id.ct_dlg_message);
				content.setText(message);

				// Set the rating bar
				final RatingBar ratingBar = (RatingBar) contractionDialog.findViewById(R.id.ratingBar);

				// Set the ok button
				Button dialogButton = (Button) contractionDialog.findViewById(R.id.ct_dlg_button_ok);
				// If button is clicked, close the custom dialog
				dialogButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The rating is truncated to an int, e.g. 3.5 stars becomes 3, and stored
						// as text.
						createNewlistEntry((int) ratingBar.getRating());
						contractionDialog.dismiss();

					}
				});
				contractionDialog.show();
			} else {
				// Starting: shows the stop look, resets the counter to 0 and records the start
				// time that duration and the new entry use.
				graphView.startStopButton.setBackgroundResource(R.drawable.red_button);
				graphView.startStopButton.setText(R.string.stopCmd);
				animationTimePhase = 0;

				Date date = new Date();
				mStartTime = date.getTime();

				// Start a reference timer
				timer = new Timer();
				countUpTask = new CountUp();
				// First tick after one second, then every second, so animationTimePhase counts
				// elapsed seconds.
				timer.schedule(countUpTask, 1000, 1000);
				timerRunning = true;
				invalidate();
			}
		}

		/**
		 * Builds the entry from the start time, duration and interval saved by the last stop, then
		 * persists the session so other screens see it.
		 */
		private void createNewlistEntry(int rating) {

			ListEntry entry = new ListEntry(mStartTime, mDuration, mInterval, false, String.valueOf(rating));

			ds.addEntry(entry);
			ds.saveSession();
		}

		/**
		 * Runs on the Timer's own thread, so it requests the redraw with postInvalidate rather
		 * than invalidate.
		 */
		private class CountUp extends TimerTask {
			@Override
			public void run() {
				if (animationTimePhase < 9999) {
					animationTimePhase++;
				}
				postInvalidate();
			}
		}

	}

}
