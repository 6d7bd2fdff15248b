package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;
import org.json.JSONArray;
import java.util.List;


public final class InstanceUtil {
    public static List<Instance> copyList(List<Instance> instances) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static List<Instance> filterByState(List<Instance> instances, Instance.MediationState state) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static int countInState(List<Instance> instances, Instance.MediationState state) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static List<Integer> idsInStates(List<Instance> instances, Instance.MediationState... states) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static Instance instanceById(List<Instance> instances, int id) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static JSONArray getInstanceIds(List<Instance> instances) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static void copyStates(List<Instance> from, List<Instance> to) {
        throw new UnsupportedOperationException("skeleton");
    }
}
