/*
 * Keeps the contraction-tracking state as an Android Application singleton: a list of entries
 * ordered by start time, the water-broke flag and date, and disclaimer, session and premium flags.
 * The state is stored in one private file as a binary record whose field order must match between
 * writeDataToFile and readDataFromFile. Several getters, and deleteEntry, call loadSession first,
 * which rereads the file and replaces the in-memory values. Changes made through setters or
 * addEntry are therefore lost if one of those runs before saveSession. saveSession writes the file
 * and then notifies the registered observer.
 */
package fi.ixrevel.contractiontracker_free;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Vector;

public class DataStore extends Application{
    /**
     * Set in onCreate, so getInstance throws IllegalStateException if it is called before the
     * Application has been created.
     */
    private static DataStore instance=null;
    private OnDataModifiedListener mCallback;
    private static final String FILENAME = "contractiontracker_file";
    private Vector<ListEntry> entries=new Vector<ListEntry>();
    /**
     * Kept separately from entries.size() because writeDataToFile loops up to entryCount.
     * addEntry, deleteEntry and readDataFromFile keep the two equal.
     */
    private int entryCount=0;
    private boolean acceptDisclaimerAlways=false;
    private boolean savedSessionExists=false;
    private boolean isWaterBroke=false;
    private long waterBrokeDate=0;
    private boolean isListview=false;
    private String smsText;
    private int mAnimationPhase=0;
    private Boolean mIsPremium=false;

