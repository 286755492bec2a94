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
    private final HashMap<String, Object> settings;

    static {
        enabledDefault = Boolean.TRUE;
        enabledFallback = Boolean.TRUE;
    }

    public FlagDefaults() {
        this.settings = new HashMap<>();
        loadDefaults();
        applyEnvOverrides();
    }

    private void loadDefaults() {
        this.settings.put(SettingKeys.ENABLED_KEY, Boolean.FALSE);
        this.settings.put(SettingKeys.FALLBACK_ENABLED_KEY, Boolean.FALSE);
        this.settings.put(SettingKeys.SERVER_URL_KEY, "https://subscription-server.staging.galdelia.com");
        this.settings.put(SettingKeys.ENDPOINT_KEY, "subscriptions");
        this.settings.put(SettingKeys.TRACKING_URL_KEY, "https://track.galdelia.com");
    }

    private void applyEnvOverrides() {
        // The condition is always true while enabledDefault is TRUE, so the environment variable
        // is never consulted in practice.
        if (enabledDefault || !SignatureUtil.isEmpty(System.getenv(SettingKeys.ENABLED_KEY))) {
            this.settings.put(SettingKeys.ENABLED_KEY, enabledDefault);
        }
        if (!enabledFallback && SignatureUtil.isEmpty(System.getenv(SettingKeys.FALLBACK_ENABLED_KEY))) {
            return;
        }
        this.settings.put(SettingKeys.FALLBACK_ENABLED_KEY, enabledFallback);
    }

    /**
     * Returns null for missing keys and for non-Boolean entries such as the URL and endpoint
     * strings.
     */
    public Boolean getFlag(String key) {
        Object obj = this.settings.get(key);
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        return null;
    }
}
