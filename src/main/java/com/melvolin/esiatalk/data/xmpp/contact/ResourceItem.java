package com.melvolin.esiatalk.data.xmpp.contact;

/**
 * One presence resource of a contact; the one with the higher priority is the better.
 */
class ResourceItem implements Comparable<ResourceItem> {

    private final int priority;

    ResourceItem(int priority) {
        this.priority = priority;
    }

    @Override
    public int compareTo(ResourceItem another) {
        return priority < another.priority ? -1 : (priority == another.priority ? 0 : 1);
    }
}
