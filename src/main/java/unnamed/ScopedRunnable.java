/*
 * Runs block inside a try-with-resources on an xs0 built from coroutineContext, so the xs0 is
 * opened before the block and closed after it even if the block throws.
 */
package unnamed;

public final class ScopedRunnable implements Runnable
{
    public final le0 coroutineContext;
    public final Runnable block;

    @Override
    public final void run() {
        le0 context = this.coroutineContext;
        Runnable runnable = this.block;
        try (xs0 scope = new xs0(context, null)) {
            runnable.run();
        }
    }

    public ScopedRunnable(le0 coroutineContext, Runnable runnable) {
        this.coroutineContext = coroutineContext;
        this.block = runnable;
    }
}
