package c0;

/**
 * Integer range from first to last inclusive, with step 1.
 */
public class c_2 extends a_2 {

  public static final Factory f = new Factory();

  public c_2(int first, int last) {
    super(first, last, 1);
  }

  public static final class Factory {
    // The empty range: its first element lies past its last.
    public c_2 a() {
      return new c_2(1, 0);
    }
  }
}
