/*
 * Finds candidate barcode symbols in a binarized image by locating a start bar pattern and then a
 * stop bar pattern to its right, each tracked from its top row to its bottom row. detect calls
 * findCandidates, which calls findCornerPoints for each symbol. findCornerPoints runs
 * findEdgePoints once for each pattern, findEdgePoints calls findGuardRange on single rows, and
 * findGuardRange scores run widths with patternVariance. Each symbol gives eight points: indexes 0
 * to 3 are the outer corners and 4 to 7 the inner ones. If the upright image gives nothing, the
 * search repeats on a copy turned 180 degrees.
 */
package barcode.detector;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ResultPoint;

public final class PatternScanner {

    public static final int MIN_RUN_COUNT = 3;
    /**
     * Row step between probes while searching downward, and the gap left below found symbols
     * before the next scan.
     */
    public static final int SCAN_STEP = 5;
    /**
     * Tracking tolerates 26 consecutive rows without a matching range; the 27th miss ends it.
     */
    public static final int MAX_SKIP_COUNT = 25;
    /**
     * Strict bound: from one row to the next, each end of the range may move at most 4 pixels.
     */
    public static final int MAX_POINT_DRIFT = 5;
    /**
     * A candidate spanning fewer than 10 rows from top to bottom is discarded.
     */
    public static final int MIN_SPAN = 10;

    public static final float MAX_AVG_VARIANCE = 0.42f;
    public static final float MAX_INDIVIDUAL_VARIANCE = 0.8f;

    /**
     * Maps findEdgePoints' [top-left, top-right, bottom-left, bottom-right] for the start pattern
     * to slots 0, 4, 1 and 5.
     */
    public static final int[] LEFT_INDEXES = new int[]{0, 4, 1, 5};

    /**
     * Maps the stop pattern's four points to slots 6, 2, 7 and 3, so slots 2 and 3 hold its outer
     * right edge.
     */
    public static final int[] RIGHT_INDEXES = new int[]{6, 2, 7, 3};

    public static final int[] START_PATTERN = new int[]{8, 1, 1, 1, 1, 1, 1, 3};

    public static final int[] STOP_PATTERN = new int[]{7, 1, 1, 3, 1, 1, 1, 2, 1};

    public static DetectorResult detect(BinaryBitmap binaryImage,
                                        Map<DecodeHintType,?> hints,
                                        boolean multipar) throws NotFoundException {

        // getBlackMatrix may throw NotFoundException; otherwise, when neither orientation matches,
        // an empty list is returned rather than thrown.
        BitMatrix bits = binaryImage.getBlackMatrix();
        List<ResultPoint[]> pairs = findCandidates(multipar, bits);

        if (pairs.isEmpty()) {
            // Rotates a clone so the binarizer's matrix stays as it was; the result then carries
            // the rotated matrix its points belong to.
            bits = bits.clone();
            bits.rotate180();
            pairs = findCandidates(multipar, bits);
        }

        return new DetectorResult(bits, pairs);
    }

    public static List<ResultPoint[]> findCandidates(boolean multipar,
                                                   BitMatrix image) {
        List<ResultPoint[]> all = new ArrayList<>();
        boolean foundMore = false;
        int x = 0;
        int y = 0;

        while (y < image.getHeight()) {
            // Each call scans downward from (x, y); after a hit, scanning resumes on the same row
            // from the symbol's top-right point to find another symbol beside it.
            ResultPoint[] candidate = findCornerPoints(image, y, x);

            if (candidate[0] != null || candidate[3] != null) {
                all.add(candidate);

                if (!multipar) {
                    return all;
                }

                foundMore = true;

                if (candidate[2] != null) {
                    x = (int) candidate[2].getX();
                    y = (int) candidate[2].getY();
                } else {
                    x = (int) candidate[4].getX();
                    y = (int) candidate[4].getY();
                }
            } else {
                // Nothing more in this row: stop, or continue below the lowest point found so far
                if (!foundMore) {
                    break;
                }
                foundMore = false;
                for (ResultPoint[] points : all) {
                    if (points[1] != null) {
                        y = (int) Math.max(y, points[1].getY());
                    }
                    if (points[3] != null) {
                        y = Math.max(y, (int) points[3].getY());
                    }
                }

                y += SCAN_STEP;
                x = 0;
            }
        }

        return all;
    }

    public static int[] findGuardRange(BitMatrix matrix,
                                       int start,
                                       int row,
                                       int width,
                                       boolean whiteFirst,
                                       int[] pattern,
                                       int[] counts) {

        // counts[i] is the pixel width of the i-th run; even indexes are set runs, since
        // whiteFirst is false at every call here.
        Arrays.fill(counts, 0, counts.length, 0);
        int patternLength = pattern.length;
        boolean isWhite = whiteFirst;

        int left = start;
        int patternIndex = 0;
        int whiteCount = 0;

        // Step back over at most a few set pixels before scanning
        while (matrix.get(left, row) && left > 0) {
            if (whiteCount >= 3) {
                break;
            }
            whiteCount++;
            left--;
        }

        int x = left;

        while (x < width) {

            boolean pixel = matrix.get(x, row);

            // With isWhite false the XOR is just the pixel, so a set pixel extends a set run and a
            // clear pixel extends a clear one.
            if (pixel ^ isWhite) {
                counts[patternIndex]++;
            } else {
                if (patternIndex == patternLength - 1) {

                    // The runs from left to x match, so x is the first pixel after the pattern.
                    if (patternVariance(counts, pattern, MAX_INDIVIDUAL_VARIANCE) < MAX_AVG_VARIANCE) {
                        return new int[]{left, x};
                    }

                    // No match: the window slides by one set and one clear run, so the next try
                    // still starts on a set run and left follows it.
                    left += counts[0] + counts[1];

                    System.arraycopy(counts, 2, counts, 0, patternLength - 2);

                    counts[patternLength - 2] = 0;
                    counts[patternLength - 1] = 0;
                    patternIndex--;
                } else {
                    patternIndex++;
                }

                counts[patternIndex] = 1;
                isWhite = !isWhite;
            }

            x++;
        }

        // A pattern can end at the row's edge without a closing colour change, so the full window
        // is scored once more, ending at width - 1.
        boolean atTheEndOfRow = patternIndex == patternLength - 1;

        if (atTheEndOfRow &&
                patternVariance(counts, pattern, MAX_INDIVIDUAL_VARIANCE) < MAX_AVG_VARIANCE) {
            return new int[]{left, x - 1};
        }

        return null;
    }

