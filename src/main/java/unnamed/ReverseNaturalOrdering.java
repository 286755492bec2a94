/*
 * Singleton Guava Ordering that sorts Comparable values in descending natural order by swapping
 * the operands of compareTo. Reversing it returns Ordering.natural().
 */
package unnamed;

import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;
import java.io.Serializable;

@SuppressWarnings({"rawtypes", "unchecked"})
final class ReverseNaturalOrdering extends Ordering implements Serializable {
  static final ReverseNaturalOrdering INSTANCE = new ReverseNaturalOrdering();

  private ReverseNaturalOrdering() {}

  @Override
  public int compare(Object left, Object right) {
    return compare((Comparable) left, (Comparable) right);
  }

    @Override
  public Ordering reverse() {
    return Ordering.natural();
  }

  public int compare(Comparable left, Comparable right) {
    Preconditions.checkNotNull(left);
    // Identical references compare equal without calling compareTo. Otherwise the operands are
    // swapped, so comparing 3 with 5 calls 5.compareTo(3), which is positive and puts 5 before 3.
    if (left == right) return 0;
    return right.compareTo(left);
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
