package inapp.api

import accessibility.AccessibilityData
import app.campaign.CampaignContext
import actions.actionsFromJson
import app.rating.RatingIcon
import app.rating.RatingIconState
import campaign.payload.Border
import campaign.payload.CampaignPayload
import campaign.payload.CampaignsPayload
import campaign.payload.ColorValue
import campaign.payload.Font
import campaign.payload.HtmlCampaignPayload
import campaign.payload.HtmlMeta
import campaign.payload.HtmlNudgeCampaignPayload
import campaign.payload.InAppContainer
import campaign.payload.InAppWidget
import campaign.payload.NativeCampaignPayload
import campaign.payload.SelfHandledPayload
import campaigns.ScreenOrientation
import component.Component
import component.CustomRatingComponent
import enums.DisplaySize
import enums.Position
import enums.ViewAlignment
import icons.IconStyle
import layout.Alignment
import layout.Orientation
import layout.ViewType
import org.json.JSONArray
import org.json.JSONObject
import position.InAppPosition
import style.Animation
import style.Background
import style.BaseRatingStyle
import style.CloseStyle
import style.ContainerStyle
import style.CustomRatingStyle
import style.FocusStyle
import style.HtmlNudgeStyle
import style.ImageStyle
import style.NextFocusNavigation
import style.RatingStyle
import style.Spacing
import style.Style
import style.TextStyle
import utils.jsonToMap

/** Reads the campaign payloads the backend sends into the payload models. */
internal class CampaignPayloadParser {

    fun parseCampaignsPayload(json: JSONObject): CampaignsPayload {
        val campaigns = json.getJSONArray("campaigns")
        return CampaignsPayload(
            json.optInt("limit", campaigns.length()),
            (0 until campaigns.length()).map { parseNativePayload(campaigns.getJSONObject(it)) },
            json.optJSONArray("error_campaigns")?.let { errors -> (0 until errors.length()).map { errors.get(it) } }
                ?: emptyList<Any>()
        )
    }

    fun parseHtmlPayload(json: JSONObject): CampaignPayload {
        val base = basePayload(json)
        val assets = json.optJSONObject("assets")?.let { HtmlMeta(it.jsonToMap()) }
        if (base.inAppType != "NON_INTRUSIVE") return HtmlCampaignPayload(base, assets, json.getString("html"))
        return HtmlNudgeCampaignPayload(
            base, assets, json.getString("html"), InAppPosition.valueOf(json.getString("position")),
            HtmlNudgeStyle(style(json.getJSONObject("style"))), json.optInt("container_id", -1)
        )
    }

    /** A native payload, or the custom payload of a self-handled campaign. */
    fun parseNativePayload(json: JSONObject): CampaignPayload {
        val base = basePayload(json)
        if (base.templateType == "SELF_HANDLED") return SelfHandledPayload(base, json.getString("custom_payload"))
        return NativeCampaignPayload(
            base,
            container(json.getJSONObject("primary_container"), true),
            Alignment.valueOf(json.optString("alignment", "CENTER")),
            InAppPosition.valueOf(json.optString("position", "ANY")),
            json.optJSONObject("accessibility")?.jsonToMap() ?: emptyMap<String, Any>()
        )
    }

    private fun basePayload(json: JSONObject) = CampaignPayload(
        json.getString("campaign_id"),
        json.getString("campaign_name"),
        json.getString("template_type"),
        json.optString("display_type", "POP_UP"),
        json.optLong("dismiss_interval", 0),
        CampaignContext.create(json.getJSONObject("campaign_context")),
        orientations(json.optJSONArray("orientations"))
    )

    private fun container(json: JSONObject, isPrimary: Boolean): InAppContainer {
        val widgets = json.getJSONArray("widgets")
        val elements = ArrayList<Any>()
        for (i in 0 until widgets.length()) {
            val element = widgets.getJSONObject(i)
            elements.add(if (element.getString("type") == "container") container(element, false) else widget(element))
        }
        val styleJson = json.getJSONObject("style")
        return InAppContainer(
            json.getInt("id"),
            ContainerStyle(
                style(styleJson), border(styleJson), background(styleJson.optJSONObject("background")),
                styleJson.optJSONObject("animation")?.let { Animation(it.optInt("res", -1)) },
                styleJson.optString("display_size").takeIf { it.isNotEmpty() }?.let { DisplaySize.valueOf(it) }
            ),
            Orientation.valueOf(json.optString("orientation", "VERTICAL")),
            isPrimary,
            elements
        )
    }

