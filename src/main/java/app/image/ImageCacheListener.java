package app.image;

/**
 * Told when ImageCache has downloaded new map images.
 */
public interface ImageCacheListener {
    void onImagesUpdated();
}
