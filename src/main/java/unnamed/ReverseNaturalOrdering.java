package unnamed;

import java.io.Serializable;

@SuppressWarnings({"rawtypes", "unchecked"})
final class ReverseNaturalOrdering extends b18 implements Serializable {
  static final ReverseNaturalOrdering INSTANCE = new ReverseNaturalOrdering();

  private ReverseNaturalOrdering() {}

  @Override
  public int compare(Object left, Object right) {
    return compare((Comparable) left, (Comparable) right);
  }

    @Override
  public b18 reverse2() {
    return b18.f();
  }

  public int compare(Comparable left, Comparable right) {
    ar8.l(left);
    // Identical references return 0 without calling compareTo.
    if (left == right) return 0;
    // Operands are swapped: right.compareTo(left) puts greater values first.
    return ((Comparable) right).compareTo(left);
  }

  // preserving singleton-ness gives equals()/hashCode() for free
  private Object readResolve() {
    return INSTANCE;
  }

  @Override
  public String toString() {
    return "Ordering.natural().reverse()";
  }

  private static final long serialVersionUID = 0;
}
