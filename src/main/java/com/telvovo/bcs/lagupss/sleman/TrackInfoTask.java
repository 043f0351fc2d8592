package com.telvovo.bcs.lagupss.sleman;

import android.os.AsyncTask;

/** A track info lookup; a screen keeps the running one so it can cancel it. */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
