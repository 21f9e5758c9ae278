/*
 * Reports the current time in milliseconds through a single method.
 */
package app.clock;

public interface TimeSource {
	long nowMillis();
}
