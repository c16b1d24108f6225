package com.brinedor.instapage.Utils.file;

/** Handed to MusicFileCache by MusicManager; the cache keeps its values as UTF-8 text. */
public class ObjectSerializer {
}
