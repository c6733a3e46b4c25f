/*
 * Manages one ad placement: it holds the placement's server-sent configuration, loads promotional
 * units for it through a service, caches them, and splices them into content lists. Single loads
 * go through loadUnit. It serves the first cached unit, clones data from another position, or asks
 * the service, and always reports on the main thread. List loads work out insertion slots for a
 * page from the list strategy, top up from the cache, and then load the remaining units one after
 * another, each callback starting the next. They finish with a PageLoadInfo that insertUnitsToList
 * uses to place the units. A static counter shared by every position limits how many units load at
 * once.
 */
package com.elmetia.promotion;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(5)
public class KTPromotePosition {

    /**
     * Upper bound on units loading at the same time across all positions, compared against the
     * static loadingCount in availableLoadSlots.
     */
    public final static int MAX_ENABLED_INLOADING_UNITS = 10;
    public final static boolean VERBOSE = true;
    public static final String POSITION_TOPIC_LIST = "ad_topic_list";
    public static final String POSITION_TOPIC_SIMPLE_LIST = "ad_topic_simple_list";
    public static final String POSITION_TOPIC_REPLY = "ad_reply_list";
    public static final String POSITION_VIDEO_PAUSE = "ad_video_pause_pop";
    public static final String POSITION_VIDEO_BACK = "ad_video_back_pop";
    public static final String POSITION_CLOSE_WINDOW = "ad_close_window_pop";
    public static final String POSITION_COLLECTION_LIST = "ad_collection_list";
    public static final String POSITION_COLLECTION_DETAIL = "ad_collection_detail";
    public static final String POSITION_PROFILE = "ad_view_profile_banner";
    public static final String POSITION_INBOX = "ad_inbox_list";
    public static final String POSITION_CLAIMED = "ad_claimed_pop";
    public static final String POSITION_IMAGE_SLIDE_LIST = "ad_image_slide_list"; 
    public static final String POSITION_PAGEVIEW = "ad_page_view_pop";
    
    // a config define strategy/rule of loading ad unit
    public static class Configuration{
        /**
         * One ad network entry of a position. It is valid only when a non-empty unit id was read
         * from its params.
         */
        public static class Service extends KTPromoteConfigurable{

            String unitId;
            
            @Override
            protected void onParamsLoaded() {
                // Runs the superclass handling first, then reads android_unit_id, passing null as
                // the default.
                super.onParamsLoaded();
                unitId = param("android_unit_id", null);
            }

            @Override
            public boolean isValid() {
                return !TextUtils.isEmpty(unitId);
            }
        }
        public static final int DISPLAYPOLICY_TIMES_LIMITED = 1;
        public static final int DISPLAYPOLICY_INTERVAL_DECAY = 2;

        
        /**
         * Only 1 to 3 pass isValid. The value is also handed to the manager in checkDisplayable.
         */
        public int type;
        public String positionId;
        public String layoutCode;
        /**
         * Keyed by each service's code, which is the name looked up by getUnitIdByServiceName and
         * isServiceEnabled.
         */
        public Map<String, Service> services;
        public Map<String, KTPromoteStrategy> strategies;
        
        public int displayPolicy;

        public boolean isEnabled;

        /**
         * Both maps are synchronized Hashtables, so neither keys nor values may be null.
         */
        public Configuration(){

            this.services = Collections.synchronizedMap(new Hashtable<String, Configuration.Service>());
            this.strategies = Collections.synchronizedMap(new Hashtable<String, KTPromoteStrategy>());
        }

        public void verifyParams() {
        }

