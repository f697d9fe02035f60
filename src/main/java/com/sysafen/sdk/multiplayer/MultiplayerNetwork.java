/*
 * Lifecycle and game-event callbacks that a multiplayer backend implements; the manager keys
 * backends by name(), so a second backend with an equal name replaces the first.
 */
package com.sysafen.sdk.multiplayer;

import android.app.Activity;

public interface MultiplayerNetwork
{
	public String name();
	
	public void onCreate(Activity activity);

	public void onDestroy(Activity activity);
	
	public void onStart(Activity activity);

	public void onStop(Activity activity);
	
	public void onPause(Activity activity);

	public void onResume(Activity activity);

	/**
	 * Returning true stops the manager from offering the wall to any remaining backends.
	 */
	public boolean showMultiplayerWall(Activity activity);

	void onScoreUpdated(Activity activity, int nScore);

	void onGameCompleted(Activity activity, int nScore);

	void onGameCanceled(Activity activity);
}
