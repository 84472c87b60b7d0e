/*
 * Holds app-wide settings in private companion fields and exposes them through one accessor
 * instance, settings. Getters read the fields on every access, so a value changes as soon as
 * saveSettings or setRegionCode writes it. Several address getters choose among three addresses
 * from two inputs: overseas with region 1, overseas with any other region, or not overseas. Before
 * any save, reads return the defaults: overseas true, region 1, model -1, account flag false and
 * an empty token.
 */
package app.config

/**
 * 配置类
 */
class AppConfig {

    /**
     * The constructor is internal, so code outside this module reaches these values through
     * AppConfig.settings.
     */
    class AppConfigAccessor internal constructor() {
        /**
         * 获取模型对应的id
         */
        val modelId: Int
            get() = AppConfig.modelId

        /**
         * 获取儿童隐私协议
         */
        val childPrivacyPolicyUrl: String
            get() = if (AppConfig.overseas) {
                // With the defaults (overseas true, region 1) the first address is returned.
                // Overseas with region 2 gives the second. With overseas false the region is
                // ignored and the third is returned.
                if (AppConfig.regionCode == 1) "https://www.brand-two.example/privacypolicyforchildren-en" else "https://cloud.brand-three.example/extern/Child_Privacy_Policy.html"
            } else {
                "https://www.brand-one.example/privacypolicyforchildren-en"
            }

        /**
         * 获取地区号
         */
        val regionCode: Int
            get() = AppConfig.regionCode


        /**
         * 注销协议
         */
        val accountCancellationUrl: String
            get() = if (AppConfig.overseas) {
                // Same three-way choice as the child policy getter, driven by the same two fields.
                if (AppConfig.regionCode == 1) "https://www.brand-two.example/accountcancellationagreement-en" else "https://cloud.brand-three.example/extern/Brand_Log_Out.html"
            } else {
                "https://www.brand-one.example/accountcancellationagreement-en"
            }

        val accountFlag: Boolean
            get() = AppConfig.accountFlag

        /**
         * 获取隐私协议
         */
        val privacyPolicyUrl: String
            get() = if (AppConfig.overseas) {
                if (AppConfig.regionCode == 1) "https://www.brand-two.example/privacypolicy-en" else "https://cloud.brand-three.example/extern/Privacy_Policy.html"
            } else {
                "https://www.brand-one.example/privacypolicy-en"
            }

        /**
         * 传感器权限说明
         */
        val sensorPolicyUrl: String
            get() = "https://cloud.brand-three.example/extern/privacyPolicy/sensor.html"

        /**
         *服务协议
         */
        val serviceAgreementUrl: String
            get() = if (AppConfig.overseas) {
                if (AppConfig.regionCode == 1) "https://www.brand-two.example/serviceagreement-en" else "https://cloud.brand-three.example/extern/Service_Agreement.html"
            } else {
                "https://www.brand-one.example/serviceagreement-en"
            }


        /**
         * Empty text until saveSettings supplies a token.
         */
        val authToken: String
            get() = AppConfig.authToken

        /**
         * This and the next three addresses ignore region and overseas; ModelFeatures picks one of
         * them by model id.
         */
        val wechatAlipayPolicyUrl: String
            get() = "https://cloud.brand-three.example/extern/privacyPolicy/wechat_alipay.html"

        val wechatAlipayGooglePlayPolicyUrl: String
            get() = "https://cloud.brand-three.example/extern/privacyPolicy/wechat_alipay_google_playv.html"

        val wechatAlipayPlayPolicyUrl: String
            get() = "https://cloud.brand-three.example/extern/privacyPolicy/wechat_alipay_playv.html"

        val wechatFacebookPolicyUrl: String
            get() = "https://cloud.brand-three.example/extern/privacyPolicy/wechat_facebook.html"

        /**
         * 保存APP设置
         */
        fun saveSettings(
            modelId: Int,
            overseas: Boolean,
            regionCode: Int,
            accountFlag: Boolean,
            token: String
        ) {
            // All five fields are overwritten together, so a partial update needs the current
            // values passed back in.
            AppConfig.modelId = modelId
            AppConfig.overseas = overseas
            AppConfig.regionCode = regionCode
            AppConfig.accountFlag = accountFlag
            AppConfig.authToken = token
        }

        /**
         * 设置地区号
         */
        fun setRegionCode(regionCode: Int) {
            // Changes only the region, which also alters the language parameter ApiClient sends on
            // its next request.
            AppConfig.regionCode = regionCode
        }


    }

    /**
     * Backing state shared by the accessor; the fields are private, so writes go through the
     * accessor's two setters.
     */
    companion object {
        // 单例
        val settings = AppConfigAccessor()

        /// 用户信息
        private var accountFlag: Boolean = false

        /// 地区号
        private var regionCode: Int = 1

        /// 设备id
        private var modelId: Int = -1

        /// 是否海外
        private var overseas: Boolean = true

        /// 令牌
        private var authToken: String = ""
    }

}
