/* Stand-in for AndroidX's LifecycleRegistry (lifecycle-runtime): the owner reports its events
 * through handleLifecycleEvent, and every observer (DefaultLifecycleObserver or
 * LifecycleEventObserver) hears them in order; a new observer first catches up to the current
 * state. Main thread only, as in AndroidX. */
package androidx.lifecycle;

import java.util.ArrayList;

public final class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner owner;
    private final ArrayList<LifecycleObserver> observers = new ArrayList<>();
    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        if (observers.contains(observer)) {
            return;
        }
        observers.add(observer);
        for (Event event : new Event[]{Event.ON_CREATE, Event.ON_START, Event.ON_RESUME}) {
            if (state != State.DESTROYED && state.isAtLeast(event.getTargetState())) {
                dispatch(observer, event);
            }
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    /**
     * Unlike AndroidX, this stub dispatches again when the event's target state is already
     * current, skips intermediate events and never checks the thread; AndroidX ignores a repeated
     * event and throws off the main thread.
     */
    public void handleLifecycleEvent(Event event) {
        state = event.getTargetState();
        for (LifecycleObserver observer : new ArrayList<>(observers)) {
            if (observers.contains(observer)) {
                dispatch(observer, event);
            }
        }
    }

    private void dispatch(LifecycleObserver observer, Event event) {
        if (observer instanceof DefaultLifecycleObserver) {
            DefaultLifecycleObserver defaults = (DefaultLifecycleObserver) observer;
            switch (event) {
                case ON_CREATE: defaults.onCreate(owner); break;
                case ON_START: defaults.onStart(owner); break;
                case ON_RESUME: defaults.onResume(owner); break;
                case ON_PAUSE: defaults.onPause(owner); break;
                case ON_STOP: defaults.onStop(owner); break;
                case ON_DESTROY: defaults.onDestroy(owner); break;
                default: break;
            }
        }
        if (observer instanceof LifecycleEventObserver) {
            ((LifecycleEventObserver) observer).onStateChanged(owner, event);
        }
    }
}
