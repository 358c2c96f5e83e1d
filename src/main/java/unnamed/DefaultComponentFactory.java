/*
 * Firebase component factory singleton whose create ignores the container and returns whatever
 * z7.a() produces.
 */
package unnamed;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class DefaultComponentFactory implements ComponentFactory {
    public static final DefaultComponentFactory INSTANCE = new DefaultComponentFactory();

    @Override
    public final Object create(ComponentContainer container) {
        return z7.a();
    }
}
