/*
 * Runs the shared podcast screen tests on Podcast35159's list and episode screens.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

public class Podcast35159Test extends PodcastScreenTest<Podcast35159, Podcast35159_Episode> {
    public Podcast35159Test() {
        super(Podcast35159.class, Podcast35159_Episode.class, Podcast35159_PlaylistManager::getCurrentPlaylist);
    }
}
