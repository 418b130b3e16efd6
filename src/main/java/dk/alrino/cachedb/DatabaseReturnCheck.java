package dk.alrino.cachedb;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/** Generation-guards asynchronous preparation and later publication of a map's database. */
final class DatabaseReturnCheck {
	private final Context context;
	private final DatabasePreparation preparation;
	private final Executor callbacks;
	/**
	 * Bumped by each check and invalidate; a callback publishes only if it is still the newest.
	 */
	private long generation;
	DatabaseReturnCheck(Context context, DatabasePreparation preparation, Executor callbacks) {
		this.context = context;
		this.preparation = preparation;
		this.callbacks = callbacks;
	}
	void check(String root, DocumentFile source, Consumer<DatabaseMirror.Result> ready,
			Consumer<Exception> failed) {
		// Any later check or invalidate makes this task stale.
		long task = ++generation;
		// Prepare the database on the preparation queue; only the generation-guarded
		// result publication runs on the callback executor.
		preparation.foreground(source, cancellation -> {
			try {
				DatabaseMirror.Result result = DirectDatabase.prepare(context, source, () -> { }, cancellation);
				callbacks.execute(() -> {
					// Stale results are discarded.
					if (task != generation) return;
					ready.accept(result);
					// Checked again because ready may have started a new check or invalidated this
					// one.
					if (task == generation) preparation.warmup(root, source);
				});
			} catch (Exception e) {
				// Failures are reported only while the task is current.
				callbacks.execute(() -> { if (task == generation) failed.accept(e); });
			}
		});
	}

	void invalidate() { generation++; }
}
