/* Stand-in for the Paper API (no registry serves it): only the members ThreatMeter and the stand-in server call. */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Object value;

    /**
     * The owning plugin is not kept: nothing here asks for it.
     */
    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.value = value;
    }

    /**
     * A Boolean as it is, a number when not zero, a string when it reads "true".
     */
    @Override
    public boolean asBoolean() {
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value instanceof Number number) {
            return number.intValue() != 0;
        }
        return value instanceof String string && Boolean.parseBoolean(string);
    }
}
