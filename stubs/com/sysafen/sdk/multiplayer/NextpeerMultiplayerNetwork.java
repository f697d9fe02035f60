// Stand-in for the optional Nextpeer multiplayer module (a game service, not rebuilt). The
// service's part: the wall starts a game at once with a random seed, and completing or cancelling
// it ends the game.
package com.sysafen.sdk.multiplayer;

import android.app.Activity;
import android.util.Log;

import com.sysafen.sdk.FGLReceiver;

import java.util.Random;

public class NextpeerMultiplayerNetwork implements MultiplayerNetwork
{
	private static final String TAG = "FGLSDK::Nextpeer";

	@Override
	public String name()
	{
		return "nextpeer";
	}

	@Override
	public void onCreate(Activity activity)
	{
	}

	@Override
	public void onDestroy(Activity activity)
	{
	}

	@Override
	public void onStart(Activity activity)
	{
	}

	@Override
	public void onStop(Activity activity)
	{
	}

	@Override
	public void onPause(Activity activity)
	{
	}

	@Override
	public void onResume(Activity activity)
	{
	}

	@Override
	public boolean showMultiplayerWall(Activity activity)
	{
		FGLReceiver.onMultiplayerGameStarted(activity, new Random().nextInt(), name());
		return true;
	}

	@Override
	public void onScoreUpdated(Activity activity, int nScore)
	{
		Log.d(TAG, "score " + nScore);
	}

	@Override
	public void onGameCompleted(Activity activity, int nScore)
	{
		FGLReceiver.onMultiplayerGameEnded(activity, name());
	}

	@Override
	public void onGameCanceled(Activity activity)
	{
		FGLReceiver.onMultiplayerGameEnded(activity, name());
	}
}
