/*
 * Declares ErrorState as an empty class with no fields or behaviour.
 */
package app.state

class ErrorState
