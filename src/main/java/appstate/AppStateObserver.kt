package appstate

enum class AppStateType { ON_FOREGROUND, ON_BACKGROUND }

/** An observer of the app coming to the foreground or going to the background. */
internal fun interface AppStateObserver {
    fun onStateChanged(data: AppStateData)
}
