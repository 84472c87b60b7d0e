/*
 * Maps the model id stored in AppConfig to a list of feature ids and to a policy page address.
 * Both getters read the id on every access, so they follow later saveSettings calls without
 * caching.
 */
package app.config

import java.util.ArrayList

class ModelFeatures {

    class ModelFeaturesAccessor internal constructor() {

        /**
         * Builds a new list on each read, so a caller may change it without affecting later reads.
         * Models 18 and 20 share the same ids.
         */
        val supportedFeatureIds: ArrayList<Int>
            get() {

                var ids: ArrayList<Int>
                when (AppConfig.settings.modelId) {
                    5 ->
                        ids = arrayListOf(0, 1, 2, 3, 5)

                    9 -> ids = arrayListOf(0, 1, 2, 3, 5, 8)

                    10 ->  ids = arrayListOf(0, 1, 2, 3, 5,7, 8)

                    17 ->  ids = arrayListOf(1, 3, 5,6, 9)

                    18 -> ids = arrayListOf(3, 5,10)

                    20 -> ids = arrayListOf(3, 5,10)

                    19 -> ids = arrayListOf(3, 5)

                    else -> ids = arrayListOf()
                }
                return ids
            }

        val featurePageUrl: String
            get() {
                val settings = AppConfig.settings
                // Model 19 has features but no page here, so it falls to the else branch like
                // unknown ids. That branch returns the four-letter text "null", not a Kotlin null.
                when (AppConfig.settings.modelId) {
                    5 ->
                        return settings.wechatAlipayPolicyUrl
                    9 ->
                        return settings.wechatAlipayPlayPolicyUrl
                    10 ->
                        return settings.wechatAlipayGooglePlayPolicyUrl
                    17 ->
                        return settings.wechatFacebookPolicyUrl
                    18, 20 ->
                        return settings.sensorPolicyUrl
                    else -> return "null"
                }
            }
    }

    companion object {
        /**
         * Single shared instance, through which the module reaches both getters.
         */
        val accessor = ModelFeaturesAccessor()
    }
}
