/*
 * Holds a task's state flags, error, progress units and five event dispatchers. It takes no locks,
 * so calls belong on the task's thread controller; errorFinishThreadSafe posts errors there.
 * start() fires onStart, then runs doInit, doStart and the after-start hook. done() is the single
 * finish path that cancel and non-retryable errors feed into.
 */
package rs.core.task;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import platform.Threads;
import rs.core.RsError;
import rs.core.event.EventDispatcher;
import rs.core.thread.ThreadController;

/**
 * A unit of work with a lifecycle: start() runs doInit() and doStart(); the task ends by done(),
 * errorFinish() or cancel(). An error with userCanRetryAfterError keeps the task running until retry().
 */
public class Task {
    public interface FinishListener {
        void onFinish(TaskEvent e);
    }

    private String name = getClass().getSimpleName();
    /**
     * started stays true after the task finishes, unlike running.
     */
    private boolean started, running, finished, cancelled, disposed, restartAllowed, userCanRetryAfterError;
    private RsError error;
    private TaskEvent errorEvent;
    private long startMs;
    private int units, totalUnits;
    private ThreadController threadController;
    private FinishListener onFinishCallback;
    private Function1<? super TaskEvent, Unit> onFinishCallbackFun;
    private final EventDispatcher<TaskEvent> onStartSignal = new EventDispatcher<>();
    private final EventDispatcher<TaskEvent> onProgressSignal = new EventDispatcher<>();
    private final EventDispatcher<TaskEvent> onErrorSignal = new EventDispatcher<>();
    private final EventDispatcher<TaskEvent> onFinishSignal = new EventDispatcher<>();
    private final EventDispatcher<TaskEvent> onBeforeRetrySignal = new EventDispatcher<>();
    /** Set by a parent AsyncTask: told after this task errors or finishes. */
    Runnable parentHook;
    /** Set by AsyncTask: run after doStart() returns. */
    Runnable afterStartHook;

    public Task() {
        ThreadController c = Threads.INSTANCE.currentThread();
        // The controller is the constructing thread's own if that is the main, worker or GL
        // thread, and main otherwise. Posted results return to it.
        threadController = c != null ? c : Threads.INSTANCE.getMainThread();
    }

    public void start() {
        if (running) return;
        if (finished) {
            // A finished task throws here unless setRestartAllowed(true) was called. In that case
            // finished, cancelled and error are cleared, but units keep their old values.
            if (!restartAllowed) throw new IllegalStateException("Task already finished: " + name);
            finished = cancelled = false;
            error = null;
            errorEvent = null;
        }
        started = true;
        running = true;
        startMs = System.currentTimeMillis();
        onStartSignal.dispatch(new TaskEvent(this, "start"));
        doInit();
        // doInit may already have ended the task, and then doStart is skipped.
        if (!running) return;
        doStart();
        // The hook runs only if doStart left the task running, so AsyncTask does not mark its
        // start as done on a task that has already finished.
        if (running && afterStartHook != null) afterStartHook.run();
    }

    public void done() {
        // Repeated calls are ignored, so cancel or errorFinish after the finish do nothing.
        if (finished) return;
        running = false;
        finished = true;
        TaskEvent e = new TaskEvent(this, "finish");
        // doFinish runs before any listener hears of the finish, and the parent hook runs last.
        doFinish(e);
        if (onFinishCallback != null) onFinishCallback.onFinish(e);
        if (onFinishCallbackFun != null) onFinishCallbackFun.invoke(e);
        onFinishSignal.dispatch(e);
        if (parentHook != null) parentHook.run();
    }

    public void errorFinish(RsError e) {
        if (finished) return;
        error = e;
        errorEvent = new TaskEvent(this, "error");
        onErrorSignal.dispatch(errorEvent);
        // With userCanRetryAfterError set, the task stays running with its error set and only the
        // parent is told. It waits there for retry() or cancel().
        if (!userCanRetryAfterError) done();
        else if (parentHook != null) parentHook.run();
    }

    public void errorFinishThreadSafe(RsError e) {
        // Off the task's thread, the error is posted. It is dropped if the task finishes first.
        if (threadController.isCurrentThread()) errorFinish(e);
        else threadController.post(() -> errorFinish(e));
    }

    public void cancel() {
        if (finished) return;
        cancelled = true;
        done();
    }

    public void retry() {
        // Calling this on a task that is finished or was never started does nothing.
        if (!running) return;
        error = null;
        errorEvent = null;
        onBeforeRetrySignal.dispatch(new TaskEvent(this, "beforeRetry"));
        doRetry(true);
    }

    public void dispose() {
        if (disposed) return;
        // A running task is cancelled first, so its finish listeners fire before doDispose.
        if (running) cancel();
        disposed = true;
        doDispose();
    }

    protected void doInit() {
    }

    protected void doStart() {
    }

    protected void doFinish(TaskEvent e) {
    }

    protected void doRetry(boolean manual) {
    }

    protected void doDispose() {
    }

    protected void setProgress(int units, int total) {
        this.units = units;
        this.totalUnits = total;
        onProgressSignal.dispatch(new TaskEvent(this, "progress"));
    }

    /** Runs block on the worker thread; results come back through threadController.post. */
    protected void startNewCoroutineTask(Function0<Unit> block) {
        // The worker is one serial thread, so a long block delays every later worker job.
        Threads.INSTANCE.getWorkerThread().post(block::invoke);
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isStarted() { return started; }
    public boolean isRunning() { return running; }
    public boolean isFinished() { return finished; }
    public boolean isCancelled() { return cancelled; }
    /**
     * A task held open by a retryable error is not finished, so it does not count as a success.
     */
    public boolean isSuccess() { return finished && !cancelled && error == null; }
    public boolean isDisposed() { return disposed; }
    public RsError getError() { return error; }
    public TaskEvent getErrorEvent() { return errorEvent; }
    public boolean getUserCanRetryAfterError() { return userCanRetryAfterError; }
    public void setUserCanRetryAfterError(boolean value) { userCanRetryAfterError = value; }
    public void setRestartAllowed(boolean value) { restartAllowed = value; }
    public long getStartMs() { return startMs; }
    public int getUnits() { return units; }
    public int getTotalUnits() { return totalUnits; }
    public ThreadController getThreadController() { return threadController; }
    public void setThreadController(ThreadController c) { threadController = c; }
    public EventDispatcher<TaskEvent> getOnStartSignal() { return onStartSignal; }
    public EventDispatcher<TaskEvent> getOnProgressSignal() { return onProgressSignal; }
    public EventDispatcher<TaskEvent> getOnErrorSignal() { return onErrorSignal; }
    public EventDispatcher<TaskEvent> getOnFinishSignal() { return onFinishSignal; }
    public EventDispatcher<TaskEvent> getOnBeforeRetrySignal() { return onBeforeRetrySignal; }
    public FinishListener getOnFinishCallback() { return onFinishCallback; }
    public void setOnFinishCallback(FinishListener l) { onFinishCallback = l; }
    public void setOnFinishCallbackFun(Function1<? super TaskEvent, Unit> f) { onFinishCallbackFun = f; }

    @Override
    public String toString() {
        return name + "(running=" + running + ", finished=" + finished + ", cancelled=" + cancelled + ", error=" + error + ")";
    }
}
