package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lookups over a manager's instance list: by state, by id, and copies of it.
 */
public final class InstanceUtil {
    private InstanceUtil() {
    }

    /**
     * A new list with the same instances; a null list gives an empty one.
     */
    public static List<Instance> copyList(List<Instance> instances) {
        return instances == null ? new ArrayList<>() : new ArrayList<>(instances);
    }

    /**
     * The instances in the state, in list order; never null.
     */
    public static List<Instance> filterByState(List<Instance> instances, Instance.MediationState state) {
        List<Instance> result = new ArrayList<>();
        if (instances == null) {
            return result;
        }
        for (Instance instance : instances) {
            if (instance != null && instance.getMediationState() == state) {
                result.add(instance);
            }
        }
        return result;
    }

    public static int countInState(List<Instance> instances, Instance.MediationState state) {
        return filterByState(instances, state).size();
    }

    /**
     * The ids of the instances in any of the states, in list order; never null.
     */
    public static List<Integer> idsInStates(List<Instance> instances, Instance.MediationState... states) {
        List<Integer> ids = new ArrayList<>();
        if (instances == null || states == null) {
            return ids;
        }
        List<Instance.MediationState> wanted = Arrays.asList(states);
        for (Instance instance : instances) {
            if (instance != null && wanted.contains(instance.getMediationState())) {
                ids.add(instance.getId());
            }
        }
        return ids;
    }

    /**
     * The first instance with the id, or null.
     */
    public static Instance instanceById(List<Instance> instances, int id) {
        if (instances == null) {
            return null;
        }
        for (Instance instance : instances) {
            if (instance != null && instance.getId() == id) {
                return instance;
            }
        }
        return null;
    }

    public static JSONArray getInstanceIds(List<Instance> instances) {
        JSONArray ids = new JSONArray();
        if (instances != null) {
            for (Instance instance : instances) {
                if (instance != null) {
                    ids.put(instance.getId());
                }
            }
        }
        return ids;
    }

    /**
     * Gives each instance of {@code to} the state, ad object, bid and load start of the instance
     * of {@code from} with the same id, so a loaded ad survives a new instance list.
     */
    public static void copyStates(List<Instance> from, List<Instance> to) {
        if (from == null || to == null) {
            return;
        }
        for (Instance target : to) {
            Instance source = target == null ? null : instanceById(from, target.getId());
            if (source == null || source == target) {
                continue;
            }
            target.setObject(source.getObject());
            target.setBidResponse(source.getBidResponse());
            target.setStart(source.getLoadStartTime());
            target.setMediationState(source.getMediationState());
        }
    }
}
