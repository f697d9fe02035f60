/*
 * Picks which rewarded-ad network serves each success, helper and neutral ad request, and passes
 * Activity lifecycle events on to every registered network. A single shared instance registers
 * each network class found on the classpath and builds three ordered network lists from the
 * built-in defaults, manifest metadata and saved preferences; the mediation server can replace
 * these lists. A load splits a list into one ordered sublist per filter, asks the first network of
 * each sublist on a background thread and arms a 30 s timeout per network. Ready, unavailable and
 * timeout callbacks then settle each filter or move it to its next network. A show uses the
 * network recorded for that filter, and all state is guarded by FGLReceiver.mSync.
 */
package com.sysafen.sdk.showRewarded;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;

import com.sysafen.sdk.AdsorbUtils;
import com.sysafen.sdk.FGLReceiver;
import com.sysafen.sdk.showRewarded.RewardNetwork.ChannelType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

// Class to manage a collection of different reward networks.  FGLReceiver calls in to the
// methods of this class, which have the same name, and this class forwards the calls on to all
// of the active reward networks.  If several networks are able to provide rewarded ads this
// class chooses the appropriate one to call through to.
public class RewardNetworkManager implements RewardNetworkListener {
    
    private static final String CLASS_TAG = "FGLSDK::RewardNetworkManager";
    
    /**
     * Created by the first getInstance call and returned by every later call. Nothing in this
     * class resets it, so network registration and the first list build happen once per process.
     */
    static RewardNetworkManager m_instance = null;
    /**
     * Starts false, so the first onResume reaches the networks. onPause and onResume act only when
     * this flag changes, so a repeated pause or resume is passed on once.
     */
    static boolean mRunning = false; // global flag to help coordinate the lifecycle of reward networks
       
    // Map of the registered reward networks, keyed by network name
    HashMap<String, RewardNetwork> m_networkMap = new HashMap<String, RewardNetwork>();
    
    // These store the prioritized lists of reward networks for success, helper, and neutral
    // rewarded ads.  The list of which networks to include, in order, comes from:
    // 1. What's baked into the app's manifest (or the built-in default)
    // 2. What was saved to shared preferences from an earlier mediation server update
    // 3. What the mediation server tells us to include
    ArrayList<RewardNetwork> m_successNetworks = new ArrayList<RewardNetwork>();
    ArrayList<RewardNetwork> m_helperNetworks = new ArrayList<RewardNetwork>();
    /**
     * Unlike the other two lists, this one is filled from the neutral string and matched later
     * with the Neutral channel's types and tags.
     */
    ArrayList<RewardNetwork> m_neutralNetworks = new ArrayList<RewardNetwork>();
    
    // These guys are just to remember that most recently processed information supplied up front
    // in the manifest.xml, used to populate the initial version of the success, helper, and neutral
    // network lists, and also to track the most recent pieces of information supplied from the
    // mediation server.
    String m_successNetworksString = "";
    /**
     * Each string holds the comma-joined form last used to build its list. setServerData compares
     * the server's lists with these to decide whether anything changed and must be saved.
     */
    String m_helperNetworksString = "";
    String m_neutralNetworksString = "";
    
    // Set of all networks used to fetch currently pending rewarded success ads, for each filter
    HashMap<String, ArrayList<RewardNetwork>> m_filteredSuccessNetworks = new HashMap<String, ArrayList<RewardNetwork>>();
    
    // Set of all networks used to fetch currently pending rewarded helper ads, for each filter
    HashMap<String, ArrayList<RewardNetwork>> m_filteredHelperNetworks = new HashMap<String, ArrayList<RewardNetwork>>();
    
    // Set of all networks used to fetch currently pending rewarded neutral ads, for each filter
    HashMap<String, ArrayList<RewardNetwork>> m_filteredNeutralNetworks = new HashMap<String, ArrayList<RewardNetwork>>();
    
    // These track which of our reward networks we are currently trying to fetch ads from for each
    // type of rewarded ad, for each filter (the loading flags are kept per network name)
    HashMap<String, Integer> m_curSuccessNetworkIdx = new HashMap<String, Integer>();
    /**
     * Keyed by name rather than by filter, so a network that is current for two filters is asked
     * to load only once. Its single ready or unavailable callback then settles both filters.
     */
    HashMap<String, Boolean> m_successNetworkLoading = new HashMap<String, Boolean>();
    /**
     * Holds only the filters still waiting for an answer. An entry goes away when its network
     * reports ready or when the filter runs out of networks, and the callbacks below act only on
     * filters still present here.
     */
    HashMap<String, RewardNetwork> m_curSuccessNetwork = new HashMap<String, RewardNetwork>();
    HashMap<String, Integer> m_curHelperNetworkIdx = new HashMap<String, Integer>();
    HashMap<String, Boolean> m_helperNetworkLoading = new HashMap<String, Boolean>();
    HashMap<String, RewardNetwork> m_curHelperNetwork = new HashMap<String, RewardNetwork>();
    HashMap<String, Integer> m_curNeutralNetworkIdx = new HashMap<String, Integer>();
    HashMap<String, Boolean> m_neutralNetworkLoading = new HashMap<String, Boolean>();
    HashMap<String, RewardNetwork> m_curNeutralNetwork = new HashMap<String, RewardNetwork>();
    
    // These track the reward network that was actually able to give us a rewarded ad that we are
    // now pending the showing of, for each filter.
    HashMap<String, RewardNetwork> m_successVideoProviderNetwork = new HashMap<String, RewardNetwork>();
    /**
     * The load methods never clear these provider maps. An entry stays until a later ready
     * callback for the same filter replaces it.
     */
    HashMap<String, RewardNetwork> m_helperVideoProviderNetwork = new HashMap<String, RewardNetwork>();
    HashMap<String, RewardNetwork> m_neutralVideoProviderNetwork = new HashMap<String, RewardNetwork>();
    
    // Timers to facilitate canceling in-flight rewarded ad requests based on timeouts,
    // for each network.
    HashMap<String, Timer> m_successLoadTimer = new HashMap<String, Timer>();
    /**
     * Keyed by network name. Each timer fires once, 30 s after the network's load call, for the
     * first network of a load request and for each next network tried.
     */
    HashMap<String, Timer> m_helperLoadTimer = new HashMap<String, Timer>();
    /**
     * Follows the same rules as the helper timers. loadNeutralAd cancels and clears all of them
     * before a new round starts.
     */
    HashMap<String, Timer> m_neutralLoadTimer = new HashMap<String, Timer>();
    
    // Activity used to load rewarded ads running in the reward networks
    Activity m_rewardedActivity;
    
    // Info needed to populate a call to load a success ad
    String m_strAchievement;
    String m_strSuccessReward;
    boolean m_successVideoUsesGameGUI;
    
    // Info needed to populate a call to load a helper ad
    String m_strCaption;
    String m_strHelperReward;
    boolean m_helperVideoUsesGameGUI;
    String m_strEnticeText;
    String m_strButtonLabel;
    
    // Info needed to populate a call to load a neutral ad
    String m_strNeutralCaption;
    String m_strNeutralBody;
    boolean m_neutralVideoUsesGameGUI;
    
