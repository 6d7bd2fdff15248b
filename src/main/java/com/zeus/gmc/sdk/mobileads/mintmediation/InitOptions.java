package com.zeus.gmc.sdk.mobileads.mintmediation;

/**
 * What the app inits the SDK with: its app key and, optionally, its channel.
 */
public class InitOptions {
    private final String appKey;
    private final String channel;

    public InitOptions(String appKey, String channel) {
        this.appKey = appKey;
        this.channel = channel;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getChannel() {
        return channel;
    }
}
