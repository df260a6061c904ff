package com.belnemex.officialapp.photoselector.crop.gallery;

import android.net.Uri;

import java.util.HashMap;

/**
 * An indexed view of IImage entries with lookup by URI and removal by value or position.
 * getImageAt may return null even for a position below getCount, since a deleted image yields
 * null. Callers should check each result and call close when finished.
 */
public interface IImageList {
    /**
     * Close the cursor and free all associated resources.
     */
    public void close();

    /**
     * Return the total number of images in the IImageList.
     *
     * @return the total number of images
     */
    public int getCount();

    /**
     * Get the image at the given position
     *
     * @param position
     *            the position of the image
     * @return the given image or null if the position does not exist or the
     *         underlying IImage has been deleted
     */
    public IImage getImageAt(int position);

    /**
     * Checks if the IImageList is empty.
     *
     * @return true if the IImageList is empty.
     */
    public boolean isEmpty();

    /**
     * Remove a given image from the list.
     *
     * @param image
     *            the image to remove
     * @return true if it has successfully been removed
     */
    public boolean removeImage(IImage image);

    /**
     * Remove a given image in the list
     *
     * @param position the position of the image to remove
     * @return whether the removal was successful
     */
    public boolean removeImageAt(int position);

    /**
     * Gets the index of the given image.
     *
     * @param image the image of interest
     * @return the index of the given image or -1 the image does not exist
     */
    public int getImageIndex(IImage image);

    /**
     * Get an image for the given URI
     *
     * @param uri
     *            the given uri
     * @return the image for that URI or null if that image doesn't exist
     */
    public IImage getImageForUri(Uri uri);

    /**
     * @return a map keyed by bucket ID
     */
    public HashMap<String, String> getBucketIds();
}
