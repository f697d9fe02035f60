/*
 * Starts the example game, sends showMultiplayerWall, and checks that the Unity output holds a
 * multiplayer-game-started callback, printing that output on failure.
 */
package com.sysafen.unityconnector;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sysafen.GameTest;
import com.sysafen.example.ExampleGame;

import org.junit.Test;

public class FGLUnityConnectorTest extends GameTest
{
	@Test
	public void aCommandComesBackAsAUnityMessage()
	{
		startGame(ExampleGame.gameMetaData());
		send("showMultiplayerWall", new Intent());
		assertTrue(unity(), unity().contains("AdsorbManager.AdsorbOnMultiplayerGameStartedCallback("));
	}
}
