/*
 * Declares TimedValue as an empty class with no state or behaviour.
 */
package app.session

class TimedValue
