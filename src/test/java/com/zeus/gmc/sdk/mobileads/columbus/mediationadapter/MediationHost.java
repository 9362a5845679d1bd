package com.zeus.gmc.sdk.mobileads.columbus.mediationadapter;

import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.ironsource.adapters.custom.clbs.CLBSCustomAdapter;
import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Plays the mediation SDKs' part in tests: fresh process state and listeners that record their calls. */
public final class MediationHost {
    public final List<String> calls = new ArrayList<>();
    /** The ads handed to onSuccess, in order. */
    public final List<Object> ads = new ArrayList<>();

    /** Clears what the SDK and the adapters keep per process. */
    public static void reset() throws Exception {
        set(AdGlobalSdk.class, "sInitialized", false);
        set(AdGlobalSdk.class, "sGDPRConsent", null);
        set(AdGlobalSdk.class, "sConsentAtInit", null);
        set(CLBSAdapterInit.class, "sIsInitialized", false);
        set(ColumbusAdmobAdapterInitHelper.class, "sIsInitialized", false);
        set(CLBSCustomAdapter.class, "sUserGDPRConsent", null);
        set(CLBSCustomAdapter.class, "sAllowCachedAd", false);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A listener of the given interfaces whose calls are recorded as "method args"; the ad callbacks that onSuccess returns record too. */
    @SuppressWarnings("unchecked")
    public <T> T listener(Class<T> type, Class<?>... more) {
        List<Class<?>> types = new ArrayList<>(List.of(more));
        types.add(0, type);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), types.toArray(new Class<?>[0]), (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : 0;
            calls.add(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
            if (!method.getName().equals("onSuccess")) return null;
            ads.add(args[0]);
            return listener(MediationBannerAdCallback.class, MediationInterstitialAdCallback.class, MediationRewardedAdCallback.class);
        });
    }
}
