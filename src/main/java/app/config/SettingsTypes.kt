package app.config

// Types of SettingsStore that nothing else names.
class ConfigOptions

class ConfigUpdate

class StoredSettings

class TokenInfo
