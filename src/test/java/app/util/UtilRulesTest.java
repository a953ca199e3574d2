package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Locale;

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
}