        /**
         * Reads the fields from the position JSON, using opt getters so absent keys give 0 or an
         * empty string. A switch value above 0 enables the position. A null object leaves every
         * field unchanged.
         */
        public void fromJSON(JSONObject json){

            if(json == null){
                return;
            }

            KTLog.d("PromotionConfigration", "     ");
            
            KTLog.d("PromotionConfigration", "name = " + json.optString("name"));
            
            this.type = json.optInt("type");
            KTLog.d("PromotionConfigration", "type = " + this.type);
            
            this.positionId = json.optString("code");
            KTLog.d("PromotionConfigration", "code = " + this.positionId);
            
            this.isEnabled = json.optInt("switch") > 0; // 服务端下发的状态值。
            KTLog.d("PromotionConfigration", "switch = " + this.isEnabled);

            this.layoutCode = json.optString("layout");
            KTLog.d("PromotionConfigration", "layout = " + this.layoutCode);

           // load config for this position
            this.strategies.clear();
            // Entries that the manager cannot build come back null and are skipped. A later
            // strategy with the same code replaces an earlier one.
            JSONArray strategyList = json.optJSONArray("strategies");
            if(strategyList != null){
                int i = 0;
                for(int cnt = strategyList.length(); i < cnt; i++){
                    KTPromoteStrategy strategy = KTPromoteManager.createStrategy(strategyList.optJSONObject(i));
                    if(strategy != null){
                        strategies.put(strategy.code, strategy);
                    }
                }
            }

            // Each ad_network entry becomes a Service keyed by its code, so duplicate codes keep
            // the last entry.
            JSONArray serviceList = json.optJSONArray("ad_network");
            if(serviceList != null){
                int i = 0;
                for(int cnt = serviceList.length(); i < cnt; i++){
                    Service service = new Service();
                    service.fromJSON(serviceList.optJSONObject(i));
                    services.put(service.code, service);
                }
            }
        }

        /**
         * A position is usable only if it is switched on, has both a code and a layout, has a type
         * from 1 to 3, has at least one service with a unit id, and uses a layout from the
         * manager's supported list. The first failing check returns false.
         */
        public boolean isValid(){

            if(!this.isEnabled){
                return false;
            }

            if(TextUtils.isEmpty(this.positionId) || TextUtils.isEmpty(this.layoutCode)){
                return false;
            }
            if(!(this.type >= 1 && this.type <= 3)){
                return false;
            }
            if(services == null || services.isEmpty()){
                return false;
            }else {
                boolean hasValidService = false;
                for(Service service : services.values()){
                    if(service.isValid()){
                        hasValidService = true;
                        break;
                    }
                }
                if(!hasValidService){
                    return false;
                }
            }
            boolean hasChecked = false;
            for(String check : KTPromoteManager.SUPPORTED_LAYOUTS){
                if(check.equals(this.layoutCode)){
                    hasChecked = true;
                    break;
                }
            }
            if(!hasChecked){
                return false;
            }
            return true;
        }
    }
    
    public static class LoadOptions{
        public boolean isCacheEnabled;
        /**
         * 延迟加载。
         */
        public boolean isLazyLoad;
        // 在加载前是否继续使用其他广告位的Units。
        public boolean reuseUnitFromOtherPositions;
        /**
         * Defaults are cache on, lazy load off and no cross-position reuse.
         */
        public LoadOptions(){
            this.isCacheEnabled = true;
            this.isLazyLoad = false;
            this.reuseUnitFromOtherPositions = false;
        };
    }

    public Configuration configuration;
    public LoadOptions loadOptions = new LoadOptions();
    // number of units currently loading, shared by all positions
    private static int loadingCount;
    
    /**
     * Per-position cache of loaded units, filled by successful loads and by clones. Its first
     * element is what loadUnitInternal and onDeactivated treat as the unit to keep.
     */
    List<KTPromoteUnit> cachedUnits = Collections.synchronizedList(new ArrayList<KTPromoteUnit>());

    public static interface LoadListener{
        void onLoadFinish(KTPromoteUnit info, boolean success);
    }
    
    public static interface BatchLoadListener{
        void onBatchLoadFinish(PageLoadInfo info);
    }
    
