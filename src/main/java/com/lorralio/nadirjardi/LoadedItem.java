/*
 * Immutable carrier of one path from ItemLoader to its listener; a failed load is a null
 * LoadedItem instead.
 */
package com.lorralio.nadirjardi;

/**
 * A track that ItemLoader made ready: path is its cached file, or null for a stream track, which
 * has no file.
 */
final class LoadedItem {
    final String path;

    LoadedItem(String path) {
        this.path = path;
    }
}
