/*
 * Supplies TimeSource readings from System.currentTimeMillis. getInstance creates one shared
 * instance on its first call and returns that same instance afterwards.
 */
package app.clock;

public class SystemTimeSource implements TimeSource {

    public static SystemTimeSource getInstance() {
        if (instance == null) {
            instance = new SystemTimeSource();
        }

        return instance;
    }

    public static SystemTimeSource instance;

    @Override
    public long nowMillis() {
        return System.currentTimeMillis();
    }
}
