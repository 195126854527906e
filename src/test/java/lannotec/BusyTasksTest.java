package lannotec;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
        int id = BusyTasks.INSTANCE.submit(new Runnable() {
            @Override
            public void run() {
                ranOn.set(Thread.currentThread());
            }
        });
        ScheduledTask task = BusyTasks.INSTANCE.getTask(id);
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
        assertTrue(threadOf(ScheduledTask.TaskType.LIGHT).startsWith("Busy-1-"));
        assertTrue(threadOf(ScheduledTask.TaskType.HEAVY).startsWith("Busy-1-"));
        assertEquals("Busy-Logic", threadOf(ScheduledTask.TaskType.LOGIC));
    }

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
        final int[] heavyLimit = {1};
        BlockingQueue<BusyFutureTask<?>> queue = new PriorityTaskQueue<>(new PriorityTaskQueue.QueueAdapter() {
            @Override
            public int getIndex(ScheduledTask.TaskType type) {
                return type == ScheduledTask.TaskType.HEAVY ? 2 : type == ScheduledTask.TaskType.MEDIUM ? 1 : 0;
            }

            @Override
            public int getLimit(ScheduledTask.TaskType type) {
                return type == ScheduledTask.TaskType.HEAVY ? heavyLimit[0] : 10;
            }
        });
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
        heavyLimit[0] = 0;
        assertSame(urgent, queue.peek());
        assertSame(early, queue.poll());
        assertSame(sameDelay, queue.poll());
        assertSame(late, queue.poll());
        assertSame(repeating, queue.poll());
        assertNull(queue.poll());
        heavyLimit[0] = 1;
        assertSame(urgent, queue.poll());
    }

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
}
