package app.timer;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountDownTimer2 {

    private long stopTimeInMillis;
    private final long totalTime;
    private final long interval;
    private boolean cancelled = false;
    private boolean paused = false;

    /**
     * @param totalTimeInMillis The number of millis in the future from the call to
     *   {start()} until the countdown is done and {onFinish()} is called.
     *   15 millis are added when the interval is longer than a second.
     * @param intervalInMillis The interval along the way to receive
     *   {onTick(long)} callbacks.
     */
    public CountDownTimer2(long totalTimeInMillis, long intervalInMillis) {
        super();
        // Padding applies only above one second: interval 2000 turns 10000 into 10015, while
        // interval 1000 leaves it at 10000.
        totalTime = intervalInMillis > 1000 ? totalTimeInMillis + 15 : totalTimeInMillis;
        interval = intervalInMillis;
    }

    /**
     * Cancel the countdown.
     */
    public final synchronized void cancel() {
        // Set under the same lock that handleMessage takes, so a tick message already dequeued
        // sees the flag and stops.
        cancelled = true;
        handler.removeMessages(MSG);
    }

    /**
     * Start the countdown from the given {millisInFuture} instead of the
     * value given to the constructor.
     */
    private synchronized CountDownTimer2 startWithDuration(long millisInFuture) {
        cancelled = false;
        // A zero or negative duration calls onFinish at once on the caller's thread, with no tick.
        if (millisInFuture <= 0) {
            onFinish();
            return this;
        }
        // elapsedRealtime is monotonic, so wall-clock changes do not shift the finish time.
        stopTimeInMillis = SystemClock.elapsedRealtime() + millisInFuture;
        handler.sendMessage(handler.obtainMessage(MSG));
        return this;
    }

    /**
     * Start the countdown, starting time from the constructor's given {millisInFuture} value
     */
    public final synchronized void start() {
        startWithDuration(totalTime);
    }

    /**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();

    private static final int MSG = 1;


    // handles counting down
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            synchronized (CountDownTimer2.this) {
                if (!cancelled && !paused) {
                    final long millisLeft = stopTimeInMillis - SystemClock.elapsedRealtime();

                    // No tick is sent at zero. The last tick reports whatever time was left then.
                    if (millisLeft <= 0) {
                        onFinish();
                    } else {
                        long lastTickStart = SystemClock.elapsedRealtime();
                        onTick(millisLeft);

                        // take into account user's onTick taking time to execute
                        long delay = lastTickStart + interval - SystemClock.elapsedRealtime();

                        // special case: user's onTick took more than interval to
                        // complete, skip to next interval
                        while (delay < 0) delay += interval;

                        sendMessageDelayed(obtainMessage(MSG), delay);
                    }
                }
            }
        }
    };
}
