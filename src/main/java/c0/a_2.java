package c0;

/**
 * Integer progression from a first element by a step, ending on the last element reachable
 * from the first without passing the bound.
 */
public class a_2 implements Iterable<Integer> {

  public static final Factory e = new Factory();

  // First element.
  final int a;
  // Last element reachable from a by c.
  final int b;
  // Step between elements.
  final int c;

  a_2(int start, int end, int step) {
    this.a = start;
    this.b = lastElement(start, end, step);
    this.c = step;
  }

  @Override
  public b_2 iterator() {
    return new b_2(a, b, c);
  }

  // Moves end back to the last element that start reaches by step; an empty progression keeps it.
  private static int lastElement(int start, int end, int step) {
    if (step > 0) {
      return start >= end ? end : end - mod(mod(end, step) - mod(start, step), step);
    }
    return start <= end ? end : end + mod(mod(start, -step) - mod(end, -step), -step);
  }

  private static int mod(int value, int divisor) {
    int r = value % divisor;
    return r >= 0 ? r : r + divisor;
  }

  public static final class Factory {
    public a_2 a(int from, int to, int step) {
      return new a_2(from, to, step);
    }
  }
}
