/*
 * Marks an app start as a fresh install or an update.
 */
package install

enum class InstallStatus { INSTALL, UPDATE }
