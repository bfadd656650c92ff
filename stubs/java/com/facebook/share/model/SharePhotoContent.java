// Stand-in for the Facebook SDK's SharePhotoContent: keeps nothing, since the share stand-in posts nothing.
package com.facebook.share.model;

import java.util.List;

public final class SharePhotoContent extends ShareContent {
    private SharePhotoContent() {
    }

    public static final class Builder {
        public Builder addPhoto(SharePhoto photo) {
            return this;
        }

        public Builder addPhotos(List<SharePhoto> photos) {
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent();
        }
    }
}
