// Stand-in for the outside SDK of this package, written from the app's calls only.
package com.avos.avoscloud;

public abstract class SaveCallback {
    /** @param e null when the save succeeded */
    public abstract void done(AVException e);
}
