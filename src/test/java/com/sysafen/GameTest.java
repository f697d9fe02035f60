package com.sysafen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.sysafen.example.ExampleGame;
import com.sysafen.example.ExampleGameActivity;
import com.sysafen.sdk.showAd.AdManagementObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example game under Robolectric: commands go in as com.sysafen.INVOKE intents, and what
 * comes back is read from the Unity messages and the SDK's events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest
{
	protected ActivityController<ExampleGameActivity> mController;
	protected ExampleGameActivity mGame;
	protected final List<String> mEvents = new ArrayList<String>();
	/**
	 * System.out is redirected here, where the Unity messages arrive.
	 */
	final ByteArrayOutputStream mUnity = new ByteArrayOutputStream();
	PrintStream mOut;

	/**
	 * Starts the game with the given manifest meta-data, after ending the game started before.
	 */
	protected ExampleGameActivity startGame(Bundle metaData)
	{
		return startGame(metaData, null);
	}

	/**
	 * Starts the game with the given meta-data, opened by the given intent.
	 */
	protected ExampleGameActivity startGame(Bundle metaData, Intent intent)
	{
		// Ends the previous game first, so one activity is live at a time; System.out is swapped
		// only on the first start, so mOut keeps the real stream.
		if (mController != null)
			mController.pause().stop().destroy();
		else
		{
			mOut = System.out;
			System.setOut(new PrintStream(mUnity, true));
		}
		ExampleGame.setMetaData(metaData);
		mController = Robolectric.buildActivity(ExampleGameActivity.class, intent);
		// Registered before setup, so events sent while the activity starts are recorded too.
		LocalBroadcastManager.getInstance(mController.get()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				mEvents.add(intent.getStringExtra("type"));
			}
		}, new IntentFilter("com.sysafen.ADSORB_EVENT"));
		mGame = mController.setup().get();
		ExampleGame.settle();
		return mGame;
	}

	protected void send(String command, Intent extras)
	{
		mGame.sendCommand(command, extras);
		ExampleGame.settle();
	}

	/**
	 * Lets the game run until the condition holds, for at most 20 seconds of waiting; returns
	 * whether it held.
	 */
	protected static boolean eventually(BooleanSupplier condition)
	{
		// At most 20 settle rounds, then a final check of the condition.
		for (int i = 0; i < 20 && !condition.getAsBoolean(); i++)
			ExampleGame.settle();
		return condition.getAsBoolean();
	}

	/**
	 * Whether the SDK has logged a line containing the text.
	 */
	protected static boolean logged(String text)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			if (item.msg != null && item.msg.contains(text))
				return true;
		}
		return false;
	}

	/**
	 * The Unity messages so far, one a line, as target.method(arg).
	 */
	protected String unity()
	{
		return mUnity.toString();
	}

	protected int count(String text)
	{
		// The text is taken literally, and the -1 limit keeps a trailing empty piece so a match at
		// the very end counts: "a.b" in "xa.bya.b" splits into 3 pieces, giving 2.
		return unity().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	/**
	 * An interstitial network with its weight, as the mediation list stores it.
	 */
	protected static AdManagementObject network(String name, int weight)
	{
		AdManagementObject ad = new AdManagementObject();
		ad.setAdNetwork(name);
		ad.setWeight(weight);
		return ad;
	}

	/**
	 * Sets a static field of the SDK's, for the state that the SDK keeps once per process.
	 */
	protected static void setStatic(Class<?> owner, String field, Object value)
	{
		try
		{
			Field f = owner.getDeclaredField(field);
			// Reaches private fields; any failure becomes an unchecked exception that fails the
			// test.
			f.setAccessible(true);
			f.set(null, value);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@After
	public void endGame()
	{
		// Puts back the real System.out saved on the first start.
		if (mOut != null)
			System.setOut(mOut);
		if (mController != null)
			mController.pause().stop().destroy();
	}
}
