/*
 * Builds a per-instance map of settings: defaults are written by loadDefaults, then
 * applyEnvOverrides rewrites the two boolean flags. The constructor runs these two steps in that
 * order, so the overrides land on top of the defaults. Because both static flags are TRUE, both
 * boolean keys always end up TRUE whatever the environment holds.
 */
package unnamed;

import java.util.HashMap;

public class FlagDefaults {
    private static final Boolean enabledDefault;
    private static final Boolean enabledFallback;
    private final HashMap settings;

    static {
        Boolean bool = Boolean.TRUE;
        enabledDefault = bool;
        enabledFallback = bool;
    }

    public FlagDefaults() {
        HashMap map = new HashMap();
        this.settings = map;
        loadDefaults();
        applyEnvOverrides();
    }

    private void loadDefaults() {
        HashMap map = this.settings;
        String key = SettingKeys.ENABLED_KEY;
        Boolean bool = Boolean.FALSE;
        map.put(key, bool);
        this.settings.put(SettingKeys.FALLBACK_ENABLED_KEY, bool);
        this.settings.put(SettingKeys.SERVER_URL_KEY, "https://subscription-server.staging.galdelia.com");
        this.settings.put(SettingKeys.ENDPOINT_KEY, "subscriptions");
        this.settings.put(SettingKeys.TRACKING_URL_KEY, "https://track.galdelia.com");
    }

    private void applyEnvOverrides() {
        Boolean bool = enabledDefault;
        // The condition is always true while enabledDefault is TRUE, so the environment variable
        // is never consulted in practice.
        if (bool.booleanValue() || !SignatureUtil.isEmpty(System.getenv(SettingKeys.ENABLED_KEY))) {
            this.settings.put(SettingKeys.ENABLED_KEY, bool);
        }
        Boolean bool2 = enabledFallback;
        if (!bool2.booleanValue() && SignatureUtil.isEmpty(System.getenv(SettingKeys.FALLBACK_ENABLED_KEY))) {
            return;
        }
        this.settings.put(SettingKeys.FALLBACK_ENABLED_KEY, bool2);
    }

    /**
     * Returns null for missing keys and for non-Boolean entries such as the URL and endpoint
     * strings.
     */
    public Boolean getFlag(String str) {
        Object obj = this.settings.get(str);
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        return null;
    }
}
