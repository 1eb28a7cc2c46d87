package ae.mivotro.MisharyRashidAlafasymp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Podcast35159$18 implements Runnable {
	final Podcast35159 outer;
	Podcast35159$18(Podcast35159 podcast) 
	{
		outer = podcast;
    }
	@Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
