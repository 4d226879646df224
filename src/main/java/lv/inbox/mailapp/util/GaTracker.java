package lv.inbox.mailapp.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.concurrent.LinkedBlockingQueue;

/*
 * Tracker calls are queued and executed on a dedicated dispatch thread,
 * so analytics communication does not run on the activity's thread.
 */
public class GaTracker {

  public static final String TAG = "EZTracker";
  private final Activity activity;
  private Tracker tracker;
  private String gaAccountId;
  private boolean gaEnabled = false;
  private int gaSampleRate = 100;
  private int dispatchPeriod = 30;
  private boolean gaAnonymizeIp = false;
  private TrackerThread trackerThread;
  private int activitiesActive = 0;

  private final LinkedBlockingQueue<Runnable> trackerQueue = new LinkedBlockingQueue<Runnable>();
  
  private Object lock = new Object();


  public GaTracker(Activity activity, String gaAccountId) {
    this.activity = activity;
    this.gaAccountId = gaAccountId;
  }

  /**
   * The first call sets everything up. When gaAccountId is null, gaEnabled stays false, no
   * dispatch thread starts, and every queued task is dropped.
   */
  private Tracker getTracker() {
    if (tracker == null) {
      tracker = GoogleAnalytics.getInstance(activity).newTracker(gaAccountId);
      initializeTracker();
    }
    return tracker;
  }

  private void initializeTracker() {
    if (gaAccountId != null) {
        gaEnabled = true;
      }
    // Sample rate and IP anonymization are applied on the dispatch thread, after any tasks already
    // queued; queueing starts that thread.
    queueToTrackerThreadIfEnabled(new Runnable() {
      @Override
      public void run() {
    	  getTracker().setSampleRate(gaSampleRate); 
    	  getTracker().setAnonymizeIp(gaAnonymizeIp);
      } 
    });
    }

  public void trackActivityStart() {
	activitiesActive+=1;
    getTracker();
    queueToTrackerThreadIfEnabled(new Runnable() {
      @Override
      public void run() {
    	tracker.setScreenName(getActivityName());
        getTracker().send(new HitBuilders.AppViewBuilder().build());
      }
    });
  }

  public void trackActivityStop() {
	  // activitiesActive is only counted here. The thread is stopped from the queue, so tasks
	  // queued before this one still run first; a task queued after it keeps the thread running,
	  // and one queued once the thread has stopped starts a new one.
	  activitiesActive-=1;
	  queueToTrackerThreadIfEnabled(new Runnable() {
	      @Override
	      public void run() {
	    	synchronized(lock){
	    		if (trackerQueue.isEmpty()) trackerThread = null;
	    	}
	      }
	    });
  }

  private String getActivityName() {
    PackageManager packagemanager = activity.getPackageManager();
    try {
      return packagemanager.getActivityInfo(activity.getComponentName(), 0).name;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, e.getMessage(), e);
    }
    return "Unknown";
  }

  private void queueToTrackerThreadIfEnabled(Runnable task) {
    if (gaEnabled) {
    	synchronized(lock){
    		trackerQueue.add(task);
    		if (trackerThread == null) {
    			trackerThread = new TrackerThread();
    			trackerThread.start();
    		}
    	}
    }
  }

  public class TrackerThread extends Thread {
    public TrackerThread() {
      super("TrackerThread");
    }

    @Override
    public void run() {
      // take() blocks until a task arrives; only between tasks does the thread check that it is
      // still the dispatch thread. An interrupt is logged and the loop keeps waiting.
      while (trackerThread == this) {
        try {
          Runnable r = trackerQueue.take();
          r.run();
        } catch (InterruptedException e) {
          Log.i(TAG, e.toString());
        }
      }
    }
  }

  public interface Factory {
    public GaTracker create(Activity activity, String gaAccountId);
  }

}
