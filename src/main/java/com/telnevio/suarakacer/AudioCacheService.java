/*
 * Keeps one audio cache map in memory as the current cache and downloads remote audio files into
 * that cache's directory. It hands saving, loading and per-file updates to separate services, and
 * each of them reports back by local broadcast. Requests arrive either as start-command intents or
 * as direct calls on the object returned from onBind. Four inner receivers turn the helpers'
 * broadcasts into item status changes and rebroadcast them under this service's own actions.
 * Shared fields link the parts: savingFilename and loadingFilename suppress duplicate requests,
 * pendingDownloads and activeDownloads decide when the foreground notification ends, and
 * lastChangeMillis against lastSaveMillis decides whether a save is due.
 */
package com.telnevio.suarakacer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public final methods near the end are the AudioCacheApi operations; onBind hands this
 * instance to clients, so clients call them directly on the service.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Every broadcast this class sends or receives goes through this process-local manager, so the
     * intents stay inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Attached to every map this service creates or adopts. Deletions the map performs on its own
     * therefore produce the same DELETED or error broadcast that deleteCached produces.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String fullPath, boolean success)
        {
            if (success) {
                broadcastDeleted(fromUri, fullPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fullPath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteCallback is already assigned here.
     * DEFAULT_CAPACITY is a compile-time constant, so its later declaration is fine. The field
     * becomes null in onDestroy, which is why most methods below check it.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
    /**
     * File name of the cache now held in cache. While it is empty, SAVE_CACHE and LOAD_CACHE
     * without a FILENAME extra pass an empty name, and startSave and loadCache ignore it.
     */
    String currentFilename = "";
    /**
     * Name of the save in flight, or empty when none. startSave drops a request for this same name
     * until the saver receiver clears it. It stays null until onCreate sets it, and equals(null)
     * is simply false.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty when none; loadCache uses it to drop repeated requests
     * for the same file.
     */
    private String loadingFilename;
    /**
     * A load waiting for the running save to end. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR. A load of the same name through loadCache, or a matching LOADED, clears
     * it.
     */
    private String pendingFilename = "";
    /**
     * Set by the status listener and after a load or merge; isDirty compares it with
     * lastSaveMillis.
     */
    private long lastChangeMillis;
    /**
     * Set only when the saver reports SAVED for the expected file.
     */
    private long lastSaveMillis;
    /**
     * URIs whose download was started here or reported DOWNLOADING. The set is dropped to null
     * when it empties, which is why isPending checks for null.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Raised once per showForeground and lowered when a counted download ends. It is clamped at
     * zero. Reaching zero removes the foreground notification and saves the cache if it has
     * changed.
     */
    private int activeDownloads;
    /**
     * Built once and reused, so progress updates rebuild the same notification rather than
     * starting from scratch.
     */
    private NotificationCompat.Builder notificationBuilder;

    private static final int DEFAULT_CAPACITY = 1024;

    static int getDefaultCapacity()
    {
        return DEFAULT_CAPACITY;
    }

    /**
     * Order matters here: the notification channel must exist before any download posts a
     * notification. Each receiver is registered only while its field is null, so a second onCreate
     * on the same instance would not register it twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The id "audio_cache" must match the channel id that
        // getNotificationBuilder passes, or notifications on those versions have no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The static DEFAULT map is swapped for a fresh one, so the listener set on the next line
        // is never attached to that static instance.
        if (cache == null || cache == AudioCacheMap.DEFAULT)
        {
            cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
        }
        // From here on every status change in the map marks the cache dirty and is rebroadcast
        // through cacheListener.
        cache.statusListener = cacheListener;

        if (downloaderReceiver == null) {
            // Registered for all five downloader actions; FileDownloaderReceiver tells them apart
            // by action string.
            IntentFilter intentFilter = new IntentFilter("com.telnevio.suarakacer.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.telnevio.suarakacer.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.telnevio.suarakacer.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.telnevio.suarakacer.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.telnevio.suarakacer.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            // savingFilename starts empty only once the receiver that will clear it is in place.
            IntentFilter intentFilter = new IntentFilter("com.telnevio.suarakacer.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.telnevio.suarakacer.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.telnevio.suarakacer.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // The loader can also answer FILE_NOT_FOUND, which is handled differently in merge
            // mode.
            IntentFilter intentFilter = new IntentFilter("com.telnevio.suarakacer.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.telnevio.suarakacer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.telnevio.suarakacer.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.telnevio.suarakacer.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Results of SET_DOWNLOADED requests sent for caches that are not current.
            IntentFilter intentFilter = new IntentFilter("com.telnevio.suarakacer.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.telnevio.suarakacer.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.telnevio.suarakacer.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond having the service
     * started, and unknown actions are ignored. For example, SAVE_CACHE with ONLY_IF_CHANGED true
     * while lastChangeMillis is 1000 and lastSaveMillis is 2000 finds the cache clean and does not
     * save.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.telnevio.suarakacer.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.telnevio.suarakacer.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.telnevio.suarakacer.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current cache's name. If both
            // are empty, the empty name reaches saveCache and nothing happens.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
            {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.telnevio.suarakacer.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save is unconditional, although startSave still drops it
            // while the same file is already being saved.
            if (!onlyIfChanged || isDirty())
                saveCache(filename);
        } else if (action.equals("com.telnevio.suarakacer.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.telnevio.suarakacer.extra.FILENAME");
            // Same fallback as for saving; loadCache ignores an empty name.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
            {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.telnevio.suarakacer.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.telnevio.suarakacer.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.telnevio.suarakacer.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.telnevio.suarakacer.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.telnevio.suarakacer.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.telnevio.suarakacer.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not used here; failure shows only as the absence
            // of any broadcast.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.telnevio.suarakacer.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.telnevio.suarakacer.extra.FROM_URI");
            // deleteCached handles a null or empty URI by returning false.
            deleteCached(fromUri);
        }

        // Tells the system *not* to recreate the service after it's been killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered before saveIfChanged. Because savingFilename is reset to empty
     * just before, this final save is never dropped as a duplicate of a save still in flight.
     * startSave registers the map in the static registry, so the saver can still reach it after
     * cache is nulled below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detaching the listener and delete callback stops the map from calling back into this
        // destroyed service. With cache null, the API methods return their defaults and a late
        // delete callback returns early.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Always return true so that a later bind calls onRebind
        return true;
    }

    /**
     * A new LocalBinder wrapping this service is made for each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    // Registry of cache maps by file name, shared with the saver and loader services
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null or empty key is ignored, and a null map removes the key's entry. The concurrent map
     * is created on first use, and getMap returns null until then.
     */
    public static void registerMap(String key, AudioCacheMap map)
    {
        if (key != null && key.length() > 0) {
            // First time creating...
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }
    /**
     * Returns null for an empty key, before any registration, or when nothing is registered under
     * the key.
     */
    public static AudioCacheMap getMap(String key)
    {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Records the key as a boolean under "notfound_" followed by the key in this service's private
     * preferences. apply() writes in the background, so the call returns without waiting for the
     * disk.
     */
    private static void markNotFound(Context context, String key)
    {
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the file name before the saver starts, so the saver can look it
     * up with getMap. While savingFilename equals this name, repeat calls are dropped. Only a
     * SAVED, CANCELLED or ERROR for this name, or onDestroy, reopens it.
     */
    private void startSave(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFilename))   // Avoid re-sending same...
                {
                    Intent i = new Intent(this, AudioCacheSaver.class);
                    registerMap(filename, map);
                    i.putExtra("com.telnevio.suarakacer.extra.FILENAME", filename);
                    savingFilename = filename;
                    // Started as a foreground service, so it can run even when the app is in the
                    // background.
                    ContextCompat.startForegroundService(this, i);
                }
            }
        }
    }

    /**
     * Starts the loader with a plain startService. Repeats of the file already loading are dropped
     * until the loader receiver clears loadingFilename.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename))  // Avoid re-sending same...
            {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.telnevio.suarakacer.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(i);

                // Only a pending load for this same file is cleared. A pending load of another
                // file stays queued behind the current save.
                if (filename.equals(pendingFilename))    // Clear this *only*
                    pendingFilename = "";
            }
        }
    }

    /**
     * Saves the current map under currentFilename only when it has changed since the last
     * confirmed save. An empty currentFilename makes startSave do nothing.
     */
    private void saveIfChanged()
    {
        if (isDirty())
        {
            startSave(currentFilename, cache);
        }
    }

    /**
     * For example, a change at 5000 and a save at 4000 is dirty, while a change at 4000 and a save
     * at 5000 is clean. Both fields start at 0, so a fresh service is clean until its first status
     * change.
     */
    private boolean isDirty() { return lastChangeMillis > lastSaveMillis; }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            // Marked ongoing and alert-once, so the repeated notify calls from PROGRESS update the
            // bar silently instead of alerting each time.
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more running download. startForeground is given the same id as the
     * progress notify calls, so all downloads share one notification.
     */
    private void showForeground(Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Sent when the item is marked cached and its file exists, so no download is started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        {
            Intent bcastIntent = new Intent();
            bcastIntent.setAction("com.telnevio.suarakacer.AudioCache.broadcast.ALREADY_IN_CACHE");
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra("com.telnevio.suarakacer.extra.FROM_URI", fromUri);
            bcastIntent.putExtra("com.telnevio.suarakacer.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(bcastIntent);
        }
    }

    /**
     * Used both for downloads into the current cache and for updater results on other caches.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        {
            Intent bcastIntent = new Intent();
            bcastIntent.setAction("com.telnevio.suarakacer.AudioCache.broadcast.DOWNLOADED");
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra("com.telnevio.suarakacer.extra.FROM_URI", fromUri);
            bcastIntent.putExtra("com.telnevio.suarakacer.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(bcastIntent);
        }
    }

    /**
     * ArraySet drops duplicates, so a URI added by download and again by its DOWNLOADING report is
     * still one entry.
     */
    private void addPending(String fromUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Safe to call before any download, when the set is still null, and with a null URI.
     */
    final boolean isPending(String fromUri)
    {
        if (pendingDownloads != null && fromUri != null)
        {
            return pendingDownloads.contains(fromUri);
        }
        return false;
    }

    /**
     * Used for a cancelled save as well as a cancelled load; both carry only the file name.
     */
    final void broadcastCancelled(String filename) {
        {
            Intent bcastIntent = new Intent();
            bcastIntent.setAction("com.telnevio.suarakacer.AudioCache.broadcast.CANCELLED");
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra("com.telnevio.suarakacer.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(bcastIntent);
        }
    }

    /**
     * Sends ERROR without an ERROR_MESSAGE extra, for helper failures that supply no message.
     */
    final void broadcastError() {
        {
            Intent bcastIntent = new Intent();
            bcastIntent.setAction("com.telnevio.suarakacer.AudioCache.broadcast.ERROR");
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra("com.telnevio.suarakacer.extra.FILE", "");
            localBroadcastManager.sendBroadcast(bcastIntent);
        }
    }

    /**
     * Used for failed deletions and, through the receiver, matches the ERROR that downloader
     * failures with a message produce.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        {
            Intent bcastIntent = new Intent();
            bcastIntent.setAction("com.telnevio.suarakacer.AudioCache.broadcast.ERROR");
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra("com.telnevio.suarakacer.extra.ERROR_MESSAGE", errorMessage);
            bcastIntent.putExtra("com.telnevio.suarakacer.extra.FILE", file);
            localBroadcastManager.sendBroadcast(bcastIntent);
        }
    }

    /**
     * When no map is registered for the file, a new empty map becomes current, is registered, and
     * a load is requested; the old cache is not merged into it. Otherwise the registered map is
     * adopted with this service's listeners, and when mergeOld is set the old cache's items are
     * merged into it first. Either way currentFilename changes at once, before any load finishes.
     */
    final void switchCurrent(String filename, boolean mergeOld) {
        AudioCacheMap m = getMap(filename);
        // Use the registered map if there is one; otherwise start empty and load from file
        if (m == null) {
            cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
            cache.statusListener = cacheListener;
            registerMap(filename, cache);
            loadCache(filename);
        } else {
            m.deleteCallback = deleteCallback;
            m.statusListener = cacheListener;
            // Merging a map into itself is skipped, as is merging when no old cache exists.
            if (mergeOld && cache != null && m != cache)
                m.merge(cache);
            cache = m;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the download is already running, the file is already cached, or a new
     * download was started. It returns false when there is no cache, the URI is empty, or no
     * network is available. Nothing else changes in that last case.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the null test because isPending already treats a null URI as not pending.
        if (isPending(fromUri))   // Already in progress
            return true;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // An item that is marked cached but whose file is gone from disk falls through and is
            // downloaded again.
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getLocalPath(fromUri);
                File f = new File(toPath);
                if (f.exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);

                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (NetworkUtil.isAvailable()) {
                // Only a download that is started is counted, so that its end lowers the count.
                showForeground(getNotificationBuilder()
                    .setContentText("")
                    .build());

                // Setting QUEUED goes through cacheListener, so it marks the cache dirty and
                // broadcasts STATUS_CHANGE.
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                // The downloader writes into this directory, so it is created first; if it already
                // exists nothing changes.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();

                // The cached name must be stored before getLocalPath below is called, because that
                // path is built from it.
                String cachedName = cache.createCachedName(fromUri);
                cache.setCachedName(fromUri, cachedName);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.telnevio.suarakacer.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.telnevio.suarakacer.extra.TO_PATH", cache.getLocalPath(fromUri));
                downloadIntent.putExtra("com.telnevio.suarakacer.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.telnevio.suarakacer.extra.AUTOPLAY", autoplay);
                // Records which cache file the download belongs to. The receiver can then tell
                // whether the result is for the current cache even if the current cache has
                // changed in the meantime.
                downloadIntent.putExtra("com.telnevio.suarakacer.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.telnevio.suarakacer.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.telnevio.suarakacer.extra.AUTOPLAY_INTENT", autoplayIntent);

                downloadIntent.putExtra("com.telnevio.suarakacer.extra.OVERWRITE", false);

                // HTML responses are listed as unacceptable, along with the audio Accept header
                // above.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.telnevio.suarakacer.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(downloadIntent);

                // Marked pending only after the downloader is started, so a second call for the
                // same URI returns early from the isPending check.
                addPending(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Saves the current map under the given name, subject to startSave's duplicate check.
     */
    final void saveCache(String filename) { startSave(filename, cache); }

    /**
     * Sent after a loaded or merged map becomes current.
     */
    final void broadcastLoaded(String filename) {
        {
            Intent bcastIntent = new Intent();
            bcastIntent.setAction("com.telnevio.suarakacer.AudioCache.broadcast.LOADED");
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra("com.telnevio.suarakacer.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(bcastIntent);
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        {
            Intent bcastIntent = new Intent();
            bcastIntent.setAction("com.telnevio.suarakacer.AudioCache.broadcast.DELETED");
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra("com.telnevio.suarakacer.extra.FROM_URI", fromUri);
            bcastIntent.putExtra("com.telnevio.suarakacer.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(bcastIntent);
        }
    }

    /**
     * An optional outside listener that receives each change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private StatusListener statusListener; // This is active listener, if any
    /**
     * Attached to every map this service adopts. Each change stamps lastChangeMillis, which makes
     * isDirty true until the next confirmed save.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename,
                CacheItem.Status status)
        {
            lastChangeMillis = System.currentTimeMillis();

            {
                Intent bcastIntent = new Intent();
                bcastIntent.setAction("com.telnevio.suarakacer.AudioCache.broadcast.STATUS_CHANGE");
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra("com.telnevio.suarakacer.extra.STATUS", status.name());
                bcastIntent.putExtra("com.telnevio.suarakacer.extra.FILE", filename);
                localBroadcastManager.sendBroadcast(bcastIntent);
            }

            if (statusListener != null)
                statusListener.onStatusChanged(filename, status);
        }
    };

    /**
     * A plain download: no overwrite and no autoplay.
     */
    public final boolean requestDownload(String fromUri)
    {
        return download(fromUri, false, false, null);
    }
    /**
     * Returns an empty string when there is no cache, for example after onDestroy; the getters
     * below fall back to defaults in the same way.
     */
    public final String getCacheDirectory()
    {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }
    /**
     * Passes the URI, index and status straight to the map; nothing happens when there is no
     * cache.
     */
    public final void setItemStatusAt(String fromUri, int i, CacheItem.Status status)
    {
        if (cache != null)
            cache.setStatusAt(fromUri, i, status);
    }
    public final void setItemStatus(String fromUri, CacheItem.Status status)
    {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }
    public final void setItemSize(String fromUri, int size)
    {
        if (cache != null)
            cache.setSize(fromUri, size);
    }
    public final void setItemFlag(String fromUri, boolean downloaded)
    {
        if (cache != null)
            cache.setDownloaded(fromUri, downloaded);
    }
    /**
     * Returns CacheItem.empty() rather than null when there is no cache.
     */
    public final CacheItem getItem(String fromUri)
    {
        if (cache != null)
            return cache.getItem(fromUri);
        return CacheItem.empty();
    }
    public final boolean hasItem(String fromUri)
    {
        if (cache != null)
            return cache.hasItem(fromUri);
        return false;
    }
    public final boolean isCached(String fromUri)
    {
        if (cache != null)
            return cache.isCached(fromUri);
        return false;
    }
    public final String getLocalPath(String fromUri)
    {
        if (cache != null)
            return cache.getLocalPath(fromUri);
        return "";
    }
    public final String getCachedName(String fromUri)
    {
        if (cache != null)
            return cache.getCachedName(fromUri);
        return "";
    }
    /**
     * Returns true whenever the item is marked cached, even though the file deletion finishes
     * later. Success or failure is reported by the DELETED or ERROR broadcast. It returns false
     * for an empty URI, when there is no cache, or when the item is not cached.
     */
    public final boolean deleteCached(final String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            {
                if (cache.isCached(fromUri))
                {
                    final String localPath = cache.getLocalPath(fromUri);
                    if (localPath != null && localPath.length() > 0) {
                        File f = new File(localPath);
                        if (f.exists()) {
                            // The callback looks up cache when it runs, so it acts on whichever
                            // map is current at that time, not on the map that existed when the
                            // deletion started.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback(){
                                @Override
                                public void onDeleteFinished(boolean success)
                                {
                                    if (cache == null)   // The service was destroyed meanwhile
                                        return;
                                    if (success) {
                                        // The downloaded flag is cleared before the status
                                        // changes, so status listeners already see the item as not
                                        // downloaded.
                                        cache.setDownloaded(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.Status.READY);

                                        broadcastDeleted(fromUri, localPath);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, localPath));
                                    }
                                }
                            } );
                            task.execute(localPath);
                        }
                        else
                        {
                            // The file is already missing, so the item is reset at once and no
                            // DELETED broadcast is sent.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps downloader broadcasts onto cache items. A result is handled when its
     * AUDIO_CACHE_FILENAME matches the current cache or the current map holds the URI. A finished
     * download for another cache is also passed to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.telnevio.suarakacer.extra.AUDIO_CACHE_FILENAME");
            // A null or missing cache file name makes the result count as not current.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));
            // DOWNLOADING also marks the URI pending, which covers downloads this instance did not
            // start itself.
            if ("com.telnevio.suarakacer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.telnevio.suarakacer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.telnevio.suarakacer.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri);
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction("com.telnevio.suarakacer.AudioCache.broadcast.DOWNLOADING");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra("com.telnevio.suarakacer.extra.FROM_URI", fromUri);
                        bcastIntent.putExtra("com.telnevio.suarakacer.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(bcastIntent);
                    }
                }
            }
            if ("com.telnevio.suarakacer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.telnevio.suarakacer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.telnevio.suarakacer.extra.TO_PATH");
                        // The downloaded flag is set before the DOWNLOADED status, so listeners
                        // reacting to the status see the flag already set.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Autoplay runs only if the request asked for it and supplied a
                        // PendingIntent; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.telnevio.suarakacer.extra.AUTOPLAY", false)) {
                            PendingIntent p = intent.getParcelableExtra("com.telnevio.suarakacer.extra.AUTOPLAY_INTENT");
                            if (p != null) {
                                try {
                                    p.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // Ignored
                                }
                            }
                        }
                        // Must be read before the URI is removed from the pending set, since
                        // isPending would be false afterwards.
                        boolean wasDownloading = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // For example, with two downloads running the count is 2. The first
                        // DOWNLOADED leaves 1, and the notification stays. The second reaches 0,
                        // saves the cache if it has changed, and removes the notification.
                        if (wasDownloading) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to a cache file that is not the current one; let the updater mark it there
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra("com.telnevio.suarakacer.extra.TO_PATH");
                        // The updater needs a cache file name, a key and a path; if any of them is
                        // missing or empty, nothing is sent.
                        if (filename != null && (!filename.isEmpty() && fromUri != null && (!fromUri.isEmpty() && toPath != null && (!toPath.isEmpty())))) {
                            Intent i = new Intent("com.telnevio.suarakacer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All original extras are copied, including autoplay and the
                            // PendingIntent, and the three extras below are then set on top of
                            // them.
                            if (intent != null)
                                i.putExtras(intent.getExtras());
                            i.putExtra("com.telnevio.suarakacer.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.telnevio.suarakacer.extra.KEY", fromUri);
                            i.putExtra("com.telnevio.suarakacer.extra.PATH", toPath);
                            // The updater's SAVED, CANCELLED or ERROR comes back to
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.telnevio.suarakacer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.telnevio.suarakacer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        long complete = intent.getLongExtra("com.telnevio.suarakacer.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.telnevio.suarakacer.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.telnevio.suarakacer.extra.TO_PATH");
                        String fileName = "";
                        // Keeps only the last path segment. For example, "/files/cache/abc.mp3"
                        // becomes "abc.mp3". A backslash is tried only when there is no slash, and
                        // a null path shows an empty text.
                        if (toPath != null) {
                            fileName = toPath;
                            int s = fileName.lastIndexOf('/');
                            if (s < 0)
                                s = fileName.lastIndexOf('\\');
                            if (s >= 0)
                                fileName = fileName.substring(s + 1);
                        }
                        Notification notification =
                            getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)complete, false)
                                .build();

                        // Uses the same id as startForeground, so it updates the foreground
                        // notification rather than posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.telnevio.suarakacer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.telnevio.suarakacer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cache.hasItem(fromUri))
                    {
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.telnevio.suarakacer.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.telnevio.suarakacer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cache.hasItem(fromUri))
                    {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);

                        final String errorMessage = intent.getStringExtra("com.telnevio.suarakacer.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction("com.telnevio.suarakacer.AudioCache.broadcast.ERROR");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra("com.telnevio.suarakacer.extra.ERROR_MESSAGE", errorMessage);
                            bcastIntent.putExtra("com.telnevio.suarakacer.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(bcastIntent);
                        } else {
                            broadcastError();
                        }

                        // The same ending step as for CANCELLED; the item keeps its ERROR status.
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the current save. Results for a file other than savingFilename are ignored, so late
     * reports from an earlier save change nothing. Whatever the outcome, a deferred load in
     * pendingFilename then starts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telnevio.suarakacer.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.telnevio.suarakacer.extra.FILENAME");
                // Only handle the save that is expected
                if (filename != null && filename.equals(savingFilename))
                {
                    // Marks the cache clean: isDirty stays false until the next status change.
                    lastSaveMillis = System.currentTimeMillis();

                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction("com.telnevio.suarakacer.AudioCache.broadcast.SAVED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra("com.telnevio.suarakacer.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(bcastIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Reached once the save has ended; loadCache records the new
                        // loadingFilename.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.telnevio.suarakacer.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.telnevio.suarakacer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // A cancelled save leaves lastSaveMillis unchanged, so the cache stays dirty
                    // and a later saveIfChanged retries.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.telnevio.suarakacer.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.telnevio.suarakacer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // A failed save also leaves the cache dirty.
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. Normal mode adopts the loaded map for the current file.
     * MERGE_AND_DELETE mode folds another file's registered map into the current cache, deletes
     * that file and records it as not found, and reports failures without any broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCacheService svc = AudioCacheService.this;
            String action = intent.getAction();
            if ("com.telnevio.suarakacer.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.telnevio.suarakacer.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode acts only on a file other than the current one that has a map in
                    // the registry; otherwise nothing happens and nothing is broadcast.
                    if (intent.getBooleanExtra("com.telnevio.suarakacer.extra.MERGE_AND_DELETE", false)) {
                        boolean swapped = false;
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap m = AudioCacheService.getMap(filename);
                            if (m != null) {
                                m.deleteCallback = deleteCallback;
                                m.statusListener = cacheListener;
                                // The current items are merged into the loaded map, which then
                                // becomes current and is registered under currentFilename. The
                                // merged file's contents now live under the current name.
                                if (m != cache && cache != null)
                                    m.merge(cache);
                                cache = m;
                                registerMap(currentFilename, cache);

                                // Delete the merged file
                                File tf = svc.getFileStreamPath(filename);
                                String tsrc = tf.getAbsolutePath();
                                if (tf.exists()) {
                                    final FileDeleteTask dt = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                            // Nothing to do
                                        }
                                    });
                                    // The outcome of this deletion is not checked.
                                    dt.execute(tsrc);
                                }

                                // Mark the file as not found, so it is not merged again
                                AudioCacheService.markNotFound(svc, filename);

                                // Removes the merged file's entry, so getMap no longer returns
                                // this map under the old name.
                                AudioCacheService.registerMap(filename, null);

                                swapped = true;
                            }
                        }
                        if (swapped) {
                            // The merged cache counts as changed, so the next saveIfChanged writes
                            // it under the current name.
                            lastChangeMillis = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED for a file that is no longer current is ignored, but it ends
                        // that file's load.
                        if (filename.equals(currentFilename)) {
                            // mergeOld is true, so items changed in memory while the load ran are
                            // merged into the loaded map instead of being lost.
                            switchCurrent(filename, true);

                            if (filename.equals(pendingFilename))    // Clear this *only*
                                pendingFilename = "";

                            // Marked changed so that the merged result is saved later.
                            lastChangeMillis = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.telnevio.suarakacer.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.telnevio.suarakacer.extra.FILENAME");
                // Only a cancel for the awaited load is reported; the cache itself is left
                // unchanged.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.telnevio.suarakacer.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.telnevio.suarakacer.extra.FILENAME");
                // In merge mode a load error is ignored and loadingFilename is left as it is.
                if (intent.getBooleanExtra("com.telnevio.suarakacer.extra.MERGE_AND_DELETE", false)) {
                    // Nothing; no UI effect
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.telnevio.suarakacer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.telnevio.suarakacer.extra.FILENAME");
                // In merge mode the missing file is only recorded in the preferences. A missing
                // file is reported as an error only for the awaited non-merge load.
                if (intent.getBooleanExtra("com.telnevio.suarakacer.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(svc, filename); // Do *not* broadcast failure....
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater for downloads that belong to caches other than the current
     * one. Only URIs still in the pending set lower the download count, so a URI already removed
     * when DOWNLOADED arrived is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telnevio.suarakacer.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.telnevio.suarakacer.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("com.telnevio.suarakacer.extra.PATH");

                    // Autoplay is done here because the download finished for a cache that was not
                    // current.
                    if (intent.getBooleanExtra("com.telnevio.suarakacer.extra.AUTOPLAY", false)) {
                        PendingIntent p = intent.getParcelableExtra("com.telnevio.suarakacer.extra.AUTOPLAY_INTENT");
                        if (p != null) {
                            try {
                                p.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Ignored
                            }
                        }
                    }

                    // Only a download still pending here lowers the count. Either way the UI
                    // receives DOWNLOADED for the key and path.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.telnevio.suarakacer.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.telnevio.suarakacer.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // A cancelled update only ends the download's counting; no broadcast is sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.telnevio.suarakacer.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.telnevio.suarakacer.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // A failed update is handled the same way as a cancelled one, with no error
                    // broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
