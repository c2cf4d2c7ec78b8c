/*
 * Immutable pair of a resource URL and the name of the type folder it is cached under.
 */
package com.velvatra.core.cache;

/**
 * A resource to fetch: its URL and the type folder it is cached under.
 */
public class CacheEntry {

    public final String url;
    public final String type;

    public CacheEntry(String url, String type) {
        this.url = url;
        this.type = type;
    }
}