    private fun widget(json: JSONObject): InAppWidget {
        val viewType = ViewType.valueOf(json.getString("view_type"))
        val componentJson = json.getJSONObject("component")
        val styleJson = componentJson.getJSONObject("style")
        val style = style(styleJson)
        val widgetStyle: Style = when (viewType) {
            ViewType.TEXT, ViewType.BUTTON, ViewType.FEEDBACK_TEXT -> TextStyle(
                style, font(styleJson.getJSONObject("font")), background(styleJson.optJSONObject("background")),
                border(styleJson), styleJson.optJSONObject("focus")?.let {
                    FocusStyle(font(it.getJSONObject("font")), background(it.optJSONObject("background")), border(it))
                }
            )
            ViewType.IMAGE -> ImageStyle(style, border(styleJson) ?: Border(null, 0.0, 0.0))
            ViewType.CLOSE_BUTTON -> CloseStyle(style, Position.valueOf(styleJson.optString("position", "RIGHT")))
            ViewType.RATING -> RatingStyle(
                ratingStyle(style, styleJson), color(styleJson.getJSONObject("color")), styleJson.optBoolean("half_step")
            )
            ViewType.CUSTOM_RATING -> CustomRatingStyle(ratingStyle(style, styleJson))
        }
        val accessibility = componentJson.optJSONObject("accessibility")?.let { AccessibilityData(it.optString("description")) }
        val component = if (viewType == ViewType.CUSTOM_RATING) {
            CustomRatingComponent(widgetStyle, ratingIcons(componentJson.getJSONArray("rating_icons")))
        } else {
            Component(
                widgetStyle, componentJson.optString("content").ifEmpty { null },
                componentJson.optString("image_url").ifEmpty { null }, accessibility
            )
        }
        return InAppWidget(
            json.getInt("id"), viewType, component, actionsFromJson(json.optJSONArray("actions")),
            json.optJSONObject("next_focus")?.let {
                NextFocusNavigation(it.getInt("up"), it.getInt("right"), it.getInt("down"), it.getInt("left"))
            }
        )
    }

    private fun ratingIcons(array: JSONArray): Map<Int, RatingIcon> = (0 until array.length()).associate {
        val icon = array.getJSONObject(it)
        val value = icon.getInt("value")
        value to RatingIcon(
            value, icon.getString("description"), iconState(icon.getJSONObject("selected")),
            iconState(icon.getJSONObject("unselected")), AccessibilityData(icon.optString("description"))
        )
    }

    private fun iconState(json: JSONObject) =
        RatingIconState(IconStyle(json.optJSONObject("color")?.let { color(it) }), json.getString("icon"))

    private fun ratingStyle(style: Style, json: JSONObject) =
        BaseRatingStyle(style, border(json), json.optInt("number_of_stars", 5))

    private fun style(json: JSONObject) = Style(
        json.optDouble("height", 0.0), json.optDouble("width", 0.0), spacing(json.optJSONObject("margin")),
        spacing(json.optJSONObject("padding")), ViewAlignment.valueOf(json.optString("alignment", "NONE")),
        json.optBoolean("visible", true)
    )

    private fun spacing(json: JSONObject?) = Spacing(
        json?.optDouble("left", 0.0) ?: 0.0, json?.optDouble("right", 0.0) ?: 0.0,
        json?.optDouble("top", 0.0) ?: 0.0, json?.optDouble("bottom", 0.0) ?: 0.0
    )

    private fun border(styleJson: JSONObject) = styleJson.optJSONObject("border")?.let {
        Border(it.optJSONObject("color")?.let { c -> color(c) }, it.optDouble("radius", 0.0), it.optDouble("width", 0.0))
    }

    private fun background(json: JSONObject?) = json?.let {
        Background(it.optJSONObject("color")?.let { c -> color(c) }, it.optString("image").ifEmpty { null })
    }

    private fun font(json: JSONObject) =
        Font(json.optString("name"), json.getDouble("size").toFloat(), color(json.getJSONObject("color")))

    private fun color(json: JSONObject) =
        ColorValue(json.getInt("r"), json.getInt("g"), json.getInt("b"), json.optDouble("a", 1.0).toFloat())
}

/** The orientations a campaign supports; both when none are given. */
internal fun orientations(array: JSONArray?): Set<ScreenOrientation> =
    if (array == null || array.length() == 0) ScreenOrientation.values().toSet()
    else (0 until array.length()).map { ScreenOrientation.valueOf(array.getString(it)) }.toSet()
