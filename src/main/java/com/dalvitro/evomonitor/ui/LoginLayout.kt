package com.dalvitro.evomonitor.ui

/**
 * Login layout constants. The logo is the launcher circle mark at 64 dp;
 * the signup method is `none`, so no signup link is shown.
 */
object LoginLayout {
    const val LOGO = "launcher-icon-circle"

    const val LOGO_SIZE_DP = 64

    /**
     * The login card stays narrower than the 720 dp ContentMaxWidth.
     */
    const val CARD_WIDTH_DP = 380

    // Elements in render order
    val ELEMENTS = listOf("logo", "appName", "description", "envChip", "error", "loginButton", "footer")

    // loginButton only
    const val EXTRA_BUTTONS = false

    /**
     * The login screen has no retry action, matching EXTRA_BUTTONS = false.
     */
    const val RETRY_BUTTON = false

    /**
     * No navigation before sign-in, so the login screen shows no tabs.
     */
    const val NAV_BEFORE_LOGIN = false

    const val APP_BAR_TITLE = false

    /**
     * Signup is off throughout: method "none", no owner and no realms, so no signup link renders.
     */
    const val SIGNUP_METHOD = "none"
    const val SIGNUP_OWNER = false
    val SIGNUP_REALMS = emptyList<String>()

    // Env chips personal/org/dev — narrowed to two on non-dev builds (chips()).
    val ENV_CHIPS = listOf("personal", "org", "dev")

    // Footer link ids
    val FOOTER_ITEMS = listOf("version", "privacy")

    // Label keys, one per env chip — chips()[i] and chipLabelKeys(devBuild)[i]
    // pair positionally.
    val ENV_CHIP_LABELS = listOf(
        "common.login.envPersonal",
        "common.login.envOrg",
        "common.login.envDev",
    )

    /**
     * The env chips to render, in declaration order. The dev chip exists
     * only when [devBuild] is true; otherwise just PERSONAL + ORGANIZATION.
     */
    fun chips(devBuild: Boolean): List<LoginChip> =
        if (devBuild) listOf(LoginChip.PERSONAL, LoginChip.ORGANIZATION, LoginChip.DEV)
        else listOf(LoginChip.PERSONAL, LoginChip.ORGANIZATION)

    /**
     * Label keys aligned to [chips] for the same [devBuild]: the dev
     * label (envDev) is present only when the dev chip is.
     */
    fun chipLabelKeys(devBuild: Boolean): List<String> =
        if (devBuild) ENV_CHIP_LABELS else ENV_CHIP_LABELS.take(2)
}
