package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class DesCipherTest {

    private static final String PAYLOAD = "start_with_[{\"name\":\"张三\",\"phones\":\"13800000000\"}]";

    @Test
    public void payloadComesBackWithItsPasswordOnly() throws Exception {
        String sealed = DesCipher.encryptText("123456", PAYLOAD);
        assertNotEquals(PAYLOAD, sealed);
        assertEquals(PAYLOAD, DesCipher.decryptText("123456", sealed));
        String wrong;
        try {
            wrong = DesCipher.decryptText("654321", sealed);
        } catch (javax.crypto.BadPaddingException e) {
            wrong = null;
        }
        assertNotEquals(PAYLOAD, wrong);
    }

    @Test
    public void signIsStableAndKeyedOnTheText() {
        assertEquals(SignUtil.sign("com.ralretor.dongji20240101"), SignUtil.sign("com.ralretor.dongji20240101"));
        assertNotEquals(SignUtil.sign("pwd123"), SignUtil.sign("pwd124"));
        assertEquals(32, SignUtil.sign("pwd123").length());
    }
}
