/*
 * Groups tn0 animations so they share one duration, interpolator and listener, then starts or
 * cancels them together. play, setDuration, setInterpolator and setListener are ignored while
 * started is true, which start sets and which cancel or the last child end clears. start pushes
 * the shared settings into each child and wires childListener only when an outer listener is set,
 * so that listener sees one start and one end for the whole group.
 */
package unnamed;

import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;

public class AnimatorSet
{
    public final ArrayList<tn0> animators = new ArrayList<>();

    /**
     * -1 means unset; start only passes a duration to the children when it is zero or more.
     */
    public long duration = -1L;
    public Interpolator interpolator;
    public vn0 listener;
    public boolean started;

    // Reports the first child start and the last child end to the listener.
    public final wn0 childListener = new wn0() {
        public boolean ended = false;
        public int endCount = 0;

        @Override
        public void b(View view) {
            // With 3 animators the outer b fires on the third child end, then the counters and
            // started reset so the set can be started again.
            if (++endCount == animators.size()) {
                if (listener != null)
                    listener.b(null);
                resetState();
            }
        }

        @Override
        public void c(View view) {
            // Only the first child c in a run is forwarded; later ones return here until
            // resetState clears the flag.
            if (ended) return;
            ended = true;
            if (listener != null)
                listener.c(null);
        }

        public void resetState() {
            endCount = 0;
            ended = false;
            reset();
        }
    };

    public void reset() {
        started = false;
    }

    public AnimatorSet play(tn0 anim) {
        if (!started) {
            animators.add(anim);
        }
        return this;
    }

    public AnimatorSet sequence(tn0 anim1, tn0 anim2) {
        animators.add(anim1);
        // anim2 receives the value of anim1.c() through h before both are added, and unlike play
        // this ignores started.
        anim2.h(anim1.c());
        animators.add(anim2);
        return this;
    }

    public AnimatorSet setDuration(long duration) {
        if (!started) {
            this.duration = duration;
        }
        return this;
    }

    public AnimatorSet setInterpolator(Interpolator interpolator) {
        if (!started) {
            this.interpolator = interpolator;
        }
        return this;
    }

    public AnimatorSet setListener(vn0 listener) {
        if (!started) {
            this.listener = listener;
        }
        return this;
    }

    public void start() {
        if (started) return;
        for (tn0 anim : this.animators) {
            if (duration >= 0) {
                anim.d(this.duration);
            }
            if (interpolator != null) {
                anim.e(interpolator);
            }
            if (listener != null) {
                // Children report to childListener only when an outer listener exists, so without
                // one started stays true until cancel.
                anim.f(childListener);
            }
            anim.j();
        }
        started = true;
    }

    public void cancel() {
        // Does nothing before start; otherwise calls b on every child and clears started so
        // configuration calls take effect again.
        if (!started) return;
        for (tn0 anim : this.animators) {
            anim.b();
        }
        started = false;
    }
}
