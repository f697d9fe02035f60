// The example game (the game's part, not the SDK's): its main activity as the game's build leaves
// it once FGLInjectionTemplate's bodies are injected, which extending the template amounts to, and
// the game's script, which joins the SDK through FGLUnityConnector.
package com.sysafen.example;

import android.content.Intent;
import android.os.Bundle;

import com.sysafen.sdk.FGLInjectionTemplate;
import com.sysafen.unityconnector.FGLUnityConnector;

public class ExampleGameActivity extends FGLInjectionTemplate
{
	public static final String MESSAGE_TARGET = "AdsorbManager";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FGLUnityConnector.initialize(this);
		FGLUnityConnector.setMessageTarget(MESSAGE_TARGET);
	}

	/**
	 * Sends one command intent, as the game's script does.
	 */
	public void sendCommand(String command, Intent extras)
	{
		System.out.println("> " + command + (extras.getExtras() != null ? " " + extras.getExtras() : ""));
		sendBroadcast(new Intent(extras).setAction("com.sysafen.INVOKE").putExtra("command", command));
	}
}
