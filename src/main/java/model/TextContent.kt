/*
 * Holds a notification's title, message and summary as text.
 */
package model

class TextContent(val title: CharSequence, val message: CharSequence, val summary: CharSequence)
