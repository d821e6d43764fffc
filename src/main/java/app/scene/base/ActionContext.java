package app.scene.base;

import app.actor.action.CallbackCommand;
import app.actor.action.Command;
import app.actor.action.CommandQueue;
import app.actor.action.PlayAnimation;
import app.actor.action.RunScriptCommand;
import app.actor.action.WaitCommand;
import app.navigation.Navigation;
import app.script.ScriptBase;
import app.spine.AnimationOptions;
import app.spine.SpineActor;
import app.task.TaskQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import level.LevelStore;
import math.ColorTransform;
import math.Vector2;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.spine.SpineObject;
import rs.lib.mp.spine.SpineTrackEntry;
import trigger.SceneTrigger;
import yo.lib.mp.gl.landscape.core.Projection;

/**
 * A script driving one SpineActor through a queue of commands. Each tick: a running child script gets the tick
 * instead; otherwise triggers, land keeping while moving, per-tick hooks, the command queue, then the requested finish
 * once the queue is empty, else the handlers (which may refill it) and, if it is still empty, the idle hooks.
 */
public class ActionContext extends ScriptBase {
    private final String id;
    private final SpineActor actor;
    private final CommandQueue commandQueue = new CommandQueue(this);
    private final ActorPhysics motion = new ActorPhysics(this);
    private SpineAnimator animator;
    private SoundPlayer soundPlayer;
    private ScriptBase currentChild;
    private boolean moving;
    private boolean finishRequested;
    private float speedScale = 1f;
    private float elapsed;
    /**
     * An immutable singleton list: replace it with setGroup rather than adding to it.
     */
    private List<ActionContext> group = Collections.singletonList(this);
    private final List<SceneTrigger> triggers = new ArrayList<>();
    private final List<Function0<Unit>> updateHandlers = new ArrayList<>();

    public ActionContext(String id, SpineActor actor) {
        this.id = id;
        this.actor = actor;
    }

    public String getId() { return id; }
    public SpineActor getActor() { return actor; }
    /** The actor's stage, null while the actor is off the stage. */
    public Stage getStage() { return actor.getStage(); }
    public SpineObject getSpineObject() { return actor.getSpineObject(); }
    /**
     * Valid only under a VillageLandscape; any other landscape fails this cast.
     */
    public VillageLifePart getLandscape() { return ((VillageLandscape) actor.getLandscape()).getLifePart(); }
    public TaskQueue getTaskQueue() { return getLandscape().getTaskQueue(); }
    public Navigation getNavigation() { return getLandscape().getNavigation(); }
    public LevelStore getLevels() { return getLandscape().getSeasonController(); }

    public SoundPlayer getSoundPlayer() {
        // Made on first use.
        if (soundPlayer == null) soundPlayer = new SoundPlayer(this);
        return soundPlayer;
    }

    // ---- animation

    public SpineAnimator getAnimator() {
        if (animator == null) animator = new SpineAnimator(this);
        return animator;
    }

    /** Plays next on track 0 (queued behind the turn and blend clips between cur and next, if any). */
    public void transition(String cur, String next, boolean loop) {
        List<String> clips = new ArrayList<>();
        // Turn clips are added only when both names end in differing angles, e.g. "walk/0" to
        // "walk/90".
        if (angleOf(cur) >= 0 && angleOf(next) >= 0 && angleOf(cur) != angleOf(next)) addAll(clips, getTurnTransition(cur, next));
        addAll(clips, getBlendAnimations(cur, next));
        // The first clip starts at once; each later one waits behind the previous.
        for (int i = 0; i < clips.size(); i++) getAnimator().playAnimation(0, new AnimationOptions(clips.get(i), false, i > 0));
        // With no turn or blend clips, next starts at once instead of queuing.
        getAnimator().playAnimation(0, new AnimationOptions(next, loop, !clips.isEmpty()));
    }

    private static void addAll(List<String> list, String[] a) { if (a != null) Collections.addAll(list, a); }

