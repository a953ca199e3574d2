/*
 * Pairs the bit matrix that the found points refer to, which may be a rotated copy, with one
 * eight-point array per candidate symbol.
 */
package barcode.detector;

import java.util.List;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.ResultPoint;

public final class DetectorResult {
    public final BitMatrix bits;
    public final List<ResultPoint[]> points;

    public DetectorResult(BitMatrix bits, List<ResultPoint[]> points) {
        this.bits = bits;
        this.points = points;
    }

    public BitMatrix getBits() {
        return bits;
    }

    public List<ResultPoint[]> getPoints() {
        return points;
    }
}
