/*
 * Singleton subclass of tn whose instances all compare equal and share one hash code, and whose
 * a() returns the shared INSTANCE rather than this.
 */
package unnamed;

public final class IdentityHolder extends tn {
    public static final IdentityHolder INSTANCE = new IdentityHolder();

    @Deprecated
    public IdentityHolder() {}

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof IdentityHolder);
    }

    @Override
    public int hashCode() {
        return IdentityHolder.class.hashCode();
    }

    @Override
    public IdentityHolder a() {
        return INSTANCE;
    }
}
