/*
 * Models for user data: attributes as the app sets them, data types, SDK status and user info.
 */
package model

/** A user attribute as the app sets it. */
class AttributeModel(val name: String, val value: Any) {
    /**
     * Spells out name and value, as a data class would, because this class is not one.
     */
    override fun toString() = "AttributeModel(name=$name, value=$value)"
}

enum class DataType { STRING, NUMBER, BOOLEAN, ARRAY, DATE }

data class FeatureStatus(val isSdkEnabled: Boolean)

enum class UserType { NEW, RETURNING }

data class UserInfo(val userType: UserType, val utcTime: String, val localTime: String, val uniqueId: String?)
