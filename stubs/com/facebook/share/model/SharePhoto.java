// Stand-in for Facebook's SDK (a sign-in service's client, not rebuilt): a picture to share.
package com.facebook.share.model;

import android.graphics.Bitmap;

public class SharePhoto {

    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private final SharePhoto photo = new SharePhoto();

        public Builder setBitmap(Bitmap bitmap) {
            photo.bitmap = bitmap;
            return this;
        }

        public SharePhoto build() {
            return photo;
        }
    }
}
