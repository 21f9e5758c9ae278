/*
 * Checked exception that uses a fixed default message or a caller-supplied one.
 */
package app.errors;

public final class InvalidEncryptionKeyException extends Exception {

    public InvalidEncryptionKeyException() {
        super("Encryption Key is not valid");
    }

    public InvalidEncryptionKeyException(String error) {
        super(error);
    }
}