    /**
     * Result of one page request. It carries the slots computed by buildPageLoadInfo, the units
     * obtained for them, and the size used for newly created units.
     */
    public static class PageLoadInfo{
        int pageCursor;
        int pageSize;
        public ArrayList<KTPromoteUnit> successUnits = new ArrayList<KTPromoteUnit>();
        /**
         * Slot indexes relative to the page, already counting the units inserted before them
         * within the page. It stays null when no slot falls inside the page.
         */
        public ArrayList<Integer> insertionPos;
        /**
         * Number of list sections that lie before this page, subtracted so the slots start from
         * the page's first item.
         */
        int insertionOffset;
        int fixedUnitCount;
        int width;
        int height;
        
        public boolean hasData(){
            return !successUnits.isEmpty();
        }
        
        /**
         * Repeats loaded units until every slot has one, but only when units exist and a fixed
         * count was requested. Example: with 5 slots and units [A,B], the gap of 3 exceeds 2, so
         * the list doubles to [A,B,A,B]. The gap of 1 then appends A, giving [A,B,A,B,A].
         */
        public void autoFill(){
            if(hasData() && fixedUnitCount > 0){
                int expectCount = insertionPos.size();
                while (successUnits.size() < expectCount) {
                    int gapCount = expectCount - successUnits.size();
                    if(gapCount > successUnits.size()){
                        successUnits.addAll(successUnits);
                    }else{
                        for (int i = 0; i < gapCount; i++) {
                            successUnits.add(successUnits.get(i));
                        }
                    }
                }
                
            }
        }
        
    }

    public void applyConfiguration(Context context, Configuration config){

        this.configuration = config;
    }
    
    /**
     * Returns the cache list itself, so changes made by callers alter this position's cache.
     */
    public List<KTPromoteUnit> availableUnits(){
        return cachedUnits;
    }
    
    /**
     * Looks up the service registered under a fixed name. Every unit this class creates comes from
     * it.
     */
    private KTPromoteService defaultService(){
        return KTPromoteManager.serviceByName("AdMobNative");
    }
    
    /**
     * Scans the configured services for an exact key match and returns that entry's unit id. It
     * returns null when no key matches.
     */
    public String getUnitIdByServiceName(String serviceName){
       
        String unitId = null;
        if(this.configuration.services != null){
            for (Map.Entry<String, Configuration.Service> entry : this.configuration.services.entrySet()) {
               if(serviceName.equals(entry.getKey())){
                   return entry.getValue().unitId;
               }
            }
        }
        return unitId;
    }
    
    /**
     * True only if the configuration switch is on and the manager reports at least one of this
     * position's service keys as enabled.
     */
    public boolean isEnabled(){
        boolean isEnabled = false;
        if(this.configuration.services != null){
            for (Map.Entry<String, Configuration.Service> entry : this.configuration.services.entrySet()) {
                if(KTPromoteManager.isServiceEnabled(entry.getKey())){
                    isEnabled = true;
                    break;
                }
            }
        }
        return this.configuration.isEnabled && isEnabled;
    }

    /**
     * Clamped at 0, so a count above the limit never yields a negative number of slots.
     */
    private int availableLoadSlots(){
        return Math.max(MAX_ENABLED_INLOADING_UNITS - loadingCount, 0);
    }
    
    /**
     * Builds a unit from the default service using the unit id configured for that service's name.
     * It stamps the id, service and owning position that the load callbacks later read through
     * getPosition. It returns null when the service is not registered.
     */
    private KTPromoteUnit createUnit(Context context, int width, int height){
        
        KTPromoteService service = defaultService();
        if(service == null){
            return null;
        }
        String unitId = getUnitIdByServiceName(service.serviceName());
        KTPromoteUnit unit = service.createPromoteUnit(context, width, height, unitId);
        unit.setUnitId(unitId);
        unit.setService(service);
        unit.setPosition(this);
        return unit;
    }

