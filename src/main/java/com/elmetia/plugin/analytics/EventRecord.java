/*
 * Holds one analytics event: a key, a timestamp in seconds, a unique id and string key-value
 * pairs. The two-argument constructor stamps a new record and adds login_status. The no-argument
 * constructor plus parse rebuild a record from the JSON that toJson writes, using the same four
 * keys. valid becomes false when parsing throws, and toJson then returns null.
 */
package com.elmetia.plugin.analytics;

import android.text.TextUtils;

import com.elmetia.account2.LoginManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class EventRecord {
	
	private static long lastId;
	
	/**
	 * Returns the current millisecond time, or the last id plus one if the time is not larger.
	 * Example: two calls in millisecond 1000 give 1000 and 1001, and a clock set backwards still
	 * gives increasing ids.
	 */
	private static synchronized long nextUniqueId(){
		lastId = Math.max(System.currentTimeMillis(), lastId + 1);
		return lastId;
	}
	
	boolean valid = true;
	
	String recordKey;
	/** unix time stamp */
	long timestamp;
	String uniqueId;
	Hashtable<String,String> keyValues;
	
	EventRecord(){
	}
	
	EventRecord(String recordKey, Map<String,Object> keyValues){
		this.recordKey = recordKey;
		// The timestamp is in seconds and the id in milliseconds, kept increasing so two records
		// made in the same millisecond get distinct ids.
		this.timestamp = System.currentTimeMillis()/1000;
		this.uniqueId = String.valueOf(nextUniqueId());
		
		this.keyValues = new Hashtable<String, String>();
		// login_status is added first, so a caller key with the same name replaces it. Null values
		// are skipped because Hashtable rejects null.
		this.keyValues.put("login_status",(LoginManager.isLoggedIn()?"1":"0"));
		if (keyValues != null){
			for (String key : keyValues.keySet()){
				Object value = keyValues.get(key);
				if (value != null){
					this.keyValues.put(key, value.toString());
				}
			}
		}
	}
	
	void parse(String data){
		
		// Null or empty data returns without changing any field, so valid stays true.
		if (TextUtils.isEmpty(data)){
			return;
		}
		
		try {
			JSONObject jobj = new JSONObject(data);
			recordKey = jobj.optString("record_key");
			timestamp = jobj.optLong("timestamp");
			uniqueId = jobj.optString("uniq");
			
			jobj = jobj.optJSONObject("kv");
			if (jobj != null){
				keyValues = new Hashtable<String, String>();
				Iterator<String> iter = jobj.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = jobj.optString(key);
					keyValues.put(key,value);
				}
			}
		} catch (Exception e) {
			// Fields parsed before the exception keep their values, but loadCachedEvents drops the
			// record because of this flag.
			valid = false;
		}
	}
	
	JSONObject toJson(){
		try{
			
			if (!valid){
				return null;
			}
			
			JSONObject jobj = new JSONObject();
			jobj.put("record_key", recordKey);
			jobj.put("timestamp", timestamp);
			jobj.put("uniq", uniqueId);
			if (keyValues != null){
				JSONObject jobjKV = new JSONObject();
				Enumeration keys = keyValues.keys();
				while (keys.hasMoreElements()){
					String key = (String) keys.nextElement();
					String value = keyValues.get(key);
					jobjKV.put(key, value);
				}
				jobj.put("kv", jobjKV);
			}
			
			return jobj;
		}catch (Exception e) {
			return null;
		}
	}
}
