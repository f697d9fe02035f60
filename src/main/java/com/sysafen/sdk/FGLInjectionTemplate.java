/*
 * Activity subclass whose lifecycle and broadcast methods pass each event to the static hooks of
 * FGLReceiver, RewardNetworkManager, AchievementManager, IncentiveManager, MultiplayerManager and
 * CrossPromoClient before calling the Activity superclass. Each method carries an @Inject
 * annotation: onCreate alone uses END_OF_METHOD, every other method uses START_OF_METHOD, and all
 * use INSERT_OR_APPEND. In each method the hooks come first, and InjectionUtils.END_INJECTION() is
 * called immediately before the super call. Two methods can skip the super call: sendBroadcast for
 * the SDK's own actions, and onBackPressed when a hook reports that it handled the event.
 */
package com.sysafen.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.sysafen.sdk.achievement.AchievementManager;
import com.sysafen.sdk.crosspromo.CrossPromoClient;
import com.sysafen.sdk.incentive.IncentiveManager;
import com.sysafen.sdk.multiplayer.MultiplayerManager;
import com.sysafen.sdk.showRewarded.RewardNetworkManager;
import com.sysafen.sdk.tools.Inject;
import com.sysafen.sdk.tools.InjectionMethod;
import com.sysafen.sdk.tools.InjectionUtils;
import com.sysafen.sdk.tools.InsertionLocation;

public class FGLInjectionTemplate extends Activity
{
    @Inject(insertion= InsertionLocation.START_OF_METHOD, method= InjectionMethod.INSERT_OR_APPEND)
    public void sendBroadcast(Intent intent, String receiverPermission)
    {
        // The com.sysafen.INVOKE action is delivered in-process through FGLReceiver.emulateReceive
        // instead of being broadcast. The three HOSTAPP actions are dropped without any effect.
        // Only other intents reach the system, together with the permission.
        if ("com.sysafen.INVOKE".equals(intent.getAction()))
        {
            FGLReceiver.emulateReceive(this, intent);
        }

        else if ("com.sysafen.HOSTAPP_INITIALIZE".equals(intent.getAction()) ||
                 "com.sysafen.HOSTAPP_PAUSE".equals(intent.getAction()) ||
                 "com.sysafen.HOSTAPP_RESUME".equals(intent.getAction())
                )
        {

        }

        else
        {
            InjectionUtils.END_INJECTION();
            super.sendBroadcast(intent, receiverPermission);
        }
    }

    @Inject(insertion= InsertionLocation.START_OF_METHOD, method= InjectionMethod.INSERT_OR_APPEND)
    public void sendBroadcast(Intent intent)
    {
        // Uses the same routing as the two-argument overload, for broadcasts sent without a
        // receiver permission.
        if ("com.sysafen.INVOKE".equals(intent.getAction()))
        {
            FGLReceiver.emulateReceive(this, intent);
        }

        else if ("com.sysafen.HOSTAPP_INITIALIZE".equals(intent.getAction()) ||
                 "com.sysafen.HOSTAPP_PAUSE".equals(intent.getAction()) ||
                 "com.sysafen.HOSTAPP_RESUME".equals(intent.getAction())
                )
        {

        }

        else
        {
            InjectionUtils.END_INJECTION();
            super.sendBroadcast(intent);
        }
    }

    @Inject(insertion= InsertionLocation.START_OF_METHOD, method= InjectionMethod.INSERT_OR_APPEND)
    protected void onResume()
    {
        FGLReceiver.onResume(this);
        RewardNetworkManager.onResumeStatic(this);
        AchievementManager.onResume(this);
        IncentiveManager.onResume(this);
        MultiplayerManager.onResume(this);
        // CrossPromoClient receives resume but, unlike the others, has no pause hook in onPause.
        CrossPromoClient.onResume(this);
        InjectionUtils.END_INJECTION();
        super.onResume();
    }

    @Inject(insertion= InsertionLocation.START_OF_METHOD, method= InjectionMethod.INSERT_OR_APPEND)
    protected void onPause()
    {
        // Pause calls RewardNetworkManager before FGLReceiver, the reverse of the resume order.
        RewardNetworkManager.onPauseStatic(this);
        FGLReceiver.onPause(this);
        AchievementManager.onPause(this);
        IncentiveManager.onPause(this);
        MultiplayerManager.onPause(this);
        InjectionUtils.END_INJECTION();
        super.onPause();
    }