    /** The angle after the last "/" of a clip name ("walk/45" → 45), -1 when it is not a number. */
    public int angleOf(String anim) {
        try {
            // A name without "/" is parsed whole, so "idle" gives -1.
            return Integer.parseInt(anim.substring(anim.lastIndexOf('/') + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public float getAnimationAngle(SpineTrackEntry entry) {
        String name = entry.getAnimationName();
        // A missing name and a non-numeric angle both count as 0.
        return name == null ? 0f : Math.max(0, angleOf(name));
    }

    public void playAnimation(String name) { addCommand(new PlayAnimation(name, false)); }
    public float getSpeedScale() { return speedScale; }
    /** Seconds this script has run (its own ticks). */
    public float getElapsed() { return elapsed; }
    public void setSpeedScale(float scale) { speedScale = scale; }
    public boolean isLogging() { return false; }

    // ---- motion

    public ActorPhysics getMotion() { return motion; }
    public boolean isMoving() { return moving; }
    public void setMoving(boolean moving) { this.moving = moving; }
    public float getSpeed() { return actor.getCurrentSpeed(); }
    public int getDirection() { return actor.getDirection(); }
    public void setDirection(int direction) { actor.setDirection(direction); }
    public void setWalkMode() { actor.setBaseAnimation("walk"); }
    public void setRunMode() { actor.setBaseAnimation("run"); }
    /** World (x, z). */
    public Vector2 getPosition() { return new Vector2(actor.getWorldX(), actor.getWorldZ()); }

    private Projection projection() { return actor.landscapeView.getProjection(); }
    public ColorTransform project(ColorTransform p) { return projection().project(p); }
    public ColorTransform unproject(ColorTransform p) { return projection().unproject(p); }
    public Vector2 projectXz(Vector2 p) { return projection().projectXz(p); }
    public ColorTransform unprojectAt(Vector2 screen, float z) { return projection().unprojectAt(screen, z); }

    /** The ground is flat (height 0); the motion grid is world (x, z). */
    public float getGroundHeight(Vector2 xz) { return 0f; }
    public Vector2 toGrid(Vector2 xz) { return new Vector2(xz.getX(), xz.getY()); }
    public ColorTransform toWorld(Vector2 grid) { return new ColorTransform(grid.getX(), 0f, grid.getY()); }
    public Vector2 getScaleVector() { return new Vector2(0f, 0f); }

    // ---- queue

    public CommandQueue getCommandQueue() { return commandQueue; }
    public void addCommand(Command cmd) { commandQueue.add(cmd); }
    public void addDelay(long ms) { addCommand(new WaitCommand(ms)); }
    public void addCallback(Function1<? super ActionContext, Unit> f) { addCommand(new CallbackCommand(f)); }
    /** Scripts that meet at barriers (a routine's two sides); just this one by default. */
    public List<ActionContext> group() { return group; }
    public void setGroup(List<ActionContext> group) { this.group = group; }
    public void addTrigger(SceneTrigger t) { triggers.add(t); }
    /** f runs on every tick while this script runs. */
    public void onUpdate(Function0<Unit> f) { updateHandlers.add(f); }

    // ---- children

    /** Starts child on the same actor; while it runs it gets this script's ticks. */
    public void runScript(ScriptBase child) {
        currentChild = child;
        child.start();
    }

    /** Queues child: it starts when the queue reaches it, cb (if any) runs when it ends. */
    public void runCommand(ScriptBase child, Function1<? super ActionContext, Unit> cb) {
        addCommand(new RunScriptCommand(child, cb));
    }

    public void runCommand(ScriptBase child) { runCommand(child, null); }

    public ScriptBase getCurrentChild() { return currentChild; }

    // ---- lifecycle

    @Override
    protected void startHooks() {
        // onStart runs before fillTasks, so what onStart queues comes ahead of what fillTasks
        // adds.
        onStart();
        doStart();
        onEnter();
        fillTasks();
    }

    /** Ends once the queue is empty (at once if it is). */
    @Override
    public void finish() {
        finishRequested = true;
        // Otherwise finishRequested carries the request, and tick finishes once the queue drains.
        if (commandQueue.isEmpty() && (currentChild == null || !currentChild.isRunning())) super.finish();
    }

    /** Work that a finish handler queues (an exit's run off the view) keeps a finished script running until it is done. */
    @Override
    public boolean isRunning() { return super.isRunning() || (isFinished() && !isCancelled() && !commandQueue.isEmpty()); }

    @Override
    public void cancel() {
        // Queued commands are dropped so none runs after cancel; a child is cancelled along with
        // it.
        commandQueue.clear();
        if (currentChild != null) currentChild.cancel();
        super.cancel();
    }

    @Override
    public void tick(long ms) {
        if (!isRunning()) return;
        // A running child takes the whole tick: this script's clock, triggers and queue pause
        // meanwhile.
        if (currentChild != null && currentChild.isRunning()) {
            currentChild.tick(ms);
            return;
        }
        // Milliseconds to seconds: a 16 ms tick adds 0.016.
        float dt = ms / 1000f;
        elapsed += dt;
        // Iterates a copy so a trigger may add triggers while the list is walked.
        for (SceneTrigger t : new ArrayList<>(triggers)) t.update(this);
        // Land keeping runs only while moving is set, with the same dt the queue gets.
        if (moving) motion.keepOnLand(dt);
        updateSettle(ms);
        onTick(ms);
        commandQueue.update(dt);
        // A command may have finished or cancelled the script.
        if (!isRunning()) return;
        // A requested finish waits for the queue to drain, then skips the handlers and idle hooks.
        if (finishRequested && commandQueue.isEmpty()) {
            super.finish();
            return;
        }
        // A copy again, so a handler can register further handlers.
        for (Function0<Unit> f : new ArrayList<>(updateHandlers)) f.invoke();
        // Idle hooks run only when the handlers left the queue empty; anything they queue runs
        // from the next tick.
        if (!isRunning() || !commandQueue.isEmpty()) return;
        onIdle();
        onTasksDone();
        doTick();
        onUpdate();
    }

    @Override
    protected void onStop() { flushPostUpdate(); }

    // ---- hooks

    protected void onStart() {}
    protected void onEnter() {}
    protected void fillTasks() {}
    protected void onIdle() {}
    protected void onTasksDone() {}
    protected void doTick() {}
    protected void onUpdate() {}
    protected void updateSettle(long ms) {}
    protected void onTick(long ms) {}
    protected void flushPostUpdate() {}
    /** Runs as the command queue starts command (before its execute). */
    public void onActionBegin(Command command) {}

    public ScriptResult resolveActivity(String activityId) { return ScriptResult.PASS; }
    /** Asks the running scripts from the innermost out: the first that does not pass decides (an exit or a transition refuses). */
    public ScriptResult checkRequest(String activityId) {
        // Only a running ActionContext child is asked; its ACCEPT or REJECT wins over this script.
        ScriptResult r = currentChild instanceof ActionContext && currentChild.isRunning() ? ((ActionContext) currentChild).checkRequest(activityId) : ScriptResult.PASS;
        return r != ScriptResult.PASS ? r : resolveActivity(activityId);
    }
    public Set<String> getActivityIds() { return Collections.emptySet(); }
    public Set<String> getSkipAnimations() { return Collections.emptySet(); }
    public String[] getTurnTransition(String cur, String next) { return null; }
    public String[] getBlendAnimations(String cur, String next) { return null; }
    public float getTransitionDuration(String cur, String next) { return 0.2f; }
    public float getSpeedScale(int track, String name) { return 1f; }
}
