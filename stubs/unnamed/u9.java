// Stand-in for an obfuscated library type (origin unknown, no registry serves it).
package unnamed;

/**
 * Stands in for the obfuscated library base class that AbstractEntity extends (origin unknown);
 * nothing in the app uses a member of it.
 */
public abstract class u9 {
}
