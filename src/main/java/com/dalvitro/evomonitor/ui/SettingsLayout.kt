/*
 * Decides the order of the settings sections and writes a hand-built JSON export of the settings,
 * account, login and navigation configuration. sections() turns three presence flags into an
 * ordered list of SettingsSection values. json() writes that list by section id next to the
 * constants here and those of AccountLayout, LoginLayout, NavLayout and LayoutDeclaration.
 * exportJson() calls json() with the flags fixed: update and support present, app absent.
 */
package com.dalvitro.evomonitor.ui

/**
 * Экспорт лейаута настроек: порядок секций и поведение профиля/переподключения.
 */
object SettingsLayout {
  /**
   * json() writes these flags as bare JSON booleans, under logoutConfirm and inside the connection
   * object.
   */
  const val AUTO_RECONNECT = true
  const val MANUAL_RECONNECT_BUTTON = false
  const val LOGOUT_CONFIRM = true

  /**
   * json() writes each of these lists as a JSON array of quoted strings.
   */
  val ENTRY_POINTS = listOf("nav")
  val SUPPORT_ENTRIES = listOf("report")
  val UPDATE_SWITCHES = listOf("autoDownload", "autoInstall", "notify")

  /** Порядок секций по наличию данных. Аккаунт, инфо и выход стоят на месте всегда. */
  fun sections(hasAppSettings: Boolean, hasUpdate: Boolean, hasSupport: Boolean): List<SettingsSection> =
      buildList {
        // ACCOUNT is always first. For example, sections(false, true, false) gives [ACCOUNT,
        // UPDATE, INFO, LOGOUT].
        add(SettingsSection.ACCOUNT)
        if (hasAppSettings) add(SettingsSection.APP)
        if (hasUpdate) add(SettingsSection.UPDATE)
        if (hasSupport) add(SettingsSection.SUPPORT)
        // INFO and LOGOUT always close the list, in this order, whatever the flags are.
        add(SettingsSection.INFO)
        add(SettingsSection.LOGOUT)
      }

  /** Экспорт с секциями обновления и поддержки, без секции app. */
  fun exportJson(): String =
      json(
          sections(hasAppSettings = false, hasUpdate = true, hasSupport = true),
      )

  /**
   * Wraps each item in double quotes unchanged and joins with ", ". So ["a", "b"] becomes ["a",
   * "b"], and an empty list becomes []. Items must not contain quotes or backslashes if the result
   * is to stay valid JSON.
   */
  private fun jsonList(items: List<String>): String =
      items.joinToString(", ", "[", "]") { "\"$it\"" }

  /**
   * Builds the JSON object line by line. Every member ends in a comma and newline except "layout",
   * which is last. A new member therefore belongs before "layout", or else a comma has to be added
   * to it.
   */
  fun json(sections: List<SettingsSection>): String = buildString {
    append("{\n")
    append("  \"entryPoints\": ").append(jsonList(ENTRY_POINTS)).append(",\n")
    // Sections are written by their id, not their enum name. For example, INFO is written as
    // "about".
    append("  \"sections\": ").append(jsonList(sections.map { it.id })).append(",\n")
    append("  \"supportEntries\": ").append(jsonList(SUPPORT_ENTRIES)).append(",\n")
    append("  \"logoutConfirm\": ").append(LOGOUT_CONFIRM).append(",\n")
    append("  \"updateSwitches\": ").append(jsonList(UPDATE_SWITCHES)).append(",\n")
    append("  \"connection\": {\"manualReconnectButton\": ")
        .append(MANUAL_RECONNECT_BUTTON)
        .append(", \"autoReconnect\": ")
        .append(AUTO_RECONNECT)
        .append("},\n")
    // emptyMark is always an em dash. selfOnly is appended without quotes.
    append("  \"account\": {\"fields\": ").append(jsonList(AccountLayout.FIELDS))
        .append(", \"emptyMark\": \"").append("\u2014").append("\"")
        .append(", \"selfOnly\": ").append(AccountLayout.SELF_ONLY)
        .append("},\n")
    // Values appended without surrounding quotes enter the JSON as their toString text. Only LOGO
    // and SIGNUP_METHOD are wrapped in quotes here, and the lists go through jsonList.
    append("  \"login\": {\"signupOwner\": ").append(LoginLayout.SIGNUP_OWNER)
        .append(", \"elements\": ").append(jsonList(LoginLayout.ELEMENTS))
        .append(", \"logo\": \"").append(LoginLayout.LOGO).append("\"")
        .append(", \"envChips\": ").append(jsonList(LoginLayout.ENV_CHIPS))
        .append(", \"signupRealms\": ").append(jsonList(LoginLayout.SIGNUP_REALMS))
        .append(", \"signupMethod\": \"").append(LoginLayout.SIGNUP_METHOD).append("\"")
        .append(", \"retryButton\": ").append(LoginLayout.RETRY_BUTTON)
        .append(", \"extraButtons\": ").append(LoginLayout.EXTRA_BUTTONS)
        .append(", \"cardWidth\": ").append(LoginLayout.CARD_WIDTH_DP)
        .append(", \"navBeforeLogin\": ").append(LoginLayout.NAV_BEFORE_LOGIN)
        .append(", \"footerItems\": ").append(jsonList(LoginLayout.FOOTER_ITEMS))
        .append(", \"envChipLabels\": ").append(jsonList(LoginLayout.ENV_CHIP_LABELS))
        .append(", \"appBarTitle\": ").append(LoginLayout.APP_BAR_TITLE)
        .append("},\n")
    // ACTIVE_COLOR and ICONS are quoted. The other nav values are written raw.
    append("  \"nav\": {\"mobileTabs\": ").append(NavLayout.MOBILE_TABS)
        .append(", \"settingsLast\": ").append(NavLayout.SETTINGS_LAST)
        .append(", \"activeColor\": \"").append(NavLayout.ACTIVE_COLOR).append("\"")
        .append(", \"icons\": \"").append(NavLayout.ICONS).append("\"")
        .append(", \"headerSettingsButton\": ").append(NavLayout.HEADER_SETTINGS_BUTTON)
        .append(", \"headerAccountButton\": ").append(NavLayout.HEADER_ACCOUNT_BUTTON)
        .append("},\n")
    // LayoutDeclaration.json() is inserted as written, as a nested value. As the last member it
    // has no trailing comma.
    append("  \"layout\": ").append(LayoutDeclaration.json()).append("\n")
    append("}\n")
  }
}
