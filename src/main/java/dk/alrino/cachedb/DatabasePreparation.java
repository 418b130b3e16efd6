/*
 * Process-wide coordinator that prepares the database the user opened on the preparation queue's
 * foreground lane and then, once per root per session, warms up the sibling databases on the
 * background lane. warmup records the active root and source, and queued background jobs compare
 * their captured session and root with these volatile fields and do nothing once stale.
 * beginSession starts a new session, so every root may be scanned again and earlier background
 * work no longer applies.
 */
package dk.alrino.cachedb;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.util.HashSet;
import java.util.Set;

/** Schedules database preparation and background warm-up of the other databases under a root. */
final class DatabasePreparation {
	/**
	 * Lazy singleton created under the class lock in get; it holds only the application context.
	 */
	private static DatabasePreparation instance;
	private final Context context;
	private final DatabasePreparationQueue queue;
	private final java.util.function.Function<String, DocumentFile> roots;
	/**
	 * Roots already scanned in the current session; read and changed only under this object's
	 * lock.
	 */
	private final Set<String> scannedRoots = new HashSet<>();
	private volatile long session;
	private volatile String activeRoot;
	private volatile String activeSource;

	static synchronized DatabasePreparation get(Context context) {
		if (instance == null) instance = new DatabasePreparation(context.getApplicationContext());
		return instance;
	}

	DatabasePreparation(Context context, DatabasePreparationQueue queue,
			java.util.function.Function<String, DocumentFile> roots) {
		this.context = context;
		this.queue = queue;
		this.roots = roots;
	}

	private DatabasePreparation(Context context) {
		this(context, new DatabasePreparationQueue(
				java.util.concurrent.Executors.newSingleThreadExecutor(runnable -> {
					Thread thread = new Thread(runnable, "database-preparation");
					thread.setDaemon(true);
					return thread;
				}),
				android.os.Process::setThreadPriority),
				uri -> DocumentFile.fromTreeUri(context, android.net.Uri.parse(uri)));
	}

	synchronized void beginSession() {
		session++;
		scannedRoots.clear();
	}

	void foreground(DocumentFile source, DatabasePreparationQueue.Work work) {
		// Recording the source lets queued warm-up jobs skip the database the foreground job is
		// preparing.
		activeSource = source.getUri().toString();
		queue.foreground(work);
	}

	synchronized void warmup(String rootUri, DocumentFile selected) {
		if (rootUri == null || selected == null) return;
		activeRoot = rootUri;
		activeSource = selected.getUri().toString();
		// Set.add returns false for a root already scanned this session, so a repeat call only
		// updates the active root and source.
		if (!scannedRoots.add(rootUri)) return;
		long session = this.session;
		queue.background(cancellation -> {
			// Stale once the session changed or another root became active; in the same session the
			// root is scanned again when it is next warmed up.
			if (session != this.session || !rootUri.equals(this.activeRoot)) {
				synchronized (this) {
					if (session == this.session) scannedRoots.remove(rootUri);
				}
				return;
			}
			DocumentFile root = roots.apply(rootUri);
			// A missing or unreadable root ends the scan but stays in scannedRoots, so it is not
			// retried this session.
			if (root == null || !root.canRead()) return;
			java.util.List<DocumentFile> sources = new java.util.ArrayList<DocumentFile>();
			// Only direct subdirectories holding a readable sqlite.db3 are collected; a directory
			// that throws is logged and skipped.
			for (DocumentFile document : root.listFiles()) {
				cancellation.throwIfCanceled();
				try {
					if (document.isDirectory()) {
						DocumentFile source = document.findFile("sqlite.db3");
						if (source != null && source.canRead()) sources.add(source);
					}
				} catch (Exception e) {
					android.util.Log.w("DatabasePreparation", "Could not check database directory", e);
				}
			}
			cancellation.throwIfCanceled();
			for (DocumentFile source : sources) {
				// Each database gets its own background job, so a foreground request can preempt
				// between databases; the state is checked again when the job runs, because it may
				// have changed while queued.
				queue.background(databaseCancellation -> {
					if (session != this.session || !rootUri.equals(this.activeRoot)
							|| source.getUri().toString().equals(this.activeSource)) {
						return;
					}
					DirectDatabase.prepare(context, source, () -> { }, databaseCancellation);
				});
			}
		});
	}
}
