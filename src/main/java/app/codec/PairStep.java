/*
 * Stores a value and its bit width and writes the value's low bits to a BitSource; toString shows
 * them zero-padded, e.g. offset 5 with length 4 prints <0101>.
 */
package app.codec;

import app.bits.BitSource;

public final class PairStep extends Step {
  public final short offset;
  public final short length;

  public PairStep(Step prev, int offset, int length) {
    super(prev);
    this.offset = (short) offset;
    this.length = (short) length;
  }

  @Override
  public void write(BitSource bs, byte[] input) {
    bs.appendBits(offset, length);
  }

  @Override
  public String toString() {
    int v = (offset & ((1 << length) - 1)) | (1 << length) | (1 << length);
    return '<' + Integer.toBinaryString(v).substring(1) + '>';
  }
}
