/*
 * Sorts lists of many model types in place with Collections.sort and returns the same list object,
 * so callers may use either the argument or the result. Most methods compare one string getter in
 * reverse natural order and treat a pair as equal when either value is null. Three compare a long
 * field in descending order, and sortByName and sortByTitle compare names case-insensitively
 * ascending. Five methods and NameComparator share a grouping rule: empty names come first, then
 * names starting with a letter, then a digit from 1 to 9, then anything else, and names in the
 * same group compare by raw string order.
 */
package app.contact;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import app.player.PlaybackState;
import app.settings.ViewSettings;
import app.settings.SortSettings;
import app.model2.ContactRecordItem;
import media.AlbumItem;
import app.media2.MediaFolder;
import app.file.DetailedFileEntry;
import app.data.BackupEntry;
import app.data.MediaItem;
import app.data.MediaGroup;
import app.model10.ClipInfo;
import app.model10.ClipGroup;
import app.backup.BackupRecord;
import app.item.InitialItem;
import app.item.WeightedItem;
import app.item.CheckableItem;
import app.model11.OwnedRecord;
import app.model11.TitledRecord;
import app.model11.LabeledRecord;
import app.video.ModifiedItem;

public class ListSorter {
    //name sort
    public static ArrayList<BackupEntry> sortByLetter(ArrayList<BackupEntry> list) {
        // Collections.sort is stable, so entries whose comparison returns 0 keep their input
        // order.
        Collections.sort(list, new Comparator<BackupEntry>() {
            @Override
            public int compare(BackupEntry o1, BackupEntry o2) {
                // Both names must be non-null: the substring and length calls below throw
                // NullPointerException on a null name, which aborts the whole sort.
                String str1 = o1.getName();
                String str2 = o2.getName();

                // Appending a space keeps charAt(0) valid for an empty name, and lowercasing puts
                // 'A' and 'a' in the same letter group.
                char[] abc123 = {
                        (str1 + " ").toLowerCase().charAt(0), (str2 + " ").toLowerCase()
                        .charAt(0), }; //abc compare;
                // Holds the first character, or an empty string when the name is empty; it is used
                // only to detect the empty case.
                String[] abcmatch = {
                        str1.substring(0, Math.min(1, str1.length())), str2.substring(0, Math.min(1, str2.length())), };
                // Group rank per name: 1 for empty, 2 for an ASCII letter, 3 for a digit from 1 to
                // 9, and 4 for anything else, including non-ASCII letters and punctuation.
                int[] abc = {
                        1, 1, };
                int i = 0;
                while (i < 2) {
                    // matches with an empty pattern succeeds only for an empty substring, that is,
                    // an empty name.
                    if (abcmatch[i].matches("")) {
                        abc[i] = 1;
                    } else if (abc123[i] >= 'a' && abc123[i] <= 'z') {
                        abc[i] = 2;
                    } else if (abc123[i] >= '1' && abc123[i] <= '9') {
                        abc[i] = 3;
                    } else {
                        abc[i] = 4;
                    }
                    i++;
                }
                // Reached only when both names are empty.
                if (abc[0] == 1 && abc[1] == 1) {
                    return Collator.getInstance(Locale.CHINESE).compare(str1, str2);
                }
                // Same group: plain String.compareTo, which is case-sensitive. For example
                // "Banana" sorts before "apple" because 'B' (66) is below 'a' (97).
                if (abc[0] == abc[1]) {
                    return str1.compareTo(str2);
                } else {
                    // Different groups: the rank difference decides. For example "apple" (2)
                    // against "7up" (3) gives -1, so letters precede digits, and "_tmp" (4)
                    // follows both.
                    return abc[0] - abc[1];
                }
            }
        });
        return list;
    }

    /**
     * Applies the same grouping rule as sortByLetter to InitialItem names, with the same non-null
     * requirement.
     */
    public static ArrayList<InitialItem> sortByInitial(ArrayList<InitialItem> list) {
        Collections.sort(list, new Comparator<InitialItem>() {
            @Override
            public int compare(InitialItem o1, InitialItem o2) {
                String str1 = o1.getName();
                String str2 = o2.getName();

                char[] abc123 = {
                        (str1 + " ").toLowerCase().charAt(0), (str2 + " ").toLowerCase()
                        .charAt(0), }; //abc compare;
                String[] abcmatch = {
                        str1.substring(0, Math.min(1, str1.length())), str2.substring(0, Math.min(1, str2.length())), };
                int[] abc = {
                        1, 1, };
                int i = 0;
                while (i < 2) {
                    // An empty name is rank 1, so it sorts ahead of every non-empty name.
                    if (abcmatch[i].matches("")) {
                        abc[i] = 1;
                    } else if (abc123[i] >= 'a' && abc123[i] <= 'z') {
                        abc[i] = 2;
                    } else if (abc123[i] >= '1' && abc123[i] <= '9') {
                        abc[i] = 3;
                    } else {
                        abc[i] = 4;
                    }
                    i++;
                }
                if (abc[0] == 1 && abc[1] == 1) {
                    return Collator.getInstance(Locale.CHINESE).compare(str1, str2);
                }
                if (abc[0] == abc[1]) {
                    return str1.compareTo(str2);
                } else {
                    return abc[0] - abc[1];
                }
            }
        });
        return list;
    }

