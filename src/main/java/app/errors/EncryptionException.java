/*
 * Checked exception that carries only a caller-supplied message.
 */
package app.errors;

public final class EncryptionException extends Exception {

    public EncryptionException(final String message) {
        super(message);
    }
}
