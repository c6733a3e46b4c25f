/*
 * Plays two short sound effects through one shared SoundPool. init must run first: it creates the
 * pool, reads the stored on/off setting and starts loading the samples. The load-complete callback
 * then sets the loaded flags that play checks. Each sound is gated by the feature flags, by the
 * persisted sound setting and by the unpersisted effects setting.
 */
package com.elmetia.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.PrefStore;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.SdkCore;
import com.elmetia.sdk.R;

/**
 * 声音管理器.*/
public class SoundManager {

    private static SoundPool soundPool = null;

    public static void init(Context context) {
        if (soundPool == null) {
            // At most two streams play at once, on the music stream.
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 5);
        }
        
        loadSettings(context);
        loadSounds(context);
    }

    /**
     * 加载声音*/
    private static void loadSounds(Context context) {
        // Also reached from setSoundEnabled, so switching sound on after init still loads the
        // samples. The loaded flags keep an already loaded sample from loading twice.
        if (!soundEnabled) {
            return;
        }

        if (!FeatureFlags.communityEnabled && !FeatureFlags.chatEnabled) {
            return;
        }

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Compares against the ids stored below to tell which sample finished loading.
                if (cameraSoundId == sampleId) {
                    cameraLoaded = true;
                }

                if (newMessageSoundId == sampleId) {
                    newMessageLoaded = true;
                }
            }
        });

        try {
            if (!cameraLoaded && (FeatureFlags.communityEnabled || FeatureFlags.chatEnabled))
                cameraSoundId = soundPool.load(context, R.raw.camera, 0);

            if (!newMessageLoaded && FeatureFlags.chatEnabled)
                newMessageSoundId = soundPool.load(context, R.raw.newmessage, 0);
        } catch (Exception e) {
            KTLog.e("KTSoundManager", "sound load failed", e);
        }
    }

    private static boolean soundEnabled = true;

    private static boolean effectsEnabled = true;

    private static boolean cameraLoaded = false;

    private static boolean newMessageLoaded = false;

    /**
     * Stays -1 until load returns an id, and play skips a sound whose id is still -1.
     */
    private static int cameraSoundId = -1;

    private static int newMessageSoundId = -1;

    public final static int SOUND_CAMERA       = 1;

    public final static int SOUND_NEW_MESSAGE  = 2;

    /**
     * 播放指定类型的音效
     *@param type 音效类型
     */
    public static void play(int type) {
        if (!soundEnabled) {
            return;
        }

        if (!effectsEnabled) {
            return;
        }

        switch (type) {
        // Any other type value is ignored.
        case SOUND_CAMERA:
            if (cameraSoundId != -1 && cameraLoaded && (FeatureFlags.communityEnabled || FeatureFlags.chatEnabled)) {
                // Plays once, with no loop, priority 0 and normal rate.
                soundPool.play(cameraSoundId, 2.0f, 2.0f, 0, 0, 1.0f);
            }
            break;
        case SOUND_NEW_MESSAGE:
            if (newMessageSoundId != -1 && newMessageLoaded && FeatureFlags.chatEnabled) {
                soundPool.play(newMessageSoundId, 2.0f, 2.0f, 0, 0, 1.0f);
            }
            break;
        }
    }
    
    private synchronized static void loadSettings(Context context) {
        SharedPreferences prefs = PrefStore.getPrefs(context);
        // Defaults to on when nothing has been stored.
        soundEnabled = prefs.getBoolean("kt_sound", true);
    }

    private synchronized static void saveSoundSetting(boolean enabled) {
        PrefStore.putBoolean(SdkCore.getAppContext(), "kt_sound", enabled);
    }

    /**
     * init must have run before this is called with true, since loadSounds then calls into the
     * pool.
     */
    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        loadSounds(SdkCore.getAppContext());
        saveSoundSetting(enabled);
    }

    public static void setEffectsEnabled(boolean enabled) {
        AudioManager audioManager = (AudioManager) SdkCore.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        // A muted system stream forces effects off whatever was asked. The value is not stored, so
        // it starts as on again in a new process.
        if (volume == 0) {
            enabled = false;
        }

        effectsEnabled = enabled;
    }

}
