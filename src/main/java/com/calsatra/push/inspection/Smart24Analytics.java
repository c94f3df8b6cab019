/*
 * Carries descriptors of the app and device: app name, country, firmware, model, OS, platform,
 * type, version and uid. toMap turns them into a key/value map and adds only the fields that hold
 * non-blank text, so missing details are left out. equals, hashCode and toString cover every
 * field, null included. No code here reassigns a field after construction.
 */
package com.calsatra.push.inspection;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class Smart24Analytics {
    private String appName;
    private  String country;
    private String firmware;
    private String model;
    private String os;
    private String platform;
    private String type;
    private String version;
    private String uid;

    /**
     * Any argument may be null. Nulls are stored as given, and every method below tolerates them.
     */
    public Smart24Analytics(String appName, String country, String firmware, String model, String os, String platform, String type, String version, String uid) {
        this.appName = appName;
        this.country = country;
        this.firmware = firmware;
        this.model = model;
        this.os = os;
        this.platform = platform;
        this.type = type;
        this.version = version;
        this.uid = uid;
    }

    /**
     * Builds a new HashMap on each call. Keys match the field names, except appName, which becomes
     * "app_name". isBlank is true for empty or whitespace-only text. For example, country "  " and
     * model null both leave their keys out, while version "1.0" adds "version" -> "1.0". The map
     * holds at most nine entries, and its iteration order is not defined.
     */
    public final HashMap<String, Object> toMap() {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();

        // The null test short-circuits first, so isBlank is only ever called with a non-null
        // string. The same pattern repeats for each field below.
        if (!(appName == null || StringsKt.isBlank(appName))) {
            hashMap.put("app_name", appName);
        }

        if (!(this.country == null || StringsKt.isBlank(this.country))) {
            hashMap.put("country", this.country);
        }

        if (!(this.firmware == null || StringsKt.isBlank(this.firmware))) {
            hashMap.put("firmware", this.firmware);
        }

        if (!(model == null || StringsKt.isBlank(model))) {
            hashMap.put("model", model);

        }

        if (!(os == null || StringsKt.isBlank(os))) {
            hashMap.put("os", os);
        }

        if (!(platform == null || StringsKt.isBlank(platform))) {
            hashMap.put("platform", platform);
        }

        if (!(type == null || StringsKt.isBlank(type))) {
            hashMap.put("type", type);
        }

        if (!(version == null || StringsKt.isBlank(version))) {
            hashMap.put("version", version);
        }

        if (!(uid == null || StringsKt.isBlank(uid))) {
            hashMap.put("uid", uid);
        }


        return hashMap;
    }


    public String toString() {
        return "Smart24Analytics(appName=" + this.appName + ", country=" + this.country + ", firmware=" + this.firmware + ", model=" + this.model + ", os=" + this.os + ", platform=" + this.platform + ", type=" + this.type + ", version=" + this.version + ", uid=" + this.uid + ')';
    }

    /**
     * Compares all nine fields in declaration order with Intrinsics.areEqual, which treats two
     * nulls as equal. It returns at the first mismatch.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Smart24Analytics)) {
            return false;
        } else {
            Smart24Analytics that = (Smart24Analytics) other;
            if (!Intrinsics.areEqual(this.appName, that.appName)) {
                return false;
            } else if (!Intrinsics.areEqual(this.country, that.country)) {
                return false;
            } else if (!Intrinsics.areEqual(this.firmware, that.firmware)) {
                return false;
            } else if (!Intrinsics.areEqual(this.model, that.model)) {
                return false;
            } else if (!Intrinsics.areEqual(this.os, that.os)) {
                return false;
            } else if (!Intrinsics.areEqual(this.platform, that.platform)) {
                return false;
            } else if (!Intrinsics.areEqual(this.type, that.type)) {
                return false;
            } else if (!Intrinsics.areEqual(this.version, that.version)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.uid, that.uid);
            }
        }
    }

    /**
     * Folds the nine fields in declaration order with multiplier 31, using 0 for a null field, so
     * objects that equals treats as equal get equal hashes.
     */
    public int hashCode() {
        return ((((((((this.appName == null ? 0 : this.appName.hashCode()) * 31 + (this.country == null ? 0 : this.country.hashCode())) * 31 + (this.firmware == null ? 0 : this.firmware.hashCode())) * 31 + (this.model == null ? 0 : this.model.hashCode())) * 31 + (this.os == null ? 0 : this.os.hashCode())) * 31 + (this.platform == null ? 0 : this.platform.hashCode())) * 31 + (this.type == null ? 0 : this.type.hashCode())) * 31 + (this.version == null ? 0 : this.version.hashCode())) * 31 + (this.uid == null ? 0 : this.uid.hashCode());
    }
}
