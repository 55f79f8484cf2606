package com.fennotor.android.display;

interface IMusicService {
    void pause();
    void start();
    void stop();
    void next();
    void previous();
    boolean isPlaying();
    String getPlaylist();
    void setPlaylist(String uri);
    String getCurrentTitle();
    String getCurrentArtist();
    String getCurrentPlayList();
}
