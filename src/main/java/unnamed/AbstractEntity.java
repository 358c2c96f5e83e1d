/*
 * Abstract base with no members of its own; everything it offers comes from u9.
 */
package unnamed;

public abstract class AbstractEntity extends u9
{
}
