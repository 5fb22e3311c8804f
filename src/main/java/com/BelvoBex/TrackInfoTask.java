package com.BelvoBex;

import android.os.AsyncTask;

/** A track-info lookup that runs off the main thread; the screens keep the running one to cancel it. */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