    // Filter names supplied for shown rewarded ads
    String m_shownSuccessFilter = null;
    String m_shownHelperFilter = null;
    String m_shownNeutralFilter = null;
    
    
    /**
     * Returns the shared instance and builds it on the first call: each known network class is
     * registered only if AdsorbUtils finds it, then the three priority lists are read and parsed.
     * The activity argument is used only during that first build; later calls ignore it.
     */
    public static RewardNetworkManager getInstance(Activity activity) {
        
        if (m_instance == null) {
            m_instance = new RewardNetworkManager();
                         
            // register any available reward networks now...
            if (AdsorbUtils.doesClassExist("com.sysafen.sdk.showRewarded.MediabrixRewardNetwork")) {
                Log.d(CLASS_TAG, "Add Mediabrix");
                m_instance.registerRewardNetwork(new MediabrixRewardNetwork(), activity);
            }
            if (AdsorbUtils.doesClassExist("com.sysafen.sdk.showRewarded.HyprMXRewardNetwork")) {
                Log.d(CLASS_TAG, "Add HyprMX");
                m_instance.registerRewardNetwork(new HyprMXRewardNetwork(), activity);
            }
            if (AdsorbUtils.doesClassExist("com.sysafen.sdk.showRewarded.PollfishRewardNetwork")) {
                Log.d(CLASS_TAG, "Add Pollfish");
                m_instance.registerRewardNetwork(new PollfishRewardNetwork(), activity);
            }
            if (AdsorbUtils.doesClassExist("com.sysafen.sdk.showRewarded.SupersonicRewardNetwork")) {
                Log.d(CLASS_TAG, "Add Supersonic");
                m_instance.registerRewardNetwork(new SupersonicRewardNetwork(), activity);
            }
            if (AdsorbUtils.doesClassExist("com.sysafen.sdk.showRewarded.InMobiRewardNetwork")) {
                Log.d(CLASS_TAG, "Add InMobi");
                m_instance.registerRewardNetwork(new InMobiRewardNetwork(), activity);
            }
            if (AdsorbUtils.doesClassExist("com.sysafen.sdk.showRewarded.VungleRewardNetwork")) {
                Log.d(CLASS_TAG, "Add Vungle");
                m_instance.registerRewardNetwork(new VungleRewardNetwork(), activity);
            }
            if (AdsorbUtils.doesClassExist("com.sysafen.sdk.showRewarded.AppLovinRewardNetwork")) {
                Log.d(CLASS_TAG, "Add AppLovin");
                m_instance.registerRewardNetwork(new AppLovinRewardNetwork(), activity);
            }
            if (AdsorbUtils.doesClassExist("com.sysafen.sdk.showRewarded.SwayRewardNetwork")) {
                Log.d(CLASS_TAG, "Add Sway");
                m_instance.registerRewardNetwork(new SwayRewardNetwork(), activity);
            }
            if (AdsorbUtils.doesClassExist("com.sysafen.sdk.showRewarded.WoobiRewardNetwork")) {
                Log.d(CLASS_TAG, "Add Woobi");
                m_instance.registerRewardNetwork(new WoobiRewardNetwork(), activity);
            }
            
            
            // These stay null if the lookup throws or the manifest lacks a key. The catch also
            // covers an app with no metadata at all, where ai.metaData is null and the first
            // getString throws.
            String successList = null;
            String helperList = null;
            String neutralList = null;
            try {
                // GET_META_DATA is what makes metaData available. Each of the three keys holds a
                // comma-separated list of network names.
                ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                successList = ai.metaData.getString("fgl.adsorb.success_networks");
                helperList = ai.metaData.getString("fgl.adsorb.helper_networks");
                neutralList = ai.metaData.getString("fgl.adsorb.neutral_networks");
            } catch (Exception exc) {
            }
            
            // get the reward network list from the app manifest, preferences, or use the default...
            SharedPreferences sharedPref = activity.getSharedPreferences(FGLReceiver.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE);
            
            // Precedence, from lowest to highest: built-in default, manifest value, saved server
            // value. For example, a manifest value of "vungle,applovin" is used unless preferences
            // already hold a list that setServerData saved earlier.
            if(successList == null) {
                successList = "mediabrix,woobi,pollfish,sway,hyprmx,inmobi,supersonic,vungle,applovin";
            }
            try {
                // getString returns the saved list when the key exists; otherwise it returns the
                // fallback passed in, which is the manifest or default value.
                successList = sharedPref.getString("adsorb_rewardednetworks_successlist", successList);
            } catch (Exception exc) {}
            // Kept so that a later setServerData can tell whether the server's list really
            // differs.
            m_instance.m_successNetworksString = successList;
            m_instance.parseAndInsertNetworks(m_instance.m_successNetworks, ChannelType.Success, m_instance.m_successNetworksString);
            
            if(helperList == null) {
                helperList = "mediabrix,woobi,pollfish,sway,hyprmx,inmobi,supersonic,vungle,applovin";
            }
            try {
                helperList = sharedPref.getString("adsorb_rewardednetworks_helperlist", helperList);
            } catch (Exception exc) {}
            m_instance.m_helperNetworksString = helperList;
            m_instance.parseAndInsertNetworks(m_instance.m_helperNetworks, ChannelType.Helper, m_instance.m_helperNetworksString);
            
            if(neutralList == null) {
                // The neutral default leaves out mediabrix and ends with adcolony. A name is kept
                // only if a registered network reports exactly that name.
                neutralList = "woobi,pollfish,sway,hyprmx,inmobi,supersonic,vungle,applovin,adcolony";
            }
            try {
                neutralList = sharedPref.getString("adsorb_rewardednetworks_neutrallist", neutralList);
            } catch (Exception exc) {}
            m_instance.m_neutralNetworksString = neutralList;
            m_instance.parseAndInsertNetworks(m_instance.m_neutralNetworks, ChannelType.Neutral, m_instance.m_neutralNetworksString);
            
            // Runs after all three lists exist, because the word set is built from their members.
            m_instance.logFilterWords();
        }
        return m_instance;
    }
    
        
    /**
     * Rebuilds targetList in place from a comma-separated string and keeps the string's order.
     * Names are matched exactly, with no trimming, so "vungle, applovin" keeps vungle but drops "
     * applovin". Unknown names are skipped, and a repeated name adds the same network twice. The
     * list object is reused, so anyone holding a reference to it sees the new contents.
     */
    void parseAndInsertNetworks(ArrayList<RewardNetwork> targetList, ChannelType channelType, String networksString) {
        String[] networks = networksString.split(",");

        targetList.clear();
        for (int i = 0; i < networks.length; i++) {
            // Goes through m_instance, which getInstance assigns before any list is parsed, so it
            // is the same object as this.
            m_instance.insertRewardNetwork( targetList, networks[i]);
        }
        
        logRewardNetworks(targetList, null, channelType.toString());
    }
    
    
    // Register an active reward network
    void registerRewardNetwork(RewardNetwork rewardNetwork, Activity activity) {
        // The map is keyed by name(), so registering a second network with the same name replaces
        // the first. Only the later one then gets lifecycle calls or can be put in a list, even
        // though onCreate has already run on both.
        synchronized(FGLReceiver.mSync) {
            rewardNetwork.onCreate(activity);
            rewardNetwork.setListener(this);
            m_networkMap.put(rewardNetwork.name(), rewardNetwork);
        }
    }
    
    void insertRewardNetwork(ArrayList<RewardNetwork> targetList, String strName) {
        // Takes the shared lock itself. Java locks are reentrant, so setServerData, which already
        // holds mSync, does not block here.
        synchronized(FGLReceiver.mSync) {
            try {
                if (m_networkMap.containsKey(strName)) {
                    RewardNetwork insertNetwork = m_networkMap.get(strName);
                    targetList.add(insertNetwork);
                }
            } catch (Exception e){}
        }
    }
    
    // Print out a log message stating the network names that are present in a list
    void logRewardNetworks(ArrayList<RewardNetwork> targetList, String filter, String channel) {
        // Builds "a, b, c" from the names in list order. With a null filter, the log line has no
        // filter part; this form is used for the unfiltered priority lists.
        String msg = "";
        for (int i = 0; i < targetList.size(); i++) {
            
            if (i != 0) {
                msg += ", ";
            }
            
            msg += targetList.get(i).name();
        }
        if(filter == null) {
            Log.d(CLASS_TAG, channel + " networks: [" + msg + "]");
        } else {
            Log.d(CLASS_TAG, channel + " networks for filter '" + filter + "': [" + msg + "]");
        }
    }
    
    
    // Print out a list of all filter words known to the app
    void logFilterWords() {
        // Each network adds its name, its type and every comma-separated tag for the channel it is
        // listed in. A network in two lists therefore adds the words of both channels. These are
        // the words a filter can match in filterNetworks. Any exception, such as a null tags
        // string, drops the whole log silently.
        try {
            HashSet<String> wordSet = new HashSet<String>();
        
            for(int i = 0; i < m_successNetworks.size(); ++i) {
                RewardNetwork curNetwork = m_successNetworks.get(i);
                String[] tags = curNetwork.tags(ChannelType.Success).split(",");
                wordSet.add(curNetwork.name());
                wordSet.add(curNetwork.type(ChannelType.Success));
                for(int j = 0; j < tags.length; ++j) {
                    wordSet.add(tags[j]);
                }
            }
            
            for(int i = 0; i < m_helperNetworks.size(); ++i) {
                RewardNetwork curNetwork = m_helperNetworks.get(i);
                String[] tags = curNetwork.tags(ChannelType.Helper).split(",");
                wordSet.add(curNetwork.name());
                wordSet.add(curNetwork.type(ChannelType.Helper));
                for(int j = 0; j < tags.length; ++j) {
                    wordSet.add(tags[j]);
                }
            }

            for(int i = 0; i < m_neutralNetworks.size(); ++i) {
                RewardNetwork curNetwork = m_neutralNetworks.get(i);
                String[] tags = curNetwork.tags(ChannelType.Neutral).split(",");
                wordSet.add(curNetwork.name());
                wordSet.add(curNetwork.type(ChannelType.Neutral));
                for(int j = 0; j < tags.length; ++j) {
                    wordSet.add(tags[j]);
                }
            }
            
            // Copied to a list because a HashSet has no order to sort; the sorted copy makes the
            // log line stable from run to run.
            ArrayList<String> words = new ArrayList<String>(wordSet);
            Collections.sort(words);
            Log.d(CLASS_TAG, "known words for filters: " + words);
        } catch(Exception e) {
        }
    }
    
    
    // Hook for adjusting the reward network list; does nothing.
    public void finalizeRewardsNetworksList(Activity activity) {
    }
    
    
    // Allow all the reward networks to handle the onCreate method
    public static void onCreateStatic(Activity activity) {
        // Every static wrapper goes through getInstance, so whichever lifecycle call arrives first
        // builds the manager with its activity.
        RewardNetworkManager.getInstance(activity).onCreate(activity);
    }
    
    /**
     * Empty: each network's onCreate is already called by registerRewardNetwork while getInstance
     * builds the instance.
     */
    void onCreate(Activity activity) {
    }
    
    
    // Allow all the reward networks to handle the onDestroy method
    public static void onDestroyStatic(Activity activity) {
        RewardNetworkManager.getInstance(activity).onDestroy(activity);
    }
    
