// Stand-in for Facebook's SDK (a sign-in service's client, not rebuilt): a share's outcome.
package com.facebook.share;

public interface Sharer {

    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
