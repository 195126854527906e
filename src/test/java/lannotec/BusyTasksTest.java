/*
 * Tests the lannotec task scheduler. BusyTasks.INSTANCE accepts Runnables or built ScheduledTasks
 * and keeps each one in a registry by id while it is pending. By task type, it runs each task on
 * the main looper, in a pool whose threads are named Busy-1-, or on the Busy-Logic thread.
 * PriorityTaskQueue orders pool work and caps each type through a QueueAdapter. The remaining
 * tests cover group cancellation, delays given in nanoseconds, direct execution of a BusyCommand,
 * and the counting of idle workers.
 */
package lannotec;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BusyTasksTest {

    @Test
    public void mainTaskRunsOnTheMainThreadAndLeavesTheRegistry() {
        final AtomicReference<Thread> ranOn = new AtomicReference<>();
        // A plain Runnable runs on the main thread and does not run until the main looper is
        // idled.
        int id = BusyTasks.INSTANCE.submit(new Runnable() {
            @Override
            public void run() {
                ranOn.set(Thread.currentThread());
            }
        });
        ScheduledTask task = BusyTasks.INSTANCE.getTask(id);
        // The test expects state 4 before the looper runs and state 7 after it. The finished task
        // is then dropped from the registry, and the next submit gets a different id.
        assertEquals(4, task.getState());
        assertNull(ranOn.get());

        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ranOn.get());
        assertEquals(7, task.getState());
        assertNull(BusyTasks.INSTANCE.getTask(id));
        assertNotEquals(id, BusyTasks.INSTANCE.submit(new Runnable() {
            @Override
            public void run() {
            }
        }));
    }

    @Test
    public void poolTasksRunOnWorkerThreadsAndLogicTasksOnTheLogicThread() throws Exception {
        // LIGHT and HEAVY tasks both run in the Busy-1- pool, while LOGIC tasks run on the
        // Busy-Logic thread.
        assertTrue(threadOf(ScheduledTask.TaskType.LIGHT).startsWith("Busy-1-"));
        assertTrue(threadOf(ScheduledTask.TaskType.HEAVY).startsWith("Busy-1-"));
        assertEquals("Busy-Logic", threadOf(ScheduledTask.TaskType.LOGIC));
    }

    /**
     * Runs one task of the given type, returns the name of the thread it ran on, and fails if the
     * task does not run within 5 s.
     */
    private static String threadOf(ScheduledTask.TaskType type) throws InterruptedException {
        final AtomicReference<String> name = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        BusyTasks.INSTANCE.submit(new ScheduledTask.Builder().setCallback(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                name.set(Thread.currentThread().getName());
                done.countDown();
                return Unit.INSTANCE;
            }
        }).setTaskType(type).build());
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return name.get();
    }

    @Test
    public void queueTakesUrgentFirstThenShortestDelayThenArrivalAndSkipsFullTypes() {
        // A mutable cap for HEAVY, read through getLimit, so the test can change it between calls.
        final int[] heavyLimit = {1};
        BlockingQueue<BusyFutureTask<?>> queue = new PriorityTaskQueue<>(new PriorityTaskQueue.QueueAdapter() {
            @Override
            public int getIndex(ScheduledTask.TaskType type) {
                // LIGHT, MEDIUM and HEAVY get indexes 0, 1 and 2, and every type except HEAVY may
                // have 10 tasks at a time.
                return type == ScheduledTask.TaskType.HEAVY ? 2 : type == ScheduledTask.TaskType.MEDIUM ? 1 : 0;
            }

            @Override
            public int getLimit(ScheduledTask.TaskType type) {
                return type == ScheduledTask.TaskType.HEAVY ? heavyLimit[0] : 10;
            }
        });
        // The delays are 5, 1, 1, 9 and 0. The expected order is the urgent task despite its delay
        // of 9, then early before sameDelay (both 1) by arrival, then late (5). The repeating task
        // comes last despite its delay of 0.
        BusyFutureTask<?> late = task(ScheduledTask.TaskType.LIGHT, 5);
        BusyFutureTask<?> early = task(ScheduledTask.TaskType.MEDIUM, 1);
        BusyFutureTask<?> sameDelay = task(ScheduledTask.TaskType.LIGHT, 1);
        BusyFutureTask<?> urgent = task(ScheduledTask.TaskType.HEAVY, 9);
        urgent.markUrgent();
        BusyFutureTask<?> repeating = task(ScheduledTask.TaskType.MEDIUM, 0);
        repeating.markRepeating();
        for (BusyFutureTask<?> t : new BusyFutureTask<?>[]{late, early, sameDelay, urgent, repeating}) {
            queue.offer(t);
        }
        assertEquals(5, queue.size());
        assertSame(urgent, queue.peek());
        // With the HEAVY cap at 0, peek still shows the urgent task, but poll skips it and returns
        // the others, then returns null when only the urgent task is left.
        heavyLimit[0] = 0;
        assertSame(urgent, queue.peek());
        assertSame(early, queue.poll());
        assertSame(sameDelay, queue.poll());
        assertSame(late, queue.poll());
        assertSame(repeating, queue.poll());
        assertNull(queue.poll());
        // Raising the cap back to 1 makes the urgent task pollable again.
        heavyLimit[0] = 1;
        assertSame(urgent, queue.poll());

        queue.offer(urgent);
        queue.offer(late);
        heavyLimit[0] = 0;
        List<BusyFutureTask<?>> drained = new ArrayList<>();
        // drainTo ignores the cap: both tasks come out, late before urgent, and the queue ends
        // empty.
        assertEquals(2, queue.drainTo(drained));
        assertEquals("a type at its limit is drained too", "[" + late + ", " + urgent + "]", drained.toString());
        assertEquals(0, queue.size());
    }

    /**
     * Builds a bare queue entry with a type and a delay, without submitting it.
     */
    private static BusyFutureTask<?> task(ScheduledTask.TaskType type, long delay) {
        BusyFutureTask<Unit> task = new BusyFutureTask<>(new Runnable() {
            @Override
            public void run() {
            }
        });
        task.setTaskType(type);
        task.setDelay(delay);
        return task;
    }

    /** A MAIN task that counts its runs. */
    static ScheduledTask.Builder counting(final AtomicInteger runs) {
        return new ScheduledTask.Builder().setCallback(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                runs.incrementAndGet();
                return Unit.INSTANCE;
            }
        }).setTaskType(ScheduledTask.TaskType.MAIN);
    }

    @Test
    public void groupModeThreeCancelsADispatchedMemberAndADelayTakesNanoseconds() throws Exception {
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        ScheduledTask.Builder member = counting(first);
        // Two LEVEL_4 tasks share group 42. The test expects scheduling the second one to cancel
        // the first, even though the first is already dispatched in state 4, so only the second
        // runs.
        member.groupId = 42;
        member.priority = ScheduledTask.Priority.LEVEL_4;
        int memberId = LifecycleGatingTest.schedule(member.build());
        assertEquals(4, BusyTasks.INSTANCE.getTask(memberId).getState());
        ScheduledTask.Builder newer = counting(second);
        newer.groupId = 42;
        newer.priority = ScheduledTask.Priority.LEVEL_4;
        LifecycleGatingTest.schedule(newer.build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the dispatched member was cancelled", 0, first.get());
        assertEquals(1, second.get());

        AtomicInteger delayed = new AtomicInteger();
        ScheduledTask.Builder later = counting(delayed);
        // timeoutNanos is read as nanoseconds: 50 ms is 50,000,000 ns, after which the task runs.
        later.timeoutNanos = TimeUnit.MILLISECONDS.toNanos(50);
        LifecycleGatingTest.schedule(later.build());
        // Each round advances the looper 20 ms, sleeps 20 ms of real time for any timer off the
        // main thread, then runs whatever was posted, for up to 50 rounds.
        for (int i = 0; i < 50 && delayed.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, delayed.get());
    }

    @Test
    public void commandRunOnTheMainThreadKeepsItsFutureValue() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        // An empty anonymous subclass of BusyCommand, which the test uses only to carry a future.
        BusyCommand<Object, Object, Object> command = new BusyCommand<Object, Object, Object>() {
        };
        command.setFuture(new BusyFutureTask<Object>(new Runnable() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        }));
        // runs is checked right after this call without waiting, so execute is expected to run the
        // command's future on the calling thread, which is the test's main thread.
        new BusyExecutor(2, 8, TimeUnit.SECONDS, new BusyTasks.BusyThreadFactory()).execute(command);
        assertEquals(1, runs.get());
        assertTrue(command.getFuture().isDone());
    }

    @Test
    public void anInterruptedWaitingWorkerNoLongerCountsAsIdle() throws Exception {
        final PriorityTaskQueue<BusyFutureTask<?>> queue = new PriorityTaskQueue<>(new PriorityTaskQueue.QueueAdapter() {
            @Override
            public int getIndex(ScheduledTask.TaskType type) {
                return 0;
            }

            @Override
            public int getLimit(ScheduledTask.TaskType type) {
                return 10;
            }
        });
        // A BusyThread whose body blocks in take on the test's queue, so it acts as a waiting
        // worker.
        BusyTasks.BusyThread worker = new BusyTasks.BusyThread(new ThreadGroup("test"), new Runnable() {
            @Override
            public void run() {
                try {
                    queue.take();
                } catch (InterruptedException ignored) {
                }
            }
        }, "waiting");
        worker.start();
        // The test expects canAccept(0, LIGHT) to become false once a worker waits in take, and
        // polls for up to 100 × 10 ms = 1 s for that to happen.
        for (int i = 0; i < 100 && queue.canAccept(0, ScheduledTask.TaskType.LIGHT); i++) {
            Thread.sleep(10);
        }
        assertFalse("a worker waits idle", queue.canAccept(0, ScheduledTask.TaskType.LIGHT));
        worker.interrupt();
        worker.join(5000);
        // Once the worker has been interrupted out of take and has finished, it no longer counts
        // as waiting, and canAccept returns true again.
        assertTrue(queue.canAccept(0, ScheduledTask.TaskType.LIGHT));
    }
}
