// Stand-in for Facebook's SDK (a sign-in service's client, not rebuilt): what a share posts.
package com.facebook.share.model;

public abstract class ShareContent {

    /** Whether there is something to post. */
    public abstract boolean hasContent();
}
