package com.dalvitro.evomonitor.ui

import com.dalvitro.evomonitor.auth.AuthProfile

/** Ссылка берётся по профилю. Пусто / не https → null. */
object PrivacyLink {
  fun url(value: String): String? = value.trim().takeIf { it.startsWith("https://") && it.length > 8 }

  fun select(profile: AuthProfile?, personal: String, org: String): String? =
      url(if (profile == AuthProfile.ORGANIZATION) org else personal)
}