    public static interface UnitUIProvider{
        Class unitClass();
        Object unitUIItem(KTPromoteUnit unit);
    }
    
    /**
     * Uses the layout's height. Without a layout, the listener gets a failure with a null unit.
     */
    public void loadUnit(Context context, int width, final LoadListener listener){
        
        KTPromoteLayout layout = layout();
        if(layout != null){
            loadUnitInternal(context, width, layout.height, listener);
        }else{
            notifyLoadListener(null, false, listener);
        }
    }
    
    
    /**
     * Checks run in a fixed order: global slots, then this position's cache, then cloning from
     * another position. Only when none of these settles the request is the service asked to load.
     */
    private void loadUnitInternal(final Context context, final int width, final int height, final LoadListener listener){
        
        if (availableLoadSlots() == 0) {
            notifyLoadListener(null, false, listener);
            return;
        }
        
        // The first cached unit is handed out again without a new load, so repeated calls return
        // the same unit.
        if(loadOptions.isCacheEnabled && this.cachedUnits != null && !this.cachedUnits.isEmpty()){
            notifyLoadListener(this.cachedUnits.get(0), true, listener);
            return;
        }
        
        final KTPromoteUnit unit = createUnit(context, width, height);
        if(unit == null){
            return;
        }
        
        // When cloning succeeds, the unit is ready without a network load, so the loading counter
        // is left untouched.
        if(loadOptions.reuseUnitFromOtherPositions && KTPromoteManager.cloneDataForUnit(unit)){
            if(loadOptions.isCacheEnabled && !this.cachedUnits.contains(unit)){
                this.cachedUnits.add(unit);
            }
            notifyLoadListener(unit, true, listener);
            return;
        }
        
        // Incremented under the class lock just before a real load. Each callback below decrements
        // it once, keeping the count balanced.
        synchronized (KTPromotePosition.class) { loadingCount++; }
        KTLog.d("Promotion", "[PROMOTE]load unit. service=" + unit.serviceName() + ",position=" + this.configuration.positionId
                + ",unit=" + unit.getUnitId());
        unit.getService().loadPromoteUnit(unit, new KTPromoteService.Listener(){
            
            @Override
            public void onLoadPromoterSuccess(final KTPromoteUnit info) {
                KTLog.d("Promotion", "[PROMOTE]load unit success. service=" + info.serviceName() + ",position=" + info.getPosition().configuration.positionId
                        + ",unit=" + getUnitIdByServiceName(info.serviceName()));
                // Only successful units enter the cache, and only when caching is on.
                if(loadOptions.isCacheEnabled){
                    cachedUnits.add(info);
                }
                synchronized (KTPromotePosition.class) { loadingCount--; }
                notifyLoadListener(info, true, listener);

            }

            @Override
            public void onLoadPromoterFailed(final KTPromoteUnit info) {
               
                KTLog.d("Promotion", "[PROMOTE]load unit failed. service=" + info.serviceName() + ",position=" + info.getPosition().configuration.positionId
                        + ",unit=" + getUnitIdByServiceName(info.serviceName()));
                // The listener sees the failed unit before it is destroyed, so it must not keep
                // it.
                synchronized (KTPromotePosition.class) { loadingCount--; }
                notifyLoadListener(info, false, listener);
                info.destroy();
            }
            
        });
    }
    
