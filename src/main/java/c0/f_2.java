package c0;

abstract class f_2 extends e_2 {

  // Smaller of the two values.
  public static int b(int value, int limit) {
    return value > limit ? limit : value;
  }

  // Larger of the two values.
  public static int a(int value, int limit) {
    return value < limit ? limit : value;
  }

  // Progression between the two bounds with step -1.
  public static a_2 c(int from, int to) {
    return a_2.e.a(from, to, -1);
  }

  // Range from the first bound up to, but not including, the second.
  public static c_2 d(int from, int to) {
    // Here to - 1 would wrap to MAX_VALUE, so this bound returns the empty range instead.
    if (to <= Integer.MIN_VALUE) {
      return c_2.f.a();
    } else {
      // The end bound is exclusive, so d(0, 5) yields 0..4.
      return new c_2(from, to - 1);
    }
  }
}
