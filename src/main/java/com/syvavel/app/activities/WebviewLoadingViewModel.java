package com.syvavel.app.activities;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Tells the activity when the web app has loaded (or failed to), so the splash can go.
 */
public class WebviewLoadingViewModel extends ViewModel {
    private final MutableLiveData<Boolean> mLoaded = new MutableLiveData<>(false);
    private boolean mError = false;

    public void setLoaded(boolean loaded, boolean error) {
        mError = error;
        mLoaded.setValue(loaded);
    }

    public LiveData<Boolean> getLoaded() {
        return mLoaded;
    }

    public boolean isError() {
        return mError;
    }
}
