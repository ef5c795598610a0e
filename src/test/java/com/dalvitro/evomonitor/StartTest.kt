package com.dalvitro.evomonitor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    /** The app opens through MonitorApp on the login screen, its words read from the resource apk. */
    @Test
    fun opensOnTheLoginScreen() {
        launch()
        val texts = texts()
        for (text in listOf("EVO 모니터", "개인", "조직", "개발", "SSO로 로그인", "버전 0.9.1-dev.350 ·", "개인정보 처리방침")) {
            assertTrue("$text in $texts", text in texts)
        }
    }

    /** Each resource the project defines sits at the id the hand-written R gives it (res/values/public.xml). */
    @Test
    fun handWrittenIdsMatchTheResourceApk() {
        val res = app.resources
        var checked = 0
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            val byName = res.getIdentifier(field.name.replace("Theme_", "Theme."), type.simpleName, app.packageName)
            if (byName == 0) continue // a name the project does not define
            assertEquals("${type.simpleName}/${field.name}", byName, field.getInt(null))
            checked++
        }
        assertEquals(187, checked)
    }
}
