/*
 * Checked exception thrown by EpisodeChunkManager's path methods when storage is unmounted or its
 * folder is unavailable. Its message is fixed.
 */
package com.vallenix.truman.exception;

/**
 * External storage is not mounted, so episode files can not be read or written.
 */
public class NoSdcardException extends Exception {

    public NoSdcardException() {
        super("External storage is not mounted");
    }
}
