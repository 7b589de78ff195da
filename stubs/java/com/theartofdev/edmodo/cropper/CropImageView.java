// Stand-in for Android-Image-Cropper's CropImageView: that library is not served by any package
// registry here, so this small replacement covers what the app uses.
package com.theartofdev.edmodo.cropper;

/**
 * Holds the crop shapes; the cropping itself is done by CropImageActivity.
 */
public class CropImageView {

    public enum CropShape {
        RECTANGLE,
        /** The picture outside the oval is made transparent. */
        OVAL
    }
}
