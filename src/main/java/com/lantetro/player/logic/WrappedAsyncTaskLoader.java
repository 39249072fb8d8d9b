package com.lantetro.player.logic;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader that keeps its last result and hands it out again when the loader is started
 * once more, loading anew only when nothing is kept or the content has changed.
 */
public abstract class WrappedAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

	private D mData;

	public WrappedAsyncTaskLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(D data) {
		// A result arriving after reset is dropped and not kept.
		if (!isReset()) {
			mData = data;
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		// The kept result is handed out at once, without waiting for a load.
		if (mData != null) {
			deliverResult(mData);
		}
		// takeContentChanged also clears the flag, so one change causes one reload.
		if (takeContentChanged() || mData == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		// Cleared after stopping so the next start loads anew.
		mData = null;
	}
}
