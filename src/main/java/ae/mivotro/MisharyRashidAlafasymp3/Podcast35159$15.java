package ae.mivotro.MisharyRashidAlafasymp3;

/**
 * Download callback tied to one item that hands track info and file hashes back to the outer
 * podcast.
 */
final class Podcast35159$15 implements TrackDownloader.DownloadCallback {
	final Podcast35159 outer;
	final AudioItem item;
	Podcast35159$15(Podcast35159 podcast, AudioItem item) 
	{
		outer = podcast;
        this.item = item;
    }
	@Override
  public final void onTrackInfo(TrackInfo result)
  {
    Podcast35159.access$2700(outer, item, result);
  }
  
	@Override
  public final void onFileHash(String filehash, int type)
  {
    // Only types -3 and -1 store the hash. Every other type is ignored.
    switch (type)
    {
    case -3: 
    case -1: 
      outer.fileHash = filehash;
    }
  }
}
