package com.belnemex.officialapp.photoselector.crop.gallery;

/**
 * An image of an {@link IImageList}. The crop screen works on a file uri, not on gallery items,
 * so nothing asks an image for more than its identity.
 */
public interface IImage {
}
