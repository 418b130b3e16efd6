/*
 * Runs preparation work one job at a time: enqueuing schedules a single drain loop, which takes
 * foreground jobs first and background jobs only when no foreground job waits. Enqueuing a
 * foreground job cancels a running background job through its CancellationSignal, and the canceled
 * job goes back to the front of the background queue. Queue state is guarded by this object's
 * lock, while the job itself runs outside it.
 */
package dk.alrino.cachedb;

import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.function.IntConsumer;

/** Runs database preparation jobs one at a time, foreground jobs before background jobs. */
final class DatabasePreparationQueue {
	private static final int BACKGROUND_PRIORITY = 15;

	@FunctionalInterface interface Work { void run(CancellationSignal cancellation) throws Exception; }

	private record Job(Work work, boolean background) { }

	private final Executor executor;
	private final IntConsumer priority;
	private final ArrayDeque<Job> foreground = new ArrayDeque<>();
	private final ArrayDeque<Job> background = new ArrayDeque<>();
	/**
	 * True while a drain task is queued or running, so at most one drain exists.
	 */
	private boolean scheduled;
	private Job current;
	private CancellationSignal cancellation;

	DatabasePreparationQueue(Executor executor, IntConsumer priority) {
		this.executor = executor;
		this.priority = priority;
	}

	synchronized void foreground(Work work) {
		foreground.addLast(new Job(work, false));
		// Only background work is interrupted; a running foreground job finishes first.
		if (current != null && current.background()) cancellation.cancel();
		schedule();
	}

	synchronized void background(Work work) {
		background.addLast(new Job(work, true));
		schedule();
	}

	private void schedule() {
		if (scheduled) return;
		scheduled = true;
		executor.execute(this::drain);
	}

	private void drain() {
		while (true) {
			Job job;
			CancellationSignal signal;
			synchronized (this) {
				job = foreground.isEmpty() ? background.pollFirst() : foreground.pollFirst();
				if (job == null) {
					// Cleared under the lock in the same step that finds both queues empty, so a
					// job added right after starts a new drain.
					scheduled = false;
					return;
				}
				current = job;
				cancellation = signal = new CancellationSignal();
			}
			try {
				priority.accept(job.background() ? BACKGROUND_PRIORITY : 0);
				// Catches a cancel that arrived between taking the job and starting it.
				signal.throwIfCanceled();
				job.work().run(signal);
			} catch (OperationCanceledException e) {
				// A foreground job preempted this background job; run it again later.
				if (job.background()) synchronized (this) { background.addFirst(job); }
			} catch (Exception e) {
				// Other failures are logged and the job is dropped, not retried.
				Log.w("DatabasePreparation", "Database preparation failed", e);
			} finally {
				synchronized (this) {
					current = null;
					cancellation = null;
				}
			}
		}
	}
}
