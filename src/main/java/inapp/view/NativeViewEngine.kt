/*
 * Builds a native Android view tree for an in-app campaign from its payload and returns it, or
 * null when building fails. createInAppView drives the work: createPrimaryContainer makes the root
 * RelativeLayout and stores it in inAppView, then records primaryContainerExcludeDimen.
 * createScrollContainer then sets currentContainerId and calls createContainer, which walks nested
 * containers and widgets recursively into LinearLayouts inside a ScrollView. Sizes are derived
 * from displayDimensions() through InAppUtils, and a measured height replaces the style height
 * whenever it is larger. Any Throwable is caught and logged, and image, video and missing-library
 * failures are also reported through trackViewCreationFailure.
 */
package inapp.view

import inapp.cache.HtmlAssetsCacheCleaner
import app.core.mapper.ContextUtils
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import app.config.Size
import model.SdkInstance
import inapp.display.ImageLoader
import inapp.widgets.WidgetCreator
import inapp.nudge.NudgeBuilder
import inapp.nudge.WidgetBuilder
import utils.InAppUtils
import inapp.exceptions.ImageFailureException
import inapp.exceptions.InAppException
import inapp.exceptions.VideoFailureException
import campaign.payload.NativeCampaignPayload
import campaign.payload.InAppContainer
import model.Padding
import campaign.payload.InAppWidget
import campaign.payload.ViewCreationMeta
import campaign.payload.WidgetBuilderMeta
import enums.DisplaySize
import layout.Orientation
import enums.Position
import layout.ViewType
import style.Style
import style.CloseStyle
import style.ContainerStyle
import java.io.IOException

/**
 * Holds state for one build of one payload. inAppView and primaryContainerExcludeDimen are
 * lateinit, so createPrimaryContainer must assign them before the scroll and container builders
 * read them.
 */
