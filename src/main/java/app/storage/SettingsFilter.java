/*
 * Declares key validity and presence checks, a limited listing, expiry against a caller-supplied
 * time, crash entity matching, and running and availability flags.
 */
package app.storage;

import entity.CrashDataEntity;
import entity.SyncedCrashEntity;

import java.util.List;

public interface SettingsFilter {
    boolean isValid(final String key);
    boolean contains(final String key);

    List listAll(final int limit);

    boolean isExpired(final long now);

    boolean matches(final SyncedCrashEntity crash);
    boolean accepts(final CrashDataEntity definition);

    int countMissing(List items);

    boolean isRunning();
    boolean isAvailable();
}
