package com.garmevel.radius;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycling;

import com.garmevel.common.exceptions.AuthorizationDeniedException;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: the Lifecycle that an app's LifecycleOwner hands in, which can be stopped as
 * the owner stops. Test code alone also goes "behind the check" through it (licensedRadius).
 */
public class TestLifecycle extends Lifecycle {
    private final List<LifecycleObserver> mObservers = new ArrayList<>();
    private final LifecycleOwner mOwner = () -> this;

    @Override
    public void addObserver(LifecycleObserver observer) {
        mObservers.add(observer);
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        mObservers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return State.RESUMED;
    }

    /** Hands ON_STOP to every observer, as the owner's stop does. */
    public void stop() {
        for (LifecycleObserver observer : new ArrayList<>(mObservers)) {
            Lifecycling.lifecycleEventObserver(observer).onStateChanged(mOwner, Event.ON_STOP);
        }
    }

    /**
     * Behind the check, for tests only: the stand-in refuses every token, so this takes the Radius
     * that added itself as an observer before the refusal and sets its mUsable, as a successful
     * native create would.
     */
    public Radius licensedRadius(Context context) throws Exception {
        try {
            new Radius(this, context, "test-token");
            throw new AssertionError("the stand-in passed the token check");
        } catch (AuthorizationDeniedException expected) {
            Radius radius = (Radius) mObservers.get(mObservers.size() - 1);
            ReflectionHelpers.setField(radius, "mUsable", true);
            return radius;
        }
    }
}
