package net.ixrelia.saymon.agent.handler;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Striped;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorFactoryResolver;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.ixrelia.saymon.agent.task.SensorTask;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The responsibilities of the scheduler are:
 * <ul>
 *   <li>Schedule each sensor task for periodical running.</li>
 *   <li>Re-schedule already scheduled task if it was changed.</li>
 *   <li>Schedule new tasks as they are appeared.</li>
 *   <li>Unschedule stale tasks.</li>
 *   <li>Wrap tasks into work objects (aka workers).</li>
 *   <li>Publish the tasks results as they are available.</li>
 * </ul>
 * The periods of tasks executions may vary in a short range. This is ok because tasks are independent.
 * Except the case when the task starts for the first time. New tasks get a logarithmically growing initial delay
 * to avoid massive and simultaneous task execution bursts.
 */
@Component
public class DefaultSensorTaskScheduler implements SensorTaskScheduler {

  private static final Logger logger = LoggerFactory.getLogger(DefaultSensorTaskScheduler.class);

  /**
   * Applied to each executor in turn, so close() can wait up to 30 seconds in total.
   */
  private static final int gracefulShutdownTimeoutSeconds = 15;

  private final SensorFactoryResolver sensorFactoryResolver;
  private final SensorTaskResultPublisher sensorTaskResultPublisher;

  /**
   * Keyed by task id. The pair holds the task as it was last scheduled and a handle that cancels
   * whichever is current: the running worker or the pending delay timer.
   */
  private final Map<String, Pair<SensorTask, Cancellable>> scheduledTasks = new ConcurrentHashMap<>();

  private final ListeningExecutorService executorService;
  private final ScheduledExecutorService scheduleExecutorService;
  /**
   * Striped by task id so the re-scheduling callback, its delay timer, the re-scheduling of a
   * changed task and unScheduleTasks never interleave for the same id. With 64 stripes, different
   * ids may share a lock.
   */
  private final Striped<Lock> scheduleLock = Striped.lock(64);

  public DefaultSensorTaskScheduler(SensorFactoryResolver sensorFactoryResolver, SensorTaskResultPublisher sensorTaskResultPublisher) {
    this.sensorFactoryResolver = sensorFactoryResolver;
    this.sensorTaskResultPublisher = sensorTaskResultPublisher;

    // Tasks scheduler will maintain a pool of worker threads to execute tasks "on time". Therefore, the executor must hold
    // as many worker threads as needed to handle scheduled tasks workload. We can't use the fixed pool of workers because
    // the number of tasks might be unknown in advance, so the limit may be insufficient.
    ThreadFactory threadFactory = new ThreadFactoryBuilder()
        .setNameFormat("task-%d")
        .build();

    // The cached pool has no thread limit and creates a thread whenever all existing ones are
    // busy, so each concurrently running worker can get its own thread.
    executorService = MoreExecutors.listeningDecorator(
      Executors.newCachedThreadPool(threadFactory)
    );

    // Use a separated scheduled executor to hold each task delay timer. An internally scheduled executor is quite lightweight
    // and can hold a large number of timers at a time, so the single thread is more than enough.
    scheduleExecutorService = Executors.newSingleThreadScheduledExecutor();
  }

  /**
   * Make a controlled shutdown of the scheduler. During the operation the scheduler will cancel all running tasks
   * and shutdown all internal execution pools.
   */
  @Override
  public synchronized void close() throws Exception {
    logger.debug("Start tasks scheduler shutdown process. Unschedule all tasks and shutdown executors.");
    unScheduleTasks(scheduledTasks.keySet());

    executorService.shutdown();
    scheduleExecutorService.shutdown();
    if (executorService.awaitTermination(gracefulShutdownTimeoutSeconds, TimeUnit.SECONDS)) {
      logger.debug("Tasks executor stopped successfully.");
    } else {
      logger.warn("Failed to gracefully shutdown tasks executor.");
    }
    if (scheduleExecutorService.awaitTermination(gracefulShutdownTimeoutSeconds, TimeUnit.SECONDS)) {
      logger.debug("Tasks scheduled executor stopped successfully.");
    } else {
      logger.warn("Failed to gracefully shutdown tasks scheduled executor.");
    }
  }

  /**
   * Return the size of the currently scheduled tasks.
   */
  @Override
  public int getTasksNumber() {
    return scheduledTasks.size();
  }

