package com.gallevo.sdk.detection;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The name each debug data sub type is uploaded under.
 */
public final class DebugSubTypeNames {
    public static final Map<DebugSubType, String> names;

    static {
        Map<DebugSubType, String> map = new EnumMap<>(DebugSubType.class);
        for (DebugSubType subType : DebugSubType.values()) {
            map.put(subType, subType.name());
        }
        names = Collections.unmodifiableMap(map);
    }

    private DebugSubTypeNames() {
    }
}
