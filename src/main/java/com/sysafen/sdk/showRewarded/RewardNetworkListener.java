/*
 * Callbacks that a `RewardNetwork` sends back: ready, unavailable, reward granted, dismissed and
 * failed, for each of the three channels. Every callback passes the reporting network, so one
 * listener can serve several networks.
 */
package com.sysafen.sdk.showRewarded;

// Receives callbacks from an ad network
public interface RewardNetworkListener {
    void successVideoReady(RewardNetwork n);
    void successVideoUnavailable(RewardNetwork n);
    void successVideoRewardGranted(RewardNetwork n);
    void successVideoDismissed(RewardNetwork n);
    void successVideoFailed(RewardNetwork n);

    void helperVideoReady(RewardNetwork n);
    void helperVideoUnavailable(RewardNetwork n);
    void helperVideoRewardGranted(RewardNetwork n);
    void helperVideoDismissed(RewardNetwork n);
    void helperVideoFailed(RewardNetwork n);

    void neutralVideoReady(RewardNetwork n);
    void neutralVideoUnavailable(RewardNetwork n);
    void neutralVideoRewardGranted(RewardNetwork n);
    void neutralVideoDismissed(RewardNetwork n);
    void neutralVideoFailed(RewardNetwork n);
}
