/*
 * Keeps the resources of one contact, keyed by resource name, and caches the highest-ranked one.
 * put and remove change only the map, so updateBest must run after them for getBest to reflect the
 * change. Until then getBest returns the earlier choice, or null before the first update.
 */
package com.melvolin.esiatalk.data.xmpp.contact;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class ResourceContainer {
    private final Map<String, ResourceItem> resourceItems = new HashMap<>();
    private ResourceItem best = null;
    public ResourceContainer() {
    }
    ResourceItem getBest() {
        return best;
    }
    /**
     * Scans every entry and keeps the greatest item by compareTo. On a tie, the key that sorts
     * later wins, so the result does not depend on HashMap iteration order: equal items under
     * "home" and "work" give "work". An empty map sets best to null.
     */
    void updateBest() {
        String bestKey = null;
        ResourceItem bestResource = null;
        for (Map.Entry<String, ResourceItem> entry : resourceItems.entrySet()) {
            String key = entry.getKey();
            ResourceItem resource = entry.getValue();

            if (bestResource == null) {
                bestKey = key;
                bestResource = resource;
            } else {
                int result = resource.compareTo(bestResource);
                // Equal resources are ordered by their key
                if (result > 0 || (result == 0 && key.compareTo(bestKey) > 0)) {
                    bestKey = key;
                    bestResource = resource;
                }
            }
        }
        best = bestResource;
    }
    ResourceItem get(String resource) {
        return resourceItems.get(resource);
    }
    void put(String resource, ResourceItem resourceItem) {
        resourceItems.put(resource, resourceItem);
    }
    void remove(String resource) {
        resourceItems.remove(resource);
    }
    /**
     * The read-only view is backed by the live map, so later put and remove calls show through it.
     */
    Collection<ResourceItem> getResourceItems() {
        return Collections.unmodifiableCollection(resourceItems.values());
    }
}
