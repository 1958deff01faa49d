/*
 * Runs the app's playlist jobs in order: each start intent names one of load, expand or save, and
 * the IntentService worker runs them in arrival order. Every job first records a PlaylistStatus
 * through setStatus. It may then publish a playlist in the static lastPlaylist and hand it to
 * AudioService, and it ends with a local broadcast whose action and STATUS extra describe the
 * outcome. Cancel is handled on the main thread in onStartCommand, which flags the current Storage
 * or Expander so they can stop between steps. Expand takes its input from lastPlaylist, so it
 * needs an earlier load or set.
 */
package com.evrodex.moreandmore.vgz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Results go
 * out as local broadcasts, and the current status is also kept in SharedPreferences so other
 * components can query it.
 */
public class PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_LOAD = "com.evrodex.moreandmore.vgz.Audioplayer_1591121575_f12d172dd5.PlaylistManager.action.LOAD";
    /**
     * The expand intent carries no playlist. The job takes lastPlaylist plus four string-array
     * resource ids.
     */
    private static final String ACTION_EXPAND = "com.evrodex.moreandmore.vgz.Audioplayer_1591121575_f12d172dd5.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.evrodex.moreandmore.vgz.Audioplayer_1591121575_f12d172dd5.PlaylistManager.action.SAVE";
    /**
     * Does no work in the worker; onStartCommand acts on it before it is queued.
     */
    private static final String ACTION_CANCEL = "com.evrodex.moreandmore.vgz.Audioplayer_1591121575_f12d172dd5.PlaylistManager.action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_ERROR = "com.evrodex.moreandmore.vgz.Audioplayer_1591121575_f12d172dd5.PlaylistManager.broadcast.ERROR";
    /**
     * Sent when a load returns no playlist and was not cancelled. EXTRA_STATUS then says why, for
     * example STALE or NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evrodex.moreandmore.vgz.Audioplayer_1591121575_f12d172dd5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.evrodex.moreandmore.vgz.Audioplayer_1591121575_f12d172dd5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evrodex.moreandmore.vgz.Audioplayer_1591121575_f12d172dd5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent after every successful save, whether from SAVE or from an expand with saving turned on.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.evrodex.moreandmore.vgz.Audioplayer_1591121575_f12d172dd5.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Intent extras
    private static final String EXTRA_FILENAME = "com.evrodex.moreandmore.vgz.PlaylistManager.extra.FILENAME";
    /**
     * Sent in the loaded and expanded broadcasts, and in the error broadcasts that have an id to
     * report.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.evrodex.moreandmore.vgz.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.evrodex.moreandmore.vgz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evrodex.moreandmore.vgz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evrodex.moreandmore.vgz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evrodex.moreandmore.vgz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evrodex.moreandmore.vgz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or below turns the staleness check off, since loadPlaylist requires
     * maxAgeMillis > 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evrodex.moreandmore.vgz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds a PlaylistStatus name in not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS = "com.evrodex.moreandmore.vgz.PlaylistManager.extra.STATUS";

    // SharedPreferences
    private static final String PREFS_NAME = "com.evrodex.moreandmore.vgz.Audioplayer_1591121575_f12d172dd5.PlaylistManager";
    /**
     * The only key in the preference file. Its value is a PlaylistStatus name.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Matches the action, broadcast and preference names above. The extras use a shorter prefix
     * without the player segment, so this cannot be used to build extra keys.
     */
    public static String getPrefix() {
        return "com.evrodex.moreandmore.vgz.Audioplayer_1591121575_f12d172dd5.PlaylistManager.";
    }

    // Member variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This field and the worker fields below are volatile because onStartCommand writes them on
     * the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate and used by every broadcast helper; the worker handles intents only after
     * onCreate has run.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new Storage replaces this handle for each load and each save.
     */
    private volatile Playlist.Storage playlistLoader;
    /**
     * Replaced by each expand and left in place once it finishes.
     */
    private volatile Playlist.Expander playlistExpander;
    /**
     * Shared through the static accessors. Broadcasts carry only the playlist id, so receivers
     * read the playlist itself from here.
     */
    private static Playlist lastPlaylist;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Returns null until a load or expand succeeds or setLastPlaylist is called.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        // A status that was never written reads as UNKNOWN, which counts as neither loading nor
        // saving.
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it also works outside the running service. valueOf throws
     * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Example: a stored "FRESH" gives FRESH, and a file without the key gives UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the same preference file that saveStatus writes, so any context of the app can
        // query it.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent, so only this service receives it.
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                context,
                PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist is
        // accepted.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING because savePlaylist reuses the same field for the
        // write.
        if (    (status != PlaylistStatus.SAVING)
                && (playlistLoader != null)
                && (   (playlistLoader.state == Playlist.Storage.State.PENDING)
                || (playlistLoader.state == Playlist.Storage.State.RUNNING))) {
            playlistLoader.state = Playlist.Storage.State.CANCELLED;
        }
        if (   (playlistExpander != null)
                && (   (playlistExpander.state == Playlist.Expander.State.PENDING)
                || (playlistExpander.state == Playlist.Expander.State.RUNNING))) {
            playlistExpander.cancel();
        }
        // IntentService's onDestroy quits its worker looper. A job that is already running
        // continues until it returns or sees a cancel flag.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded before any work starts, so readStatus callers see LOADING at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default of 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before
                // widening to long.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // Null and empty names are refused without touching storage.
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets the FRESH, STALE, NOT_FOUND or ERROR_LOADING status
                    // itself; this branch only chooses the broadcast.
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation may arrive from onStartCommand while load runs, so it is
                    // checked after load returns and takes priority over the result.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The filename is sent so the receiver can tell which load was cancelled.
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        // No status is set here, because loadPlaylist has already set FRESH.
                        broadcastPlaylistLoaded(newPlaylist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A missing filename is reported as an error, not as NOT_FOUND.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so a concurrent setLastPlaylist cannot change the playlist partway
                // through expansion.
                Playlist playlistForExpansion = lastPlaylist;
                Playlist result = null;
                if (playlistForExpansion != null) {
                    // Kept outside the branches so the later error broadcasts can name the
                    // playlist.
                    String playlistId = playlistForExpansion.id;
                    // A missing resource extra leaves 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Used only for the optional save after expanding; the expand itself reads no
                    // file.
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. A null filename keeps the extra's
                    // value, and savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) ?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
                            false;

                    // Only the service-wide flag is checked here. A cancel that reaches the
                    // expander during addTracks is caught after it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistForExpansion.id);
                    } else {
                        if (playlistForExpansion != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander keeps the old playlist's id and name, so receivers
                                // see the same id before and after the expansion.
                                playlistExpander =
                                        new Playlist.Expander(playlistForExpansion.id, playlistForExpansion.name);
                                if (playlistExpander != null) {
                                    // All four arrays are fetched before any track is added, and
                                    // addTracks pairs them by index.
                                    String[] files = resources.getStringArray(filesResId),
                                            titles = resources.getStringArray(titlesResId),
                                            descriptions = resources.getStringArray(descriptionsResId),
                                            trackTypes = resources.getStringArray(trackTypesResId);
                                    // Copies selection, repeat, shuffle and position so the
                                    // expanded playlist resumes where the old one was.
                                    playlistExpander.selectedIndex = playlistForExpansion.selectedIndex;
                                    playlistExpander.repeatMode = playlistForExpansion.repeatMode;
                                    playlistExpander.shuffleMode = playlistForExpansion.shuffleMode;
                                    playlistExpander.playbackPosition = playlistForExpansion.playbackPosition;
                                    // build() returns a playlist even when cancelled; the check
                                    // below discards it in that case.
                                    result = playlistExpander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // The expander may have been cancelled from onStartCommand during addTracks.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        // EXPANDED is recorded before AudioService or any receiver hears of the
                        // result.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The player receives the new playlist before the broadcast goes out, and
                        // broadcastPlaylistExpanded then publishes it in lastPlaylist.
                        AudioService.onPlaylistExpanded(result);
                        broadcastPlaylistExpanded(result);
                        // Saving runs only after EXPANDED has been broadcast, and savePlaylist
                        // then moves the status through SAVING.
                        if (saveAfterExpanding) {
                            // The expanded playlist is passed in directly rather than read back
                            // from lastPlaylist.
                            savePlaylist(result, filename);
                        }
                    } else if (!cancelled) {
                        // A cancel before the expander started was already reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Here result is null and no cancel was seen, which happens when
                        // getResources returned null.
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no playlist to expand, so the error names neither a file nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds at this moment; a null there ends in
                // ERROR_SAVING.
                final Playlist playlist = lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again only when both the playlist and the filename are
                // usable.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * IntentService queues intents serially, so a cancel handled in onHandleIntent would wait
     * behind the job it should stop. It is acted on here instead, on arrival.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // Also marks a Storage that is saving. save never checks the state, so a write
                    // in progress still finishes.
                    playlistLoader.state = Playlist.Storage.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Ends the service, which reaches onDestroy; the flags set above let the running
                // job stop at its next check.
                stopSelf();
            }
        }
        // Passed on for every action, so the cancel intent is queued as well; onHandleIntent then
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds EXTRA_STATUS in broadcasts, and the stored preference feeds readStatus.
        status = newStatus;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Holds whatever loadPlaylist last set, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist newPlaylist, String filename) {
        if (newPlaylist != null) {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Published before sending so receivers of the broadcast find the new playlist in
            // lastPlaylist.
            setLastPlaylist(newPlaylist);
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            localBroadcastManager.sendBroadcast(playlistLoadedIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Published before sending, as in the loaded broadcast.
            setLastPlaylist(newPlaylist);
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            localBroadcastManager.sendBroadcast(playlistExpandedIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carrying the status name lets a single ERROR action cover failed, cancelled and refused
        // loads, expands and saves.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        // Either value may be null. A null one is left out of the intent rather than sent.
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus statusToSave) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by name so readStatus can turn it back into the enum with valueOf.
                editor.putString(key, statusToSave.name());
                // commit writes synchronously, so readStatus sees the new value at once. Blocking
                // is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new Storage for each load, kept in the field so onStartCommand and onDestroy can
        // cancel it.
        playlistLoader = new Playlist.Storage();
        Playlist res = null;
        if (playlistLoader != null) {
            try {
                // Age is measured from the moment loading started, so time spent reading does not
                // add to it.
                final long timeLoadStarted = System.currentTimeMillis();
                // Storage.load returns normally on a cancel or on bad content, setting CANCELLED
                // or FAILED instead of throwing.
                playlistLoader.load(this, filename);
                // Neither a cancelled nor a failed load gets a staleness check or a new status
                // here, and res stays null.
                if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.Storage.State.FAILED) {
                    // Example: start 100,000, timestamp 40,000 gives age 60,000; with maxAgeMillis
                    // 50,000 the playlist is STALE.
                    final long age = timeLoadStarted - playlistLoader.timestamp;
                    // A negative age means the timestamp is later than the load start, and it is
                    // treated as stale too.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        // The playlist is too old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        res = new Playlist(playlistLoader, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        // Only fresh playlists reach AudioService; a stale one is read and then
                        // dropped.
                        AudioService.onPlaylistLoaded(res);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because it is a subclass, and a missing file is not
                // logged.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return res;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                // After an expand, this is where the status moves from EXPANDED to SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Overwrites the load handle. onDestroy checks SAVING so that it does not cancel
                // this write.
                playlistLoader = new Playlist.Storage(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        // SAVED is recorded before the broadcast, so receivers that read the
                        // status see it.
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                        error = false;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException. All three
        // report ERROR_SAVING with the filename.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
