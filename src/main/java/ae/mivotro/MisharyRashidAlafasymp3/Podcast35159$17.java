package ae.mivotro.MisharyRashidAlafasymp3;

/**
 * Same dialog switch as the details callback, but only title and file name are filled and the
 * other fields are empty.
 */
final class Podcast35159$17 implements Runnable {
	final Podcast35159 outer;
	final AudioItem item;
	Podcast35159$17(Podcast35159 podcast, AudioItem item) 
	{
		outer = podcast;
        this.item = item;
    }
	@Override
  public final void run()
  {
    outer.removeDialog(3);
    Podcast35159.access$4700(outer);
    Podcast35159.access$4900(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoFileName = item.fileName;
    Podcast35159.access$4500(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
