/*
 * An unchecked Error subclass that only carries the detail message it is given.
 */
package app.errors

class MessageErrorOne(detailMessage: String) : Error(detailMessage)
