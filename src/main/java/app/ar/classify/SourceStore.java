/*
 * Keeps the latest value per feature id: put overwrites the previous entry and stamps it with the
 * current time, accepting only ids known to FeatureNameTable. get returns an entry only while it
 * passes SourceEntry.isValidFor, so readers see stale data as null.
 */
package app.ar.classify;

import java.util.concurrent.ConcurrentHashMap;

public final class SourceStore {
    public ConcurrentHashMap<Integer, SourceEntry> entries = new ConcurrentHashMap<>();

    public final boolean put(int feature, Object entry) {
        return putAt(feature, entry, System.currentTimeMillis());
    }

    private boolean putAt(int feature, Object value, long ts) {
        if (FeatureNameTable.contains(feature)) {
            entries.put(feature, new SourceEntry(value, ts));
            return true;
        }
        return false;
    }

    public final SourceEntry get(int feature) {
        if (isValid(feature)) {
            return entries.get(feature);
        }
        return null;
    }

    /**
     * Invalid entries stay in the map; they are only hidden from get until they are overwritten or
     * cleared.
     */
    private boolean isValid(int feature) {
        SourceEntry entry = entries.get(feature);
        return entry != null && entry.isValidFor(feature);
    }
}
