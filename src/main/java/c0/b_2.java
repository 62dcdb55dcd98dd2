package c0;

import V.w_2;

import java.util.NoSuchElementException;

/**
 * Iterator over the elements of an integer progression.
 */
public final class b_2 extends w_2 {

  // Step between elements.
  private final int a;
  // Last element of the progression.
  private final int b;
  // Whether elements remain.
  private boolean c;
  // Next element to return.
  private int d;

  /**
   * Both iteration paths require first and last to lie on the same side of each other as step's
   * sign.
   */
  public b_2(int first, int last, int step) {
    this.a = step;
    this.b = last;

    if (step > 0) {
      c = first <= last;
    } else {
      c = first >= last;
    }

    // On an empty progression d starts at last, so a() sees d == b with c false and throws.
    d = !c ? last : first;
  }


  @Override
  public int a() {
    int value = d;
    // The element equal to b ends iteration, and d is never stepped past it.
    if (value == b) {
      if (!c) throw new NoSuchElementException();
      c = false;
    } else {
      d += a;
    }

    return value;
  }

  @Override
  public boolean hasNext() {
    return c;
  }
}
