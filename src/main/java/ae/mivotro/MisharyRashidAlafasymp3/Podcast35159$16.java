package ae.mivotro.MisharyRashidAlafasymp3;

final class Podcast35159$16 implements TrackDetailsCallback {
	final Podcast35159 outer;
	final AudioItem item;
	Podcast35159$16(Podcast35159 podcast, AudioItem item) 
	{
		outer = podcast;
        this.item = item;
    }
	/**
	 * Closes dialog 3 and fills the info fields from the item and the result, then shows dialog 2.
	 * A null result leaves artist, album and genre empty.
	 */
	@Override
  public final void onTrackDetails(TrackDetails result)
  {
    outer.removeDialog(3);
    Podcast35159.access$4700(outer);
    outer.infoTitle = item.title;
    if (result != null) {
      outer.infoArtist = result.artist;
      outer.infoAlbum = result.album;
      outer.infoGenre = result.genre;
    }
    else {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoFileName = item.fileName;
    Podcast35159.access$4500(outer);
    
    outer.showingTrackInfo = true;
    Podcast35159.access$4900(outer);
    outer.showDialog(2);
  }
}
