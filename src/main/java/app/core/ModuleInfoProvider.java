package app.core;

import java.util.List;

/**
 * Provides the list of module information.
 */
public interface ModuleInfoProvider {
    /**
     * Returns a list of module information entries from the implementation.
     */
    List getModuleInfo();
}
