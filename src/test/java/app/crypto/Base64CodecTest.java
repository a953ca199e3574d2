package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class Base64CodecTest {

    @Test
    public void encodesLikeJavaAndDecodesBack() {
        byte[] data = "通讯录 backup?>".getBytes(StandardCharsets.UTF_8);
        String text = Base64Codec.encode(data);
        assertEquals(java.util.Base64.getEncoder().encodeToString(data), text);
        assertArrayEquals(data, Base64Codec.decodeToBytes(text));
    }
}
