/* Stand-in for the Paper API (no registry serves it): only the members ThreatMeter and the stand-in server call. */
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
    /**
     * Every value set under the key, one per plugin; empty when nobody set it.
     */
    List<MetadataValue> getMetadata(String metadataKey);

    void setMetadata(String metadataKey, MetadataValue newMetadataValue);
}
