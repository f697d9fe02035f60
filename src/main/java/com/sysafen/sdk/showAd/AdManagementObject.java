/*
 * Holds one ad network name with its integer weight, matching a row of the ad networks table. The
 * copy constructor duplicates both fields from another instance.
 */
package com.sysafen.sdk.showAd;

public class AdManagementObject
{
    String mAdNetwork;
    int mWeight;
    
    public AdManagementObject()
    {
    }
    
    public AdManagementObject(AdManagementObject obj)
    {
        mAdNetwork = obj.getAdNetwork();
        mWeight = obj.getWeight();
    }
    
    public String getAdNetwork()
    {
        return mAdNetwork;
    }
    
    public void setAdNetwork(String adNetwork)
    {
        mAdNetwork = adNetwork;
    }
    
    public int getWeight()
    {
        return mWeight;
    }
    
    public void setWeight(int weight)
    {
        mWeight = weight;
    }
    
    @Override public String toString()
    {
        // For example, a network "x" with weight 3 prints "x : 3", and a null name prints "null :
        // 3".
        return mAdNetwork + " : " + mWeight;
    }
}
