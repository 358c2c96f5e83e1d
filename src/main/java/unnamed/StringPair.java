/*
 * Mutable holder for two strings; both public fields start null.
 */
package unnamed;

public class StringPair {
    public String first;
    public String second;
}