    /**
     * Applies the same grouping rule to CheckableItem names; its result is identical to
     * sortByIndex on the same list.
     */
    public static ArrayList<CheckableItem> sortByHeading(ArrayList<CheckableItem> list) {
        Collections.sort(list, new Comparator<CheckableItem>() {
            @Override
            public int compare(CheckableItem o1, CheckableItem o2) {
                String str1 = o1.getName();
                String str2 = o2.getName();

                char[] abc123 = {
                        (str1 + " ").toLowerCase().charAt(0), (str2 + " ").toLowerCase()
                        .charAt(0), }; //abc compare;
                String[] abcmatch = {
                        str1.substring(0, Math.min(1, str1.length())), str2.substring(0, Math.min(1, str2.length())), };
                int[] abc = {
                        1, 1, };
                int i = 0;
                while (i < 2) {
                    if (abcmatch[i].matches("")) {
                        abc[i] = 1;
                    } else if (abc123[i] >= 'a' && abc123[i] <= 'z') {
                        abc[i] = 2;
                    } else if (abc123[i] >= '1' && abc123[i] <= '9') {
                        abc[i] = 3;
                    } else {
                        abc[i] = 4;
                    }
                    i++;
                }
                // When both names are empty, the Collator settles the comparison.
                if (abc[0] == 1 && abc[1] == 1) {
                    return Collator.getInstance(Locale.CHINESE).compare(str1, str2);
                }
                if (abc[0] == abc[1]) {
                    return str1.compareTo(str2);
                } else {
                    return abc[0] - abc[1];
                }
            }
        });
        return list;
    }

    /**
     * Applies the same grouping rule to CheckableItem names, so for a given list it produces the
     * same order as sortByHeading.
     */
    public static ArrayList<CheckableItem> sortByIndex(ArrayList<CheckableItem> list) {
        Collections.sort(list, new Comparator<CheckableItem>() {
            @Override
            public int compare(CheckableItem o1, CheckableItem o2) {
                String str1 = o1.getName();
                String str2 = o2.getName();

                char[] abc123 = {
                        (str1 + " ").toLowerCase().charAt(0), (str2 + " ").toLowerCase()
                        .charAt(0), }; //abc compare;
                String[] abcmatch = {
                        str1.substring(0, Math.min(1, str1.length())), str2.substring(0, Math.min(1, str2.length())), };
                int[] abc = {
                        1, 1, };
                int i = 0;
                while (i < 2) {
                    if (abcmatch[i].matches("")) {
                        abc[i] = 1;
                    } else if (abc123[i] >= 'a' && abc123[i] <= 'z') {
                        abc[i] = 2;
                    } else if (abc123[i] >= '1' && abc123[i] <= '9') {
                        abc[i] = 3;
                    } else {
                        abc[i] = 4;
                    }
                    i++;
                }
                if (abc[0] == 1 && abc[1] == 1) {
                    return Collator.getInstance(Locale.CHINESE).compare(str1, str2);
                }
                if (abc[0] == abc[1]) {
                    // Within a group the comparison is by UTF-16 code units, so "a10" sorts before
                    // "a9".
                    return str1.compareTo(str2);
                } else {
                    return abc[0] - abc[1];
                }
            }
        });
        return list;
    }