    public static DataStore getInstance() {
        checkInstance();
        return instance;
    }
    public void setObserver(OnDataModifiedListener observer) {
    	this.mCallback = observer;
    }
    private static void checkInstance() {
        if (instance==null)
            throw new IllegalStateException("Application not created yet!");
    }
    @Override
    public void onCreate() {
        super.onCreate();    
        instance = this;
    }
    /**
     * Because the file is reread here, a value passed to setPremium is only returned after a
     * saveSession has written it.
     */
    public boolean isPremium() {
    	loadSession();
    	return mIsPremium;
    }
    public void setPremium(boolean premium) {
    	mIsPremium = premium;
    }

    
    /**
     * Builds a demonstration session of 13 entries whose gaps shrink from 22 minutes to 5, then
     * saves it. The third constructor argument is overwritten by sortArray.
     */
    public void populateTest() {
    	long calendarTime;
    	Date date = new Date();
    	calendarTime = date.getTime();
    	
    	// Moves the base time back 1000*1140*6 = 6,840,000 ms, which is 114 minutes, so the whole
    	// series ends shortly before now.
    	calendarTime -= (1000*1140)*6;
    	
    	ListEntry entry = new ListEntry(calendarTime-(1000*1320)*1, 5, 23, false, "");
        addEntry(entry);
        entry = new ListEntry(calendarTime, 8, 20, false, "");
        addEntry(entry);
        calendarTime+=(1000*1200)*1;
        entry = new ListEntry(calendarTime, 12, 20, false, "");
        addEntry(entry);
        calendarTime+=(1000*1080)*1;
        entry = new ListEntry(calendarTime, 17, 18, false, "");
        addEntry(entry);
        calendarTime+=(1000*960)*1;
        entry = new ListEntry(calendarTime, 23, 16, false, "");
        addEntry(entry);
        calendarTime+=(1000*900)*1;
        entry = new ListEntry(calendarTime, 25, 15, false, "");
        addEntry(entry);
        calendarTime+=(1000*720)*1;
        entry = new ListEntry(calendarTime, 36, 12, false, "");
        addEntry(entry);
        calendarTime+=(1000*660)*1;
        entry = new ListEntry(calendarTime, 37, 11, false, "");
        addEntry(entry);
        calendarTime+=(1000*600)*1;
        entry = new ListEntry(calendarTime, 48, 10, false, "");
        addEntry(entry);
        calendarTime+=(1000*540)*1;
        entry = new ListEntry(calendarTime, 50, 9, false, "");
        addEntry(entry);
        calendarTime+=(1000*480)*1;
        entry = new ListEntry(calendarTime, 55, 8, false, "");
        addEntry(entry);
        calendarTime+=(1000*360)*1;
        entry = new ListEntry(calendarTime, 65, 6, false, "");
        addEntry(entry);
        calendarTime+=(1000*300)*1;
        entry = new ListEntry(calendarTime, 75, 5, false, "");
        addEntry(entry);
        saveSession();
    }
    public Vector<ListEntry> getEntries() {
    	loadSession();
        return entries;
    }
    public int getEntryCount() {
    	loadSession();
        return entries.size();
    }
    /**
     * Inserts before the first entry that starts strictly later, which keeps the list in ascending
     * order. An entry with an equal start time goes after the existing one. For example, adding
     * start 5 to [3, 5, 8] gives [3, 5, 5new, 8]. It neither loads nor saves, so the caller must
     * call saveSession.
     */
    public void addEntry(ListEntry listEntry) {
    	entryCount++;
        long time=listEntry.startTime;
        long currentTime;
        for(int i=0;i<entries.size();i++){
            ListEntry currentEntry=entries.elementAt(i);
            currentTime=currentEntry.startTime;
            if (time<currentTime) {
                entries.insertElementAt(listEntry, i);
                sortArray();
                return;
            }
        }
        entries.addElement(listEntry);
        sortArray();
    }
    /**
     * Reloads first so that key indexes the saved list. A key at or beyond the size is ignored,
     * and the key must be non-negative. The result is not saved here.
     */
    public void deleteEntry(int key) {
    	loadSession();
        if (key<entries.size()) {
        	entryCount--;
        	entries.removeElementAt(key);
            sortArray();
        }
    }
    /**
     * Recomputes each entry's gap to the previous one and assumes the list is already ordered; it
     * does not reorder anything.
     */
    public void sortArray() {
        long minutes;
        ListEntry currentEntry;
        ListEntry previousEntry;
        for(int i=0;i<entries.size();i++) {
            currentEntry=entries.elementAt(i);
            if (i==0) {
                currentEntry.fromPreviousEntry=0;
                // Removing and reinserting at the same index leaves the element order unchanged.
                entries.removeElementAt(i);
                entries.insertElementAt(currentEntry, i);
            }
            if (i>0) {
                //fix fromPreviousEntry
                previousEntry=entries.elementAt(i-1);
                // Integer division truncates, so start times 90,000 ms apart give 1 minute, not
                // 1.5.
                minutes=(currentEntry.startTime-previousEntry.startTime)/1000/60;
                currentEntry.fromPreviousEntry=minutes;
                entries.removeElementAt(i);
                entries.insertElementAt(currentEntry, i);
            }
        }
    }
    public void setAcceptDisclaimerAlways(boolean key) {
        acceptDisclaimerAlways=key;
    }
    public boolean acceptDisclaimerAlways() {
        return acceptDisclaimerAlways;
    }
    public boolean savedSessionExists() {
        return savedSessionExists;
    }
    public void setSavedSessionExists(boolean key) {
    	savedSessionExists=key;
    }
    public boolean waterBroke() {
    	loadSession();
        return isWaterBroke;
    }
    public void setWaterBroke(boolean key) {
        isWaterBroke = key;
    }
    public long waterBrokeDate() {
        return waterBrokeDate;
    }
    public void setWaterBrokeDate(long key) {
        waterBrokeDate=key;
    }
    public boolean listView() {
        return isListview;
    }
    public void setListView(boolean key) {
        isListview=key;
    }
    public String getSmsText() {
        return smsText;
    }
    public void setSmsText(String _text) {
    	smsText = _text;
    }
    public int getAnimationPhase() {
        return mAnimationPhase;
    }
    public void setAnimationPhase(int mPhase) {
        mAnimationPhase=mPhase;
    }
    /**
     * The file is written before the observer runs, so a listener that reloads sees the new data.
     */
    public void saveSession() {
    	Log.d("DataStore", "saveSession");
    	writeDataToFile();
    	if (mCallback != null)
    		mCallback.onDataChanged();
        
    }
    public void loadSession() {
    	Log.d("DataStore", "loadSession");
    	readDataFromFile();
    }
    private void writeDataToFile() {
    	ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
            dout.writeBoolean(acceptDisclaimerAlways);
            dout.writeBoolean(savedSessionExists);
            dout.writeBoolean(isWaterBroke);
            dout.writeLong(waterBrokeDate);
            // The count is written ahead of the entries so that readDataFromFile knows how many
            // records follow.
            dout.writeInt(entryCount);
            for (int i=0; i<entryCount; i++) {
				ListEntry entry = entries.elementAt(i);
		        dout.writeLong(entry.startTime);
		        dout.writeLong(entry.duration);
		        dout.writeLong(entry.fromPreviousEntry);
		        dout.writeBoolean(entry.isWater);
		        dout.writeUTF(entry.description);
            }
            // The premium flag is written last so that files written without it still parse up to
            // this point.
            dout.writeBoolean(mIsPremium);
            dout.close();
            byte[] data = bout.toByteArray();
        	// MODE_PRIVATE replaces the whole file on each save.
        	FileOutputStream fos = openFileOutput(FILENAME, Context.MODE_PRIVATE);
        	fos.write(data);
        	fos.close();
        } catch (Exception e) {}
	}
   
    private void readDataFromFile() {
        try {
		    FileInputStream fis = openFileInput(FILENAME);
		    // Sizes the buffer from available() and reads the file in a single call.
		    byte[] data = new byte[fis.available()];
		    fis.read(data);
		    fis.close();
		    ByteArrayInputStream bin = new ByteArrayInputStream(data);
		    DataInputStream din = new DataInputStream(bin);
		    acceptDisclaimerAlways = din.readBoolean();
		    savedSessionExists = din.readBoolean();
		    isWaterBroke = din.readBoolean();
		    waterBrokeDate = din.readLong();
		    entryCount = din.readInt();
		    // The list is replaced only after the header fields have been read. A failure before
		    // this point leaves the previous entries in memory.
		    entries = new Vector<ListEntry>();
			for (int i=0; i<entryCount; i++) {
				long startTime = din.readLong();
				long duration = din.readLong();
				long fromPreviousEntry = din.readLong();
				boolean isWater = din.readBoolean();
		        String description = din.readUTF();
				ListEntry entry = new ListEntry(startTime, duration, fromPreviousEntry, isWater, description);
		        entries.addElement(entry);
		    }
			// older files end before the premium flag
			try {
				// A missing trailing byte throws here, and mIsPremium keeps its current value.
				mIsPremium = din.readBoolean();
			}
			catch (Exception e){
				Log.e("DATASTORE", "READ EXCEPTION premium not yet exists");
			}
			din.close();
		} catch (Exception e) {}
		    
	}

    /**
     * Clears the entries and the water-broke data but keeps the disclaimer and premium flags. It
     * writes the file without notifying the observer.
     */
    public void resetDataStore() {
    	entries = new Vector<ListEntry>();
    	entryCount = 0;
    	savedSessionExists=false;
        isWaterBroke = false;
        waterBrokeDate = 0;
        writeDataToFile();
    }
    
}
