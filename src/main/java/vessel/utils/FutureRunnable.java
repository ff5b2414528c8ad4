package vessel.utils;

/**
 * A task that runs once, on a thread of its own, a given number of milliseconds after scheduleRun.
 */
public abstract class FutureRunnable implements Runnable {

	private final long delay;

	public FutureRunnable(long delay) {
		this.delay = delay;
	}

	public void scheduleRun() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					return;
				}
				FutureRunnable.this.run();
			}
		}, "vessel_future").start();
	}
}
