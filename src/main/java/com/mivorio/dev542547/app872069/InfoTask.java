package com.mivorio.dev542547.app872069;

import android.os.AsyncTask;

/**
 * The common base of the track-info lookups (StreamInfoTask, AssetInfoTask, ItemInfoTask), so a
 * screen can keep and cancel whichever one is pending. Each lookup calls its listener from
 * onPostExecute; AsyncTask skips onPostExecute for a cancelled task, even when the result is
 * already on its way to the main thread, so a cancelled task calls no one back.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
