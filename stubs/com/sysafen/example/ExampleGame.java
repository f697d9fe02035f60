// The example game (the game's part, not the SDK's), started under Robolectric: it gives the SDK
// the meta-data a game's manifest would, starts the game activity and sends command intents,
// printing each command and each Unity message that comes back.
package com.sysafen.example;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.sysafen.sdk.R;
import com.sysafen.sdk.crosspromo.CrossPromoWallActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleGame
{
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(ExampleGame.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * The meta-data that the game's manifest gives the SDK.
	 */
	public static Bundle gameMetaData()
	{
		Bundle metaData = new Bundle();
		metaData.putString("fgl.market", "googleplay");
		metaData.putString("fgl.supported_ad_networks", "applovin");
		metaData.putString("applovin.sdk.key", "example-applovin-key");
		metaData.putBoolean("fgl.applovin.rewarded", true);
		metaData.putString("fgl.adsorb.crosspromo_feed", new File("stubs/crosspromo/feed.json").toURI().toString());
		return metaData;
	}

	public static void setMetaData(Bundle metaData)
	{
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		ApplicationInfo ai = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName).applicationInfo;
		ai.metaData = metaData;
	}

	/**
	 * Lets a second of the game's time pass, while the SDK's background work runs.
	 */
	public static void settle()
	{
		for (int i = 0; i < 40; i++)
		{
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			try
			{
				Thread.sleep(25);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/**
	 * Creates the activity of the given class that the game last started, as Android would, or
	 * returns null when the game started none.
	 */
	public static <T extends Activity> T startedActivity(Activity from, Class<T> activityClass)
	{
		Intent intent;
		while ((intent = Shadows.shadowOf(from).getNextStartedActivity()) != null)
		{
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName()))
				return Robolectric.buildActivity(activityClass, intent).setup().get();
		}
		return null;
	}

	@Test
	public void play()
	{
		setMetaData(gameMetaData());
		System.out.println("(the game starts)");
		ActivityController<ExampleGameActivity> controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
		ExampleGameActivity game = controller.get();
		settle();

		game.sendCommand("showAd", new Intent());
		settle();
		game.sendCommand("loadRewardedSuccessAd", new Intent().putExtra("use_game_gui", true));
		settle();
		game.sendCommand("showRewardedSuccessAd", new Intent());
		settle();
		game.sendCommand("moreGames", new Intent());
		settle();
		CrossPromoWallActivity wall = startedActivity(game, CrossPromoWallActivity.class);
		if (wall != null)
		{
			System.out.println("(the player closes the more games wall)");
			wall.findViewById(R.id.fgl_moreGamesWallClose).performClick();
			settle();
		}
		game.sendCommand("showMultiplayerWall", new Intent());
		settle();
		game.sendCommand("completeMultiplayerGame", new Intent().putExtra("score", 100));
		settle();
	}
}
