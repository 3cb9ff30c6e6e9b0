/*
 * Posts _id, target and visit to the visit path; since onAnswer is not overridden, the answer is
 * dropped.
 */
package com.seldanix.dating.app.matcher.requests;

import android.app.Activity;

/**
 * Stores the user's visit of target.
 */
public class VisitRequest extends PostRequest {

    public VisitRequest(Activity activity, String id, String target, String visit) {
        super(activity, "visit", "_id", id, "target", target, "visit", visit);
    }
}
