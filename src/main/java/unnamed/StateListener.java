/*
 * Callback pair notified when an f80 state is entered and when it is exited.
 */
package unnamed;

public interface StateListener
{
    void onStateEnter(f80 state);

    void onStateExit(f80 state);
}
