package com.seldanix.dating.app.matcher.requests;

import android.app.Activity;

import com.google.gson.Gson;
import com.seldanix.dating.app.matcher.utils.Me;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocks target, or unblocks it when it is blocked already, and keeps the backend's new block
 * list in Me's record, so that the profile shows the right label when it is opened again.
 */
public class BlockRequest extends PostRequest {

    public BlockRequest(Activity activity, String id, String target) {
        super(activity, "block", "_id", id, "target", target);
    }

    @Override
    protected void onAnswer(JSONObject answer) {
        if (answer == null) {
            return;
        }
        Me me = new Me(activity);
        try {
            JSONObject user = new JSONObject(new Gson().toJson(me.loadMe()));
            user.put("block", answer.getJSONArray("block"));
            me.saveMe(user.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
