/*
 * Lists the push services; FCM is the only constant.
 */
package model

enum class PushServiceType { FCM }