  /**
   * Main method to apply the scheduler actions for each available task. This method is called each time new tasks
   * are available. It guarantees to differentiate the tasks into new, modified, and stale groups and apply the
   * corresponding logic.
   * @param tasks provided tasks to schedule
   */
  @Override
  public void schedule(List<SensorTask> tasks) {
    Objects.requireNonNull(tasks, "tasks could not be null");
    Set<String> scheduledIds = doSchedule(tasks);
    // Unschedules ids missing from the list, and also ids whose update failed in doSchedule.
    // Sets.difference is a live view over scheduledTasks, which is why unScheduleTasks copies it.
    unScheduleTasks(Sets.difference(scheduledTasks.keySet(), scheduledIds));
  }

  /**
   * Directly schedules a task for execution exactly one time. A developer must not use this method for the periodical tasks scheduling.
   * This method registers a worker in the tasks executor pool and subscribes to results.
   * @param task task to schedule
   */
  @Override
  public void scheduleOnce(SensorTask task) {
    // The task is never put in scheduledTasks. It does not count in getTasksNumber and cannot be
    // cancelled by unscheduling.
    SensorRequest payload = task.payload();

    SensorFactory<?> sensorFactory = sensorFactoryResolver.from(task.type());
    Optional<ResultMetadata> resultMetadata = sensorFactory.getResultMetadata();
    resultMetadata.ifPresent(metadata -> sensorTaskResultPublisher.handleMetadata(task, metadata));

    // The raw cast is needed because createSensor cannot take a payload through the wildcard type.
    Sensor sensor = ((SensorFactory) sensorFactory).createSensor(payload);
    SensorTaskWorker sensorTaskWorker = new SensorTaskWorker(task, sensor, sensorTaskResultPublisher);

    executorService.submit(sensorTaskWorker);
  }

  /**
   * Sorts tasks between inserted and modified groups. Execute the scheduler actions to insert new tasks and re-schedule modified ones.
   * @param sensorTasks provided tasks to schedule
   * @return a set of task identifiers that were successfully processed
   */
  private Set<String> doSchedule(Collection<SensorTask> sensorTasks) {
    var processedIds = new HashSet<String>(sensorTasks.size());
    var tasksToBeScheduled = new ArrayList<SensorTask>();

    for (SensorTask task : sensorTasks) {
      String taskId = task.getId();
      Pair<SensorTask, Cancellable> entry = scheduledTasks.get(taskId);

      try {
        if (entry != null) {
          SensorTask existingTask = entry.getLeft();
          // Any difference reported by SensorTask.equals, including a new period, cancels the old
          // schedule and starts the task again right away with no initial delay.
          if (!existingTask.equals(task)) {
            logger.atInfo().addKeyValue("task", task).log("Re-scheduling changed task.");

            // Under the task's lock, so a callback of the old run cannot put its entry back in
            // between.
            Lock lock = scheduleLock.get(taskId);
            lock.lock();
            try {
              // Cancel previously scheduled task. It will stop future executions.
              entry.getRight().cancel();

              // Re-schedule the modified task
              scheduleTask(task, 0);
            } finally {
              lock.unlock();
            }
          } else {
            logger.atDebug().addKeyValue("task", task).log("Skip unmodified task.");
          }
        } else {
          tasksToBeScheduled.add(task);
        }
        // An id is only recorded when no exception occurred above. If re-scheduling a changed task
        // throws, its old entry is unscheduled by schedule().
        processedIds.add(taskId);
      } catch (Exception ex) {
        logger.atWarn().addKeyValue("task", task).log("Failed to schedule task.", ex);
      }
    }

    if (!tasksToBeScheduled.isEmpty()) {
      for (int i = 0; i < tasksToBeScheduled.size(); i++) {
        SensorTask task = tasksToBeScheduled.get(i);
        // The stagger grows with the task's position among new tasks: i=0 gives 0 ms, i=1 gives
        // about 879 ms, and i=9 gives about 2920 ms.
        long initialDelay = (long) (1000.0 * Math.log(1 + i) / Math.log(2.2));

        logger.atInfo()
            .addKeyValue("task", task)
            .addKeyValue("initialDelay", initialDelay)
            .log("Schedule new task.");
        // An exception here is caught: it is logged, the task's error result is sent, and the
        // remaining new tasks are still scheduled.
        try {
          scheduleTask(task, initialDelay);
        } catch (Exception ex) {
          logger.atWarn().addKeyValue("task", task).log("Failed to schedule task.", ex);
          sensorTaskResultPublisher.handleError(task, ex);
        }
      }
    }

    return processedIds;
  }

