package c0;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

/**
 * Iterator over the elements of an integer progression.
 */
public final class IntProgressionIterator extends IntIterator {

  // Step between elements.
  private final int step;
  // Last element of the progression.
  private final int last;
  // Whether elements remain.
  private boolean hasNext;
  // Next element to return.
  private int next;

  /**
   * Both iteration paths require first and last to lie on the same side of each other as step's
   * sign.
   */
  public IntProgressionIterator(int first, int last, int step) {
    this.step = step;
    this.last = last;

    if (step > 0) {
      hasNext = first <= last;
    } else {
      hasNext = first >= last;
    }

    // On an empty progression next starts at last, so nextInt() sees next == last with hasNext
    // false and throws.
    next = !hasNext ? last : first;
  }


  @Override
  public int nextInt() {
    int value = next;
    // The element equal to last ends iteration, and next is never stepped past it.
    if (value == last) {
      if (!hasNext) throw new NoSuchElementException();
      hasNext = false;
    } else {
      next += step;
    }

    return value;
  }

  @Override
  public boolean hasNext() {
    return hasNext;
  }
}
