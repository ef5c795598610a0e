package com.dalvitro.evomonitor

import org.junit.Test

class AuthTest : AppTest() {
    @Test
    fun signInAsApprovedUserShowsTheTabs() {
        launch()
        signIn("hong")
        waitText("seoul-hq")
        waitText("batch-03")
    }
}