    public static ResultPoint[] findEdgePoints(BitMatrix image,
                                             int height,
                                             int width,
                                             int rowOffset,
                                             int columnOffset,
                                             int[] pattern) {
        boolean found = false;
        ResultPoint[] result = new ResultPoint[4];

        // One counts buffer is reused for every row; findGuardRange clears it on each call.
        int[] longCounts = new int[pattern.length];
        int[] mid = null;
        int row = rowOffset;
        int previousRow = 0;

        while (row < height) {

            // The first phase probes every SCAN_STEP-th row from rowOffset, always starting at
            // columnOffset.
            mid = findGuardRange(image, columnOffset, row, width, false, pattern, longCounts);

            if (mid != null) {
                // Move up to the first row that still holds the pattern
                while (row > 0) {
                    row--;
                    int[] middle = findGuardRange(image, columnOffset, row, width, false, pattern, longCounts);
                    if (middle != null) {
                        mid = middle;
                    } else {
                        row++;
                        break;
                    }
                }

                result[0] = new ResultPoint(mid[0], row);
                result[1] = new ResultPoint(mid[1], row);
                found = true;
                previousRow = row;
                break;
            }

            row += SCAN_STEP;
        }

        row = previousRow;
        if (found) {
            int skip = 0;

            int[] middle = new int[]{(int) result[0].getX(), (int) result[1].getX()};
            row++;

            while (row < height) {

                // Each row searches from the previous range's left x, so the match follows a
                // slightly slanted bar.
                int[] nextRange = findGuardRange(image, middle[0], row, width, false, pattern, longCounts);

                if (nextRange != null &&
                        Math.abs(middle[0] - nextRange[0]) < MAX_POINT_DRIFT &&
                        Math.abs(middle[1] - nextRange[1]) < MAX_POINT_DRIFT) {
                    middle = nextRange;
                    skip = 0;
                } else {
                    if (skip > MAX_SKIP_COUNT) {
                        break;
                    }
                    skip++;
                }

                row++;
            }

            // Steps back over the trailing misses plus the row that stopped the loop, landing on
            // the last row that matched.
            row -= skip + 1;

            result[2] = new ResultPoint(middle[0], row);
            result[3] = new ResultPoint(middle[1], row);
        }

        // Also clears the (already empty) result when no start was found, since row and
        // previousRow are both 0 then.
        if (row - previousRow < MIN_SPAN) {
            for (int i = 0; i < 4; i++) {
                result[i] = null;
            }
        }

        return result;
    }

    public static ResultPoint[] findCornerPoints(BitMatrix image, int row, int column) {

        int height = image.getHeight();
        int width = image.getWidth();
        ResultPoint[] result = new ResultPoint[8];

        // Slot 4 is the start pattern's top row and right end; the stop search starts there, so
        // the stop pattern must lie to its right.
        assignPoints(result, findEdgePoints(image, height, width, row, column, START_PATTERN), LEFT_INDEXES);

        if (result[4] != null) {
            column = (int) result[4].getX();
            row = (int) result[4].getY();
        }

        assignPoints(result, findEdgePoints(image, height, width, row, column, STOP_PATTERN), RIGHT_INDEXES);

        return result;
    }

    public static void assignPoints(ResultPoint[] result,
                                    ResultPoint[] scanResult,
                                    int[] resultIndexes) {
        for (int i = 0; i < resultIndexes.length; i++) {
            // Copies scanResult[i] into result[resultIndexes[i]].
            result[resultIndexes[i]] = scanResult[i];
        }
    }

    public static float patternVariance(int[] counters,
                                        int[] pattern,
                                        float maxIndividualVariance) {

        int numCounters = counters.length;
        int total = 0;
        int patternLength = 0;

        for (int i = 0; i < numCounters; i++) {
            total += counters[i];
            patternLength += pattern[i];
        }

        // Fewer pixels than modules means a unit below one pixel, which is rejected.
        if (total < patternLength) {
            return Float.POSITIVE_INFINITY;
        }

        // Example for the start pattern (17 modules): runs 17,2,2,2,2,2,2,5 give 34 pixels and a
        // 2.0 unit, so each bar may be off by 1.6. Here the off-by-ones give 2/34, about 0.06,
        // which passes.
        float unitBarWidth = (float) total / patternLength;
        maxIndividualVariance *= unitBarWidth;

        float totalVariance = 0.0f;

        for (int x = 0; x < numCounters; x++) {

            int counter = counters[x];

            float scaledPattern = pattern[x] * unitBarWidth;

            // An 18-pixel first bar against 16 expected is off by 2, more than 1.6, so the whole
            // window scores infinity.
            float variance = counter > scaledPattern ? counter - scaledPattern : scaledPattern - counter;

            if (variance > maxIndividualVariance) {
                return Float.POSITIVE_INFINITY;
            }

            totalVariance += variance;
        }

        // The sum of absolute differences divided by the total pixel width; callers accept it
        // below 0.42.
        return totalVariance / total;
    }
}
