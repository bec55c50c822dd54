// Stand-in for Google Play services analytics: the process-wide analytics service; zzc() is its Analytics.
package com.google.android.gms.internal.gtm;

import android.content.Context;

import o1.Analytics;

public final class zzbx {
    private static zzbx instance;

    private final Analytics analytics = new Analytics();

    private zzbx() {
    }

    public static synchronized zzbx zzg(Context context) {
        if (instance == null) {
            instance = new zzbx();
        }
        return instance;
    }

    public Analytics zzc() {
        return analytics;
    }
}