    /**
     * Descending by title: the comparator passes the second title as the receiver of compareTo.
     */
    public static ArrayList<MediaItem> sortByTag(ArrayList<MediaItem> list) {
        Collections.sort(list, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem mediaItem, MediaItem mediaItem2) {
                // Both titles present: reverse natural order, so "b" comes before "a".
                if (mediaItem.getTitle() != null && mediaItem2.getTitle() != null) {
                    return mediaItem2.getTitle().compareTo(mediaItem.getTitle());
                }
                // Items without a title go last, so the order stays consistent.
                return Boolean.compare(mediaItem.getTitle() == null, mediaItem2.getTitle() == null);
            }
        });

        return list;
    }

    /**
     * Largest file size first. Long.compare with the arguments swapped avoids the overflow that
     * subtracting two longs into an int result could cause.
     */
    public static ArrayList<MediaItem> sortByNumber(ArrayList<MediaItem> list) {
        Collections.sort(list, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem mediaItem, MediaItem mediaItem2) {
                long num1 = mediaItem.getFileSize();
                long num2 = mediaItem2.getFileSize();
                return Long.compare(num2, num1);
            }
        });

        return list;
    }

    /**
     * Reverse natural order of MediaGroup names; a pair in which either name is null compares as
     * 0.
     */
    public static ArrayList<MediaGroup> sortByRank(ArrayList<MediaGroup> list) {
        Collections.sort(list, new Comparator<MediaGroup>() {
            @Override
            public int compare(MediaGroup album, MediaGroup t1) {
                if (album.getName() != null && t1.getName() != null) {
                    return t1.getName().compareTo(album.getName());
                }
                return 0;
            }
        });

        return list;
    }

    /**
     * Orders OwnedRecord by getMode in reverse natural order; a pair in which either mode is null
     * compares as 0.
     */
    public static ArrayList<OwnedRecord> sortByPath(ArrayList<OwnedRecord> list) {
        Collections.sort(list, new Comparator<OwnedRecord>() {
            @Override
            public int compare(OwnedRecord recentTrackedDir, OwnedRecord t1) {
                if (recentTrackedDir.getMode() != null && t1.getMode() != null) {
                    return t1.getMode().compareTo(recentTrackedDir.getMode());
                }
                return 0;
            }
        });

        return list;
    }

    /**
     * Orders PlaybackState by getName in reverse natural order; nothing else is read, and a pair
     * in which either name is null compares as 0.
     */
    public static ArrayList<PlaybackState> sortByDate(ArrayList<PlaybackState> list) {
        Collections.sort(list, new Comparator<PlaybackState>() {
            @Override
            public int compare(PlaybackState album, PlaybackState t1) {
                if (album.getName() != null && t1.getName() != null) {
                    return t1.getName().compareTo(album.getName());
                }
                return 0;
            }
        });

        return list;
    }

    /**
     * Ascending and case-insensitive by name; a null name throws NullPointerException from
     * toLowerCase.
     */
    public static ArrayList<ViewSettings> sortByName(ArrayList<ViewSettings> list) {
        Collections.sort(list, new Comparator<ViewSettings>() {
            @Override
            public int compare(ViewSettings o1, ViewSettings o2) {
                String title1 = o1.getName();
                String title2 = o2.getName();
                // Lowercasing both sides makes "apple" and "Apple" compare equal, so the stable
                // sort keeps them in input order.
                return title1.toLowerCase().compareTo(title2.toLowerCase());
            }
        });
        return list;
    }

    /**
     * Same case-insensitive ascending order as sortByName, applied to SortSettings names.
     */
    public static ArrayList<SortSettings> sortByTitle(ArrayList<SortSettings> list) {
        Collections.sort(list, new Comparator<SortSettings>() {
            @Override
            public int compare(SortSettings o1, SortSettings o2) {
                String title1 = o1.getName();
                String title2 = o2.getName();
                return title1.toLowerCase().compareTo(title2.toLowerCase());
            }
        });
        return list;
    }

    /**
     * Orders ContactRecordItem by getLabel in reverse natural order; nothing time-related is read,
     * and a pair in which either label is null compares as 0.
     */
    public static ArrayList<ContactRecordItem> sortByUpdateTime(ArrayList<ContactRecordItem> arrayList) {
        Collections.sort(arrayList, new Comparator<ContactRecordItem>() {
            @Override
            public int compare(ContactRecordItem videoFileModel, ContactRecordItem t1) {
                if ((videoFileModel.getLabel() != null) && (t1.getLabel() != null)) {
                    return t1.getLabel().compareTo(videoFileModel.getLabel());
                }
                return 0;
            }
        });

        return arrayList;
    }

    /**
     * Orders AlbumItem by name in reverse natural order, so "z" comes before "a"; a null name on
     * either side yields 0.
     */
    public static ArrayList<AlbumItem> sortByCreated(ArrayList<AlbumItem> arrayList) {
        Collections.sort(arrayList, new Comparator<AlbumItem>() {
            @Override
            public int compare(AlbumItem imageFileModel, AlbumItem t1) {
                if ((imageFileModel.getName() != null) && (t1.getName() != null)) {
                    return t1.getName().compareTo(imageFileModel.getName());
                }
                return 0;
            }
        });

        return arrayList;
    }

    /**
     * Orders ModifiedItem by getValue in reverse natural order; a null value on either side yields
     * 0.
     */
    public static ArrayList<ModifiedItem> sortByModified(ArrayList<ModifiedItem> arrayList) {
        Collections.sort(arrayList, new Comparator<ModifiedItem>() {
            @Override
            public int compare(ModifiedItem imageFileModel, ModifiedItem t1) {
                if ((imageFileModel.getValue() != null) && (t1.getValue() != null)) {
                    return t1.getValue().compareTo(imageFileModel.getValue());
                }
                return 0;
            }
        });

        return arrayList;
    }

    /**
     * Orders MediaFolder by name in reverse natural order; a null name on either side yields 0.
     */
    public static ArrayList<MediaFolder> sortByDateAdded(ArrayList<MediaFolder> arrayList) {
        Collections.sort(arrayList, new Comparator<MediaFolder>() {
            @Override
            public int compare(MediaFolder imageFileModel, MediaFolder t1) {
                if ((imageFileModel.getName() != null) && (t1.getName() != null)) {
                    return t1.getName().compareTo(imageFileModel.getName());
                }
                return 0;
            }
        });

        return arrayList;
    }

    /**
     * Orders by getTimestamp, largest first, with an explicit three-way test. For example,
     * timestamps 300 and 100 return -1, so the 300 entry comes first, and equal timestamps return
     * 0 and keep their input order.
     */
    public static ArrayList<DetailedFileEntry> sortByLength(ArrayList<DetailedFileEntry> list) {
        Collections.sort(list, new Comparator<DetailedFileEntry>() {

            @Override
            public int compare(DetailedFileEntry album, DetailedFileEntry t1) {
                if (album.getTimestamp() > t1.getTimestamp()) {
                    return -1;
                } else if (album.getTimestamp() < t1.getTimestamp()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        return list;
    }

    /**
     * Orders ClipInfo by name in reverse natural order; a null name on either side yields 0.
     */
    public static ArrayList<ClipInfo> sortByDuration(ArrayList<ClipInfo> list) {
        Collections.sort(list, new Comparator<ClipInfo>() {
            @Override
            public int compare(ClipInfo album, ClipInfo t1) {
                if (album.getName() != null && t1.getName() != null) {
                    return t1.getName().compareTo(album.getName());
                }
                return 0;
            }
        });

        return list;
    }

    /**
     * Orders ClipInfo by getCreatedAt, largest value first, with swapped Long.compare arguments.
     */
    public static ArrayList<ClipInfo> sortBySequence(ArrayList<ClipInfo> list) {
        Collections.sort(list, new Comparator<ClipInfo>() {
            @Override
            public int compare(ClipInfo mediaItem, ClipInfo mediaItem2) {

                long num1 = mediaItem.getCreatedAt();
                long num2 = mediaItem2.getCreatedAt();
                return Long.compare(num2, num1);
            }
        });

        return list;
    }

    /**
     * Orders ClipGroup by title in reverse natural order. Unlike sortByTag, a null title here
     * compares as 0 rather than moving to the end.
     */
    public static ArrayList<ClipGroup> sortByOrder(ArrayList<ClipGroup> list) {
        Collections.sort(list, new Comparator<ClipGroup>() {
            @Override
            public int compare(ClipGroup mediaItem, ClipGroup mediaItem2) {
                if (mediaItem.getTitle() != null && mediaItem2.getTitle() != null) {
                    return mediaItem2.getTitle().compareTo(mediaItem.getTitle());
                }
                return 0;
            }
        });

        return list;
    }

    /**
     * Orders TitledRecord by getSummary in reverse natural order; a null summary on either side
     * yields 0.
     */
    public static ArrayList<TitledRecord> sortByTime(ArrayList<TitledRecord> list) {
        Collections.sort(list, new Comparator<TitledRecord>() {
            @Override
            public int compare(TitledRecord recentTrackedMedia, TitledRecord t1) {
                if (recentTrackedMedia.getSummary() != null && t1.getSummary() != null) {
                    return t1.getSummary().compareTo(recentTrackedMedia.getSummary());
                }
                return 0;
            }
        });
        return list;
    }

    /**
     * Orders WeightedItem by name in reverse natural order; a null name on either side yields 0.
     */
    public static ArrayList<WeightedItem> sortByWeight(ArrayList<WeightedItem> list) {
        Collections.sort(list, new Comparator<WeightedItem>() {
            @Override
            public int compare(WeightedItem album, WeightedItem t1) {
                if (album.getName() != null && t1.getName() != null) {
                    return t1.getName().compareTo(album.getName());
                }
                return 0;
            }
        });
        return list;
    }

    /**
     * Orders BackupRecord by getBody in reverse natural order; a null body on either side yields
     * 0.
     */
    public static ArrayList<BackupRecord> sortByRevision(ArrayList<BackupRecord> list) {
        Collections.sort(list, new Comparator<BackupRecord>() {
            @Override
            public int compare(BackupRecord recentTrackedMedia, BackupRecord t1) {
                if (recentTrackedMedia.getBody() != null && t1.getBody() != null) {
                    return t1.getBody().compareTo(recentTrackedMedia.getBody());
                }
                return 0;
            }
        });
        return list;
    }

    /**
     * Orders LabeledRecord by getLabel in reverse natural order; a null label on either side
     * yields 0.
     */
    public static ArrayList<LabeledRecord> sortByCount(ArrayList<LabeledRecord> list) {
        Collections.sort(list, new Comparator<LabeledRecord>() {
            @Override
            public int compare(LabeledRecord recentTrackedMedia, LabeledRecord t1) {
                if (recentTrackedMedia.getLabel() != null && t1.getLabel() != null) {
                    return t1.getLabel().compareTo(recentTrackedMedia.getLabel());
                }
                return 0;
            }
        });
        return list;
    }

    /**
     * Applies the grouping rule to app.model10.MediaItem, a different type from the
     * app.data.MediaItem taken by sortByTag and sortByNumber.
     */
    public static ArrayList<app.model10.MediaItem> sortByKey(ArrayList<app.model10.MediaItem> list) {
        Collections.sort(list, new Comparator<app.model10.MediaItem>() {
            @Override
            public int compare(app.model10.MediaItem o1, app.model10.MediaItem o2) {
                String str1 = o1.getName();
                String str2 = o2.getName();

                char[] abc123 = {
                        (str1 + " ").toLowerCase().charAt(0), (str2 + " ").toLowerCase()
                        .charAt(0), }; //abc compare;
                String[] abcmatch = {
                        str1.substring(0, Math.min(1, str1.length())), str2.substring(0, Math.min(1, str2.length())), };
                int[] abc = {
                        1, 1, };
                int i = 0;
                while (i < 2) {
                    if (abcmatch[i].matches("")) {
                        abc[i] = 1;
                    } else if (abc123[i] >= 'a' && abc123[i] <= 'z') {
                        abc[i] = 2;
                    } else if (abc123[i] >= '1' && abc123[i] <= '9') {
                        abc[i] = 3;
                    } else {
                        abc[i] = 4;
                    }
                    i++;
                }
                if (abc[0] == 1 && abc[1] == 1) {
                    return Collator.getInstance(Locale.CHINESE).compare(str1, str2);
                }
                if (abc[0] == abc[1]) {
                    return str1.compareTo(str2);
                } else {
                    return abc[0] - abc[1];
                }
            }
        });
        return list;
    }

    /**
     * Applies the grouping rule to bare strings, and both strings must be non-null. As an inner
     * (non-static) class it can only be created through an enclosing ListSorter instance, such as
     * new ListSorter().new NameComparator().
     */
    public class NameComparator implements Comparator<String> {
        @Override
        public int compare(String str1, String str2) {
            char[] abc123 = {
                    (str1 + " ").toLowerCase().charAt(0), (str2 + " ").toLowerCase()
                    .charAt(0), };
            String[] abcmatch = {
                    str1.substring(0, Math.min(1, str1.length())), str2.substring(0, Math.min(1, str2.length())), };
            int[] abc = {
                    1, 1, };
            int i = 0;
            while (i < 2) {
                if (abcmatch[i].matches("")) {
                    abc[i] = 1;
                } else if (abc123[i] >= 'a' && abc123[i] <= 'z') {
                    abc[i] = 2;
                } else if (abc123[i] >= '1' && abc123[i] <= '9') {
                    abc[i] = 3;
                } else {
                    abc[i] = 4;
                }
                i++;
            }
            // As in the list methods, the Collator is reached only when both strings are empty;
            // all other pairs use rank difference or String.compareTo.
            if (abc[0] == 1 && abc[1] == 1) {
                return Collator.getInstance(Locale.CHINESE).compare(str1, str2);
            }
            if (abc[0] == abc[1]) {
                return str1.compareTo(str2);
            } else {
                return abc[0] - abc[1];
            }
        }
    }
}
