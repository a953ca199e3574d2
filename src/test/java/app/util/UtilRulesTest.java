package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import app.contact.ListSorter;
import app.data.BackupEntry;
import app.data.MediaItem;

public class UtilRulesTest {

    @Test
    public void phoneNumbersNeedElevenDigitsStartingOneThreeToNine() {
        assertTrue(PhoneValidator.isValidPhoneNumber("13812345678"));
        assertFalse(PhoneValidator.isValidPhoneNumber("12345678901"));
        assertFalse(PhoneValidator.isValidPhoneNumber("1381234567"));
        assertFalse(PhoneValidator.isValidPhoneNumber(null));
    }

    @Test
    public void fileSizesAreFormattedInTheirUnit() {
        assertEquals("0B", FileSizeUtil.formatSize(0));
        assertEquals("1.50MB", FileSizeUtil.formatSize(1572864));
        assertEquals("2.00GB", FileSizeUtil.formatSize(2L * 1073741824));
    }

    @Test
    public void sizeInAUnitIsReadUnderACommaDecimalLocale() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(1.5, FileSizeUtil.convertSize(1536, FileSizeUtil.UNIT_KB), 0);
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void sortsTakeAnEmptyNameFirstAndAMissingTitleLast() {
        ArrayList<BackupEntry> entries = new ArrayList<>();
        for (String name : new String[] {"b", "", "a"}) {
            entries.add(new BackupEntry());
            entries.get(entries.size() - 1).setName(name);
        }
        assertEquals("", ListSorter.sortByLetter(entries).get(0).getName());
        ArrayList<MediaItem> items = new ArrayList<>();
        for (String title : new String[] {"a", null, "b"}) {
            items.add(new MediaItem());
            items.get(items.size() - 1).setTitle(title);
        }
        ListSorter.sortByTag(items);
        assertEquals(Arrays.asList("b", "a", null), Arrays.asList(items.get(0).getTitle(), items.get(1).getTitle(), items.get(2).getTitle()));
    }
}
