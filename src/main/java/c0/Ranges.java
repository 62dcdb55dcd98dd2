package c0;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

abstract class Ranges extends RangesBase {

  // Smaller of the two values.
  public static int coerceAtMost(int value, int limit) {
    return value > limit ? limit : value;
  }

  // Larger of the two values.
  public static int coerceAtLeast(int value, int limit) {
    return value < limit ? limit : value;
  }

  // Progression between the two bounds with step -1.
  public static IntProgression downTo(int from, int to) {
    return IntProgression.Companion.fromClosedRange(from, to, -1);
  }

  // Range from the first bound up to, but not including, the second.
  public static IntRange until(int from, int to) {
    // Here to - 1 would wrap to MAX_VALUE, so this bound returns the empty range instead.
    if (to <= Integer.MIN_VALUE) {
      return IntRange.Companion.getEMPTY();
    } else {
      // The end bound is exclusive, so until(0, 5) yields 0..4.
      return new IntRange(from, to - 1);
    }
  }
}
