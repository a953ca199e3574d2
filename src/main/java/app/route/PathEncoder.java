/*
 * Packs the DataCharacter values of a list of Steps into a zxing BitArray, 12 bits per value. The
 * first step adds only its to value; each later step adds its from value and, when present, its to
 * value.
 */
package app.route;

import com.google.zxing.common.BitArray;

import java.util.List;

public final class PathEncoder {

    public static BitArray encode(List<Step> steps) {
        // One value for the first step plus two for each later step, less one when the last step
        // has no to. For example, three steps ending in a null to give 2*3-1-1 = 4 values, which
        // is 48 bits.
        int capacity = steps.size() * 2 - 1;
        if (steps.get(steps.size() - 1).getTo() == null) {
            capacity -= 1;
        }
        BitArray bitSource = new BitArray(12 * capacity);

        // Every value is written as 12 bits, most significant bit first
        int offset = 0;
        Step step = steps.get(0);
        // The first step must have a to, and its from is not written. Only the low 12 bits of each
        // value are kept.
        int value1 = step.getTo().getValue();
        for (int i = 0xB; i >= 0; i--) {
            int mask = 1 << i;
            if ((value1 & mask) != 0) {
                bitSource.set(offset);
            }
            offset++;
        }

        for (int i = 1; i < steps.size(); i++) {
            Step curStep = steps.get(i);

            int value2 = curStep.getFrom().getValue(); // from
            for (int j = 0xB; j >= 0; j--) {
                int mask = 1 << j;
                if ((value2 & mask) != 0) {
                    bitSource.set(offset);
                }
                offset++;
            }

            if (curStep.getTo() != null) {
                int value3 = curStep.getTo().getValue(); // to
                for (int j = 0xB; j >= 0; j--) {
                    int mask = 1 << j;
                    if ((value3 & mask) != 0) {
                        bitSource.set(offset);
                    }
                    offset++;
                }
            }
        }
        return bitSource;
    }
}
