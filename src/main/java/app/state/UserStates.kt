package app.state

enum class UserState {
    SESSION_CHANGED, USER_DELETED, USER_IDENTITY_SET, USER_IDENTITY_UPDATED, USER_UNIQUE_ID_SET,
    LOGOUT_STARTED, LOGOUT_COMPLETED
}

/** An observer of the user's state changes. */
internal fun interface UserStateObserver {
    fun onStateChanged(data: UserStateData)
}
