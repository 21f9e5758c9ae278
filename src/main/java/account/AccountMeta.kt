package account

/** The account (app id) data handed to the app belongs to. */
data class AccountMeta(val appId: String)
