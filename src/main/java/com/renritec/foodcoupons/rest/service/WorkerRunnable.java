/*
 * Wraps one request Intent so the service's executor can run it, calling the service's
 * onHandleIntent with that Intent on a pool thread.
 */
package com.renritec.foodcoupons.rest.service;

import android.content.Intent;

final class WorkerRunnable implements Runnable {
  private Intent intent;
  final MultiThreadService service;
  public WorkerRunnable(MultiThreadService service, Intent intent) {
    this.service = service;
    this.intent = intent;
  }

  @Override
  public final void run() {
    service.onHandleIntent(intent);
  }
}
