/*
 * Downloads map files one at a time into a document-tree folder chosen by the caller, checks that
 * each file opens as a map, and then puts it in place of any existing file. The old file is kept
 * as a backup until the new one is in place. Callers send ACTION_ENQUEUE intents: onStartCommand
 * builds a Job, enqueue adds it to a static queue, and the single worker thread runs drainQueue,
 * which calls download for each job. Progress is shared through the volatile snapshot, one ongoing
 * notification and ACTION_STATUS broadcasts. Each outcome is stored in the "map_download_results"
 * preferences under resultKey. The queue, the running flag and the active root and URL are read
 * and written only while holding this service's monitor.
 */
package dk.alrino.cachedb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mapsforge.map.reader.MapFile;

public final class MapDownloadService extends Service {
    static final String ACTION_ENQUEUE = "dk.alrino.cachedb.action.ENQUEUE_MAP_DOWNLOAD";
    static final String ACTION_STATUS = "dk.alrino.cachedb.action.MAP_DOWNLOAD_STATUS";
    static final String ACTION_MAP_REPLACED = "dk.alrino.cachedb.action.MAP_REPLACED";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_URL = "url";
    static final String EXTRA_ROOT = "root";
    static final String EXTRA_REPLACE = "replace";
    static final String EXTRA_COUNTRY = "country";
    static final String EXTRA_REGION = "region";
    static final String EXTRA_EXPECTED_URI = "expected_uri";
    static final String EXTRA_EXPECTED_SIZE = "expected_size";
    static final String EXTRA_ACTIVE = "active";
    static final String EXTRA_STATUS = "status";
    static final String EXTRA_PERCENT = "percent";
    static final String EXTRA_QUEUE = "queue";
    private static final String CHANNEL = "map_downloads";
    private static final int NOTIFICATION_ID = 9021;
    /**
     * Pending jobs in arrival order, not counting the one being downloaded; touched only inside
     * methods or blocks synchronized on the service.
     */
    private static final ArrayDeque<Job> queue = new ArrayDeque<>();
    /**
     * A single thread, so at most one download runs at a time and the temp, backup and rename
     * steps of two jobs never interleave.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * True from the enqueue that starts a drain loop until drainQueue finds the queue empty; tells
     * enqueue whether it must go foreground and submit a new loop.
     */
    private static boolean running;
    /**
     * Volatile so the UI and the worker read the latest state without locking; percent -1 means
     * progress is unknown.
     */
    private static volatile Snapshot snapshot = new Snapshot(false, "", -1, 0);
    /**
     * Set together with activeRoot when a job is taken from the queue; cleared in download's
     * finally block and when the queue runs empty.
     */
    private static volatile String activeUrl;

    record Snapshot(boolean active, String status, int percent, int queued) {}

    /**
     * Gives callers the last published state without waiting for a broadcast.
     */
    static Snapshot snapshot() { return snapshot; }
    static String activeUrl() { return activeUrl; }
    private static String activeRoot;

    /**
     * The newline separator means the same URL downloaded into two folders keeps two separate
     * result entries.
     */
    static String resultKey(String root, String url) { return root + "\n" + url; }

    // Returns the stored outcome of a download, or an empty string if there is none.
    static String result(Context context, String root, String url) {
        // The stored value is the completed file's URI string or "ERROR", both written by
        // download; enqueue removes it when the job is queued.
        return context.getSharedPreferences("map_download_results", MODE_PRIVATE)
            .getString(resultKey(root, url), "");
    }
    /**
     * Kept so that stopSelf(latestStartId) does not stop the service if a newer start command has
     * arrived since.
     */
    private int latestStartId;
    private final AppLanguage.BackgroundResources languageResources = new AppLanguage.BackgroundResources();

    @Override public Resources getResources() {
        // Every getString call in this service resolves through this override.
        return languageResources.get(this, super.getResources());
    }

