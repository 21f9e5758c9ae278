package template

/** The text a rich push shows where its template cannot be shown. */
class DefaultText(val title: String, val message: String)

/** A card of a rich-push template and its widgets. */
class Card(val items: List<Widget>)

class Widget(val id: Int, val type: String)
