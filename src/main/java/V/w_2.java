package V;

import java.util.Iterator;

/**
 * Iterator over ints; a() gives the next one unboxed.
 */
public abstract class w_2 implements Iterator<Integer> {

  public abstract int a();

  @Override
  public final Integer next() {
    return a();
  }
}
