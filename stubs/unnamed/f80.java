// Stand-in for an obfuscated library type (origin unknown, no registry serves it).
package unnamed;

/**
 * Stands in for the obfuscated library state type that StateListener's callbacks receive (origin
 * unknown); nothing in the app uses a member of it.
 */
public class f80 {
}
