/*
 * Defines the contract that ad network adapters implement. A service creates units for a size and
 * unit id, and loads them asynchronously, reporting through Listener with the same unit on success
 * or failure.
 */
package com.elmetia.promotion;

import android.content.Context;

import java.util.Map;

public interface KTPromoteService {

    public KTPromoteUnit createPromoteUnit(Context context, int width, int height, String unitId);
    
    public void setTestMode(boolean testMode);
    
    public String serviceName();

    public void initWithConfiguration(Context context, KTPromoteService.Configuration config);

    public boolean isAvailable();
    
    /**
     * The position code decrements its loading counter in each callback, so exactly one of the two
     * should be called per load.
     */
    public void loadPromoteUnit(KTPromoteUnit info, KTPromoteService.Listener listener);

    public static interface Listener{
        void onLoadPromoterSuccess(KTPromoteUnit info);
        void onLoadPromoterFailed(KTPromoteUnit info);
    }
    
    public static class Configuration {
        public String AppSecret;
        public String appKey;
        public String apiUrl;
        public Map<String, Object> extras;
    }
}
