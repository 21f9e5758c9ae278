/*
 * Unchecked exception thrown when an attribute value fails input validation.
 */
package rules.filter;

public class InvalidInputException extends RuntimeException {
  public InvalidInputException(String errorMessage) {
    super(errorMessage);
  }

}