  private void scheduleTask(SensorTask task, long initialDelay) {
    SensorRequest payload = task.payload();

    SensorFactory<?> sensorFactory = sensorFactoryResolver.from(task.type());
    Optional<ResultMetadata> resultMetadata = sensorFactory.getResultMetadata();
    resultMetadata.ifPresent(metadata -> sensorTaskResultPublisher.handleMetadata(task, metadata));

    Sensor sensor = ((SensorFactory) sensorFactory).createSensor(payload);
    SensorTaskWorker sensorTaskWorker = new SensorTaskWorker(task, sensor, sensorTaskResultPublisher);

    // The initial delay is added to the wait after the first run, not before it.
    scheduleTaskWorker(task, sensorTaskWorker, task.period().toMillis(), initialDelay);
  }

  /**
   * Submits a worker for execution and adds post-hook to re-schedule the task after period expiration.
   * @param sensorTask corresponding sensor task
   * @param sensorTaskWorker runnable to execute a task
   * @param delay time in ms between task executions
   * @param initialDelay time in ms before next re-execution
   */
  private void scheduleTaskWorker(SensorTask sensorTask, SensorTaskWorker sensorTaskWorker, long delay, long initialDelay) {
    // The first run starts immediately. Cancelling the stored handle interrupts this worker while
    // it runs.
    ListenableFuture<?> future = executorService.submit(sensorTaskWorker);
    scheduledTasks.put(sensorTask.getId(), Pair.of(sensorTask, new ScheduledFutureCancellable(future)));

    // Add a callback to re-schedule the task after period expiration.
    Futures.addCallback(future, new FutureCallback<Object>() {
      @Override
      public void onSuccess(Object result) {
        Lock lock = scheduleLock.get(sensorTask.getId());
        lock.lock();
        try {
          // If the task is neither cancelled nor replaced by a changed task already
          if (isCurrent(sensorTask)) {
            ScheduledFuture<?> scheduledFuture = scheduleExecutorService.schedule(() -> {
              // Every later run reuses the same worker and sensor instance, with no further
              // initial delay. The same check, under the lock, drops a timer that fires after the
              // task was unscheduled or replaced.
              Lock timerLock = scheduleLock.get(sensorTask.getId());
              timerLock.lock();
              try {
                if (isCurrent(sensorTask)) {
                  scheduleTaskWorker(sensorTask, sensorTaskWorker, delay, 0);
                }
              } finally {
                timerLock.unlock();
              }
            }, delay + initialDelay, TimeUnit.MILLISECONDS);
            scheduledTasks.put(sensorTask.getId(), Pair.of(sensorTask, new ScheduledFutureCancellable(scheduledFuture)));
          }
        } finally {
          lock.unlock();
        }
      }

      @Override
      public void onFailure(Throwable t) {
        // Cancellation is the normal end of a cycle after unscheduling or re-scheduling. With any
        // other failure onSuccess is not called, so the task is not run again.
        if (!(t instanceof CancellationException)) {
          throw new RuntimeException("Unexpected onFailure() callback", t);
        }
      }
    }, executorService);
  }

  /**
   * Whether the task's entry is this very task, not removed and not replaced by a changed one.
   */
  private boolean isCurrent(SensorTask sensorTask) {
    Pair<SensorTask, Cancellable> entry = scheduledTasks.get(sensorTask.getId());
    return entry != null && entry.getLeft() == sensorTask;
  }

  /**
   * Cancel all provided stale tasks.
   * @param taskIds tasks identifiers to unschedule
   */
  private void unScheduleTasks(Set<String> taskIds) {
    // The ids are copied because the argument may be a view over scheduledTasks' keys, which this
    // loop removes from.
    for (String id : new HashSet<>(taskIds)) {
      Lock lock = scheduleLock.get(id);
      lock.lock();
      try {
        Pair<SensorTask, Cancellable> entry = scheduledTasks.remove(id);
        // The assert only runs when assertions are enabled. Otherwise a missing id throws
        // NullPointerException on the next line.
        assert entry != null;
        logger.atInfo().addKeyValue("task", entry.getLeft()).log("Unschedule stale task.");
        entry.getRight().cancel();
      } finally {
        lock.unlock();
      }
    }
  }

  private interface Cancellable {
    void cancel();
  }

  /**
   * Takes varargs, although every caller here passes exactly one future.
   */
  private record ScheduledFutureCancellable(Future<?> ... futures) implements Cancellable {
    @Override
    public void cancel() {
      for (Future<?> f : futures) {
        // Passing true interrupts a worker that is running. For a delay timer, it drops the
        // pending run.
        f.cancel(true);
      }
    }
  }
}
