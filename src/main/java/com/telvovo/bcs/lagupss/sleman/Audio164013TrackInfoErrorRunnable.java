package com.telvovo.bcs.lagupss.sleman;

import android.widget.Toast;

final class Audio164013TrackInfoErrorRunnable
implements Runnable
{
  final Audio164013 activity;

  Audio164013TrackInfoErrorRunnable(Audio164013 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // This runs after the dialog with id 3 has been removed.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
