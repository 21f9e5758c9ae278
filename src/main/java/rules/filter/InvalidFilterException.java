/*
 * Checked exception thrown when a filter condition fails validation.
 */
package rules.filter;

public class InvalidFilterException extends Exception {
  public InvalidFilterException(String errorMessage) {
    super(errorMessage);
  }

}
