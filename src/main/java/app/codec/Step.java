/*
 * Forms a backward-linked chain: addPair and addBlock each make the current step the prev of a new
 * node and return it, EMPTY is the root, and subclasses write their own bits.
 */
package app.codec;

import app.bits.BitSource;

public abstract class Step {
  public static final Step EMPTY = new PairStep(null, 0, 0);

  public final Step prev;

  public Step(Step prev) {
    this.prev = prev;
  }

  public final Step addPair(int index, int value) {
    return new PairStep(this, index, value);
  }

  public final Step addBlock(int offset, int length) {
    return new BlockStep(this, offset, length);
  }

  public final Step getPrev() {
    return prev;
  }

  public abstract void write(BitSource bs, byte[] input);
}