    @Override public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts the first notification on it.
        createChannel();
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded on every call, including intents that are ignored below.
        latestStartId = startId;
        if (intent != null && ACTION_ENQUEUE.equals(intent.getAction())) {
            String name = intent.getStringExtra(EXTRA_NAME);
            String url = intent.getStringExtra(EXTRA_URL);
            String root = intent.getStringExtra(EXTRA_ROOT);
            boolean replace = intent.getBooleanExtra(EXTRA_REPLACE, false);
            // Intents without a name, URL or root are dropped silently; a missing expected size
            // becomes -1.
            if (name != null && url != null && root != null)
                enqueue(new Job(name, url, root, replace,
                    intent.getStringExtra(EXTRA_COUNTRY), intent.getStringExtra(EXTRA_REGION),
                    intent.getStringExtra(EXTRA_EXPECTED_URI), intent.getLongExtra(EXTRA_EXPECTED_SIZE, -1)));
        }
        // If the process is killed, the service is not restarted, and the in-memory queue does not
        // survive.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private synchronized void enqueue(Job job) {
        // Duplicates are matched on root and URL against both the active job and the queued ones,
        // and they return before the stored result is cleared.
        if (contains(job.root(), job.url())) return;
        queue.addLast(job);
        // Clear any earlier result for this download.
        getSharedPreferences("map_download_results", MODE_PRIVATE)
            .edit().remove(resultKey(job.root(), job.url())).commit();
        // Only the first job of a run goes foreground and starts the worker; later jobs just
        // republish the current status with the new queue size.
        if (!running) {
            running = true;
            startForeground(NOTIFICATION_ID,
                notification(getString(R.string.preparing_download), -1, queue.size()));
            publish(getString(R.string.preparing_download), -1, queue.size());
            worker.execute(this::drainQueue);
        } else publish(snapshot.status(), snapshot.percent(), queue.size());
    }

    private synchronized boolean contains(String root, String url) {
        if (url.equals(activeUrl) && root.equals(activeRoot)) return true;
        for (Job j : queue) if (j.url().equals(url) && j.root().equals(root)) return true;
        return false;
    }

    /**
     * Each job is polled under the lock but downloaded outside it, so enqueue can keep adding
     * jobs. Running is cleared in the same lock as the empty poll, so a concurrent enqueue either
     * sees running false and starts a new loop, or its job is polled by this one.
     */
    private void drainQueue() {
        while (true) {
            Job job;
            synchronized (this) {
                job = queue.pollFirst();
                activeUrl = job == null ? null : job.url();
                activeRoot = job == null ? null : job.root();
                if (job == null) {
                    running = false;
                    snapshot = new Snapshot(false, "", -1, 0);
                    sendStatus();
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    // Posts the inactive snapshot so listeners see the end of the run before the
                    // service stops.
                    stopSelf(latestStartId);
                    return;
                }
            }
            download(job);
        }
    }

    /**
     * Runs each step in order (restore, verify, download to a temp file, validate, back up,
     * rename, record) and turns any exception into an "ERROR" result.
     */
    private void download(Job job) {
        HttpURLConnection c = null;
        DocumentFile temp = null;
        try {
            DocumentFile root = DocumentFile.fromTreeUri(this, Uri.parse(job.root()));
            if (root == null || !root.canWrite())
                throw new IllegalStateException(getString(R.string.map_folder_write_error));

            DocumentFile existing = root.findFile(job.name());
            // Restore a backup left by an interrupted replacement.
            if (existing == null) {
                // If only name.backup exists, a replacement was interrupted, so it is renamed back
                // before the expected-file check.
                DocumentFile interrupted = root.findFile(job.name() + ".backup");
                if (interrupted != null && interrupted.renameTo(job.name()))
                    existing = root.findFile(job.name());
            }
            // Fails before any network traffic if the target no longer matches the URI and size
            // the caller checked.
            if (!matchesExpected(existing, job))
                throw new IllegalStateException(getString(R.string.map_changed_after_check));
            Uri oldUri = existing == null ? null : existing.getUri();
            // Metadata of the old map is read now because the file is renamed and later deleted.
            MapMetadata.Info oldInfo = oldUri == null
                ? new MapMetadata.Info("", "", "")
                : MapMetadata.read(this, oldUri);
            String tempName = job.name() + ".download";
            // A leftover .download file from an earlier attempt is removed so createFile can reuse
            // the name.
            DocumentFile old = root.findFile(tempName);
            if (old != null) old.delete();
            temp = root.createFile("application/octet-stream", tempName);
            if (temp == null) throw new IllegalStateException(getString(R.string.file_create_error));

            c = (HttpURLConnection) new URL(job.url()).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", "CacheDB");
            // getContentLengthLong returns -1 when the length is unknown, which gives an
            // indeterminate bar; getLastModified returns 0 when the header is absent.
            long total = c.getContentLengthLong();
            long serverModified = c.getLastModified();
            publish(getString(R.string.downloading_named_map, CountryMapNames.displayName(this, job.name())),
                total > 0 ? 0 : -1, queuedCount());
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = new BufferedInputStream(c.getInputStream(), 256 * 1024);
                 OutputStream out = getContentResolver().openOutputStream(temp.getUri(), "w")) {
                if (out == null) throw new IllegalStateException(getString(R.string.file_write_error));
                byte[] buf = new byte[256 * 1024];
                for (int n; (n = in.read(buf)) >= 0;) {
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        // Example: 1,000,000 of 2,000,000 bytes gives 50. Only a change in the
                        // whole-number percent publishes, so there are at most 101 progress
                        // updates.
                        int percent = (int) Math.min(100, done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            publish(getString(R.string.download_progress_detail,
                                    getString(R.string.downloading_named_map,
                                        CountryMapNames.displayName(this, job.name())),
                                    percent, formatBytes(done)), percent, queuedCount());
                        }
                    }
                }
            }
            // Only checked when the server sent a length; without one, a truncated stream is left
            // to the map check below.
            if (total > 0 && done != total)
                throw new IllegalStateException(getString(R.string.download_incomplete));
            // Check that the downloaded file opens as a map file.
            try (InputStream input = getContentResolver().openInputStream(temp.getUri())) {
                // MapFile is constructed from a FileInputStream, so a provider that returns
                // another stream type fails the job.
                if (!(input instanceof FileInputStream)) throw new IllegalStateException(getString(R.string.map_file_read_error));
                new MapFile((FileInputStream) input).close();
            }
            // Preserve the current map until a complete replacement exists.
            existing = root.findFile(job.name());
            // Checked again because the folder may have changed while the download was running.
            if (!matchesExpected(existing, job))
                throw new IllegalStateException(getString(R.string.map_changed_during_download));
            DocumentFile backup = null;
            if (existing != null && existing.exists()) {
                // Without the replace flag, an existing file ends the job and the temp file is
                // deleted in the catch.
                if (!job.replace()) {
                    throw new IllegalStateException(getString(R.string.map_already_exists));
                }
                String backupName = job.name() + ".backup";
                old = root.findFile(backupName);
                if (old != null && !old.delete()) throw new IllegalStateException(getString(R.string.map_backup_remove_error));
                if (!existing.renameTo(backupName))
                    throw new IllegalStateException(getString(R.string.map_backup_create_error));
                backup = root.findFile(backupName);
                if (backup == null) {
                    // The rename succeeded but the backup cannot be found, so the original name is
                    // restored before failing.
                    existing.renameTo(job.name());
                    throw new IllegalStateException(getString(R.string.map_backup_missing));
                }
            }
            // Store the completed temporary file only after all verification has succeeded.
            if (!temp.renameTo(job.name())) {
                // Puts the backup back under the map's name so the old map stays usable after a
                // failed rename.
                if (backup != null) backup.renameTo(job.name());
                throw new IllegalStateException(getString(R.string.map_filename_error));
            }
            DocumentFile completed = root.findFile(job.name());
            if (completed == null || !completed.isFile()) {
                if (backup != null) backup.renameTo(job.name());
                throw new IllegalStateException(getString(R.string.map_download_file_missing));
            }
            Uri completedUri = completed.getUri();
            MapMetadata.Info inferred = MapMetadata.fromDownload(job.url());
            // Prefer the job's metadata, then the old map's, then the one inferred from the URL.
            String country = job.country() != null && !job.country().isBlank() ? job.country()
                : !oldInfo.country().isBlank() ? oldInfo.country() : inferred.country();
            // Unlike country, a blank region from the job is kept rather than falling back.
            String region = job.region() != null ? job.region()
                : !oldInfo.region().isBlank() ? oldInfo.region() : inferred.region();
            MapMetadata.save(this, completedUri, country, region, job.url());
            // The tile cache and POI state are reset only when replaceSelected reports that the
            // selection moved to the new file.
            boolean replaced = job.replace()
                && MapSelection.replaceSelected(this, oldUri, completedUri);
            if (replaced) {
                getSharedPreferences("map_tile_cache", MODE_PRIVATE).edit().remove("render").apply();
                PoiPreferences.mapReplaced(this);
                sendBroadcast(new Intent(ACTION_MAP_REPLACED).setPackage(getPackageName()));
            }
            getSharedPreferences("map_download_results", MODE_PRIVATE).edit()
                .putString(resultKey(job.root(), job.url()), completedUri.toString()).commit();
            // Cleared so the catch block no longer deletes the file, which now carries the map's
            // name.
            temp = null;
            // The server timestamp is stored per URL only when the server sent one.
            if (serverModified > 0) getSharedPreferences("map_download_versions", MODE_PRIVATE)
                .edit().putLong(job.url(), serverModified).apply();
            // The backup is deleted only after the new file is in place and the result is
            // recorded.
            if (backup != null) backup.delete();
            publish(getString(R.string.map_download_finished, CountryMapNames.displayName(this, job.name())), 100, queuedCount());
        } catch (Exception e) {
            // Remove the partial download.
            if (temp != null) temp.delete();
            // Written with commit so result() sees the failure as soon as the status is published.
            getSharedPreferences("map_download_results", MODE_PRIVATE)
                .edit().putString(resultKey(job.root(), job.url()), "ERROR").commit();
            publish(getString(R.string.map_download_failed,
                CountryMapNames.displayName(this, job.name())), -1, queuedCount());
        } finally {
            if (c != null) c.disconnect();
            // Clearing these lets the same root and URL be queued again after the job ends.
            synchronized (this) { activeUrl = null; activeRoot = null; }
        }
    }

    private static boolean matchesExpected(DocumentFile existing, Job job) {
        // Jobs without an expected URI skip the check, so a new download into an empty name
        // passes.
        if (job.expectedUri() == null) return true;
        return existing != null && existing.isFile()
            && job.expectedUri().equals(existing.getUri().toString())
            && job.expectedSize() == existing.length();
    }

    private synchronized int queuedCount() { return queue.size(); }

    private void publish(String status, int percent, int queued) {
        // Every status change replaces the whole snapshot, which always marks the service active.
        snapshot = new Snapshot(true, status, percent, queued);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(NOTIFICATION_ID, notification(status, percent, queued));
        sendStatus();
    }

    private void sendStatus() {
        Intent intent = new Intent(ACTION_STATUS).setPackage(getPackageName());
        intent.putExtra(EXTRA_ACTIVE, snapshot.active());
        intent.putExtra(EXTRA_STATUS, snapshot.status());
        intent.putExtra(EXTRA_PERCENT, snapshot.percent());
        intent.putExtra(EXTRA_QUEUE, snapshot.queued());
        sendBroadcast(intent);
    }

    private Notification notification(String status, int percent, int queued) {
        Intent open = new Intent(this, MapDownloadActivity.class);
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The title shows the number of jobs still waiting, not counting the active one.
        String title = queued > 0
            ? getString(R.string.map_download_notification_queue, queued)
            : getString(R.string.mapsforge_maps);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title).setContentText(status)
            .setContentIntent(content).setOngoing(true).setOnlyAlertOnce(true);
        // Unknown progress shows an indeterminate bar.
        if (percent < 0 || percent > 100) b.setProgress(0, 0, true);
        else b.setProgress(100, percent, false);
        return b.build();
    }

    private void createChannel() {
        NotificationChannel c = new NotificationChannel(CHANNEL,
            getString(R.string.map_download_channel), NotificationManager.IMPORTANCE_LOW);
        c.setDescription(getString(R.string.map_download_channel_description));
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(c);
    }

    /**
     * Below 1 GiB the value is in MiB; 3,145,728 bytes gives 3.0 for the medium format.
     * Locale.ROOT keeps a dot as the decimal separator.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024 * 1024)
            return String.format(Locale.ROOT, getString(R.string.download_size_small), bytes / 1_048_576.0);
        else if (bytes < 1024 * 1_048_576L)
            return String.format(Locale.ROOT, getString(R.string.download_size_medium), bytes / 1_048_576.0);
        else
            return String.format(Locale.ROOT, getString(R.string.download_size_large), bytes / 1_073_741_824.0);
    }

    /**
     * expectedUri and expectedSize describe the file the caller saw before queuing; expectedSize
     * is -1 when the caller gave none.
     */
    private record Job(String name, String url, String root, boolean replace,
        String country, String region, String expectedUri, long expectedSize) {}
}
