package com.sysafen.sdk.crosspromo;

import org.json.JSONObject;

/**
 * Receives clicks from CrossPromoWallList; set it with setEventListener.
 */
public interface CrossPromoWallListListener {
   /**
    * Callback for when the user clicks on an app on the more apps wall.
    * The parameter is the JSONObject representation of the app from the feed.
    */
    void onAppClicked(JSONObject app);
}
