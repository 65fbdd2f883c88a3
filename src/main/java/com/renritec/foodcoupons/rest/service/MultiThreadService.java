package com.renritec.foodcoupons.rest.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Service that handles requests on a multitude of background threads. Sub-classes should extend
 * this and override {@link #onHandleIntent(android.content.Intent)}. This service will stop itself
 * when all its pending requests are fulfilled.
 */
public abstract class MultiThreadService extends Service {
  private int threadCount;

  private ExecutorService executor;
  ArrayList<Future> pendingFutures;
  Handler handler;

  public MultiThreadService(int threadCount) {
    this.threadCount = threadCount;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // threadCount caps how many requests run at once. newFixedThreadPool rejects values below 1.
    executor = Executors.newFixedThreadPool(threadCount);
    // Built in onCreate, which runs on the main thread, so posted runnables run there too.
    handler = new Handler();
    pendingFutures = new ArrayList<Future>();
  }

  protected abstract void onHandleIntent(Intent intent);

  @Override
  public void onStart(Intent intent, int startId) {
    WorkerRunnable runnable = new WorkerRunnable(this, intent);
    // The idle check is posted once the future is done, even when the worker threw.
    FutureTask<Void> future = new FutureTask<Void>(runnable, null) {
      @Override
      protected void done() {
        handler.post(stopIfIdle);
      }
    };
    executor.execute(future);
    pendingFutures.add(future);

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    onStart(intent, startId);
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    executor.shutdown();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * This runs on the handler's thread, the same thread that calls onStart. So pendingFutures is
   * only modified from that one thread.
   */
  final Runnable stopIfIdle = new Runnable() {
    @Override
    public final void run() {
      ArrayList<Future> futures = pendingFutures;
      for (int i = 0; i < futures.size(); ++i) {
        Future future = futures.get(i);
        if (future.isDone()) {
          futures.remove(i);
          // Step back so the element that shifted into slot i is not skipped.
          --i;
          continue;
        }
      }
      if (futures.isEmpty()) {
        stopSelf();
      }
    }
  };
}
