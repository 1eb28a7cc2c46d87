/*
 * Runs the shared podcast screen tests on Podcast32732's list and episode screens.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

public class Podcast32732Test extends PodcastScreenTest<Podcast32732, Podcast32732_Episode> {
    public Podcast32732Test() {
        super(Podcast32732.class, Podcast32732_Episode.class, Podcast32732_PlaylistManager::getCurrentPlaylist);
    }
}
