/*
 * Lists the device's audio playlists on external storage and returns the one the user taps.
 * onCreate queries the playlist table, runs a second query per playlist to count its members, and
 * keeps only playlists with at least one member. The kept entries back an ArrayAdapter, so list
 * positions match the playlists list. A tap sends back an ACTION_SELECT_PLAYLIST intent with the
 * playlist's content URI as its data and RESULT_OK, then closes the activity.
 */
package com.fennotor.android.display.workout;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fennotor.android.display.FennotorListActivity;
import com.fennotor.android.display.R;
import com.fennotor.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class PlaylistActivity extends FennotorListActivity {
    /**
     * Action of the result intent built in onListItemClick.
     */
    public static final String ACTION_SELECT_PLAYLIST = "actionSelectPlaylist";

    private transient static final Logger logger = Logger.getInstance(PlaylistActivity.class);

    /**
     * Kept playlists in display order; onListItemClick indexes it by list position.
     */
    private List<Playlist> playlists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playlists = new ArrayList<Playlist>();

        String[] projection = new String[] {
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists._ID
        };

        // A null sort order leaves the row order to the media provider.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null);
        // The outer finally closes the playlist cursor even if a member query throws.
        try {
            if (cursor != null) {
                logger.d("Found " + cursor.getCount() + " user playlist.");
                while (cursor.moveToNext()) {

                    // Each playlist's URI is the playlists content URI with its _ID appended; the
                    // same URI is returned to the caller.
                    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)));

                    // Only list playlists that have at least one member.
                    Uri songsUri = Uri.withAppendedPath(uri, MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY);
                    // One extra query per playlist, of which only the row count is read.
                    Cursor cur = getContentResolver().query(songsUri, null, null, null, null);
                    try {
                        if (cur != null && cur.getCount() > 0) {

                            String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                            playlists.add(new Playlist(name, uri));

                            logger.i("playlist: " + name);
                        }
                    } finally {
                        // Closed whether or not the playlist was kept.
                        if (cur != null) {
                            cur.close();
                        }
                    }
                }
            } else {
                // A null cursor leaves the list empty, so the screen shows no rows.
                logger.i("cursor is null");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // ArrayAdapter fills playlist_text_view in each row with Playlist.toString, which is the
        // playlist name.
        ArrayAdapter<Playlist> listAdapter = new ArrayAdapter<Playlist>(this, R.layout.playlist_list_item, R.id.playlist_text_view, playlists);
        setListAdapter(listAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Intent resultIntent = new Intent(ACTION_SELECT_PLAYLIST);

        Playlist playlist = playlists.get(position);
        Uri uri = playlist.getUri();

        resultIntent.setData(uri);
        setResult(RESULT_OK, resultIntent);

        // setResult comes first so the result is set before the activity closes.
        finish();
    }

    class Playlist {

        private final String name;
        private final Uri uri;

        private Playlist(String name, Uri uri) {
            this.name = name;
            this.uri = uri;
        }

        @Override
        public String toString() {
            return name;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
