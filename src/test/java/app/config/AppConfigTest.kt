/*
 * Checks what AppConfig.settings derives after saveSettings and setRegionCode: the agreement URLs,
 * the region code, and ModelFeatures.accessor's feature ids and page URL, which change with the
 * first argument. All tests share one settings object, so each test saves every value it relies on
 * before reading.
 */
package app.config

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {

    private val settings = AppConfig.settings

    @Test
    fun agreementUrlsFollowOverseasAndRegion() {
        settings.saveSettings(5, false, 1, false, "")
        assertEquals("https://www.brand-one.example/privacypolicy-en", settings.privacyPolicyUrl)
        assertEquals("https://www.brand-one.example/serviceagreement-en", settings.serviceAgreementUrl)

        settings.saveSettings(5, true, 1, false, "")
        assertEquals("https://www.brand-two.example/privacypolicyforchildren-en", settings.childPrivacyPolicyUrl)

        settings.setRegionCode(2)
        assertEquals(2, settings.regionCode)
        assertEquals("https://cloud.brand-three.example/extern/Brand_Log_Out.html", settings.accountCancellationUrl)
    }

    @Test
    fun modelFeaturesGiveIdsAndPagePerModel() {
        val features = ModelFeatures.accessor
        settings.saveSettings(10, true, 1, true, "t")
        assertEquals(listOf(0, 1, 2, 3, 5, 7, 8), features.supportedFeatureIds)
        assertEquals(settings.wechatAlipayGooglePlayPolicyUrl, features.featurePageUrl)

        settings.saveSettings(19, true, 1, true, "t")
        assertEquals(listOf(3, 5), features.supportedFeatureIds)
        // The result is the string "null", not a null value.
        assertEquals("null", features.featurePageUrl)

        settings.saveSettings(-1, true, 1, false, "")
        // A first argument of -1 gives no feature ids at all.
        assertEquals(emptyList<Int>(), features.supportedFeatureIds)
    }
}
