package com.seldanix.dating.app.matcher.requests;

import android.app.Activity;

/**
 * Stores the user's review ("yes" or "no") of target.
 */
public class ReviewRequest extends PostRequest {

    public ReviewRequest(Activity activity, String id, String target, String review) {
        super(activity, "review", "_id", id, "target", target, "review", review);
    }
}
