// Stand-in for the Facebook SDK's Sharer: the result of a share dialog, the new post's id.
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
