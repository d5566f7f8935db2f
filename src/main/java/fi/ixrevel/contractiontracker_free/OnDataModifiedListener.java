package fi.ixrevel.contractiontracker_free;

/**
 * Told by DataStore.saveSession that the stored session changed.
 */
public interface OnDataModifiedListener {
    void onDataChanged();
}
