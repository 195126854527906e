package lannotec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class WorkerExecutor extends AbstractExecutorService
{
	/**
	 * Handler called when saturated or shutdown in execute.
	 */
	public interface RejectedHandler
	{
		/**
		 * Method that may be invoked by a {@link
		 * WorkerExecutor} when {@code execute} cannot accept a
		 * task.  This may occur when no more threads or queue slots are
		 * available because their bounds would be exceeded, or upon
		 * shutdown of the Executor.
		 *
		 * <p>In the absence of other alternatives, the method may throw
		 * an unchecked {@link RejectedExecutionException}, which will be
		 * propagated to the caller of {@code execute}.
		 *
		 * @param r the runnable task requested to be executed
		 * @param executor the executor attempting to execute this task
		 * @throws RejectedExecutionException if there is no remedy
		 */
		void rejectedExecution(Runnable r, WorkerExecutor executor);
	}
	
	/**
	 * A handler for rejected tasks that throws a
	 * {@code RejectedExecutionException}.
	 */
	public static final class AbortPolicy implements RejectedHandler
	{
		/**
		 * Always throws RejectedExecutionException.
		 *
		 * @param r the runnable task requested to be executed
		 * @param e the executor attempting to execute this task
		 * @throws RejectedExecutionException always
		 */
		@Override
		public final void rejectedExecution(Runnable r, WorkerExecutor e)
		{
			throw new RejectedExecutionException("Task " + r.toString() + " rejected from " + e.toString());
		}
	}
	
	/**
	 * The main pool control state, ctl, is an atomic integer packing
	 * two conceptual fields
	 *   workerCount, indicating the effective number of threads
	 *   runState,    indicating whether running, shutting down etc
	 *
	 * In order to pack them into one int, we limit workerCount to
	 * (2^29)-1 (about 500 million) threads rather than (2^31)-1 (2
	 * billion) otherwise representable.
	 *
	 * The workerCount is the number of workers that have been
	 * permitted to start and not permitted to stop.  The value may be
	 * transiently different from the actual number of live threads,
	 * for example when a ThreadFactory fails to create a thread when
	 * asked, and when exiting threads are still performing
	 * bookkeeping before terminating. The user-visible pool size is
	 * reported as the current size of the workers set.
	 *
	 * The runState provides the main lifecycle control, taking on values:
	 *
	 *   RUNNING:  Accept new tasks and process queued tasks
	 *   SHUTDOWN: Don't accept new tasks, but process queued tasks
	 *   STOP:     Don't accept new tasks, don't process queued tasks,
	 *             and interrupt in-progress tasks
	 *   TIDYING:  All tasks have terminated, workerCount is zero
	 *   TERMINATED: set right after TIDYING
	 *
	 * The numerical order among these values matters, to allow
	 * ordered comparisons. The runState monotonically increases over
	 * time, but need not hit each state. The transitions are:
	 *
	 * RUNNING -> SHUTDOWN
	 *    On invocation of shutdown(), perhaps implicitly in finalize()
	 * (RUNNING or SHUTDOWN) -> STOP
	 *    On invocation of shutdownNow()
	 * SHUTDOWN -> TIDYING
	 *    When both queue and pool are empty
	 * STOP -> TIDYING
	 *    When pool is empty
	 * TIDYING -> TERMINATED
	 *    Immediately afterwards
	 *
	 * Threads waiting in awaitTermination() will return when the
	 * state reaches TERMINATED.
	 */
	private final AtomicInteger ctl = new AtomicInteger(ctlOf(RUNNING, 0));
	
	/**
	 * 32 - 3 = 29 low bits hold the worker count; the top 3 bits hold the run state.
	 */
	private static final int COUNT_BITS = Integer.SIZE - 3;
	
	/**
	 * 2^29 - 1 = 536870911, the largest count and the mask for the count bits.
	 */
	private static final int CAPACITY = (1 << COUNT_BITS) - 1;
	
	// runState is stored in the high-order bits
	private static final int RUNNING = -1 << COUNT_BITS;
	
	private static final int SHUTDOWN = 0 << COUNT_BITS;
	
	private static final int STOP = 1 << COUNT_BITS;
	
	private static final int TIDYING = 2 << COUNT_BITS;
	
	private static final int TERMINATED = 3 << COUNT_BITS;
	
	/**
	 * Packs a run state and a worker count into a ctl value.
	 */
	private static int ctlOf(int state, int workerCount)
	{
		// Valid only because state has no low bits set and workerCount never exceeds CAPACITY.
		return state | workerCount;
	}
	
	/**
	 * CAS workerCount (decrement by one).
	 */
	private boolean compareAndDecrement(int expect)
	{
		// Fails if either the state or the count changed since expect was read.
		return ctl.compareAndSet(expect, expect - 1);
	}
	
	private void decrementCount()
	{
		// Spins until one decrement succeeds, whatever else changes meanwhile.
		do {}
		while(!compareAndDecrement(ctl.get()));
	}
	
	/**
	 * Guards the workers set and the pool bookkeeping.
	 */
	private final ReentrantLock mainLock = new ReentrantLock();
	
	/**
	 * Set containing all worker threads in pool. Accessed only when
	 * holding mainLock.
	 */
	private final HashSet<Worker> workers = new HashSet<Worker>();
	
	/**
	 * Wait condition to support awaitTermination.
	 */
	private final Condition termination = mainLock.newCondition();
	
	/**
	 * Tracks largest attained pool size. Accessed only under
	 * mainLock.
	 */
	private int largestPoolSize;
	
	/**
	 * Counter for completed tasks. Updated only on termination of
	 * worker threads. Accessed only under mainLock.
	 */
	private long completedTaskCount;
	
	/**
	 * Core pool size.
	 */
	private volatile int corePoolSize;
	
	/**
	 * Maximum pool size.
	 */
	private volatile int maximumPoolSize;
	
	/**
	 * If false (default), core threads stay alive even when idle.
	 */
	private volatile boolean allowCoreTimeout;
	
	/**
	 * Time in nanoseconds to keep excess idle thread alive for wait.
	 */
	private volatile long keepAliveNanos;
	
	/**
	 * Handler for rejected tasks.
	 */
	private volatile RejectedHandler handler;
	
	/**
	 * Queue used for holding tasks and handing off to worker threads.
	 */
	private final BlockingQueue<Runnable> workQueue;
	
	/**
	 * Default handler for use when execution is rejected.
	 */
	private static final AbortPolicy defaultHandler = new AbortPolicy();
	
	private static final RuntimePermission shutdownPermission = new RuntimePermission("modifyThread");
	
	/**
	 * The factory used to create threads.	All threads are created using this factory.
	 */
	volatile ThreadFactory threadFactory;
	
	public WorkerExecutor(int corePoolSize, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory)
	{
		this(corePoolSize, unit, workQueue, threadFactory, defaultHandler);
	}
	
	private WorkerExecutor(int corePoolSize, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedHandler handler)
	{
		if((corePoolSize < 0) || (Integer.MAX_VALUE < corePoolSize)) {
			throw new java.lang.IllegalArgumentException();
		}
		
		if((workQueue == null) || (threadFactory == null) || (handler == null)) {
			throw new NullPointerException();
		}
		
		this.corePoolSize = corePoolSize;
		
		// With no upper bound, growth is decided by the queue's canAccept in execute.
		this.maximumPoolSize = Integer.MAX_VALUE;
		
		this.workQueue = workQueue;
		
		// The keep-alive is 40 of the given unit, e.g. 40 seconds for SECONDS.
		this.keepAliveNanos = unit.toNanos(40);
		
		this.threadFactory = threadFactory;
		
		this.handler = handler;
	}
	
	/**
	 * Performs cleanup and bookkeeping for a dying worker, and replaces it
	 * if it died abruptly or if too few workers are left for the queue.
	 */
	private void processWorkerExit(Worker w, boolean completedAbruptly)
	{
		// A normal exit already decremented in getTask; an abrupt one did not.
		if(completedAbruptly) {
			// If abrupt, then workerCount wasn't adjusted
			decrementCount();
		}
		
		final ReentrantLock mainLock = this.mainLock;
		mainLock.lock();
		try {
			completedTaskCount += w.completedTasks;
			workers.remove(w);
		} finally {
			mainLock.unlock();
		}
		
		// This exit may have been the last worker a shutdown was waiting on.
		tryTerminate();
		
		int ctl = this.ctl.get();
		if(runStateLessThan(ctl, STOP)) {
			if(!completedAbruptly) {
				// For example, with core 4, no core timeout and 3 workers left, a replacement is
				// added; a timed-out pool with queued work keeps at least one.
				int min = allowCoreTimeout ? 0 : corePoolSize;
				if((min == 0) && !workQueue.isEmpty()) {
					min = 1;
				}
				
				if(workerCountOf(ctl) >= min) {
					return; // replacement not needed
				}
			}
			// Abrupt exits are always replaced while the pool is below STOP.
			addWorker(null, false);
		}
	}
	
	private void advanceRunState(int targetState)
	{
		for(;;) {
			int c = ctl.get();
			// Never lowers the state; stops as soon as it is at or past the target.
			if(runStateAtLeast(c, targetState) || ctl.compareAndSet(c, ctlOf(targetState, workerCountOf(c)))) {
				break;
			}
		}
	}
	
	/**
	 * Invokes the rejected execution handler for the given command.
	 */
	private void reject(Runnable command)
	{
		handler.rejectedExecution(command, this);
	}
	
	private static int workerCountOf(int c)
	{
		return c & CAPACITY;
	}
	
	/**
	 * Returns the next task for a worker, or null if the worker must exit.
	 */
	private Runnable getTask()
	{
		boolean timedOut = false; // Did the last poll() time out?
	
		for(;;) {
			int c = ctl.get();
		
			// Check if queue empty only if necessary.
			if(runStateAtLeast(c, SHUTDOWN) && (runStateAtLeast(c, STOP) || workQueue.isEmpty())) {
				decrementCount();
				return null;
			}
	
			int wc = workerCountOf(c);
		
			// Are workers subject to culling?
			boolean timed = allowCoreTimeout || (wc > corePoolSize);
		
			// Culls a worker that is over the maximum or has timed out, but never the last one
			// while tasks are still queued.
			if(((wc > maximumPoolSize) || (timed && timedOut)) && ((wc > 1) || workQueue.isEmpty())) {
				// A failed CAS means the count or state moved; everything is rechecked.
				if(compareAndDecrement(c)) {
					return null;
				}
			
				continue;
			}
		
			try {
				// Timed workers wait at most keepAliveNanos and may exit; the others block until a
				// task arrives.
				Runnable r = timed ? workQueue.poll(keepAliveNanos, TimeUnit.NANOSECONDS) : workQueue.take();
			
				if(r != null) {
					return r;
				}
			
				timedOut = true;
			} catch(java.lang.InterruptedException retry) {
				timedOut = false;
			}
		}
	}
	
	/**
	 * Interrupts workers that are not running a task.
	 *
	 * @param onlyOne if true, interrupt at most one worker
	 */
	private void interruptWorkers(boolean onlyOne)
	{
		final ReentrantLock mainLock = this.mainLock;
		mainLock.lock();
		try {
			for(Worker w : workers) {
				final Thread t = w.thread;
				// A running worker holds its own lock and an unstarted one has state -1, so only
				// idle workers are interrupted.
				if(!t.isInterrupted() && w.tryLock()) {
					try {
						t.interrupt();
					} catch(java.lang.SecurityException ignore) {} finally {
						w.release(1);
					}
				}
				// With onlyOne, the first worker in iteration order is the only one tried, even if
				// it is busy.
				if(onlyOne) {
					break;
				}
			}
		} finally {
			mainLock.unlock();
		}
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException
	{
		long nanos = unit.toNanos(timeout);
		final ReentrantLock mainLock = this.mainLock;
		mainLock.lock();
		try {
			for(;;) {
				if(runStateAtLeast(ctl.get(), TERMINATED)) {
					return true;
				}
				if(nanos <= 0) {
					return false;
				}
				// Returns the time left; tryTerminate signals this condition.
				nanos = termination.awaitNanos(nanos);
			}
		} finally {
			mainLock.unlock();
		}
	}

	/**
	 * Removes this task from the executor's internal task queue.
	 * It may fail to remove tasks that have been converted into other forms
	 * before being placed on the internal workQueue.
	 */
	public final boolean remove(java.lang.Runnable r)
	{
		boolean removed = workQueue.remove(r);
		tryTerminate(); // In case SHUTDOWN and now empty
		return removed;
	}

	@Override
	public void execute(Runnable r)
	{
		if(r == null) {
			throw new NullPointerException();
		}
		
		int c = ctl.get();
		// The queue must be a PriorityTaskQueue and r a BusyFutureTask, or these casts throw.
		boolean accept= ((PriorityTaskQueue) workQueue).canAccept(workerCountOf(ctl.get()), ((BusyFutureTask)r).taskType);
		Thread currentThread = Thread.currentThread();
		
		// No extra worker for tasks submitted from within afterExecute
		if(accept && currentThread instanceof BusyTasks.BusyThread) {
			accept= !((BusyTasks.BusyThread)currentThread).inAfterExecute;
		}
		
		// Queue first; if a shutdown raced the offer, the task is taken back out and rejected.
		if(runStateLessThan(c, SHUTDOWN) &&	workQueue.offer(r)) {
			int recheck = ctl.get();
			if(!runStateLessThan(recheck, SHUTDOWN) &&	remove(r)) {
				reject(r);
			}else if((workerCountOf(recheck) == 0) || accept) {
				// The new worker takes from the queue; the core bound applies if the count read on
				// entry was below corePoolSize.
				addWorker(null, workerCountOf(c) < corePoolSize);
			}
		} else if(!addWorker(r, false)) {
			reject(r);
		}
	}

	@Override
	protected void finalize()
	{
		shutdown();
	}

	@Override
	public boolean isShutdown()
	{
		return !runStateLessThan(ctl.get(), SHUTDOWN);
	}

	@Override
	public boolean isTerminated()
	{
		return runStateAtLeast(ctl.get(), TERMINATED);
	}

	@Override
	public void shutdown()
	{
		final ReentrantLock mainLock = this.mainLock;
		mainLock.lock();
		try {
			checkShutdownAccess();
			advanceRunState(SHUTDOWN);
			interruptWorkers(false);
		} finally {
			mainLock.unlock();
		}
		tryTerminate();
	}

	@Override
	public List<Runnable> shutdownNow()
	{
		ArrayList<Runnable> tasks;
		final ReentrantLock mainLock = this.mainLock;
		mainLock.lock();
		try {
			checkShutdownAccess();
			advanceRunState(STOP);
			mainLock.lock();
			try {
				for(Worker w : workers) {
					w.interruptIfStarted();
				}
			} finally {
				mainLock.unlock();
			}
			BlockingQueue<Runnable> q = workQueue;
			tasks= new ArrayList<Runnable>();
			// drainTo may leave some elements behind for certain queue kinds, so the rest are
			// removed one by one.
			q.drainTo(tasks);
			if(!q.isEmpty()) {
				for(Runnable r : q.toArray(new Runnable[0])) {
					if(q.remove(r)) {
						tasks.add(r);
					}
				}
			}
		} finally {
			mainLock.unlock();
		}
		
		tryTerminate();
		
		return tasks;
	}

	@Override
	public String toString()
	{
		long completedTasks;
		int workerCount;
		int activeCount= 0;
		
		final ReentrantLock mainLock = this.mainLock;
		mainLock.lock();
	
		try {
			completedTasks = completedTaskCount;
			workerCount = workers.size();
			for(Worker w : workers) {
				completedTasks += w.completedTasks;
				// A held lock means the worker is running a task.
				if(w.isLocked()) {
					++activeCount;
				}
			}
		} finally {
			mainLock.unlock();
		}
		
		int c = ctl.get();
		// STOP and TIDYING are both reported as shutting down.
		String runState = runStateLessThan(c, SHUTDOWN) ? "Running" : (runStateAtLeast(c, TERMINATED) ? "Terminated" : "Shutting down");
		
		return super.toString() + "[" + runState + ", pool size = " + workerCount + ", active threads = " + activeCount + ", queued tasks = " + workQueue.size() + ", completed tasks = " + completedTasks + "]";
	
	}

	private static boolean runStateLessThan(int c, int s)
	{
		// Whole-ctl comparisons work because the state bits dominate and the count never carries
		// into them.
		return c < s;
	}

	private static boolean runStateAtLeast(int c, int s)
	{
		return c >= s;
	}

	/**
	 * Attempt to CAS-increment the workerCount field of ctl.
	 */
	private boolean compareAndIncrementWorkerCount(int expect)
	{
		return ctl.compareAndSet(expect, expect + 1);
	}

	private static boolean isRunning(int c)
	{
		return c < SHUTDOWN;
	}
	
	/**
	 * Counts up a new worker if the pool state and the bound (core or
	 * maximum) allow it, then creates and starts its thread.
	 *
	 * @param	firstTask	the task the worker should run first, or null
	 * @param	core		if true use corePoolSize as bound, else maximumPoolSize
	 *
	 * @return true if the worker thread was started
	 */
	private boolean addWorker(Runnable firstTask, boolean core)
	{
		boolean workerStarted = false;
		boolean workerAdded = false;
		Worker w = null;
		retry:
		for(;;) {
			int ctl = this.ctl.get();
			int rs = ctlToRunState(ctl);
			
			// Check if queue empty only if necessary.
			if(runStateAtLeast(rs, SHUTDOWN) && ((runStateAtLeast(rs, STOP)) || (firstTask != null) || workQueue.isEmpty())) {
				return false;
			}
		
			for(;;) {
				int wc = workerCountOf(ctl);
				// The CAPACITY check keeps the count from overflowing into the state bits.
				if((wc >= CAPACITY) || (wc >= ((core) ? corePoolSize : maximumPoolSize))) {
					return false;
				}
				if(compareAndIncrementWorkerCount(ctl)) {
					break retry;
				}
				ctl = this.ctl.get(); // Re-read ctl
				// A state change needs the full shutdown checks again; a count change only needs
				// another CAS.
				if(ctlToRunState(ctl) != rs) {
					continue retry;
				}
				// Else CAS failed due to workerCount change; retry inner loop
			}
		}
		try {
			w = new Worker(firstTask);
			final Thread t = w.thread;
			// A null thread from the factory leaves the worker unadded; the finally block undoes
			// the count.
			if(t != null) {
				final ReentrantLock mainLock = this.mainLock;
				mainLock.lock();
				try {
					// Recheck while holding lock.
					// Back out on ThreadFactory failure or if shut down before lock acquired.
					int c = ctl.get();
					int rs = ctlToRunState(c);
					// During SHUTDOWN only workers with no first task may start, to drain the
					// queue.
					if(runStateLessThan(rs, SHUTDOWN) || ((rs == SHUTDOWN) && (firstTask == null))) {
						if(t.isAlive()) {
							// Precheck that t is startable
							throw new java.lang.IllegalThreadStateException();
						}
						workers.add(w);
						int s = workers.size();
						if(s > largestPoolSize) {
							largestPoolSize = s;
						}
						workerAdded = true;
					}
				} finally {
					mainLock.unlock();
				}
				if(workerAdded) {
					// Started outside the lock; workers.add already happened, so shutdown can see
					// it.
					t.start();
					workerStarted = true;
				}
			}
		} finally {
			// Any failure after the count went up, thrown or not, rolls it back.
			if(!workerStarted) {
				removeWorker(w);
			}
		}
		return workerStarted;
	}

	private void removeWorker(Worker w)
	{
		final ReentrantLock mainLock = this.mainLock;
		mainLock.lock();
		try {
			if(w != null) {
				workers.remove(w);
			}
			// Undoes the increment from addWorker; tryTerminate follows because a shutdown may be
			// waiting on this count.
			decrementCount();
			tryTerminate();
		} finally {
			mainLock.unlock();
		}
	}

	private static int ctlToRunState(int c)
	{
		// Clears the count bits, leaving only the state.
		return ~CAPACITY & c;
	}

	/**
	 * Moves to TERMINATED once shut down with no workers left and, in
	 * SHUTDOWN, an empty queue.
	 */
	private void tryTerminate()
	{
		for(;;) {
			int ctl = this.ctl.get();
			
			// Nothing to do while running, already terminating, or in SHUTDOWN with queued work.
			if(isRunning(ctl) ||
					runStateAtLeast(ctl , TIDYING)
					||
					((runStateLessThan(ctl, STOP) && !workQueue.isEmpty())))
				{
				return;
			}
			// The woken worker exits in getTask and calls tryTerminate again, passing the signal
			// on.
			if(workerCountOf(ctl) != 0) { // Workers left: wake one idle worker
				interruptWorkers(true);
				return;
			}
		
			final ReentrantLock mainLock = this.mainLock;
			mainLock.lock();
			try {
				// Fails if the state or count changed since the check; the loop reevaluates.
				if(!this.ctl.compareAndSet(ctl, ctlOf(TIDYING, 0))) {
					continue; // retry on failed CAS
				}
				// TIDYING is only passed through; waiters in awaitTermination wake on TERMINATED.
				this.ctl.set(ctlOf(TERMINATED, 0));
				termination.signalAll();
			} finally {
				mainLock.unlock();
			}
			return;
		}
	
	}

	private void checkShutdownAccess()
	{
		SecurityManager security = System.getSecurityManager();
		if(security != null) {
			security.checkPermission(shutdownPermission);
			final ReentrantLock mainLock = this.mainLock;
			mainLock.lock();
			try {
				for(Worker w : workers) {
					security.checkAccess(w.thread);
				}
			} finally {
				mainLock.unlock();
			}
		}
	}

	/**
	 * Called on the worker thread after a task has run.
	 */
	protected void afterExecute(Runnable r)
	{
	
	}

	/**
	 * Main run loop of a worker thread.
	 */
	final void runWorker(Worker w)
	{
		Thread wt = Thread.currentThread();
		// A worker runs its first task, if any, before taking from the queue.
		Runnable task = w.firstTask;
		w.firstTask = null;
		// State goes from -1 to 0, after which tryLock and interruptIfStarted can reach this
		// thread.
		w.release(1); // allow interrupts
		boolean completedAbruptly = true;
		try {
			while((task != null) || (task = getTask()) != null) {
				// Held while the task runs so interruptWorkers leaves a busy worker alone.
				w.acquire(1);
				
				// If pool is stopping, ensure the thread is interrupted
				if((runStateAtLeast(ctl.get(), STOP) || (Thread.interrupted() && runStateAtLeast(ctl.get(), STOP)))
					&& !wt.isInterrupted())
					{
					wt.interrupt();
				}
				try {
					// When isTaskRefused returns true the task is skipped but still counted as
					// completed.
					boolean refused = isTaskRefused(wt, task);
					
					if(!refused) {
						try {
							task.run();
						} catch(RuntimeException x) {
							throw x;
						} catch(java.lang.Error x) {
							throw x;
						} catch(java.lang.Throwable x) {
							// Checked throwables become an Error so the worker ends as an abrupt
							// exit.
							throw new java.lang.Error(x);
						} finally {
							if((runStateAtLeast(ctl.get(), STOP) || (Thread.interrupted() && runStateAtLeast(ctl.get(), STOP)))
								&& !wt.isInterrupted())
								{
								wt.interrupt();
							}
							// The flag lets execute skip adding a worker for tasks submitted from
							// afterExecute.
							if(wt instanceof BusyTasks.BusyThread) {
								((BusyTasks.BusyThread) wt).inAfterExecute = true;
								afterExecute(task);
								((BusyTasks.BusyThread) wt).inAfterExecute = false;
							} else {
								afterExecute(task);
							}
						}
					}
				} finally {
					task = null;
					w.completedTasks++;
					w.release(1);
				}
			}
			// Reached only when getTask returned null; an exception leaves the exit marked abrupt.
			completedAbruptly = false;
		} finally {
			processWorkerExit(w, completedAbruptly);
		}
	
	}

	/**
	 * Called before a task runs; returning true counts the task as
	 * completed without running it.
	 */
	protected boolean isTaskRefused(Thread t, Runnable r)
	{
		return false;
	}

	final class Worker extends AbstractQueuedSynchronizer implements Runnable
	{
		private static final long serialVersionUID = 6138294804551838833L;
		final Thread thread;
		Runnable firstTask;
		volatile long completedTasks;
		
		Worker(Runnable firstTask)
		{
			// -1 keeps tryLock and interruptIfStarted from acting until runWorker releases.
			setState(-1); // inhibit interrupts until runWorker
			this.firstTask = firstTask;
			this.thread = threadFactory.newThread(this);
		}
		
		@Override
		public final void run()
		{
			runWorker(this);
		}
		
		public final boolean tryLock()
		{
			return tryAcquire(1);
		}
		
		public final boolean isLocked()
		{
			return isHeldExclusively();
		}
		
		final void interruptIfStarted()
		{
			Thread t;
			// A negative state means runWorker has not started yet.
			if((getState() >= 0) && ((t = thread) != null) && !t.isInterrupted()) {
				try {
					t.interrupt();
				} catch(java.lang.SecurityException ignore) {

				}
			}
		}
		
		// The value 0 represents the unlocked state.
		// The value 1 represents the locked state.
		
		@Override
		protected final boolean isHeldExclusively()
		{
			// Any nonzero state, including the initial -1, counts as held.
			return getState() != 0;
		}
		
		@Override
		protected final boolean tryAcquire(int unused)
		{
			// Not reentrant: a worker that already holds the lock cannot take it again.
			if(compareAndSetState(0, 1)) {
				setExclusiveOwnerThread(Thread.currentThread());
				return true;
			}
			return false;
		}
		
		@Override
		protected final boolean tryRelease(int unused)
		{
			setExclusiveOwnerThread(null);
			setState(0);
			return true;
		}
	}
	
}
