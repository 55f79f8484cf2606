/*
 * A single process-wide instance preloads two short effects into a SoundPool and plays them at the
 * device's current music-stream volume. initialize must run before getInstance, which otherwise
 * only logs an error and returns null. The enabled flag is read from a private preferences file at
 * construction. It is then kept current by listening for changes to that one key, so a
 * setSoundEnabled call made anywhere reaches the live instance through the listener.
 */
package com.fennotor.android.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.fennotor.android.utils.Logger;

public class SoundManager implements SharedPreferences.OnSharedPreferenceChangeListener {

   private static final Logger logger = Logger.getInstance(SoundManager.class);

   /**
    * These are caller-side keys into soundPoolMap, not resource ids.
    */
   public static final int EFFECT_TICK = 1;

   public static final int TARGET_MET = 2;

   private final SoundPool soundPool;
   private final Context context;
   private final SparseIntArray soundPoolMap;
   private final AudioManager audioManager;
   private boolean soundEnabled;

   private static SoundManager instance;

   private SoundManager(Context ctx) {
      // At most 4 streams play at once, all on the music stream.
      soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
      soundPoolMap = new SparseIntArray();
      context = ctx;
      soundEnabled = true;

      // prepare volume control
      audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

      // register for changes in sound settings
      SharedPreferences prefs = getSharedPreferences(ctx);
      prefs.registerOnSharedPreferenceChangeListener(this);

      soundEnabled = isSoundEnabled(prefs);
   }

   public static synchronized SoundManager initialize(Context ctx) {
      // Synchronized so that concurrent first calls build only one instance; later calls ignore
      // their ctx.
      if (instance == null) {
         instance = new SoundManager(ctx);
         instance.loadSounds();
      }
      return instance;
   }

   private void loadSounds() {
      addSound(EFFECT_TICK, R.raw.effect_tick);
      addSound(TARGET_MET, R.raw.targetmet);
   }

   public static SoundManager getInstance() {
      if (instance == null) {
         logger.e("SoundManager is not initialized.");
      }
      return instance;
   }

   public void addSound(int index, int soundID) {
      // Maps the caller's index to the id that SoundPool.load returns, and playSound looks sounds
      // up by that index.
      soundPoolMap.put(index, soundPool.load(context, soundID, 1));
   }

   public void playSound(int index) {
      if (soundEnabled) {
         // Getting the user sound settings
         float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
         float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
         // Volume is the device level as a fraction, for example 7 of 15 gives about 0.47 on both
         // channels.
         float volume = actualVolume / maxVolume;
         // The sound plays at priority 1 with no loop and at normal rate.
         soundPool.play(soundPoolMap.get(index), volume, volume, 1, 0, 1f);
      }
   }

   private static SharedPreferences getSharedPreferences(Context ctx) {
      return ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
   }

   public static boolean isSoundEnabled(Context ctx) {
      return isSoundEnabled(getSharedPreferences(ctx));
   }

   public static boolean isSoundEnabled(SharedPreferences prefs) {
      // An unset key counts as enabled.
      return prefs.getBoolean("setting_sound_enabled", true);
   }

   public static void setSoundEnabled(Context ctx, boolean soundEnabled) {
      SharedPreferences settings = getSharedPreferences(ctx);
      SharedPreferences.Editor editor = settings.edit();
      editor.putBoolean("setting_sound_enabled", soundEnabled);
      editor.commit();
      logger.d("Sound is now " + (soundEnabled ? "enabled" : "disabled."));
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // Changes to other keys in the same file are ignored.
      if (key != null && "setting_sound_enabled".equals(key)) {
         soundEnabled = sharedPreferences.getBoolean("setting_sound_enabled", true);
      }
   }

}
