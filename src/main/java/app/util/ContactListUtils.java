package app.util;

import app.model11.TitledRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Cleans a scanned file list before it is cached.
 */
public class ContactListUtils {

    /** Drops records without a path and repeats of a path (case-insensitive), keeping the first. */
    public static List<TitledRecord> dedupe(List<TitledRecord> records) {
        ArrayList<TitledRecord> result = new ArrayList<>();
        if (records == null) {
            return result;
        }
        HashSet<String> seen = new HashSet<>();
        for (TitledRecord record : records) {
            if (record.getUrl() != null && seen.add(record.getUrl().toLowerCase(Locale.ROOT))) {
                result.add(record);
            }
        }
        return result;
    }

    public static List<TitledRecord> normalize(List<TitledRecord> records) {
        return dedupe(records);
    }

    public static List<TitledRecord> process(List<TitledRecord> records) {
        return dedupe(records);
    }
}
