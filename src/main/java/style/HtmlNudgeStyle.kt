/*
 * An HTML nudge's style: the base style with nothing added.
 */
package style

class HtmlNudgeStyle(style: Style) : Style(style)
