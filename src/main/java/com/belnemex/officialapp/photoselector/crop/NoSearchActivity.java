package com.belnemex.officialapp.photoselector.crop;

import android.app.Activity;

/**
 * This class disables the Search action.
 */
public class NoSearchActivity extends Activity {
    /**
     * Returning false reports that no search was started, so a search request does nothing here.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
