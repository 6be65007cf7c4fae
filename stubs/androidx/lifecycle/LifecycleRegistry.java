/* Stand-in for AndroidX's LifecycleRegistry: the owner reports its events through handle, and
 * every observer (f_2 or s_2) hears them in order; a new observer first catches up to the current
 * state. a adds an observer, f removes one. Main thread only, as in AndroidX. */
package androidx.lifecycle;

import java.util.ArrayList;

public final class LifecycleRegistry extends Lifecycle {
    private final u_2 owner;
    private final ArrayList<LifecycleObserver> observers = new ArrayList<>();
    private State state = State.INITIALIZED;

    public LifecycleRegistry(u_2 owner) {
        this.owner = owner;
    }

    public void a(LifecycleObserver observer) {
        addObserver(observer);
    }

    public void f(LifecycleObserver observer) {
        removeObserver(observer);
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

    public void handle(Event event) {
        state = event.getTargetState();
        for (LifecycleObserver observer : new ArrayList<>(observers)) {
            if (observers.contains(observer)) {
                dispatch(observer, event);
            }
        }
    }

    private void dispatch(LifecycleObserver observer, Event event) {
        if (observer instanceof f_2) {
            f_2 defaults = (f_2) observer;
            switch (event) {
                case ON_CREATE: defaults.b(owner); break;
                case ON_START: defaults.e(owner); break;
                case ON_RESUME: defaults.a(owner); break;
                case ON_PAUSE: defaults.d(owner); break;
                case ON_STOP: defaults.f(owner); break;
                default: break;
            }
        }
        if (observer instanceof LifecycleEventObserver) {
            ((LifecycleEventObserver) observer).onStateChanged(owner, event);
        }
    }
}
