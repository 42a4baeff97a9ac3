package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * The app: it holds the media session that every service instance shares, the selected podcast
 * and the state of the two players, which StreamService and PodcastService set.
 */
public class BrandedApplication extends Application {

    public enum PlayerType {
        LISTENLIVE, PODCASTS
    }

    private static BrandedApplication context;

    private MediaSessionCompat mSession;
    private String selectedPodcastURL;
    private PlayerType currentPlayer;
    private boolean streamPlaying;
    private boolean podcastPlaying;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Realm.init(this);
    }

    public static BrandedApplication getContext() {
        return context;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    /** The stored podcast whose URL is selected, or null. */
    public Podcast getSelectedPodcast() {
        if (selectedPodcastURL == null) {
            return null;
        }
        Realm realm = Realm.getDefaultInstance();
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
        realm.close();
        return podcast;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    /** Whether audio plays now, live stream or podcast. */
    public boolean isPlaying() {
        return streamPlaying || podcastPlaying;
    }

    public void setStreamPlaying(boolean streamPlaying) {
        this.streamPlaying = streamPlaying;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }
}
