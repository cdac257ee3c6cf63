/*
 * Loads a fixed set of built-in values into the static configuration fields of NetUtil and into a
 * few fields of one NetUtil instance. applyDefaults assigns each value without reading the old
 * one, except that the configKey branch first looks at configLevel; resetDefaults just calls it
 * again.
 */
package quarivia;

public class DefaultSettings {
    NetUtil phone = null;
    private static boolean defaultsApplied = false;

    public DefaultSettings() {
        this.phone = null;
    }

    /**
     * Takes the NetUtil instance into which applyDefaults writes its per-instance settings.
     */
    public DefaultSettings(NetUtil phone) {
        this.phone = phone;
    }

    public void resetDefaults() {
        this.applyDefaults();
    }

    public void applyDefaults() {
        // The branch depends on configLevel as it stood on entry; because applyDefaults sets
        // configLevel to 3 further down, a repeated call takes neither branch.
        if (NetUtil.configLevel < 1) {
            NetUtil.configKey = "w9an1klpegh74azno5dwbgt";
        } else if (NetUtil.configLevel < 2) {
            NetUtil.configKey = "h2b1a9hnqx7gj3ppkqn6j";
        }
        NetUtil.configKey = "h39idbfqw7116ghh";
        // connectMode here, and viaRport, keepAliveMode and presenceMode below, are set on the
        // phone instance; every other value is static and shared by all NetUtil objects.
        phone.connectMode = 5;
        NetUtil.restricted = false;
        NetUtil.startupMode = 0;
        NetUtil.demoMode = false;
        NetUtil.transportType = 2;
        NetUtil.encryptedConfig = "encrypted__6__EC4WFgNYKgYbGA4hSEk7HhxUHBRPcUQHBT1dGh0CDzYPXUBSPx4aAg4rWQs+GB0dRwVRM1ZOCyRREgFeCzYCWQJZPwBCQlB6D0loX0FWWg==";
        NetUtil.registerTimeout = 10;
        NetUtil.retryCount = 3;
        NetUtil.defaultAutoRegister = true;
        NetUtil.debugMode = false;
        NetUtil.useProxy = false;
        NetUtil.hideUi = false;
        NetUtil.maxLines = 4;
        NetUtil.maxCalls = 4;
        NetUtil.codecMode = 2;
        NetUtil.frameTime = 40;
        NetUtil.configLevel = 3;
        NetUtil.buildYear = 2023;
        NetUtil.buildMonth = 10;
        NetUtil.buildDay = 10;
        NetUtil.expiryYear = 2023;
        NetUtil.expiryMonth = 11;
        NetUtil.expiryDay = -1;
        NetUtil.echoMode = 2;
        NetUtil.denoiseMode = 1;
        NetUtil.agcMode = 1;
        NetUtil.vadMode = 1;
        NetUtil.dtmfMode = 2;
        NetUtil.allowRedirect = true;
        NetUtil.natMode = 1;
        NetUtil.stunMode = 1;
        NetUtil.rtpMode = 2;
        phone.viaRport = true;
        phone.keepAliveMode = 2;
        NetUtil.iceMode = 2;
        phone.presenceMode = 2;
        NetUtil.chatMode = 1;
        NetUtil.voicemailMode = 1;
        NetUtil.transferMode = 1;
        NetUtil.conferenceMode = 1;
        NetUtil.recordCalls = false;
        NetUtil.logMode = 1;
        NetUtil.defaultAutoAnswer = -1;
        NetUtil.silentMode = false;
        NetUtil.lockSettings = false;
        NetUtil.callLimit = -1;
        NetUtil.buildDate = "9/25/2022 12:07:44";
        NetUtil.homepage = "www.phone-vendor.example";
        NetUtil.serverFieldHint = "VoIP server address (domain or IP:port)";
        NetUtil.brandName = "ExampleCorp";
        NetUtil.buildHash = "6190565b7a4cc409c70e83fff7cc9739";
        NetUtil.compileDate = "9/25/2022 12:07:44";
        NetUtil.releaseDate = "9/25/2022 12:07:44";
        NetUtil.buildNumber = 3311;
    }
}
