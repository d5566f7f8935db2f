package fi.ixrevel.contractiontracker_free;

/**
 * One stored contraction: start time in ms, duration in seconds, minutes from the previous
 * entry's start, the water flag and a description that holds the rating as text.
 */
public class ListEntry {
    public long startTime;
    public long duration;
    public long fromPreviousEntry;
    public boolean isWater;
    public String description;

    public ListEntry(long startTime, long duration, long fromPreviousEntry, boolean isWater, String description) {
        this.startTime = startTime;
        this.duration = duration;
        this.fromPreviousEntry = fromPreviousEntry;
        this.isWater = isWater;
        this.description = description;
    }
}
