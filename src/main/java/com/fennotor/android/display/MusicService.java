/*
 * Plays the songs of a MediaStore playlist inside a bound service that clients control through the
 * IMusicService binder. setUri queries the playlist row for its name and its members for file
 * paths, titles and artists, then fills the songs list. play(SongEntry) builds a fresh MediaPlayer
 * for each song from an opened file and broadcasts the song's title and artist. currentSong is the
 * index into songs shared by next, previous, the completion callback and the error callback. Most
 * state changes run in synchronized methods.
 */
package com.fennotor.android.display;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Playlists;

import com.fennotor.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class MusicService extends Service
    implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /**
   * One playlist member as read by setUri: path is the file that play opens, and uri is the member
   * URI that onError uses to reload the current song.
   */
  static class SongEntry {
    public Uri uri = null;
    public String path = null;
    public String title = null;
    public String artist = null;
  }

  /**
   * Sent when a song starts and when setUri loads a song into a stopped player; stop sends it with
   * no extras, so receivers get null title and artist.
   */
  public static final String MUSIC_SERVICE_NEW_SONG_ACTION = "MSERVICE_SONG_ACTION";
  public static final String MUSIC_SERVICE_TITLE_EXTRA = "MSERVICE_TITLE_EXTRA";
  public static final String MUSIC_SERVICE_ARTIST_EXTRA = "MSERVICE_ARTIST_EXTRA";
  /**
   * Sent only when setUri reads a name from the first playlist row.
   */
  public static final String MUSIC_SERVICE_NEW_PLAYLIST_ACTION = "MSERVICE_PLAYLIST_ACTION";
  public static final String MUSIC_SERVICE_PLAYLIST_EXTRA = "MSSERVICE_PLAYLIST_EXTRA";
  private static final Logger logger = Logger.getInstance("BMMusicService");

  /**
   * Forwards each client call to the service's own methods; the current-song getters read songs
   * and currentSong directly.
   */
  private final IMusicService.Stub binder = new IMusicService.Stub() {

    @Override
    public void pause() throws RemoteException {
      MusicService.this.pause();
    }

    @Override
    public void start() throws RemoteException {
      MusicService.this.start();
    }

    @Override
    public void stop() throws RemoteException {
      MusicService.this.stop();
    }

    @Override
    public void next() throws RemoteException {
      MusicService.this.next();
    }

    @Override
    public void previous() throws RemoteException {
      MusicService.this.previous();
    }

    @Override
    public boolean isPlaying() throws RemoteException {
      return MusicService.this.isPlaying();
    }

    @Override
    public String getPlaylist() throws RemoteException {
      return MusicService.this.getPlaylistUri();
    }

    @Override
    public void setPlaylist(String uri) throws RemoteException {
      // setUri declares URISyntaxException, but here the failure is only logged, so the client
      // call still returns normally.
      try {
        MusicService.this.setUri(uri);
      } catch (URISyntaxException uriSE) {
        logger.e(uriSE, "Failed to set the playlist URI.");
      }
    }

    @Override
    public String getCurrentTitle() throws RemoteException {
      // Returns null while paused or stopped, because isPlaying is false whenever there is no
      // player or it is paused.
      if (isPlaying()) {
        SongEntry song = songs.get(currentSong);
        if (song != null) {
          return song.title;
        }
      }
      return null;
    }

    @Override
    public String getCurrentArtist() throws RemoteException {
      if (isPlaying()) {
        SongEntry song = songs.get(currentSong);
        if (song != null) {
          return song.artist;
        }
      }
      return null;
    }

    @Override
    public String getCurrentPlayList() throws RemoteException {
      // Set only when the playlist query yields a first row; setUri(null) does not reset it, so it
      // keeps the last name after stop.
      return MusicService.this.playlistName;
    }
  };

  /**
   * Index into songs; next and previous wrap it, and setUri resets it to 0 when it falls outside a
   * newly loaded list.
   */
  int currentSong = 0;
  private String playlistUri = null;
  private String playlistName = null;
  private ArrayList<SongEntry> songs = new ArrayList<>();
  /**
   * Null when no song is loaded; each song gets a new player instead of reusing this one.
   */
  private MediaPlayer mp = null;

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (mp != null) {
      mp.stop();
    }

    mp = null;

  }

  /**
   * This is the object that receives interactions from clients.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  public String getPlaylistUri() {
    return playlistUri;
  }

  private synchronized void play(SongEntry song) {
    // The old player is stopped when it is playing and is always released before being replaced.
    if (mp != null) {
      if (mp.isPlaying()) {
        mp.stop();
      }
      mp.release();
      mp = null;
    }
    // Registering the completion listener makes the end of each song call next, so playback moves
    // on without a client call.
    mp = new MediaPlayer();
    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

    mp.setOnCompletionListener(this);

    FileInputStream in = null;
    // Open and prepare failures are logged and release the player without starting it; close
    // failures are logged only.
    try {
      // The file is opened as a stream and passed by descriptor; the finally block closes the
      // stream on both the success and failure paths.
      File f = new File(song.path);
      logger.d("Opening input stream for path " + song.path);

      in = new FileInputStream(f);
      mp.setDataSource(in.getFD());
      mp.prepare();
    } catch (Exception ex) {
      logger.e(ex, ex.getMessage());
      mp.release();
      mp = null;
      return;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ioe) {
          logger.w(ioe, "Failed to close the input stream.");
        }
      }
    }
    // Reached only after a successful prepare; title and artist in the broadcast may be null when
    // those columns held no value.
    mp.start();

    Intent intent = new Intent(MUSIC_SERVICE_NEW_SONG_ACTION);
    intent.putExtra(MUSIC_SERVICE_TITLE_EXTRA, song.title);
    intent.putExtra(MUSIC_SERVICE_ARTIST_EXTRA, song.artist);
    sendBroadcast(intent);
  }

  /**
   * Does nothing on an empty list; otherwise plays the entry at currentSong.
   */
  private synchronized void play() {
    if (songs.isEmpty() != true) {
      SongEntry song = songs.get(currentSong);
      play(song);
    }
  }

  private void start() {
    play();
  }

  /**
   * Releases the player before calling setUri(null), so setUri finds no player and only clears the
   * playlist and songs.
   */
  private synchronized void stop() {
    currentSong = 0;

    if (mp != null) {
      mp.stop();
      mp.release();
      mp = null;
    }

    try {
      setUri(null);
    } catch (URISyntaxException uriSE) {
      logger.e(uriSE, "Failed to set up the media player.");
    }

    Intent intent = new Intent(MUSIC_SERVICE_NEW_SONG_ACTION);
    sendBroadcast(intent);
  }

  /**
   * Toggles between paused and playing; with no player it does nothing, so it cannot restart
   * playback after stop.
   */
  private synchronized void pause() {
    if (mp != null) {
      if (mp.isPlaying()) {
        mp.pause();
      } else {
        mp.start();
      }
    }
  }

  /**
   * Acts only when a player exists, so it has no effect after stop. With three songs, index 2
   * becomes 3, equals the size, and wraps to 0.
   */
  private synchronized void next() {
    if (mp != null) {

      currentSong += 1;
      if (currentSong == songs.size()) {
        currentSong = 0;
      }
      play();
    }

  }

  /**
   * Within the first 3000 ms it steps back a song; later it replays the current one. At 2500 ms on
   * song 0 the index becomes -1 and wraps to the last song; at 5000 ms on song 2 it stays 2 and
   * restarts.
   */
  private synchronized void previous() {
    if (mp != null) {
      long msec = mp.getCurrentPosition();

      if (msec <= 3000) {
        currentSong -= 1;
      }

      if (currentSong < 0) {
        currentSong = songs.size() - 1;
      }
      play();
    }

  }

  private synchronized void setUri(String uri) throws URISyntaxException {
    playlistUri = uri;
    songs.clear();

    if (uri != null && uri.length() > 0) {
      Cursor playlistCursor = getContentResolver()
          .query(Uri.parse(uri), null, null, null, null);

      if (playlistCursor.moveToFirst()) {
        // The name comes from the first row's NAME column and is announced right away, before the
        // members are read.
        String name = playlistCursor.getString(playlistCursor.getColumnIndex(Playlists.NAME));
        playlistName = name;

        Intent intent = new Intent(MUSIC_SERVICE_NEW_PLAYLIST_ACTION);
        intent.putExtra(MUSIC_SERVICE_PLAYLIST_EXTRA, name);
        sendBroadcast(intent);

      }

      playlistCursor.close();

      logger.i("Inspecting members");

      Uri members = Uri.parse(uri);
      // Member rows are queried from the members subdirectory of the playlist URI.
      members = Uri.withAppendedPath(members, Playlists.Members.CONTENT_DIRECTORY);

      Cursor cur = null;
      try {
        cur = getContentResolver().query(members, null, null, null, null);
        if (cur != null) {
          int idCol = cur.getColumnIndex(Playlists.Members.AUDIO_ID);
          // DATA is looked up with getColumnIndexOrThrow because play needs the file path; the
          // other columns use the lenient lookup.
          int pathCol = cur.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);
          int titleCol = cur.getColumnIndex(Playlists.Members.TITLE);
          int artistCol = cur.getColumnIndex(Playlists.Members.ARTIST);
          logger.i("Found " + cur.getCount() + " rows!!");
          while (cur.moveToNext()) {
            logger.i("ID = " + cur.getLong(idCol));
            SongEntry entry = new SongEntry();
            // The member URI is the members URI with the AUDIO_ID appended; onError plays from it.
            entry.uri = ContentUris.withAppendedId(members, cur.getLong(idCol));
            entry.path = cur.getString(pathCol);
            entry.title = cur.getString(titleCol);
            entry.artist = cur.getString(artistCol);
            songs.add(entry);
          }
        }
      } finally {
        if (cur != null) {
          cur.close();
        }
      }

    }

    // If a song was playing, the new list restarts from its first song. Otherwise the index is
    // clamped, and when a player exists the current song is prepared but not started, so a later
    // pause call starts it.
    boolean playing = (mp != null && mp.isPlaying());

    if (playing) {
      currentSong = 0;
      mp.stop();
      mp.release();
      mp = null;
      play();
    } else {
      if (currentSong >= songs.size()) {
        currentSong = 0;
      }
      if (mp != null && !songs.isEmpty()) {
        // currentSong is reset above only when it is out of range for the new list.
        SongEntry song = songs.get(currentSong);
        mp.stop();
        mp.release();
        mp = null;
        mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mp.setOnCompletionListener(this);

        FileInputStream in = null;
        try {
          File f = new File(song.path);
          logger.d("Opening input stream for path " + song.path);

          in = new FileInputStream(f);
          mp.setDataSource(in.getFD());
          // The player is prepared here but never started, unlike play(SongEntry).
          mp.prepare();
        } catch (Exception ex) {
          logger.e(ex, ex.getMessage());
          mp.release();
          mp = null;
          return;
        } finally {
          if (in != null) {
            try {
              in.close();
            } catch (IOException ioe) {
              logger.w(ioe, "Failed to close the input stream.");
            }
          }
        }

        // Announces the loaded song even though it is not yet playing.
        Intent intent = new Intent(MUSIC_SERVICE_NEW_SONG_ACTION);
        intent.putExtra(MUSIC_SERVICE_TITLE_EXTRA, song.title);
        intent.putExtra(MUSIC_SERVICE_ARTIST_EXTRA, song.artist);
        sendBroadcast(intent);

      }

    }

  }

  private boolean isPlaying() {
    return (mp != null && mp.isPlaying());
  }

  @Override
  public void onCompletion(MediaPlayer player) {
    // Since next wraps from the last song to the first, the playlist repeats until stop.
    next();
  }

  @Override
  public boolean onError(MediaPlayer player, int what, int extra) {
    logger.w("Error in Media Player: " + what);
    if (player != null) {
      try {
        player.reset();
        player.setDataSource(songs.get(currentSong).uri.toString());
        player.prepare();
        player.start();
      } catch (Exception ex) {
        logger.i(ex, ex.getMessage());
      }
    }
    return true;
  }

}
