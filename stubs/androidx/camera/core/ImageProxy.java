// Stand-in for CameraX's ImageProxy (androidx.camera:camera-core is not served here): the members this SDK calls.
package androidx.camera.core;

import android.media.Image;

/**
 * Has no close(), unlike CameraX's ImageProxy, which must be closed.
 */
public interface ImageProxy {
    @ExperimentalGetImage
    Image getImage();

    ImageInfo getImageInfo();

    int getWidth();

    int getHeight();
}
