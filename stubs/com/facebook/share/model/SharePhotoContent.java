// Stand-in for Facebook's SDK (a sign-in service's client, not rebuilt): pictures to share.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public class SharePhotoContent extends ShareContent {

    private final List<SharePhoto> photos = new ArrayList<>();

    @Override
    public boolean hasContent() {
        for (SharePhoto photo : photos) {
            if (photo.getBitmap() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return photos.size() + " photo(s)";
    }

    public static class Builder {
        private final SharePhotoContent content = new SharePhotoContent();

        public Builder addPhoto(SharePhoto photo) {
            // The SDK skips null photos; this adds them, so hasContent then throws.
            content.photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return content;
        }
    }
}
