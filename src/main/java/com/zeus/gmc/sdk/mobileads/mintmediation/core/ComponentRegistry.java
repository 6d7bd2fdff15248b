package com.zeus.gmc.sdk.mobileads.mintmediation.core;

/**
 * Links the SDK's ad managers to the shared components: each registered manager hears the
 * device's connectivity through the one ConnectivityObserverHub.
 */
public final class ComponentRegistry {
    private static final ConnectivityObserverHub CONNECTIVITY_HUB = new ConnectivityObserverHub();

    private ComponentRegistry() {
    }

    public static ComponentRegistry getInstance() {
        return InstanceHolder.instance;
    }

    public static ConnectivityObserverHub getConnectivityHub() {
        return CONNECTIVITY_HUB;
    }

    /**
     * Makes the manager a listener of the connectivity hub, held as long as the app keeps it.
     */
    public void register(AbstractAdsManager manager) {
        CONNECTIVITY_HUB.addListener(manager);
    }

    private static final class InstanceHolder {
        private static final ComponentRegistry instance = new ComponentRegistry();
    }
}