internal class NativeViewEngine(
    context: Context,
    private val sdkInstance: SdkInstance,
    private val payload: NativeCampaignPayload,
    viewCreationMeta: ViewCreationMeta
) : BaseInAppView(context, payload, viewCreationMeta) {

    private val tag = "InApp_9.1.1_NativeViewEngine"

    /**
     * Assigned in createPrimaryContainer and read by createScrollContainer. Reading it earlier
     * throws UninitializedPropertyAccessException. Its width and height are subtracted from
     * background image sizes in createImageLayoutParams.
     */
    private lateinit var primaryContainerExcludeDimen: Size
    /**
     * Pixels per dp. It scales the 24dp close-button offset, border widths, corner radii and the
     * dimensions passed to InAppUtils.computeDimension.
     */
    private val density = context.resources.displayMetrics.density
    /**
     * Stays -1 until createScrollContainer stores the scroll container's payload id here.
     * createContainer compares each container's id with this value to find the scroll content
     * root.
     */
    private var currentContainerId = -1
    /**
     * Assigned in createPrimaryContainer before any widget is created, because createContainer
     * hands it to widgetCreator. createInAppView assigns it again with the same view returned from
     * createPrimaryContainer.
     */
    private lateinit var inAppView: View
    /**
     * Filled through the setTouchView callback given to widgetCreator. When it is still null,
     * createInAppView uses inAppView as the back-press focus view.
     */
    private var touchView: View? = null

    private val widgetCreator: WidgetCreator
    /**
     * Non-null only for NON_INTRUSIVE campaigns. In every other case the nudge-specific sizing in
     * setPrimaryContainerDimensions and createImageLayoutParams is skipped.
     */
    private var nudgeBuilder: NudgeBuilder? = null
    init {
        // The same meta object is shared by the nudge builder and the widget creator, so both work
        // from the same payload, density and creation meta.
        val widgetBuilderMeta = WidgetBuilderMeta(context,
            sdkInstance,
            payload,
            density,
            viewCreationMeta)
        if (payload.inAppType == "NON_INTRUSIVE") {
            nudgeBuilder = NudgeBuilder(
                widgetBuilderMeta
            )
        }
        widgetCreator = WidgetCreator(widgetBuilderMeta)
    }

    /**
     * Passed to widgetCreator as a function reference. If several widgets call it, the last view
     * passed in is the one that is kept.
     */
    fun setTouchView(view: View) {
        this.touchView = view
    }

    /**
     * Used by setContainerImage when the background has no image. A null background color leaves
     * the drawable without a fill, and the border is drawn only when one is set.
     */
    private fun applyBackground(
        containerStyle: ContainerStyle,
        viewToStyle: RelativeLayout
    ) {
        val gradientDrawable = GradientDrawable()

        if (containerStyle.background?.color != null) {
            gradientDrawable.setColor(toColorInt(containerStyle.background.color))
        }

        if (containerStyle.border != null) {
            applyBorder(containerStyle.border, gradientDrawable, density)
        }

        setBackgroundWithOutline(viewToStyle, gradientDrawable)
    }

    /**
     * Horizontal margins are converted against the display width and vertical margins against the
     * display height. For example, a 5 left margin on a 1080px-wide display is converted relative
     * to 1080.
     */
    private fun applyMargins(
        layoutParams: RelativeLayout.LayoutParams,
        baseStyle: Style
    ) {
        layoutParams.apply {
            leftMargin =
                InAppUtils.transformToPx(baseStyle.margin.left, displayDimensions().size.width)
            rightMargin =
                InAppUtils.transformToPx(baseStyle.margin.right, displayDimensions().size.width)
            topMargin = InAppUtils.transformToPx(baseStyle.margin.top, displayDimensions().size.height)
            bottomMargin =
                InAppUtils.transformToPx(baseStyle.margin.bottom, displayDimensions().size.height)
        }
    }

    /**
     * For POP_UP campaigns, the close button is pinned to the top corner of containerView (the
     * scroll view) and pulled outward by 24dp. For other campaign types it is aligned to the
     * parent's left or right edge with no offset.
     */
    private fun alignCloseButton(
        closeWidget: View,
        closeStyle: CloseStyle,
        containerView: View
    ) {
        sdkInstance.logger.log { "$tag alignCloseButton() : " }
        // Assumes widgetCreator gave the close view RelativeLayout.LayoutParams. Any other type
        // throws ClassCastException, which createInAppView catches.
        val closeParams = (closeWidget.layoutParams as RelativeLayout.LayoutParams)

        when (closeStyle.position) {
            Position.LEFT -> {
                if (payload.inAppType == "POP_UP") {
                    closeParams.addRule(RelativeLayout.ALIGN_TOP, containerView.id)
                    closeParams.addRule(RelativeLayout.ALIGN_LEFT, containerView.id)

                    val closeBtnMarginLeft = InAppUtils.transformToPx(
                        closeStyle.margin.left, displayDimensions().size.width
                    )
                    // Adds the styled margin minus 24dp to the existing margin. With density 2 and
                    // a 10px converted margin, leftMargin changes by 10 - 48 = -38px, so the
                    // button overhangs the container's left edge.
                    closeParams.leftMargin =
                        (closeParams.leftMargin + (closeBtnMarginLeft - 24 * density)).toInt()
                } else {
                    closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
            }

            Position.RIGHT -> {
                if (payload.inAppType == "POP_UP") {
                    val closeBtnMarginRight = InAppUtils.transformToPx(
                        closeStyle.margin.right, displayDimensions().size.width
                    )
                    // Mirrors the LEFT case on the right side. For example, a 30px converted
                    // margin at density 3 adds 30 - 72 = -42px to rightMargin.
                    closeParams.rightMargin =
                        (closeParams.rightMargin + (closeBtnMarginRight - 24 * density)).toInt()

                    closeParams.addRule(RelativeLayout.ALIGN_TOP, containerView.id)
                    closeParams.addRule(RelativeLayout.ALIGN_RIGHT, containerView.id)
                } else {
                    closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
            }
        }

        // The 24dp upward shift is applied to POP_UP close buttons on either side, so the button
        // straddles the container's top edge.
        if (payload.inAppType == "POP_UP") {
            closeParams.topMargin -= (24 * density).toInt()
        }

        closeWidget.layoutParams = closeParams
        sdkInstance.logger.log { "$tag alignCloseButton() : alignment completed." }
    }

    /**
     * Recursively turns one container into a LinearLayout. Invisible children are skipped, widgets
     * come from widgetCreator and nested containers recurse with no depth limit. After the
     * children are added, the layout is sized and styled, and it gets id payload id + 20000 (id 5
     * becomes 20005).
     */
    @Throws(IOException::class, InAppException::class, ImageFailureException::class, VideoFailureException::class)
    private fun createContainer(containerData: InAppContainer, containerView: RelativeLayout, maxDimension: Size): View {
        sdkInstance.logger.log { "$tag createContainer() : " }
        val linearLayout: LinearLayout = LinearLayout(context).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            // The payload orientation maps one-to-one onto the LinearLayout orientation, and the
            // same value is passed on to each child widget.
            orientation = when (containerData.orientation) {
                Orientation.VERTICAL -> LinearLayout.VERTICAL
                Orientation.HORIZONTAL -> LinearLayout.HORIZONTAL
            }
        }

        (containerData.widgets).forEach { data ->
            when (data) {
                is InAppWidget -> {
                    if (!data.component.style.isVisible) {
                        sdkInstance.logger.log {
                            "$tag createContainer() : Display type of widget is false. Will not create widget. $data"
                        }
                        // This exits only the current lambda call, so the skipped child leaves no
                        // gap and iteration continues with the next child.
                        return@forEach
                    }
                    // Each child's size limit is derived from this container and the incoming
                    // maxDimension, and it is recomputed for every child. The inAppView argument
                    // relies on createPrimaryContainer having already assigned it.
                    val widgetView = widgetCreator.create(
                        data,
                        containerData.orientation,
                        containerView,
                        InAppUtils.computeDimension(containerData, maxDimension, density),
                        this@NativeViewEngine.inAppView,
                        this@NativeViewEngine::setTouchView
                    )
                    linearLayout.addView(widgetView)
                }

                is InAppContainer -> {
                    if (!data.style.isVisible) {
                        sdkInstance.logger.log {
                            "$tag createContainer() : Display type of container is false. Will not create container. $data"
                        }
                        return@forEach
                    }

                    // A nested container receives this container's computed dimension as its own
                    // maxDimension, so size limits narrow level by level.
                    val childView = createContainer(
                        data, containerView,
                        InAppUtils.computeDimension(containerData, maxDimension, density)
                    )
                    linearLayout.addView(childView)
                }
            }
        }
        sdkInstance.logger.log { "$tag createContainer() : ${containerData.style}" }
        // Only the scroll content root, whose id equals currentContainerId, gets
        // RelativeLayout.LayoutParams, because it is placed inside a RelativeLayout. All other
        // containers get LinearLayout.LayoutParams.
        setContainerViewDimensions(
            linearLayout, containerData.style, currentContainerId == containerData.id
        )
        // Apply styles.
        containerData.style.let {
            // The scroll root skips this block. Its params are RelativeLayout params, so the cast
            // below would fail, and its padding and background are applied to its wrapper by
            // createScrollContainer instead.
            if (currentContainerId != containerData.id) {
                with(linearLayout.layoutParams as LinearLayout.LayoutParams) {
                    setLayoutMargins(this, containerData.style, displayDimensions().size)
                    linearLayout.layoutParams = this
                    applyContainerSize(
                        this,
                        containerData.orientation,
                        it
                    )
                }
                styleLinearContainer(linearLayout, it)
            }
            // The accessibility description is applied to every container, including the
            // scroll container's root.
            applyContentDescription(linearLayout, it.accessibility)
        }

        linearLayout.id = (containerData.id + 20000)
        return linearLayout
    }

    /**
     * Nests three views: a ScrollView with the container's margins, a RelativeLayout carrying
     * padding and the background, and the LinearLayout content built by createContainer.
     */
    @Throws(IOException::class, InAppException::class, ImageFailureException::class, VideoFailureException::class)
    private fun createScrollContainer(
        containerData: InAppContainer,
        containerView: RelativeLayout
    ): View {
        val mainContainer: ScrollView = ScrollView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { applyMargins(it, containerData.style) }
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false
            // A generated id is needed because alignCloseButton adds ALIGN_TOP and ALIGN_LEFT or
            // ALIGN_RIGHT rules against this ScrollView's id.
            id = View.generateViewId()
        }
        val childContainer: RelativeLayout = RelativeLayout(context)
        // Must be set before createContainer runs, since that call compares each container's id
        // against this value to decide between RelativeLayout and LinearLayout params.
        currentContainerId = containerData.id
        // Copies the excluded dimension into a new Size, so the stored value is not the object
        // passed down.
        val maxDimension = Size(primaryContainerExcludeDimen.width, primaryContainerExcludeDimen.height)
        // computeDimension is applied here for the scroll container and again inside
        // createContainer for each of its children.
        val childContainerView: View = createContainer(
            containerData, containerView, InAppUtils.computeDimension(containerData, maxDimension, density)
        )
        val childContainerParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        containerData.style.let {
            val padding = InAppUtils.containerPadding(it.padding, displayDimensions().size)
            childContainer.run {
                layoutParams = childContainerParams
                setPadding(padding.left, padding.top, padding.right, padding.bottom)
            }
            // Width comes from the style. Height is the measured content height, so the background
            // image covers all scrollable content and not only the visible part.
            val computedDimension =
                InAppUtils.computedSize(displayDimensions().size, containerData.style)
            val totalContentDimension =
                Size(computedDimension.width, measureView(childContainerView).height)
            sdkInstance.logger.log { "$tag createPopUp() : Pop up view Dimensions: $totalContentDimension" }
            // Passing false makes createImageLayoutParams subtract primaryContainerExcludeDimen
            // from both width and height for this image.
            this.setContainerImage(
                containerView = childContainer,
                containerStyle = it,
                totalContentDimension = totalContentDimension,
                isPrimaryContainer = false,
                primaryExcludeDimen = primaryContainerExcludeDimen
            )
        }

        // setContainerImage inserts any background image at index 0, so content added here is
        // drawn on top of it.
        childContainer.addView(childContainerView)

        mainContainer.run {
            // The scroll attributes are taken from the primary container's background, not from
            // this container's style.
            setScrollAttributes(sdkInstance, this, payload.primaryContainer.style.background)
            sdkInstance.logger.log { "$tag createPopUp() : completed" }
            addView(childContainer)
        }
        return mainContainer
    }

    /**
     * Expects the primary container's widgets to hold an InAppContainer (the scroll content) and
     * an InAppWidget that is a close button. The first match of each type is used, and a missing
     * or wrong one throws IllegalStateException.
     */
    @Throws(IOException::class, InAppException::class, ImageFailureException::class, VideoFailureException::class)
    private fun createPrimaryContainer(containerData: InAppContainer): View {
        sdkInstance.logger.log { "$tag createPrimaryContainer() : will create primary container" }
        val containerView = RelativeLayout(context).apply {
            // isScreenReaderFocusable exists only from API 28. Older versions fall back to plain
            // focusability, and children get focus before this container.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                isScreenReaderFocusable = true
            }
            else {
                isFocusable = true
            }
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        // Must be assigned before createScrollContainer, because every widget built there receives
        // inAppView.
        inAppView = containerView
        val containerStyle = containerData.style
        // Computed with a zero maximum. The result is reused as the amount subtracted from
        // background image sizes.
        primaryContainerExcludeDimen =
            InAppUtils.computeDimension(containerData, Size(0, 0), density)

        containerView.id = containerData.id + 20000

        val scrollableContainer = findWidgetByType<InAppContainer>(
            containerData.widgets
        ) ?: throw IllegalStateException("Unexpected Widget type")
        val containerDataView = createScrollContainer(
            scrollableContainer, containerView
        )
        containerView.addView(containerDataView)

        val closeWidget = findWidgetByType<InAppWidget>(
            containerData.widgets
        ) ?: throw IllegalStateException("Unexpected Widget type")

        // The type check runs before the visibility check, so a non-close widget throws even when
        // it is hidden.
        if (closeWidget.viewType != ViewType.CLOSE_BUTTON) {
            throw IllegalStateException("Unexpected Widget type. Expected widget type is close button.")
        }
        val totalContentDimension = InAppUtils.computedSize(displayDimensions().size, containerStyle)
        sdkInstance.logger.log { "$tag createPrimaryContainer() : Campaign Dimension: $totalContentDimension" }
        // Measured after the scroll content is attached but before the close button is added.
        val totalContentBasedOnViewDimension = measureView(containerView)
        sdkInstance.logger.log {
            "$tag createPrimaryContainer() : Computed Dimension: " +
                    "$totalContentBasedOnViewDimension"
        }
        // Keeps the larger height. For example, a style height of 400px and a measured height of
        // 520px give 520px.
        totalContentDimension.height = Math.max(
            totalContentDimension.height.toDouble(),
            totalContentBasedOnViewDimension.height.toDouble()
        )
            .toInt()

        if (closeWidget.component.style.isVisible) {
            // The close button gets a zero size limit and is aligned against the scroll view, not
            // the root, so POP_UP offsets are relative to the content's top corner.
            val closeWidgetView = widgetCreator.create(
                closeWidget,
                containerData.orientation,
                containerView,
                Size(0, 0),
                inAppView,
                this@NativeViewEngine::setTouchView
            )
            alignCloseButton(
                closeWidgetView, closeWidget.component.style as CloseStyle, containerDataView
            )
            containerView.addView(closeWidgetView)
        }

        // Runs after every child is attached. For non-nudges it sets a fixed width, MATCH_PARENT
        // height and margins.
        this.setPrimaryContainerDimensions(
            containerData = containerData,
            maxDimension = totalContentDimension,
            containerView = containerView
        )

        this.setContainerImage(
            containerView = containerView,
            containerStyle = containerStyle,
            totalContentDimension = totalContentDimension,
            isPrimaryContainer = true,
            primaryExcludeDimen = primaryContainerExcludeDimen
        )
        containerView.clipToOutline = true

        sdkInstance.logger.log { "$tag createPrimaryContainer() : creation completed." }
        return containerView
    }

    /**
     * When the primary container has a displaySize, the image fills its parent and a WidgetBuilder
     * nudge may resize it. Otherwise the size is fixed: with a total of 600x800 and an exclude of
     * 40x60, a primary image is 560x800 and a non-primary image is 560x740.
     */
    private fun createImageLayoutParams(
        containerStyle: ContainerStyle,
        imageView: ImageView,
        totalContentDimension: Size,
        isPrimaryContainer: Boolean,
        primaryExcludeDimen: Size
    ) = if (payload.primaryContainer.style.displaySize != null) {
        RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        ).apply {
            when (nudgeBuilder) {
                is WidgetBuilder -> {
                    // Logs at level 1 instead of resizing when nudgeBuilder is null or is not a
                    // WidgetBuilder.
                    val widgetBuilder = nudgeBuilder as WidgetBuilder
                    widgetBuilder.resizeableNudge(containerStyle, imageView)
                }

                else -> {
                    sdkInstance.logger.log(1) { "$tag getBackgroundViewSize() : error styling resizeable nudge." }
                }
            }
        }
    } else {
        RelativeLayout.LayoutParams(
            (totalContentDimension.width - primaryExcludeDimen.width),
            if (!isPrimaryContainer) {
                totalContentDimension.height - primaryExcludeDimen.height
            } else {
                totalContentDimension.height
            }
        )
    }

    /**
     * Measures with no size constraint, so the result is the view's natural size. This overwrites
     * the measured sizes of the view and its children.
     */
    private fun measureView(view: View): Size {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        return Size(view.measuredWidth, view.measuredHeight)
    }

    /**
     * Returns the first element of type T, or null when none matches. reified lets the type check
     * run at runtime.
     */
    private inline fun <reified T> findWidgetByType(widgets: List<*>) =
        widgets.find { it is T } as T?

    @Throws(InAppException::class)
    private fun setPrimaryContainerDimensions(
        containerData: InAppContainer,
        maxDimension: Size,
        containerView: RelativeLayout
    ) {
        // Applies margins and padding to the root. POP_UP and FULL_SCREEN campaigns also add
        // displayDimensions().topOffset() to the top margin, and NON_INTRUSIVE sizing is delegated
        // to the nudge builder.
        sdkInstance.logger.log { "$tag setPrimaryContainerDimensions() : will set dimensions" }
        val containerStyle = containerData.style
        var margins = InAppUtils.containerMargins(
            displayDimensions().size, containerData.style.margin
        )
        if (payload.inAppType == "POP_UP"
            || payload.inAppType == "FULL_SCREEN"
        ) {
            // Padding is built in left, right, top, bottom order, while setMargins below takes
            // left, top, right, bottom.
            margins = Padding(
                margins.left,
                margins.right,
                margins.top + displayDimensions().topOffset(),
                margins.bottom
            )
        }

        if (payload.inAppType == "NON_INTRUSIVE") {
            // If nudgeBuilder is null, the root keeps whatever layout params it already has, and
            // only the padding below is applied.
            nudgeBuilder?.run {
                setPrimaryContainerDimensions(containerView, containerStyle, maxDimension)
            }
        } else {
            // The width is the computed campaign width, and the height fills the parent.
            RelativeLayout.LayoutParams(
                maxDimension.width,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).also { it.setMargins(margins.left, margins.top, margins.right, margins.bottom) }
                .run {
                    containerView.layoutParams = this
                }
        }

        containerView.run {
            val padding =
                InAppUtils.containerPadding(containerData.style.padding, displayDimensions().size)
            setPadding(
                padding.left, padding.top, padding.right, padding.bottom
            )
        }
        sdkInstance.logger.log { "$tag setPrimaryContainerDimensions() : completed" }
    }

    private fun styleLinearContainer(
        linearLayout: LinearLayout,
        containerStyle: ContainerStyle
    ) {
        // The border width is added to the padding only when both a background and a border exist.
        // For example, 8px padding with a border width of 2 at density 3 gives 8 + 6 = 14px on
        // each side.
        val padding = InAppUtils.containerPadding(containerStyle.padding, displayDimensions().size)
        // Keeps the content clear of the border when a background is drawn.
        val borderWidth = if (containerStyle.background != null && containerStyle.border != null) {
            (containerStyle.border.width * density).toInt()
        } else {
            0
        }
        linearLayout.setPadding(
            padding.left + borderWidth,
            padding.top + borderWidth,
            padding.right + borderWidth,
            padding.bottom + borderWidth
        )

        if (containerStyle.background?.color != null) {
            linearLayout.setBackgroundColor(toColorInt(containerStyle.background.color))
        }

        // When a border exists, its drawable replaces the plain color set above, so the color is
        // applied to the drawable again.
        if (containerStyle.border != null) {
            val gradientDrawable = getBorder(containerStyle.border, density)
            if (containerStyle.background?.color != null) {
                gradientDrawable.setColor(toColorInt(containerStyle.background.color))
            }
            setBackgroundWithOutline(linearLayout, gradientDrawable)
        }
    }

    /**
     * Does nothing without a background, and then no corner radius is set either. An image
     * background requires Glide: without it, UnsupportedOperationException is thrown, which
     * handleError tracks as a missing-library failure. GIFs load from a downloaded file, and other
     * images load from a downloaded bitmap scaled to totalContentDimension.
     */
    @Throws(ImageFailureException::class)
    private fun setContainerImage(
        containerView: RelativeLayout,
        containerStyle: ContainerStyle,
        totalContentDimension: Size,
        isPrimaryContainer: Boolean,
        primaryExcludeDimen: Size
    ) {
        sdkInstance.logger.log { "$tag styleContainer() : will style container" }
        if (containerStyle.background == null) {
            return
        }

        if (containerStyle.background.image != null) {
            sdkInstance.logger.log { "$tag styleContainer() : background has content." }
            if (!ImageLoader.isGlideAvailable()) {
                throw UnsupportedOperationException("Library support not found: Image and gif require Glide library.")
            }

            val imageView = ImageView(context).apply {
                layoutParams = createImageLayoutParams(
                    containerStyle,
                    this,
                    totalContentDimension,
                    isPrimaryContainer,
                    primaryExcludeDimen
                )
                scaleType = ImageView.ScaleType.FIT_XY
            }

            if (ContextUtils.isGif(containerStyle.background.image!!)) {
                HtmlAssetsCacheCleaner(context, sdkInstance)
                    .download(containerStyle.background.image!!, payload.campaignId)
                    ?.let {
                        // A null download result and a file that does not exist both fail the
                        // build with ImageFailureException.
                        if (it.exists()) {
                            ImageLoader.loadGif(
                                context,
                                sdkInstance,
                                imageView,
                                it,
                                containerStyle.border,
                                density,
                                true
                            )
                        } else {
                            throw ImageFailureException("Gif Download failure")
                        }
                    }
                    ?: throw ImageFailureException("Gif Download failure")
            } else {
                HtmlAssetsCacheCleaner(context, sdkInstance)
                    .downloadBitmap(
                        context,
                        containerStyle.background.image!!,
                        payload.campaignId
                    )
                    ?.let {
                        ImageLoader.loadBitmap(
                            context,
                            sdkInstance,
                            imageView,
                            scaleBitmap(it, totalContentDimension),
                            containerStyle.border,
                            density,
                            false
                        )
                    }
                    ?: throw ImageFailureException("Image Download failure")
            }

            // Inserted at index 0 so the image is drawn behind all content.
            containerView.addView(imageView, 0)
        } else {
            applyBackground(containerStyle, containerView)
        }

        // The corner radius uses the border radius, or 0 when there is no border.
        setBorderRadius(
            if (containerStyle.border != null) {
                (containerStyle.border.radius * density).toInt()
            } else {
                0
            },
            containerView
        )
    }

    /**
     * The width comes from the style. The height is the larger of the style height and the
     * measured height, unless the primary display size is FULLSCREEN, which forces MATCH_PARENT
     * for every container built through createContainer.
     */
    private fun setContainerViewDimensions(
        containerView: View,
        baseStyle: Style,
        isPrimaryContainer: Boolean
    ) {
        var totalContentDimension = InAppUtils.computedSize(displayDimensions().size, baseStyle)
        sdkInstance.logger.log { "$tag setContainerViewDimensions() : Campaign Dimension $totalContentDimension" }

        val totalContentDimensionBasedOnViewDimension = measureView(containerView)
        sdkInstance.logger.log {
            "$tag setContainerViewDimensions() : Computed dimension: " +
                    "$totalContentDimensionBasedOnViewDimension"
        }

        totalContentDimension.height = Math.max(
            totalContentDimension.height.toDouble(),
            totalContentDimensionBasedOnViewDimension.height.toDouble()
        )
            .toInt()

        if (payload.primaryContainer.style.displaySize == DisplaySize.FULLSCREEN) {
            totalContentDimension.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        containerView.run {
            // The flag selects the params class that the parent layout expects: RelativeLayout for
            // the scroll content root and LinearLayout for nested containers.
            if (isPrimaryContainer) {
                layoutParams =
                    RelativeLayout.LayoutParams(
                        totalContentDimension.width,
                        totalContentDimension.height
                    )
            } else {
                layoutParams =
                    LinearLayout.LayoutParams(
                        totalContentDimension.width,
                        totalContentDimension.height
                    )
            }
        }
    }

    /**
     * Creates / returns the in-app view.
     *
     */
    override fun createInAppView(): View? {
        // Builds the view, attaches any configured animation, makes the root clickable and wires
        // back-press handling to touchView or else inAppView. Any Throwable, including
        // IllegalStateException and ClassCastException, is logged and returns null.
        try {
            sdkInstance.logger.log {
                "$tag createInApp() : Will try to create in-app view for campaign-id: ${payload.campaignId}"
            }

            sdkInstance.logger.log { " createInApp() : Device Dimensions: ${displayDimensions()}" }

            inAppView = createPrimaryContainer(payload.primaryContainer)
            sdkInstance.logger.log { "$tag createInApp() : InApp creation complete, returning created view." }

            // setting animation on inAppView
            payload.primaryContainer.style.animation.apply {
                // An animationRes of -1 means no animation. fillAfter keeps the final animated
                // state after the animation ends.
                if (this != null && this.animationRes != -1) {
                    AnimationUtils.loadAnimation(context, this.animationRes).apply {
                        fillAfter = true
                    }.also {
                        inAppView.animation = it
                    }
                }
            }

            // setting touch for all views
            inAppView.isClickable = true
            (touchView ?: inAppView).let { focusView ->
                handleBackPress(
                    sdkInstance,
                    context,
                    focusView,
                    inAppView,
                    payload
                )
            }
        }
        catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag createInApp() : " }
            // Only three exception types produce a tracked failure code. IOException,
            // InAppException and state errors are just logged.
            handleError(e)
            return null
        }

        return inAppView
    }

    /**
     * Maps a failure to a tracking code: UnsupportedOperationException to the missing-library
     * code, ImageFailureException to the image fetch code and VideoFailureException to the video
     * fetch code. Any other Throwable is not tracked here.
     */
    private fun handleError(e: Throwable) {
        when (e) {
            is UnsupportedOperationException -> {
                trackViewCreationFailure(payload, "IMP_GIF_LIB_MIS", sdkInstance)
            }
            is ImageFailureException -> {
                trackViewCreationFailure(payload, "IMP_IMG_FTH_FLR", sdkInstance)
            }
            is VideoFailureException -> {
                trackViewCreationFailure(payload, "IMP_VDO_FTH_FLR", sdkInstance)
            }
        }
    }
}
