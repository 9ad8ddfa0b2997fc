package com.callevio.machidelphinasa7biwadlxij;

/**
 * How a track is played: streamed from its url, or downloaded into the audio cache first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
