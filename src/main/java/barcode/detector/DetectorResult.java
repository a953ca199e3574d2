package barcode.detector;

import java.util.List;

import grid.BitGrid;
import scan.ScanPoint;

/**
 * The grid the points were found in, which is rotated when detect needed a second pass, plus the
 * candidates.
 */
public final class DetectorResult {
    public final BitGrid bits;
    public final List<ScanPoint[]> points;

    public DetectorResult(BitGrid bits, List<ScanPoint[]> points) {
        this.bits = bits;
        this.points = points;
    }

    public BitGrid getBits() {
        return bits;
    }

    public List<ScanPoint[]> getPoints() {
        return points;
    }
}
