package app.campaign

/**
 * The kind of widget a user-input action reads.
 */
enum class UserInputType {
    RATING
}