    void onDestroy(Activity activity) {
        Log.d(CLASS_TAG, "onDestroy");
        // Reaches every registered network, including ones absent from all three lists. It does
        // not change mRunning or the shared instance.
        synchronized(FGLReceiver.mSync) {
            Set entries = m_networkMap.entrySet();
            Iterator itr = entries.iterator();
            while (itr.hasNext()) {
                Map.Entry curNetwork = (Map.Entry)itr.next();
                ((RewardNetwork)curNetwork.getValue()).onDestroy(activity);
            }
        }
    }
    
    
    // Allow all the reward networks to handle the onPause method
    public static void onPauseStatic(Activity activity) {
        RewardNetworkManager.getInstance(activity).onPause(activity);
    }
    
    private void onPause(Activity activity) {
        Log.d(CLASS_TAG, "onPause");
        synchronized(FGLReceiver.mSync) {
            // Only the change from true to false is passed on, so two pauses in a row reach each
            // network once.
            if (mRunning) {
                mRunning = false;
                Set entries = m_networkMap.entrySet();
                Iterator itr = entries.iterator();
                while (itr.hasNext()) {
                    Map.Entry curNetwork = (Map.Entry)itr.next();
                    ((RewardNetwork)curNetwork.getValue()).onPause(activity);
                }
            }
        }
    }
    
    
    // Allow all the reward networks to handle the onResume method
    public static void onResumeStatic(Activity activity) {
        RewardNetworkManager.getInstance(activity).onResume(activity);
    }
    
    void onResume(Activity activity) {
        Log.d(CLASS_TAG, "onResume");
        synchronized(FGLReceiver.mSync) {
            // Only the change from false to true is passed on, so a resume after an earlier
            // resume, with no pause between, is dropped.
            if (!mRunning) {
                mRunning = true;
                Set entries = m_networkMap.entrySet();
                Iterator itr = entries.iterator();
                while (itr.hasNext()) {
                    Map.Entry curNetwork = (Map.Entry)itr.next();
                    ((RewardNetwork)curNetwork.getValue()).onResume(activity);
                }
            }
        }
    }
    
    
    // Allow all the reward networks to handle the onBackPressed method
    public static boolean onBackPressedStatic(Activity activity) {
        return RewardNetworkManager.getInstance(activity).onBackPressed(activity);
    }
    
