package app.actiontype

/**
 * The kinds of in-app click actions, one for each class of actions/.
 */
enum class ActionType {
    DISMISS,
    COPY_TEXT,
    SHARE,
    CALL,
    SMS,
    TRACK_DATA,
    SET_TEXT,
    RATING_CHANGE,
    USER_INPUT,
    NAVIGATE_SETTINGS,
    CONDITION_ACTION
}
