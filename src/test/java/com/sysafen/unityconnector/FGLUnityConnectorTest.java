package com.sysafen.unityconnector;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sysafen.example.ExampleGame;
import com.sysafen.example.ExampleGameActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FGLUnityConnectorTest
{
	@Test
	public void aCommandComesBackAsAUnityMessage()
	{
		ExampleGame.setMetaData(ExampleGame.gameMetaData());
		ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
		ExampleGame.settle();

		PrintStream out = System.out;
		ByteArrayOutputStream unity = new ByteArrayOutputStream();
		System.setOut(new PrintStream(unity, true));
		try
		{
			game.sendCommand("showMultiplayerWall", new Intent());
			ExampleGame.settle();
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(unity.toString(), unity.toString().contains("AdsorbManager.AdsorbOnMultiplayerGameStartedCallback("));
	}
}