    /**
     * Listeners always run on the main thread. Off that thread, the unit, listener and success
     * flag travel in a Message, with arg1 set to 1 or 0, to a Handler bound to the main looper.
     */
    private void notifyLoadListener(final KTPromoteUnit info, final boolean success, final LoadListener listener){
        if(listener == null){
            return;
        }
        if(Looper.myLooper() == Looper.getMainLooper()){
            listener.onLoadFinish(info, success);
        }else{
            // call listener in main thread since request sent in main thread.
            Message message = new Message();
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("unit", info);
            map.put("listener", listener);
            message.obj = map;
            message.arg1 = success ? 1 : 0;
            new Handler(Looper.getMainLooper(), new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                    final KTPromoteUnit info = (KTPromoteUnit) map.get("unit");
                    final LoadListener listener = (LoadListener) map.get("listener");
                    listener.onLoadFinish(info, msg.arg1 > 0);
                    return false;
                }
            }).sendMessage(message);
        }
    }
    
    /**
     * 加载列表广告
     */
    public void loadUnits(final Context context, int pageCursor, int pageSize, final int width, final int height, final int fixedUnitCount, final BatchLoadListener listener){
        // A disabled position reports a null PageLoadInfo. If the position has no list strategy,
        // buildPageLoadInfo returns null and no listener is called.
        if(!isEnabled()){
            notifyBatchListener(null, listener);
            return;
        }
        // The display strategies are consulted only for the first page, when pageCursor is 0. If
        // they refuse, the info is reported without loading anything.
        final PageLoadInfo info = buildPageLoadInfo(pageCursor, pageSize);
        if(info == null){
            return;
        }
        info.fixedUnitCount = fixedUnitCount;
        info.width = width;
        info.height = height;
        // check displaying state
        if(pageCursor == 0 && !checkDisplayable()){
            notifyBatchListener(info, listener);
            return;
        }
        // real load
        if(info.insertionPos != null){
            // Cached units fill the first slots before anything new is loaded.
            if(!this.cachedUnits.isEmpty()){
                // append available units
                info.successUnits.addAll(cachedUnits);
            }
            // Example: 3 slots with 1 cached unit leaves 2 to load. A fixedUnitCount of 1 lowers
            // that to 1, and a count of 0 or less means no load.
            int expectCount = info.insertionPos.size() - info.successUnits.size();
            if(fixedUnitCount > 0){
                expectCount = Math.min(expectCount, fixedUnitCount);
            }
            if(expectCount <= 0){
                notifyBatchListener(info, listener);
                return;
            }
            // Once the global limit is reached, the page is reported with only what the cache
            // supplied.
            int slotForLoad = availableLoadSlots();
            if(slotForLoad == 0){
                notifyBatchListener(info, listener);
                return;
            }
            // The count is further limited by free global slots, so some slots may stay empty
            // until autoFill repeats units.
            loadBatchUnits(context, Math.min(expectCount, slotForLoad), info, listener);
        }else{
            notifyBatchListener(info, listener);
        }
    }

    /**
     * 加载列表广告
     */
    public void loadUnits(final Context context, int pageCursor, int pageSize, final int width, final BatchLoadListener listener){
        
        // Uses the layout height and a fixed count of 1. If there is no layout, nothing is
        // reported.
        KTPromoteLayout layout = layout();
        if(layout != null){
            loadUnits(context, pageCursor, pageSize, width, layout.height, 1, listener);
        }
    }
    
    /**
     * Repeats units to fill the slots before reporting, then posts to the main looper when called
     * from another thread, the same way notifyLoadListener does.
     */
    private void notifyBatchListener(final PageLoadInfo info, final BatchLoadListener listener){
        if(info != null){
            info.autoFill();
        }
        if(listener == null){
            return;
        }
        if(Looper.myLooper() == Looper.getMainLooper()){
            listener.onBatchLoadFinish(info);
        }else{
            // call listener in main thread since request sent in main thread.
            Message message = new Message();
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("info", info);
            map.put("listener", listener);
            message.obj = map;
            new Handler(Looper.getMainLooper(), new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                    final PageLoadInfo info = (PageLoadInfo) map.get("info");
                    final BatchLoadListener listener = (BatchLoadListener) map.get("listener");
                    listener.onBatchLoadFinish(info);
                    return false;
                }
            }).sendMessage(message);
        }
        
    }

    /**
     * Walks the list section by section. availablePos counts content items only, while contentPos
     * also counts the inserted units. Example: start 3, base interval 5, increment 1, max 7,
     * cursor 0, size 20. The slots go 2, then 8 (2+5+1), then 15 (8+6+1). The next step reaches
     * 20, which ends the page. The next page, starting at cursor 20, gets offset 3 and a first
     * slot of 23-20-3=0.
     */
    private PageLoadInfo buildPageLoadInfo(int pageCursor, int pageSize){
        
        KTPromoteStrategy.List strategy = (KTPromoteStrategy.List) strategyForType(KTPromoteStrategy.List.class);
        if(strategy == null){
            return null;
        }
        PageLoadInfo info = new PageLoadInfo();
        info.pageCursor = pageCursor;
        info.pageSize = pageSize;
        
        int endPos = pageCursor + pageSize;
        int sectionCount = 0;
        int availablePos = strategy.start - 1;
        availablePos = availablePos < 0 ? 0 : availablePos;
        int contentPos = strategy.start - 1;
        contentPos = contentPos < 0 ? 0 : contentPos;
        while (availablePos < endPos) {
            if(availablePos >= pageCursor){
                if(info.insertionPos == null){
                    info.insertionPos = new ArrayList<Integer>();
                    info.insertionOffset = sectionCount;
                }
                // Slots are recorded only once the walk reaches the requested page. The first slot
                // in the page fixes the offset.
                info.insertionPos.add(contentPos - pageCursor - info.insertionOffset);
            }
            // Each section grows by the increment until it hits maxInterval.
            int sectionStart = Math.min(strategy.baseInterval + sectionCount * strategy.intervalIncrement, strategy.maxInterval);
            contentPos += sectionStart;
            availablePos += sectionStart;
            contentPos++; // position for unit;
            sectionCount++;
        }
        
        return info;
    }

    /**
     * Loads count units one at a time. Each success or failure calls this method again with count
     * minus 1, and the page is reported when count reaches 0 or no unit can be made.
     */
    private void loadBatchUnits(final Context context, final int count, final PageLoadInfo info, final BatchLoadListener listener){
        if(count <= 0){
            notifyBatchListener(info, listener);
            return;
        }
        KTPromoteUnit unit = null;
        // Maps the remaining count to a slot. Example: with 3 slots and count 1, the index is 2,
        // and an existing unit at that index is loaded again instead of creating a new one.
        int index = info.insertionPos.size() - count;
        if(index < info.successUnits.size()){
            unit = info.successUnits.get(index);
        }else{
            unit = createUnit(context, info.width, info.height);
        }
        if(unit == null){
            notifyBatchListener(info, listener);
            return;
        }
        KTLog.d("Promotion", "[PROMOTE]batch load unit. service=" + unit.serviceName() + ",position=" + this.configuration.positionId
                + ",unit=" + unit.getUnitId());
        // Incremented before the clone check. onBatchUnitLoaded decrements it on both the clone
        // path and the network path.
        synchronized (KTPromotePosition.class) { loadingCount++; }
        
        if(loadOptions.reuseUnitFromOtherPositions && KTPromoteManager.cloneDataForUnit(unit)){
            onBatchUnitLoaded(context, unit, info, count, listener);
            return;
        }
        
        unit.getService().loadPromoteUnit(unit, new KTPromoteService.Listener(){
            
            @Override
            public void onLoadPromoterSuccess(final KTPromoteUnit promoter) {
                onBatchUnitLoaded(context, promoter, info, count, listener);
            }

            @Override
            public void onLoadPromoterFailed(final KTPromoteUnit promoter) {
                KTLog.d("Promotion", "[PROMOTE]load unit failed. service=" + promoter.serviceName() + ",position=" + promoter.getPosition().configuration.positionId
                        + ",unit=" + getUnitIdByServiceName(promoter.serviceName()));
                synchronized (KTPromotePosition.class) { loadingCount--; }
                promoter.destroy();
                // A failed unit is destroyed and skipped, and the loop moves on to the next one.
                loadBatchUnits(context, count - 1, info, listener);
            }
            
        });

    }
    
    /**
     * Records the unit in the page and, when caching is on, in the cache, then continues with the
     * next count.
     */
    private void onBatchUnitLoaded(final Context context, final KTPromoteUnit promoter, final PageLoadInfo info, final int count, final BatchLoadListener listener){
        
        KTLog.d("Promotion", "[PROMOTE]load unit success. service=" + promoter.serviceName() + ",position=" + promoter.getPosition().configuration.positionId
                + ",unit=" + getUnitIdByServiceName(promoter.serviceName()));
        synchronized (KTPromotePosition.class) { loadingCount--; }
        if(loadOptions.isCacheEnabled){
            this.cachedUnits.add(promoter);
        }
        info.successUnits.add(promoter);
        loadBatchUnits(context, count - 1, info, listener);
    }
    
    /**
     * Holds the list's lock so that destroying and clearing happen as one step.
     */
    public void clearCache(Context context){
        
        KTLog.d("Promotion", "[PROMOTE]clear all cache");
        synchronized (cachedUnits) {
            for(KTPromoteUnit unit : cachedUnits){
                unit.destroy();
            }
            cachedUnits.clear();
        }
    }

    /**
     * Allows 30 enabled units across the manager. Example: 34 enabled gives -4, so up to 4 of the
     * oldest cached units at the front are destroyed, stopping early if the cache empties.
     */
    public void checkClearCache(){
        int canCacheCount = 30 - KTPromoteManager.countEnabledUnits();
        int clearedCount = 0;
        if(canCacheCount < 0){
            for (int cnt = - canCacheCount; clearedCount < cnt && !cachedUnits.isEmpty(); clearedCount++) {
                KTPromoteUnit unit = cachedUnits.remove(0);
                unit.destroy();
            }
            KTLog.v("Promotion", "[PROMOTE]clear cache. cleared = " + clearedCount);
        }
    }
    
    /**
     * Forwards to every cached unit. resume below does the reverse.
     */
    public void pause(){

        KTLog.d("Promotion", "[PROMOTE]pause");
        for(KTPromoteUnit unit : cachedUnits){
            unit.pause();
        }
    }
    
    public void resume(){

        KTLog.d("Promotion", "[PROMOTE]resume");
        for(KTPromoteUnit unit : cachedUnits){
            unit.resume();
        }
    }
    

    /**
     * Returns true for every context and position.
     */
    public boolean isShowInterstitialAd(Context context, String adPos){
        return true;
    }
    
    /**
     * Filter adUnits between normal contents list.
     * 
     */
    public void insertUnitsToList(List list, PageLoadInfo loadInfo, UnitUIProvider UIProvider){
        
        // Nothing is inserted when the page has no units.
        if(loadInfo.successUnits.isEmpty()){
            return;
        }
        // When the position has been switched off, items of the unit UI class are removed from the
        // list instead, matched by exact class.
        if(!isEnabled()){
            // remove ad units cell.
            ArrayList filterList = new ArrayList();
            Class unitClass = UIProvider.unitClass();
            for (Object item : list) {
                Class itemClass = item.getClass();
                if(itemClass == unitClass){
                    filterList.add(item);
                }
            }
            list.removeAll(filterList);
            return;
        }
        Class unitClass = UIProvider.unitClass();
        
        // Counts the non-unit items and stops at the first one past pageCursor, so index points to
        // where the page's content begins. If no item gets there, index ends at the list size.
        int contentCount = 0;
        int listSize = list.size();
        int index;
        for(index = 0; index < listSize; index++) {
            Object item = list.get(index);
            Class itemItem = item.getClass(); 
            if(! itemItem.isAssignableFrom(unitClass)){
                contentCount++;
            }
            if(contentCount > loadInfo.pageCursor){
                break;
            }
        }
        
        
        // Slots already count earlier insertions within the page, so adding in order keeps later
        // positions correct. Insertion stops at the first slot beyond the list end.
        int adsCount = loadInfo.insertionPos.size();
        for(int i = 0; i < adsCount && i < loadInfo.successUnits.size(); i++){
            int insertionPos = index + loadInfo.insertionPos.get(i);
            if(insertionPos > list.size()){
                break;
            }
                list.add(insertionPos, UIProvider.unitUIItem(loadInfo.successUnits.get(i)));
        }
        
    }
    
    /**
     * Resolves the configured layout code through the manager and may return null.
     */
    public KTPromoteLayout layout(){
        return KTPromoteManager.findLayout(this.configuration.layoutCode);
    }
    
    /**
     * Every strategy must allow display, and then the manager decides for the position type.
     */
    public boolean checkDisplayable(){
        
        if(this.configuration.strategies != null){
            for(KTPromoteStrategy strategy  : this.configuration.strategies.values()){
                if(! strategy.checkDisplayable(this)){
                    return false;
                }
            }
        }
        return KTPromoteManager.checkDisplayableForType(this.configuration.type);
    }
    
    /**
     * Tells each strategy that the position was shown, then lets the manager notify its own
     * strategies.
     */
    public void onShow(){

        if(this.configuration.strategies != null){
            for(KTPromoteStrategy strategy  : this.configuration.strategies.values()){
                strategy.onDisplayed(this);
            }
        }

        KTPromoteManager.notifyStrategies(this);
    }
    
    /**
     * Returns the first strategy whose class is typeClass or a supertype of it. With several
     * matches, the Hashtable's iteration order decides which one.
     */
    public KTPromoteStrategy strategyForType(Class typeClass){
        for(KTPromoteStrategy st : this.configuration.strategies.values()){
            if(st.getClass().isAssignableFrom(typeClass)){
                return st;
            }
        }
        return null;
    }
    
    /**
     * Succeeds with the first cached unit that accepts the target and copies its data into it.
     */
    public boolean cloneDataTo(KTPromoteUnit unit){
        
        if(cachedUnits != null){
            for (KTPromoteUnit cached : cachedUnits) {
                if(cached.isCanReuseByUnit(unit) && cached.cloneDataTo(unit)){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Checks whether cache is available in current cache policy.
     * 
     * @return true if any cached existed; or new cache are built.
     */
    public boolean checkCache(Context context, int width){
        
        // A non-empty cache counts as available without any loading.
        if(cachedUnits != null && !cachedUnits.isEmpty()){
            return true;
        }
        
        KTPromoteLayout layout = layout();
        if(layout == null){
            return false;
        }
        KTPromoteUnit unit = createUnit(context, width, layout.height);
        if(unit == null){
            return false;
        }
        
        // Builds a cache entry only by cloning from other positions and never starts a network
        // load.
        if(loadOptions.reuseUnitFromOtherPositions && KTPromoteManager.cloneDataForUnit(unit)){
            if(loadOptions.isCacheEnabled && !this.cachedUnits.contains(unit)){
                this.cachedUnits.add(unit);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Drops the cached references without destroying the units.
     */
    void clearUnits(){
        cachedUnits.clear();
    }
    
    /**
     * Notifies every cached unit, keeps only the first one, and then trims further if the global
     * count is above 30.
     */
    public void onDeactivated(){
        for(KTPromoteUnit unit : cachedUnits){
            unit.onDeactivated();
        }
        if(!cachedUnits.isEmpty()){
            KTPromoteUnit first = cachedUnits.get(0);
            cachedUnits.clear();
            cachedUnits.add(first);
        }
        checkClearCache();
    }

    /**
     * Prefixes the message with the position code.
     */
    public void log(String message){
        KTLog.d("Ads-ElmeTia", "[" + this.configuration.positionId + "]" + message);
    }
}
