/*
 * Runs one pool job: it names the thread after the pool's mode and job progress, then hands the
 * job to the pool's handler.
 */
package com.velronia.archive;

import com.velronia.logging.Logger2;

final class PoolWorker implements Runnable {

  private ThreadPoolThrottle pool;
  private final ProgressTask job;

  PoolWorker(ThreadPoolThrottle pool, ProgressTask job) {
    this.pool = pool;
    this.job = job;
  }

  public final void run() {
    Thread.currentThread().setName(pool.mode + job.progress);

    Logger2.log(Logger2.DEBUG, this, "Starting thread: " + Thread.currentThread().getName());
    try {
      pool.handler.onResult(job);
    } finally {
      // In finally, so a throwing handler still frees its slot; the pool's lock guards the shared
      // count.
      synchronized (pool.lockName) {
        pool.activeCount--;
      }
    }
    Logger2.log(Logger2.DEBUG, this, "Terminating thread: " + Thread.currentThread().getName());
  }

}
