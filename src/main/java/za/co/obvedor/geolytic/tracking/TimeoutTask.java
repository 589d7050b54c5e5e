package za.co.obvedor.geolytic.tracking;

class TimeoutTask implements Runnable {
    final LocationTracker tracker;

    TimeoutTask(LocationTracker tracker) {
        this.tracker = tracker;
    }

    public void run() {
        // Reports the timeout before stopping updates; the callback stays set, unlike stop().
        if (tracker.callback != null) tracker.callback.onTimeout(true);
        tracker.stopUpdates();
    }
}
