/*
 * Declares an equality check and a presence check for boolean attribute values.
 */
package comparators;

import values.BooleanValue;

public interface BooleanComparator {

  boolean isEqual(BooleanValue input, BooleanValue filter);

  boolean exists(BooleanValue input);
}