    boolean onBackPressed(Activity activity) {
        Log.d(CLASS_TAG, "onBackPressed");
        boolean handled = false;
        synchronized(FGLReceiver.mSync) {
            // HashMap iteration order is not defined. If more than one network would handle the
            // press, which one gets it is not set by registration order. With no networks, or none
            // that handle it, the result is false.
            Set entries = m_networkMap.entrySet();
            Iterator itr = entries.iterator();
            while (itr.hasNext()) {
                Map.Entry curNetwork = (Map.Entry)itr.next();
                if (((RewardNetwork)curNetwork.getValue()).onBackPressed(activity)) {
                    // the first network that handles the back press stops the search
                    handled = true;
                    break;
                }
            }
        }
        return handled;
    }
    
    
    // Allow all the reward networks to handle the onActivityResult method
    public static void onActivityResultStatic(Activity activity, int requestCode, int resultCode, Intent data) {
        RewardNetworkManager.getInstance(activity).onActivityResult(activity, requestCode, resultCode, data);
    }
    
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(CLASS_TAG, "onActivityResult");
        synchronized(FGLReceiver.mSync) {
            // Every registered network sees every result; no check is made here on the request
            // code.
            Set entries = m_networkMap.entrySet();
            Iterator itr = entries.iterator();
            while (itr.hasNext()) {
                Map.Entry curNetwork = (Map.Entry)itr.next();
                ((RewardNetwork)curNetwork.getValue()).onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }
    
    
    // Allow all the reward networks to handle the onConfigurationChanged method
    public static void onConfigurationChangedStatic(Activity activity, Configuration newConfig) {
        RewardNetworkManager.getInstance(activity).onConfigurationChanged(activity, newConfig);
    }
    
    void onConfigurationChanged(Activity activity, Configuration newConfig) {
        Log.d(CLASS_TAG, "onConfigurationChanged");
        synchronized(FGLReceiver.mSync) {
            // All networks get the same Configuration object, whether or not they are in any list.
            Set entries = m_networkMap.entrySet();
            Iterator itr = entries.iterator();
            while (itr.hasNext()) {
                Map.Entry curNetwork = (Map.Entry)itr.next();
                ((RewardNetwork)curNetwork.getValue()).onConfigurationChanged(activity, newConfig);
            }
        }
    }
    
    
    // The mediation server can give us information about which reward ad networks to use
    // and the desired order to use them.  If such info is sent it is processed here.
    public void setServerData(Activity activity, JSONObject networkData) {
        Log.d(CLASS_TAG, "setServerData");
        try {
            // Each string starts empty. If "rewardedNetworks" or one of its keys is missing, that
            // list's string stays empty.
            String newSuccessNetworksString = "";
            String newHelperNetworksString = "";
            String newNeutralNetworksString = "";
            
            JSONArray jsonNetworkArray;
            
            
            // look for rewarded networks data
            if(networkData.has("rewardedNetworks")) {
                
                JSONObject rewardedNetworksObject = networkData.getJSONObject("rewardedNetworks");
                
                if(rewardedNetworksObject.has("success")) {
                    jsonNetworkArray = rewardedNetworksObject.getJSONArray("success");
                    
                    // Joins the array with commas and no spaces, the form parseAndInsertNetworks
                    // splits. For example, ["vungle","applovin"] becomes "vungle,applovin"; no
                    // comma follows the last element.
                    for(int i = 0; i < jsonNetworkArray.length(); i++) {
                        
                        newSuccessNetworksString += jsonNetworkArray.getString(i);
                        if(i + 1 < jsonNetworkArray.length()) {
                            newSuccessNetworksString += ",";
                        }
                    }
                }
                
                if(rewardedNetworksObject.has("helper")) {
                    jsonNetworkArray = rewardedNetworksObject.getJSONArray("helper");
                    
                    for(int i = 0; i < jsonNetworkArray.length(); i++) {
                        
                        newHelperNetworksString += jsonNetworkArray.getString(i);
                        if(i + 1 < jsonNetworkArray.length()) {
                            newHelperNetworksString += ",";
                        }
                    }
                }

                if(rewardedNetworksObject.has("neutral")) {
                    jsonNetworkArray = rewardedNetworksObject.getJSONArray("neutral");
                    
                    for(int i = 0; i < jsonNetworkArray.length(); i++) {
                        
                        newNeutralNetworksString += jsonNetworkArray.getString(i);
                        if(i + 1 < jsonNetworkArray.length()) {
                            newNeutralNetworksString += ",";
                        }
                    }
                }
            }
            
            // Logged before the comparison, so the raw server lists show up even when nothing
            // changes.
            Log.d(CLASS_TAG, "the mediation server supplied networks, success: \"" + newSuccessNetworksString + "\"; helper: \"" + newHelperNetworksString + "\"; neutral: \"" + newNeutralNetworksString + "\"");
            
            // if any of the reward network lists from the mediation server differ from our current
            // ones, update them and save them to shared preferences:
            if(!m_successNetworksString.equals(newSuccessNetworksString) ||
               !m_helperNetworksString.equals(newHelperNetworksString) ||
               !m_neutralNetworksString.equals(newNeutralNetworksString)) {
                
                // The strings are compared whole, so a reordering from "a,b" to "b,a" counts as a
                // change, while an identical list leaves preferences untouched.
                SharedPreferences sharedPref = activity.getSharedPreferences(FGLReceiver.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE);
                
                Log.d(CLASS_TAG, "network list updated by the mediation server");
                Log.d(CLASS_TAG, "  success networks updated: " + !m_successNetworksString.equals(newSuccessNetworksString));
                Log.d(CLASS_TAG, "  helper networks updated: " + !m_helperNetworksString.equals(newHelperNetworksString));
                Log.d(CLASS_TAG, "  neutral networks updated: " + !m_neutralNetworksString.equals(newNeutralNetworksString));
                
                // All three strings are replaced together even if only one differs. Once saved,
                // they take precedence over the manifest the next time getInstance builds the
                // manager.
                m_successNetworksString = newSuccessNetworksString;
                m_helperNetworksString = newHelperNetworksString;
                m_neutralNetworksString = newNeutralNetworksString;
                
                // commit() writes synchronously on this thread before the lists are rebuilt below.
                sharedPref.edit().putString("adsorb_rewardednetworks_successlist", m_successNetworksString)
                    .putString("adsorb_rewardednetworks_helperlist", m_helperNetworksString)
                    .putString("adsorb_rewardednetworks_neutrallist", m_neutralNetworksString)
                    .commit();
                
                // The lists are rebuilt in place, under the same lock as the loads. Filters loaded
                // later use the new order. Loads already in flight keep the filtered lists they
                // started with.
                synchronized(FGLReceiver.mSync) {
                    m_instance.parseAndInsertNetworks(m_instance.m_successNetworks, ChannelType.Success, m_instance.m_successNetworksString);
                    m_instance.parseAndInsertNetworks(m_instance.m_helperNetworks, ChannelType.Helper, m_instance.m_helperNetworksString);
                    m_instance.parseAndInsertNetworks(m_instance.m_neutralNetworks, ChannelType.Neutral, m_instance.m_neutralNetworksString);
                }
                
                // in case the app wants to act on the change in networks, inform them of the fact that the
                // network list has been updated...
                FGLReceiver.onRewardedAdNetworksUpdated(activity);
            } else {
                Log.d(CLASS_TAG, "no change to the rewarded ad networks list");
            }
        } catch (Exception exception) {
            // A JSON error while reading the arrays, such as "success" not being an array, happens
            // before any field is assigned, so the current lists stay in use.
            Log.d(CLASS_TAG, "exception in setServerData: " + exception.toString());
            exception.printStackTrace();
        }
    }
    
    
    // Loads a rewarded success ad.
    public void loadSuccessAd(Activity activity, String strAchievement, String strReward, boolean showVideoUsesGameGUI) {
        Log.d(CLASS_TAG, "loadSuccessAd");
        
        // Cancels every pending success timeout from the previous round first, so an old timer
        // cannot fire into this round and advance a filter.
        synchronized(FGLReceiver.mSync) {
            for(Map.Entry<String, Timer> entry : m_successLoadTimer.entrySet()) {
                entry.getValue().cancel();
            }
            m_successLoadTimer.clear();
            
            // Filters are fetched from FGLReceiver on each load, so a change to them takes effect
            // at the next load. Each filter gets its own new list, so a later rebuild of
            // m_successNetworks leaves this round's sublists as they are.
            m_filteredSuccessNetworks = filterNetworks(m_successNetworks, ChannelType.Success, FGLReceiver.getSuccessNetworkFilters());
            
            if(m_filteredSuccessNetworks == null || m_filteredSuccessNetworks.size() == 0) {
                if(activity != null) {
                    FGLReceiver.onSuccessRewardedAdUnavailableForAllFilters(activity);
                }
                return;
            }
            
            // stash the params and clear state
            m_rewardedActivity = activity;
            m_strAchievement = strAchievement;
            m_strSuccessReward = strReward;
            m_successVideoUsesGameGUI = showVideoUsesGameGUI;
            // Clearing these drops any filter still waiting from the previous round. Late
            // callbacks from that round's networks then find no matching entry and are ignored.
            m_curSuccessNetworkIdx.clear();
            m_curSuccessNetwork.clear();
            m_successNetworkLoading.clear();
            
            // set up for every available network for every known rewarded success ad filter
            for(Map.Entry<String, ArrayList<RewardNetwork>> curFilterEntry : m_filteredSuccessNetworks.entrySet()) {
                String filterName = curFilterEntry.getKey();
                ArrayList<RewardNetwork> filteredNetworks = curFilterEntry.getValue();
                
                // A filter whose sublist is empty gets no entry here, so nothing is loaded for it
                // and no ready or unavailable callback is sent for it.
                if(filteredNetworks != null && filteredNetworks.size() > 0) {
                    
                    m_curSuccessNetworkIdx.put(filterName, Integer.valueOf(0));
                    m_curSuccessNetwork.put(filterName, filteredNetworks.get(0));
                }
            }
            
            // The thread starts while loadSuccessAd still holds the lock, so its run() blocks
            // until loadSuccessAd returns, and only then asks the networks.
            Thread fetchThread = new Thread() {
                public void run() {
                    synchronized(FGLReceiver.mSync) {
                        HashMap<String, RewardNetwork> tempCurSuccessNetworkList = new HashMap<String, RewardNetwork>();
                        // A network may report back on this same thread. The lock is reentrant, so
                        // that callback would change m_curSuccessNetwork while this loop iterates
                        // over it; iterating over a copy keeps the loop valid.
                        tempCurSuccessNetworkList.putAll(m_curSuccessNetwork);
                        
                        for(Map.Entry<String, RewardNetwork> entry : tempCurSuccessNetworkList.entrySet()) {
                            RewardNetwork curSuccessNetwork = entry.getValue();
                            
                            Boolean loadFlag = m_successNetworkLoading.get(curSuccessNetwork.name());
                            
                            Log.d(CLASS_TAG, "load success ad from " + curSuccessNetwork.name() + " for filter " + entry.getKey());
                            
                            // Example: filters "a" and "b" both start with network X. The first
                            // entry marks X as loading, arms one timer and calls load. The second
                            // entry finds the flag true and only logs. X's single answer later
                            // settles both filters.
                            if(loadFlag == null || loadFlag == false) {
                                 m_successNetworkLoading.put(curSuccessNetwork.name(), true);
                                 
                                 Timer timer = new Timer();
                                 // 30000 ms. If the network has not answered by then,
                                 // SuccessTimeoutTask treats it as unavailable and each filter
                                 // waiting on it moves on.
                                 timer.schedule(new SuccessTimeoutTask(curSuccessNetwork), 30000);
                                 m_successLoadTimer.put(curSuccessNetwork.name(), timer);
                                 
                                 curSuccessNetwork.loadSuccessAd(m_rewardedActivity, m_strAchievement, m_strSuccessReward, m_successVideoUsesGameGUI);
                            }
                        }
                    }
                }
            };
            
            fetchThread.start();
        }
    }
    
    // Shows a rewarded success ad.
    public void showSuccessAd(Activity activity, String tag, String filter) {
        Log.d(CLASS_TAG, "showSuccessAd");
        synchronized(FGLReceiver.mSync) {
            
            // Recorded before the check so that the failure callback can report which filter
            // failed.
            m_shownSuccessFilter = filter;
            
            // Fails at once when no network has been recorded as ready for this filter. The
            // recorded filter is cleared only after a failure is reported.
            if(m_successVideoProviderNetwork == null || !m_successVideoProviderNetwork.containsKey(filter)) {
                if(activity != null) {
                    FGLReceiver.onSuccessRewardedAdFailed(activity, m_shownSuccessFilter);
                    m_shownSuccessFilter = null;
                }
                return;
            }

            try {
                 // The network shows its own ad. The outcome arrives later through
                 // successVideoDismissed, successVideoFailed and successVideoRewardGranted, which
                 // check against m_shownSuccessFilter.
                 m_successVideoProviderNetwork.get(filter).showSuccessAd(activity, tag);
            } catch (Exception e) {
                Log.d(CLASS_TAG, "exception in showSuccessAd: " + e.toString());
                // An exception from the network's show call is reported as a failure for the same
                // filter.
                FGLReceiver.onSuccessRewardedAdFailed(activity, m_shownSuccessFilter);
                m_shownSuccessFilter = null;
            }
        }
    }
    
    
    // Loads a rewarded helper ad.
    public void loadHelperAd(Activity activity, String strCaption, String strEnticeText, String strReward, String strButtonLabel, boolean showVideoUsesGameGUI) {
        Log.d(CLASS_TAG, "loadHelperAd");
        
        synchronized(FGLReceiver.mSync) {
            // Same round structure as loadSuccessAd, but using the helper filters, state maps and
            // timers.
            for(Map.Entry<String, Timer> entry : m_helperLoadTimer.entrySet()) {
                entry.getValue().cancel();
            }
            m_helperLoadTimer.clear();
            
            m_filteredHelperNetworks = filterNetworks(m_helperNetworks, ChannelType.Helper, FGLReceiver.getHelperNetworkFilters());
            
            if(m_filteredHelperNetworks == null || m_filteredHelperNetworks.size() == 0) {
                if(activity != null) {
                    FGLReceiver.onHelperRewardedAdUnavailableForAllFilters(activity);
                }
                return;
            }
            
            // stash the params and clear state
            m_rewardedActivity = activity;
            // All five helper strings are stored so that a next-network retry passes the same
            // values as the first attempt.
            m_strCaption = strCaption;
            m_strHelperReward = strReward;
            m_helperVideoUsesGameGUI = showVideoUsesGameGUI;
            m_strEnticeText = strEnticeText;
            m_strButtonLabel = strButtonLabel;
            m_curHelperNetworkIdx.clear();
            m_curHelperNetwork.clear();
            m_helperNetworkLoading.clear();
            
            // set up for every available network for every known rewarded helper ad filter
            for(Map.Entry<String, ArrayList<RewardNetwork>> curFilterEntry : m_filteredHelperNetworks.entrySet()) {
                String filterName = curFilterEntry.getKey();
                ArrayList<RewardNetwork> filteredNetworks = curFilterEntry.getValue();
                
                if(filteredNetworks != null && filteredNetworks.size() > 0) {
                    
                    m_curHelperNetworkIdx.put(filterName, Integer.valueOf(0));
                    m_curHelperNetwork.put(filterName, filteredNetworks.get(0));
                }
            }
            
            Thread fetchThread = new Thread() {
                public void run() {
                    synchronized(FGLReceiver.mSync) {
                        HashMap<String, RewardNetwork> tempCurHelperNetworkList = new HashMap<String, RewardNetwork>();
                        tempCurHelperNetworkList.putAll(m_curHelperNetwork);
                        
                        for(Map.Entry<String, RewardNetwork> entry : tempCurHelperNetworkList.entrySet()) {
                            RewardNetwork curHelperNetwork = entry.getValue();
                            
                            Boolean loadFlag = m_helperNetworkLoading.get(curHelperNetwork.name());
                            Log.d(CLASS_TAG, "load helper ad from " + curHelperNetwork.name() + " for filter " + entry.getKey());
                            
                            // Loading flags are kept separately per ad type, so a network busy
                            // with a success ad can still be asked for a helper ad in the same
                            // moment.
                            if(loadFlag == null || loadFlag == false) {
                                
                                m_helperNetworkLoading.put(curHelperNetwork.name(), true);
                                
                                Timer timer = new Timer();
                                // 30000 ms, after which HelperTimeoutTask treats the network as
                                // unavailable for this round.
                                timer.schedule(new HelperTimeoutTask(curHelperNetwork), 30000);
                                m_helperLoadTimer.put(curHelperNetwork.name(), timer);
                                
                                curHelperNetwork.loadHelperAd(m_rewardedActivity, m_strCaption, m_strEnticeText, m_strHelperReward, m_strButtonLabel, m_helperVideoUsesGameGUI);
                            }
                        }
                    }
                }
            };
            fetchThread.start();
        }
    }
    
    
    // Shows a rewarded helper ad.
    public void showHelperAd(Activity activity, String tag, String filter) {
        Log.d(CLASS_TAG, "showHelperAd");
        synchronized(FGLReceiver.mSync) {
            
            // Same rules as showSuccessAd, using the helper provider map and the helper failure
            // callback.
            m_shownHelperFilter = filter;
            
            if(m_helperVideoProviderNetwork == null || !m_helperVideoProviderNetwork.containsKey(filter)) {
                if(activity != null) {
                    FGLReceiver.onHelperRewardedAdFailed(activity, m_shownHelperFilter);
                    m_shownHelperFilter = null;
                }
                return;
            }
            
            try {
                m_helperVideoProviderNetwork.get(filter).showHelperAd(activity, tag);
            } catch (Exception e) {
                Log.d(CLASS_TAG, "exception in showHelperAd: " + e.toString());
                FGLReceiver.onHelperRewardedAdFailed(activity, m_shownHelperFilter);
                m_shownHelperFilter = null;
            }
        }
    }

    
    // Loads a rewarded neutral ad.
    public void loadNeutralAd(Activity activity, String strCaption, String strBody, boolean showVideoUsesGameGUI) {
        Log.d(CLASS_TAG, "loadNeutralAd");
        
        synchronized(FGLReceiver.mSync) {
            for(Map.Entry<String, Timer> entry : m_neutralLoadTimer.entrySet()) {
                entry.getValue().cancel();
            }
            m_neutralLoadTimer.clear();
            
            // Neutral filters are matched with the Neutral channel, so a network's neutral type
            // and tags are what the filter words compare against.
            m_filteredNeutralNetworks = filterNetworks(m_neutralNetworks, ChannelType.Neutral, FGLReceiver.getNeutralNetworkFilters());
            
            if(m_filteredNeutralNetworks == null || m_filteredNeutralNetworks.size() == 0) {
                if(activity != null) {
                    FGLReceiver.onNeutralRewardedAdUnavailableForAllFilters(activity);
                }
                return;
            }
            
            // stash the params and clear state
            m_rewardedActivity = activity;
            m_strNeutralCaption = strCaption;
            m_strNeutralBody = strBody;
            m_neutralVideoUsesGameGUI = showVideoUsesGameGUI;
            // Drops the previous neutral round's waiting filters, so late callbacks from its
            // networks are ignored.
            m_curNeutralNetworkIdx.clear();
            m_curNeutralNetwork.clear();
            m_neutralNetworkLoading.clear();
            
            // set up for every available network for every known rewarded neutral ad filter
            for(Map.Entry<String, ArrayList<RewardNetwork>> curFilterEntry : m_filteredNeutralNetworks.entrySet()) {
                String filterName = curFilterEntry.getKey();
                ArrayList<RewardNetwork> filteredNetworks = curFilterEntry.getValue();
                
                if(filteredNetworks != null && filteredNetworks.size() > 0) {
                    
                    m_curNeutralNetworkIdx.put(filterName, Integer.valueOf(0));
                    m_curNeutralNetwork.put(filterName, filteredNetworks.get(0));
                }
            }
            
            
            Thread fetchThread = new Thread() {
                
                public void run() {
                    synchronized(FGLReceiver.mSync) {
                        HashMap<String, RewardNetwork> tempCurNeutralNetworkList = new HashMap<String, RewardNetwork>();
                        // Iterates over a copy for the same reason as the success fetch thread: a
                        // load that reports back on this thread changes m_curNeutralNetwork.
                        tempCurNeutralNetworkList.putAll(m_curNeutralNetwork);
                        
                        for(Map.Entry<String, RewardNetwork> entry : tempCurNeutralNetworkList.entrySet()) {
                            RewardNetwork curNeutralNetwork = entry.getValue();
                            
                            Boolean loadFlag = m_neutralNetworkLoading.get(curNeutralNetwork.name());
                            
                            Log.d(CLASS_TAG, "load neutral ad from " + curNeutralNetwork.name() + " for filter " + entry.getKey());
                            
                            if(loadFlag == null || loadFlag == false) {
                                
                                m_neutralNetworkLoading.put(curNeutralNetwork.name(), true);
                                
                                Timer timer = new Timer();
                                // 30000 ms, after which NeutralTimeoutTask treats the network as
                                // unavailable.
                                timer.schedule(new NeutralTimeoutTask(curNeutralNetwork), 30000);
                                m_neutralLoadTimer.put(curNeutralNetwork.name(), timer);
                                
                                curNeutralNetwork.loadNeutralAd(m_rewardedActivity, m_strNeutralCaption, m_strNeutralBody, m_neutralVideoUsesGameGUI);
                            }
                        }
                    }
                }
            };
            fetchThread.start();
        }
    }
    
    
    // Shows a rewarded neutral ad.
    public void showNeutralAd(Activity activity, String tag, String filter) {
        Log.d(CLASS_TAG, "showNeutralAd");
        synchronized(FGLReceiver.mSync) {
            
            // Same rules as showSuccessAd, using the neutral provider map and the neutral failure
            // callback.
            m_shownNeutralFilter = filter;
            
            if(m_neutralVideoProviderNetwork == null || !m_neutralVideoProviderNetwork.containsKey(filter)) {
                if(activity != null) {
                    FGLReceiver.onNeutralRewardedAdFailed(activity, m_shownNeutralFilter);
                    m_shownNeutralFilter = null;
                }
                return;
            }
            
            try {
                m_neutralVideoProviderNetwork.get(filter).showNeutralAd(activity, tag);
            } catch (Exception e) {
                Log.d(CLASS_TAG, "exception in showNeutralAd: " + e.toString());
                FGLReceiver.onNeutralRewardedAdFailed(activity, m_shownNeutralFilter);
                m_shownNeutralFilter = null;
            }
        }
    }
    
    
    // Here starts the protocol by which the RewardNetwork interface informs us
    // about its state regarding a success ad.
    public void successVideoReady(RewardNetwork network) {
        Log.d(CLASS_TAG, "successVideoReady for network " + network.name());
        
        // Scans every filter still waiting and settles each one whose current network is this one,
        // so one ready network can satisfy several filters. A callback from a network that no
        // waiting filter points at, such as one from a round already replaced, changes nothing.
        synchronized(FGLReceiver.mSync){
            
            HashMap<String, RewardNetwork> tempCurSuccessNetworkList = new HashMap<String, RewardNetwork>();
            tempCurSuccessNetworkList.putAll(m_curSuccessNetwork);
            
            for(Map.Entry<String, RewardNetwork> entry : tempCurSuccessNetworkList.entrySet()) {
                String filterName = entry.getKey();
                Integer curNetworkIdx = m_curSuccessNetworkIdx.get(filterName);
                ArrayList<RewardNetwork> curNetworkArray = m_filteredSuccessNetworks.get(filterName);
                
                if((entry.getValue() == network) && (curNetworkIdx != null && curNetworkArray != null)) {
                    // Removing the filter ends its round, so later unavailable or timeout
                    // callbacks from this network no longer find it.
                    m_curSuccessNetwork.remove(filterName);
                    m_curSuccessNetworkIdx.remove(filterName);
                    m_successNetworkLoading.put(network.name(), false);
                    
                    // Stops the 30 s timeout so it cannot later run successVideoUnavailable for
                    // this network.
                    if(m_successLoadTimer.containsKey(network.name())) {
                        
                        Timer timer = m_successLoadTimer.get(network.name());
                        if(timer != null) {
                            timer.cancel();
                        }
                        m_successLoadTimer.remove(network.name());
                    }
                    
                    // Replaces any provider recorded for this filter by an earlier round;
                    // showSuccessAd uses whatever is stored here.
                    m_successVideoProviderNetwork.put(filterName, network);
                    
                    Log.d(CLASS_TAG, "filter '" + filterName + "': the success ad is ready");
                    if(m_rewardedActivity != null) {
                        FGLReceiver.onSuccessRewardedAdReady(m_rewardedActivity, network, filterName);
                    }
                }
            }
        }
    }
    
    
    /**
     * Called by a network, or by SuccessTimeoutTask after 30 s. Each waiting filter whose current
     * network is this one moves to the next entry in its filtered list, or gives up when the list
     * is used up.
     */
    public void successVideoUnavailable(RewardNetwork network) {
        Log.d(CLASS_TAG, "successVideoUnavailable for network " + network.name());
        
        synchronized(FGLReceiver.mSync){
            
            HashMap<String, RewardNetwork> tempCurSuccessNetworkList = new HashMap<String, RewardNetwork>();
            tempCurSuccessNetworkList.putAll(m_curSuccessNetwork);
            
            for(Map.Entry<String, RewardNetwork> entry : tempCurSuccessNetworkList.entrySet()) {
                String filterName = entry.getKey();
                Integer curNetworkIdx = m_curSuccessNetworkIdx.get(filterName);
                ArrayList<RewardNetwork> curNetworkArray = m_filteredSuccessNetworks.get(filterName);
                
                if((entry.getValue() == network) && (curNetworkIdx != null && curNetworkArray != null)) {
                    
                    m_successNetworkLoading.put(network.name(), false);
                    
                    if(m_successLoadTimer.containsKey(network.name())) {
                        
                        Timer timer = m_successLoadTimer.get(network.name());
                        if(timer != null) {
                            timer.cancel();
                        }
                        m_successLoadTimer.remove(network.name());
                    }
                    
                    // Example: a list of [A, B] at index 0. A fails, so the index becomes 1 and B
                    // is tried. B fails, so the index becomes 2, which equals the size, and the
                    // filter gives up.
                    if(curNetworkIdx < curNetworkArray.size()) {
                        curNetworkIdx++;
                        
                        if(curNetworkIdx < curNetworkArray.size()) {
                            RewardNetwork nextNetwork = curNetworkArray.get(curNetworkIdx);
                            Log.d(CLASS_TAG, "filter '" + filterName + "': try next network for success ad");
                            
                            // The index and network are stored before the thread starts, so a
                            // callback that arrives in between already sees the filter pointing at
                            // the next network.
                            m_curSuccessNetworkIdx.put(filterName, curNetworkIdx);
                            m_curSuccessNetwork.put(filterName, nextNetwork);
                            
                            
                            // Runs on a new thread, which waits for this callback to release the
                            // lock. The loading flag is not checked here, so if two filters move
                            // to the same next network, each starts its own load; the second timer
                            // replaces the first and cancels it.
                            Thread fetchThread = new Thread() {
                                public void run() {
                                    synchronized(FGLReceiver.mSync) {
                                        // The next network is loading, with the same timeout as the first.
                                        m_successNetworkLoading.put(nextNetwork.name(), true);
                                        Timer timer = new Timer();
                                        timer.schedule(new SuccessTimeoutTask(nextNetwork), 30000);
                                        Timer previousTimer = m_successLoadTimer.put(nextNetwork.name(), timer);
                                        if(previousTimer != null) {
                                            previousTimer.cancel();
                                        }
                                        
                                        nextNetwork.loadSuccessAd(m_rewardedActivity, m_strAchievement, m_strSuccessReward, m_successVideoUsesGameGUI);
                                    }
                                }
                            };
                            
                            fetchThread.start();
                        } else {
                            // Out of networks: the filter leaves the waiting maps, and FGLReceiver
                            // is told that no success ad is available for it.
                            Log.d(CLASS_TAG, "give up on loading a success ad for filter '" + filterName + "'");
                            m_curSuccessNetwork.remove(filterName);
                            m_curSuccessNetworkIdx.remove(filterName);
                            if(m_rewardedActivity != null) {
                                FGLReceiver.onSuccessRewardedAdUnavailable(m_rewardedActivity, filterName);
                            }
                        }
                    }
                }
            }
        }
    }
    
    public void successVideoDismissed(RewardNetwork network) { // user closed the ad
        Log.d(CLASS_TAG, "successVideoDismissed for network " + network.name());

        synchronized(FGLReceiver.mSync) {
            // Reported only when a show has set a filter and the calling network is the one
            // recorded for that filter, compared by identity. A callback from any other network,
            // or one before any show, is dropped. The shown filter is not cleared here.
            if(m_shownSuccessFilter != null) {
                if(network == m_successVideoProviderNetwork.get(m_shownSuccessFilter)) {
                    Log.d(CLASS_TAG, "the success ad is dismissed");
                    if (m_rewardedActivity != null) {
                        FGLReceiver.onSuccessRewardedAdDismissed(m_rewardedActivity, m_shownSuccessFilter);
                    }
                }
            }
        }
    }
    
    public void successVideoFailed(RewardNetwork network) {
        Log.d(CLASS_TAG, "successVideoFailed for network " + network.name());

        synchronized(FGLReceiver.mSync) {
            // Uses the same check as a dismissal: the last shown filter, and only from the network
            // recorded for it.
            if(m_shownSuccessFilter != null) {
                if(network == m_successVideoProviderNetwork.get(m_shownSuccessFilter)) {
                    Log.d(CLASS_TAG, "the success ad failed");
                    if(m_rewardedActivity != null) {
                        FGLReceiver.onSuccessRewardedAdFailed(m_rewardedActivity, m_shownSuccessFilter);
                    }
                }
            }
        }
    }
    
    public void successVideoRewardGranted(RewardNetwork network) {
        Log.d(CLASS_TAG, "successRewardGranted for network " + network.name());
        
        synchronized(FGLReceiver.mSync) {
            // The reward goes to the filter last passed to showSuccessAd, and only when the
            // calling network is the provider recorded for that filter.
            if(m_shownSuccessFilter != null) {
                if(network == m_successVideoProviderNetwork.get(m_shownSuccessFilter)) {
                    Log.d(CLASS_TAG, "the reward for the success video is granted");
                    
                    if(m_rewardedActivity != null) {
                        FGLReceiver.onSuccessRewardGranted(m_rewardedActivity, m_shownSuccessFilter);
                    }
                }
            }
        }
    }
    
    
    // Here begins the protocol for helper ads:
    public void helperVideoReady(RewardNetwork network) {
        Log.d(CLASS_TAG, "helperVideoReady for network " + network.name());
        
        // Helper version of successVideoReady, with the same rule: every waiting filter whose
        // current network is this one is settled by this one callback.
        synchronized(FGLReceiver.mSync){
            
            HashMap<String, RewardNetwork> tempCurHelperNetworkList = new HashMap<String, RewardNetwork>();
            tempCurHelperNetworkList.putAll(m_curHelperNetwork);
            
            for(Map.Entry<String, RewardNetwork> entry : tempCurHelperNetworkList.entrySet()) {
                String filterName = entry.getKey();
                Integer curNetworkIdx = m_curHelperNetworkIdx.get(filterName);
                ArrayList<RewardNetwork> curNetworkArray = m_filteredHelperNetworks.get(filterName);
                
                if((entry.getValue() == network) && (curNetworkIdx != null && curNetworkArray != null)) {
                    m_curHelperNetwork.remove(filterName);
                    m_curHelperNetworkIdx.remove(filterName);
                    m_helperNetworkLoading.put(network.name(), false);
                    
                    if(m_helperLoadTimer.containsKey(network.name())) {
                        
                        Timer timer = m_helperLoadTimer.get(network.name());
                        if(timer != null) {
                            timer.cancel();
                        }
                        m_helperLoadTimer.remove(network.name());
                    }
                    
                    // Kept until a later ready callback for the same filter replaces it;
                    // showHelperAd reads it.
                    m_helperVideoProviderNetwork.put(filterName, network);
                    
                    Log.d(CLASS_TAG, "filter '" + filterName + "': the helper ad is ready");
                    if(m_rewardedActivity != null) {
                        FGLReceiver.onHelperRewardedAdReady(m_rewardedActivity, network, filterName);
                    }
                }
            }
        }
    }
    
    public void helperVideoUnavailable(RewardNetwork network) {
        Log.d(CLASS_TAG, "helperVideoUnavailable for network " + network.name());
        
        // Helper version of successVideoUnavailable, also reached through HelperTimeoutTask: each
        // matching filter advances one position or gives up.
        synchronized(FGLReceiver.mSync){
            
            HashMap<String, RewardNetwork> tempCurHelperNetworkList = new HashMap<String, RewardNetwork>();
            tempCurHelperNetworkList.putAll(m_curHelperNetwork);
            
            for(Map.Entry<String, RewardNetwork> entry : tempCurHelperNetworkList.entrySet()) {
                String filterName = entry.getKey();
                Integer curNetworkIdx = m_curHelperNetworkIdx.get(filterName);
                ArrayList<RewardNetwork> curNetworkArray = m_filteredHelperNetworks.get(filterName);
                
                if((entry.getValue() == network) && (curNetworkIdx != null && curNetworkArray != null)) {
                    
                    m_helperNetworkLoading.put(network.name(), false);
                    
                    if(m_helperLoadTimer.containsKey(network.name())) {
                        
                        Timer timer = m_helperLoadTimer.get(network.name());
                        if(timer != null) {
                            timer.cancel();
                        }
                        m_helperLoadTimer.remove(network.name());
                    }
                    
                    // Example: a list of [A, B, C] at index 1. B fails, so the index becomes 2 and
                    // C is tried. If C fails too, 3 equals the size and the filter is reported
                    // unavailable.
                    if(curNetworkIdx < curNetworkArray.size()) {
                        curNetworkIdx++;
                        
                        if(curNetworkIdx < curNetworkArray.size()) {
                            RewardNetwork nextNetwork = curNetworkArray.get(curNetworkIdx);
                            Log.d(CLASS_TAG, "filter '" + filterName + "': try next network for helper ad");
                            
                            m_curHelperNetworkIdx.put(filterName, curNetworkIdx);
                            m_curHelperNetwork.put(filterName, nextNetwork);
                            
                            Thread fetchThread = new Thread() {
                                public void run() {
                                    synchronized(FGLReceiver.mSync) {
                                        // The next network is loading, with the same timeout as the first.
                                        m_helperNetworkLoading.put(nextNetwork.name(), true);
                                        Timer timer = new Timer();
                                        timer.schedule(new HelperTimeoutTask(nextNetwork), 30000);
                                        Timer previousTimer = m_helperLoadTimer.put(nextNetwork.name(), timer);
                                        if(previousTimer != null) {
                                            previousTimer.cancel();
                                        }
                                        
                                        nextNetwork.loadHelperAd(m_rewardedActivity, m_strCaption, m_strEnticeText, m_strHelperReward, m_strButtonLabel, m_helperVideoUsesGameGUI);
                                    }
                                }
                            };
                            
                            fetchThread.start();
                        } else {
                            Log.d(CLASS_TAG, "give up on loading a helper ad for filter '" + filterName + "'");
                            // Removes the filter from the waiting maps so no later callback acts
                            // on it.
                            m_curHelperNetwork.remove(filterName);
                            m_curHelperNetworkIdx.remove(filterName);
                            if (m_rewardedActivity != null) {
                                FGLReceiver.onHelperRewardedAdUnavailable(m_rewardedActivity, filterName);
                            }
                        }
                    }
                }
            }
        }
    }
    
    public void helperVideoDismissed(RewardNetwork network) { // user closed the ad
        Log.d(CLASS_TAG, "helperVideoDismissed for network " + network.name());
        
        synchronized(FGLReceiver.mSync) {
            // Acts only for the last shown helper filter and only when the caller is the network
            // recorded for it.
            if(m_shownHelperFilter != null) {
                if(network == m_helperVideoProviderNetwork.get(m_shownHelperFilter)) {
                    Log.d(CLASS_TAG, "the helper video is dismissed");
                    if (m_rewardedActivity != null) {
                        FGLReceiver.onHelperRewardedAdDismissed(m_rewardedActivity, m_shownHelperFilter);
                    }
                }
            }
        }
    }
    
    public void helperVideoFailed(RewardNetwork network) {
        Log.d(CLASS_TAG, "helperVideoFailed for network " + network.name());
        
        synchronized(FGLReceiver.mSync) {
            // Same provider check as helperVideoDismissed, but the filter is reported as failed.
            if(m_shownHelperFilter != null) {
                if(network == m_helperVideoProviderNetwork.get(m_shownHelperFilter)) {
                    Log.d(CLASS_TAG, "the helper video is dismissed");
                    if(m_rewardedActivity != null) {
                        FGLReceiver.onHelperRewardedAdFailed(m_rewardedActivity, m_shownHelperFilter);
                    }
                }
            }
        }
    }
    
    public void helperVideoRewardGranted(RewardNetwork network) {
        Log.d(CLASS_TAG, "helperRewardGranted for network " + network.name());
        
        synchronized(FGLReceiver.mSync) {
            // Grants go to the filter last passed to showHelperAd, and only from its recorded
            // network.
            if(m_shownHelperFilter != null) {
                if(network == m_helperVideoProviderNetwork.get(m_shownHelperFilter)) {
                    Log.d(CLASS_TAG, "the reward for the helper video is granted");
                    
                    if(m_rewardedActivity != null) {
                        FGLReceiver.onHelperRewardGranted(m_rewardedActivity, m_shownHelperFilter);
                    }
                }
            }
        }
    }
    
    
    // Here begins the protocol for neutral ads:
    public void neutralVideoReady(RewardNetwork network) {
        Log.d(CLASS_TAG, "neutralVideoReady for network " + network.name());
        
        // Neutral version of successVideoReady. Here the loading flag is cleared before the filter
        // is removed; nothing reads either between the two steps, so the order has no effect.
        synchronized(FGLReceiver.mSync){
            
            HashMap<String, RewardNetwork> tempCurNeutralNetworkList = new HashMap<String, RewardNetwork>();
            tempCurNeutralNetworkList.putAll(m_curNeutralNetwork);
            
            for(Map.Entry<String, RewardNetwork> entry : tempCurNeutralNetworkList.entrySet()) {
                String filterName = entry.getKey();
                Integer curNetworkIdx = m_curNeutralNetworkIdx.get(filterName);
                ArrayList<RewardNetwork> curNetworkArray = m_filteredNeutralNetworks.get(filterName);
                
                if((entry.getValue() == network) && (curNetworkIdx != null && curNetworkArray != null)) {
                    
                    m_neutralNetworkLoading.put(network.name(), false);
                    
                    m_curNeutralNetwork.remove(filterName);
                    m_curNeutralNetworkIdx.remove(filterName);
                    
                    if(m_neutralLoadTimer.containsKey(network.name())) {
                        
                        Timer timer = m_neutralLoadTimer.get(network.name());
                        if(timer != null) {
                            timer.cancel();
                        }
                        m_neutralLoadTimer.remove(network.name());
                    }
                    
                    // showNeutralAd looks up this entry; a later ready callback for the same
                    // filter replaces it.
                    m_neutralVideoProviderNetwork.put(filterName, network);
                    
                    Log.d(CLASS_TAG, "filter '" + filterName + "': the neutral ad is ready");
                    if(m_rewardedActivity != null) {
                        FGLReceiver.onNeutralRewardedAdReady(m_rewardedActivity, network, filterName);
                    }
                }
            }
        }
    }
    
    public void neutralVideoUnavailable(RewardNetwork network) {
        Log.d(CLASS_TAG, "neutralVideoUnavailable for network " + network.name());
        
        // Neutral version of successVideoUnavailable, also reached through NeutralTimeoutTask
        // after 30 s.
        synchronized(FGLReceiver.mSync){
            
            HashMap<String, RewardNetwork> tempCurNeutralNetworkList = new HashMap<String, RewardNetwork>();
            tempCurNeutralNetworkList.putAll(m_curNeutralNetwork);
            
            for(Map.Entry<String, RewardNetwork> entry : tempCurNeutralNetworkList.entrySet()) {
                String filterName = entry.getKey();
                Integer curNetworkIdx = m_curNeutralNetworkIdx.get(filterName);
                ArrayList<RewardNetwork> curNetworkArray = m_filteredNeutralNetworks.get(filterName);
                
                if((entry.getValue() == network) && (curNetworkIdx != null && curNetworkArray != null)) {
                    
                    m_neutralNetworkLoading.put(network.name(), false);
                    
                    if(m_neutralLoadTimer.containsKey(network.name())) {
                        
                        Timer timer = m_neutralLoadTimer.get(network.name());
                        if(timer != null) {
                            timer.cancel();
                        }
                        m_neutralLoadTimer.remove(network.name());
                    }
                    
                    // Advances one position. Once the index reaches the size of the filtered list,
                    // the filter is reported unavailable instead.
                    if(curNetworkIdx < curNetworkArray.size()) {
                        curNetworkIdx++;
                        
                        if(curNetworkIdx < curNetworkArray.size()) {
                            RewardNetwork nextNetwork = curNetworkArray.get(curNetworkIdx);
                            Log.d(CLASS_TAG, "filter '" + filterName + "': try next network for neutral ad");
                            
                            m_curNeutralNetworkIdx.put(filterName, curNetworkIdx);
                            m_curNeutralNetwork.put(filterName, nextNetwork);
                            
                            Thread fetchThread = new Thread() {
                                public void run() {
                                    synchronized(FGLReceiver.mSync) {
                                        // The next network is loading, with the same timeout as the first.
                                        m_neutralNetworkLoading.put(nextNetwork.name(), true);
                                        Timer timer = new Timer();
                                        timer.schedule(new NeutralTimeoutTask(nextNetwork), 30000);
                                        Timer previousTimer = m_neutralLoadTimer.put(nextNetwork.name(), timer);
                                        if(previousTimer != null) {
                                            previousTimer.cancel();
                                        }
                                        
                                        nextNetwork.loadNeutralAd(m_rewardedActivity, m_strNeutralCaption, m_strNeutralBody, m_neutralVideoUsesGameGUI);
                                    }
                                }
                            };
                            
                            fetchThread.start();
                        } else {
                            Log.d(CLASS_TAG, "give up on loading a neutral ad for filter '" + filterName + "'");
                            // The filter leaves the waiting maps, so a late timeout or callback
                            // for it is ignored.
                            m_curNeutralNetwork.remove(filterName);
                            m_curNeutralNetworkIdx.remove(filterName);
                            if (m_rewardedActivity != null) {
                                FGLReceiver.onNeutralRewardedAdUnavailable(m_rewardedActivity, filterName);
                            }
                        }
                    }
                }
            }
        }
    }
    
    public void neutralVideoDismissed(RewardNetwork network) { // user closed the ad
        Log.d(CLASS_TAG, "neutralVideoDismissed for network " + network.name());
        
        synchronized(FGLReceiver.mSync) {
            // Acts only for the last shown neutral filter and only when the caller is the network
            // recorded for it.
            if(m_shownNeutralFilter != null) {
                if(network == m_neutralVideoProviderNetwork.get(m_shownNeutralFilter)) {
                    Log.d(CLASS_TAG, "the neutral video is dismissed");
                    if (m_rewardedActivity != null) {
                        FGLReceiver.onNeutralRewardedAdDismissed(m_rewardedActivity, m_shownNeutralFilter);
                    }
                }
            }
        }
    }
    
    public void neutralVideoFailed(RewardNetwork network) {
        Log.d(CLASS_TAG, "neutralVideoFailed for network " + network.name());
        
        synchronized(FGLReceiver.mSync) {
            // Same provider check as neutralVideoDismissed, but FGLReceiver is told the ad failed.
            if(m_shownNeutralFilter != null) {
                if(network == m_neutralVideoProviderNetwork.get(m_shownNeutralFilter)) {
                    Log.d(CLASS_TAG, "the neutral video is dismissed");
                    if(m_rewardedActivity != null) {
                        FGLReceiver.onNeutralRewardedAdFailed(m_rewardedActivity, m_shownNeutralFilter);
                    }
                }
            }
        }
    }
    
    public void neutralVideoRewardGranted(RewardNetwork network) {
        Log.d(CLASS_TAG, "neutralRewardGranted for network " + network.name());
        
        synchronized(FGLReceiver.mSync) {
            // Grants go to the filter last passed to showNeutralAd, and only from its recorded
            // network.
            if(m_shownNeutralFilter != null) {
                if(network == m_neutralVideoProviderNetwork.get(m_shownNeutralFilter)) {
                    Log.d(CLASS_TAG, "the reward for the neutral video is granted");
                    
                    if(m_rewardedActivity != null) {
                        FGLReceiver.onNeutralRewardGranted(m_rewardedActivity, m_shownNeutralFilter);
                    }
                }
            }
        }
    }
    
    
    // Returns a list of all networks that match the given "filters", recognizing the special syntax
    // that allows specified networks (or networks matching a specified tag) to be excluded by
    // putting a '!' immediately in front of the network name or tag.
    HashMap<String, ArrayList<RewardNetwork>> filterNetworks(ArrayList<RewardNetwork> networks, ChannelType channel, HashMap<String, String> inputFiltersMap) {
        
        // Returns one sublist per filter name, each in priority order. A filter value is split on
        // spaces into words, and a network survives only if every word passes: a plain word must
        // match and a word with '!' must not. A word matches when it equals the network's type or
        // name for this channel, or one of its comma-separated tags, exactly and case-sensitively.
        HashMap<String, ArrayList<RewardNetwork>> tempResultsMap = new HashMap<String, ArrayList<RewardNetwork>>();
        
        // With no filters, everything goes under the single key "default". The value is a copy
        // of the priority list, so a later rebuild of that list leaves a load in flight as it is.
        if (inputFiltersMap == null || inputFiltersMap.isEmpty()) {
            
            Log.d(CLASS_TAG, "no filter for " + channel);
            tempResultsMap.put("default", new ArrayList<RewardNetwork>(networks));
            
            // Logs the original list, which holds the same networks as the copy.
            switch(channel) {
                case Success:
                    logRewardNetworks(networks, null, "success");
                    break;
                case Helper:
                    logRewardNetworks(networks, null, "helper");
                    break;
                case Neutral:
                    logRewardNetworks(networks, null, "neutral");
                    break;
            }
            
        } else {
            
            // For every known filter set, test the filters and determine the correct set of reward ad networks
            for (Map.Entry<String, String> curFilterEntry : inputFiltersMap.entrySet()) {
                
                String filterName = curFilterEntry.getKey();
                String curFilter = curFilterEntry.getValue();
                ArrayList<RewardNetwork> tempResultsList = new ArrayList<RewardNetwork>();
                String[] filtersToApply = null;
                
                // A null filter value leaves filtersToApply null, so every network passes and the
                // filter gets the full list.
                if (curFilter != null) {
                    
                    // Splitting on a single space turns "a  b" into an empty middle word, which
                    // the length check below skips.
                    filtersToApply = curFilter.split(" ");
                    Log.d(CLASS_TAG, "apply filter '" + filterName + "' for " + channel + " as: '" + curFilter + "'");
                }
                
                // This outer loop tests every available reward network against a filter and adds the reward network to the results
                // list if the network does survive the filtering.
                Iterator networksIter = networks.iterator();
                while (networksIter.hasNext()) {
                    RewardNetwork curNetwork = (RewardNetwork)networksIter.next();
                    boolean bAllow = true;
                    
                    if (filtersToApply != null) {
                        
                        // The inner loop manages the actual filter application logic,
                        // one filter word at a time.
                        for (int i = 0; bAllow && i < filtersToApply.length; i++) { // one filter
                            
                            if (filtersToApply[i].length() != 0) {
                                
                                boolean bMustExclude = false;
                                boolean bMatches = false;
                                String curFilterToApply = filtersToApply[i];
                                
                                
                                // Only one leading '!' is removed, so "!!x" excludes networks that
                                // match the word "!x".
                                if (curFilterToApply.startsWith("!")) {
                                    curFilterToApply = curFilterToApply.substring(1);
                                    bMustExclude = true;
                                }
                                
                                // Test the 3 possible way:  Direct match for the network type,
                                // direct match for the name of the rewarded ad network,
                                // or match to one of the tags defined by the network.
                                if (curNetwork.type(channel).equals(curFilterToApply)) {
                                    bMatches = true;
                                } else if (curNetwork.name().equals(curFilterToApply)) {
                                    bMatches = true;
                                } else {
                                    String[] arrayTags = curNetwork.tags(channel).split(",");
                                    for (int j = 0; bMatches == false && j < arrayTags.length; j++) {
                                        if (arrayTags[j].equals(curFilterToApply)) {
                                            bMatches = true;
                                        }
                                    }
                                }
                                
                                // Example with the filter "video !vungle": a network of type video
                                // named applovin matches the first word and not vungle, so it
                                // stays. A video network named vungle fails on the second word. A
                                // network with no video type, name or tag fails on the first word.
                                if ((bMustExclude && bMatches) || (!bMustExclude && !bMatches)) {
                                    bAllow = false;
                                }
                            }
                        }
                    }
                    
                    if(bAllow) {
                        tempResultsList.add(curNetwork);
                    }
                }
                
                // Each filter's surviving list is logged under its name, so the order chosen for
                // every filter shows in the log.
                switch (channel) {
                    case Success:
                        logRewardNetworks(tempResultsList, filterName, "success");
                        break;
                    case Helper:
                        logRewardNetworks(tempResultsList, filterName, "helper");
                        break;
                    case Neutral:
                        logRewardNetworks(tempResultsList, filterName, "neutral");
                        break;
                }
                
                // A filter that rejects every network still gets an entry with an empty list,
                // which the load methods skip when setting up waiting filters.
                tempResultsMap.put(filterName, tempResultsList);
            }
        }
        
        return tempResultsMap;
    }
    
    
    // Classes for timing out attempts to get a rewarded ad of a specific type
    class SuccessTimeoutTask extends TimerTask {
        RewardNetwork m_network;
        
        SuccessTimeoutTask(RewardNetwork network) {
            m_network = network;
        }
        
        /**
         * Runs on the Timer's own thread. successVideoUnavailable takes the shared lock, so a
         * timeout is handled exactly like the network reporting it has no ad. If no filter is
         * still waiting on this network, it does nothing.
         */
        public void run() {
            Log.d(CLASS_TAG, "timed out loading success video for network: " + m_network.name());
            
            successVideoUnavailable(m_network);
        }
    }
    
    /**
     * Helper form of the timeout: 30 s after it is scheduled, it calls helperVideoUnavailable for
     * the network it was created with, unless its Timer was cancelled first.
     */
    class HelperTimeoutTask extends TimerTask {
        RewardNetwork m_network;
        
        HelperTimeoutTask(RewardNetwork network) {
            m_network = network;
        }
        
        public void run() {
            Log.d(CLASS_TAG, "timed out loading helper video for network: " + m_network.name());
            
            helperVideoUnavailable(m_network);
        }
    }
    
    /**
     * Neutral form of the timeout: 30 s after it is scheduled, it calls neutralVideoUnavailable
     * for its network, unless the ready or unavailable callback cancelled its Timer first.
     */
    class NeutralTimeoutTask extends TimerTask {
        RewardNetwork m_network;
        
        NeutralTimeoutTask(RewardNetwork network) {
            m_network = network;
        }
        
        public void run() {
            Log.d(CLASS_TAG, "timed out loading neutral video for network: " + m_network.name());
            
            neutralVideoUnavailable(m_network);
        }
    }
    
 }