    @Inject(insertion= InsertionLocation.END_OF_METHOD, method= InjectionMethod.INSERT_OR_APPEND)
    protected void onCreate(Bundle savedInstanceState)
    {
        // These are the same six hooks as in onResume, in the same order, and they all run before
        // super.onCreate in this body.
        FGLReceiver.onCreate(this);
        RewardNetworkManager.onCreateStatic(this);
        AchievementManager.onCreate(this);
        IncentiveManager.onCreate(this);
        MultiplayerManager.onCreate(this);
        CrossPromoClient.onCreate(this);

        InjectionUtils.END_INJECTION();
        super.onCreate(savedInstanceState);
    }

    @Inject(insertion= InsertionLocation.START_OF_METHOD, method= InjectionMethod.INSERT_OR_APPEND)
    protected void onDestroy()
    {
        // RewardNetworkManager and AchievementManager get no destroy hook.
        FGLReceiver.onDestroy(this);
        IncentiveManager.onDestroy(this);
        MultiplayerManager.onDestroy(this);
        CrossPromoClient.onDestroy(this);
        InjectionUtils.END_INJECTION();
        super.onDestroy();
    }

    @Inject(insertion= InsertionLocation.START_OF_METHOD, method= InjectionMethod.INSERT_OR_APPEND)
    protected void onStart() {
        // Start and stop go to four of the hooks; RewardNetworkManager and CrossPromoClient are
        // not told.
        FGLReceiver.onStart(this);
        AchievementManager.onStart(this);
        IncentiveManager.onStart(this);
        MultiplayerManager.onStart(this);
        InjectionUtils.END_INJECTION();
        super.onStart();
    }

    @Inject(insertion= InsertionLocation.START_OF_METHOD, method= InjectionMethod.INSERT_OR_APPEND)
    protected void onStop() {
        FGLReceiver.onStop(this);
        AchievementManager.onStop(this);
        IncentiveManager.onStop(this);
        MultiplayerManager.onStop(this);
        InjectionUtils.END_INJECTION();
        super.onStop();
    }

    @Inject(insertion= InsertionLocation.START_OF_METHOD, method= InjectionMethod.INSERT_OR_APPEND)
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Only the reward and achievement hooks see configuration changes, which reach this method
        // only for changes the activity declares it handles itself.
        RewardNetworkManager.onConfigurationChangedStatic(this, newConfig);
        AchievementManager.onConfigurationChanged(this, newConfig);
        InjectionUtils.END_INJECTION();
        super.onConfigurationChanged(newConfig);
    }

    @Inject(insertion= InsertionLocation.START_OF_METHOD, method= InjectionMethod.INSERT_OR_APPEND)
    public void onNewIntent(Intent intent)
    {
        AchievementManager.onNewIntent(this, intent);
        InjectionUtils.END_INJECTION();
        super.onNewIntent(intent);
    }

    @Inject(insertion=InsertionLocation.START_OF_METHOD, method=InjectionMethod.INSERT_OR_APPEND)
    public void onBackPressed()
    {
        // The || short-circuits: the first hook that returns true stops the later hooks from
        // running and skips the default back handling, such as finishing the activity.
        if (FGLReceiver.onBackPressed(this) || RewardNetworkManager.onBackPressedStatic(this) || AchievementManager.onBackPressed(this))
        {
            // don't call super.onBackPressed(), these hooks have handled the event
        }

        else
        {
            InjectionUtils.END_INJECTION();
            super.onBackPressed();
        }
    }

    @Inject(insertion=InsertionLocation.START_OF_METHOD, method=InjectionMethod.INSERT_OR_APPEND)
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results go only to RewardNetworkManager, before the superclass sees them.
        RewardNetworkManager.onActivityResultStatic(this, requestCode, resultCode, data);
        InjectionUtils.END_INJECTION();
        super.onActivityResult(requestCode, resultCode, data);
    }
}
