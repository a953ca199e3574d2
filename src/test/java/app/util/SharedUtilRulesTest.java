package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.util2.PhoneNumberNormalizer;
import org.junit.Test;

public class SharedUtilRulesTest {

    @Test
    public void exportStampStartsWithTheDateTheRecordListsCutOut() {
        String stamp = DateFormatter.formatNow();
        // ContactRecsAdapter/CalllogRecsAdapter read year, month and day at these offsets
        assertTrue(stamp, stamp.substring(0, 4).matches("\\d{4}"));
        assertTrue(stamp, stamp.substring(5, 7).matches("\\d{2}"));
        assertTrue(stamp, stamp.substring(8, 10).matches("\\d{2}"));
        assertTrue("used in file names", !stamp.contains(":") && !stamp.contains("/"));
        assertTrue(DateFormatter.getTimeStamp().matches("\\d{14}"));
    }

    @Test
    public void serverAndPhoneTimesFormatAlike() {
        assertEquals("2024年05月03日", DateFormatter.formatDate("20240503120000"));
        assertEquals("2024年05月03日", DateFormatter.formatDate("2024:05:03"));
        assertEquals("2024年05月03日", DateFormatter.formatDate(DateFormatter.formatDate("2024-05-03")));
        assertTrue(DateFormatter.formatDate("99991231235959").startsWith("9999"));
        assertEquals("20250228000000", DateFormatter.addMonths("20240229000000", 12));
        assertEquals("05:07", DateFormatter.formatDuration(307_000));
        assertEquals("1:01:01", DateFormatter.formatDuration(3_661_000));
        assertEquals("星期五", DateFormatter.toWeekday("20240503"));
    }

    @Test
    public void phoneNumbersLoseCountryCodeSpacesAndDashes() {
        assertEquals("13812345678", PhoneNumberNormalizer.normalize("+86 138-1234-5678"));
        assertEquals("13812345678", PhoneNumberNormalizer.normalize("138 1234 5678"));
        assertEquals("8613812345678", PhoneNumberNormalizer.normalize("8613812345678"));
        assertEquals(null, PhoneNumberNormalizer.normalize(null));
    }
}
