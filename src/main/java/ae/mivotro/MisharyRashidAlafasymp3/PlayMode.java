package ae.mivotro.MisharyRashidAlafasymp3;

/**
 * How an episode is played: streamed, or downloaded first and then played from the cache.
 * The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
