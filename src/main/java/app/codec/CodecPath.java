/*
 * Builds an encoding path one choice at a time: each add method returns a new CodecPath with a
 * longer step chain, the resulting mode and the summed bit cost, leaving this one unchanged.
 * Literal bytes are only counted until finishMatch turns the run into one block step. encode
 * closes any open run, replays the chain from first step to last and writes each step into a new
 * BitSource.
 */
package app.codec;

import app.bits.BitSource;
import java.util.Deque;
import java.util.LinkedList;

public final class CodecPath {
  public static final CodecPath START = new CodecPath(Step.EMPTY, 0, 0, 0);

  public final Step step;
  public final int mode;
  public final int count;
  public final int cost;

  public CodecPath(Step step, int mode, int count, int cost) {
    this.step = step;
    this.mode = mode;
    this.count = count;
    this.cost = cost;
  }

  /**
   * Each literal byte costs 8 bits, plus 10 when a run starts or has reached 31 bytes, plus 1 at
   * 62; e.g. from START the first byte costs 18 and the second 8 more. In mode 4 or 2 the path
   * first switches to mode 0.
   */
  public CodecPath addLiteral(int position) {
    Step s = this.step;
    int m = this.mode;
    int c = this.cost;
    if (m == 4 || m == 2) {
      // table entries hold the bit count in the upper 16 bits and the code in the lower 16
      int small = ModeTables.MODE_SWITCH[m][0];
      int n = small >> 16;
      s = s.addPair(small & 0xffff, n);
      c += n;
      m = 0;
    }
    c += 8;
    if (this.count == 0 || this.count == 31) {
      c += 10;
    } else if (this.count == 62) {
      ++c;
    }
    CodecPath q = new CodecPath(s, m, this.count + 1, c);
    // A run is closed at 2078 bytes; position + 1 makes the block end just after this byte.
    if (q.count == 2078) {
      q = q.finishMatch(position + 1);
    }
    return q;
  }

  public CodecPath finishMatch(int position) {
    if (count == 0) {
      return this;
    }
    Step s2 = step.addBlock(position - count, count);
    return new CodecPath(s2, mode, 0, cost);
  }

  public int getCount() {
    return count;
  }

  public int getCost() {
    return cost;
  }

  public int getMode() {
    return mode;
  }

  public Step getStep() {
    return step;
  }

  /**
   * Adds the cost of switching to other's mode, plus 10 when other has a pending run and this one
   * has none or a longer one; ties count as cheaper.
   */
  public boolean isCheaperThan(CodecPath other) {
    int c = cost;
    final int step = ModeTables.MODE_SWITCH[mode][other.mode];
    c += step >> 16;
    if (other.count > 0 && (count == 0 || count > other.count)) {
      c += 10;
    }
    return c <= other.cost;
  }

  public CodecPath addMatch(int n, int offset) {
    int c = cost;
    Step s5 = step;
    if (n != mode) {
      int small = ModeTables.MODE_SWITCH[mode][n];
      int m = small >> 16;
      s5 = s5.addPair(small & 0xffff, m);
      c += m;
    }
    int m2 = (n == 2) ? 4 : 5;
    s5 = s5.addPair(offset, m2);
    return new CodecPath(s5, n, 0, c + m2);
  }

  public CodecPath addRepeat(int index, int offset) {
    int method = ModeTables.SHIFT_CODES[mode][index];
    int m;
    if (mode == 2) {
      m = 4;
    } else {
      m = 5;
    }
    Step s6 = step.addPair(method, m).addPair(offset, 5);
    return new CodecPath(s6, mode, 0, cost + m + 5);
  }

  public BitSource encode(byte[] input) {
    Step last = finishMatch(input.length).step;
    Deque<Step> path = new LinkedList<>();
    while (last != null) {
      path.addFirst(last);
      last = last.getPrev();
    }
    BitSource bs = new BitSource();
    for (Step s : path) {
      s.write(bs, input);
    }
    return bs;
  }

  @Override
  public String toString() {
    return String.format("%s bits=%d bytes=%d", ModeTables.MODE_NAMES[mode], cost, count);
  }
}
