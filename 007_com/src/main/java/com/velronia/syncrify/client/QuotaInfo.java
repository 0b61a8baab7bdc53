package com.velronia.syncrify.client;

/**
 * Quota figures for one user and profile, as returned by FileListFetcher.getQuota.
 */
public final class QuotaInfo
{
    public String note;

    // Total quota provided to this user
    public long quotaBytes;

    // total # of bytes occupied on device
    public long usedBytes;

    // total # of bytes occupied by this profile only
    public long profileBytes;

    public QuotaInfo()
    {
        note = "";
    }
}
