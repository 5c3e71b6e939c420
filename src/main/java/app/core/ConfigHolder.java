/*
 * Keeps the config entry taken from a Settings object when it is built.
 */
package app.core;

public final class ConfigHolder {
    public final ConfigEntry config;

    public ConfigHolder(SettingsSource.Settings entry) {
        this.config = entry.config;
    }
}
