/*
 * Tracks a script's life in flags: start() runs once, sets started and running and calls the start
 * hooks, while finish() and cancel() both go through end(). dispose() cancels before calling
 * doDispose, so listeners of an unfinished script still hear it end. Subclasses override doStart,
 * tick, onStop and doDispose, and Wrapper ends when another script does.
 */
package app.script;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.core.event.EventDispatcher;
import rs.core.event.EventListener;

/**
 * A run-once script: start(), tick(ms) while running, then one end (finish or cancel) that dispatches
 * onFinishSignal once.
 */
public class ScriptBase {
    private boolean started;
    private boolean running;
    private boolean finished;
    private boolean cancelled;
    private boolean disposed;
    private final EventDispatcher<ScriptBase> onFinishSignal = new EventDispatcher<>();

    public void start() {
        if (started) return;
        started = true;
        running = true;
        startHooks();
    }

    public void tick(long deltaMs) {}

    public void finish() { end(false); }

    public void cancel() { end(true); }

    /**
     * The finished flag makes the first end win: a later finish or cancel, including the one
     * dispose() makes, changes nothing and dispatches no second signal.
     */
    private void end(boolean cancel) {
        if (finished) return;
        finished = true;
        running = false;
        cancelled = cancel;
        // onStop runs before listeners hear of the end, with cancelled already set.
        onStop();
        onFinishSignal.dispatch(this);
    }

    public void dispose() {
        if (disposed) return;
        cancel();
        disposed = true;
        doDispose();
    }

    /** The start hooks, in order (here just doStart). */
    protected void startHooks() { doStart(); }

    protected void doStart() {}
    protected void onStop() {}
    protected void doDispose() {}

    public boolean isStarted() { return started; }
    public boolean isRunning() { return running; }
    public boolean isFinished() { return finished; }
    public boolean isCancelled() { return cancelled; }
    public boolean isDisposed() { return disposed; }
    public EventDispatcher<ScriptBase> getOnFinishSignal() { return onFinishSignal; }

    /**
     * Adapts a Kotlin lambda to an EventListener on the finish signal.
     */
    public void onFinish(Function1<? super ScriptBase, Unit> f) { onFinishSignal.add((EventListener<ScriptBase>) f::invoke); }

    /** Stands for another script: finishes when that one ends (at once if it already has). */
    public static class Wrapper extends ScriptBase {
        private final ScriptBase script;

        public Wrapper(ScriptBase script) { this.script = script; }

        @Override
        protected void doStart() {
            // The wrapper finishes, not cancels, even when the wrapped script was cancelled.
            if (script.isFinished()) finish();
            else script.getOnFinishSignal().add((EventListener<ScriptBase>) s -> finish());
        }
    }
}
