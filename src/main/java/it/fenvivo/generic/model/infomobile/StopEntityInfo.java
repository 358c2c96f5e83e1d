/*
 * Describes the Stop entity to ObjectBox: fifteen properties, the long key property, the cursor
 * factory and the id getter, all held as static final fields that StopCursor reads. Static fields
 * initialize in declaration order, so instance comes before every Property that passes it in.
 * Ordinals run 0 to 14 in declaration order, but property ids 12 to 15 are assigned out of that
 * order, so neither can be derived from the other.
 */
package it.fenvivo.generic.model.infomobile;

import io.objectbox.internal.CursorFactory;
import io.objectbox.EntityInfo;
import io.objectbox.internal.IdGetter;
import io.objectbox.Property;

/**
 * Properties for entity "Stop".
 */
public final class StopEntityInfo implements EntityInfo<Stop> {

    public static final Class<Stop> entityClass = Stop.class;

    public static final StopEntityInfo instance = new StopEntityInfo();

    /**
     * The true flag and db name mark id as the key property returned by getIdProperty.
     */
    public static final Property<Stop> idProperty = new Property<>(instance, 0, 1, long.class, "id", true, "id");

    /**
     * The type is Double rather than double, so lat can be null, and StopCursor then leaves it
     * out.
     */
    public static final Property<Stop> latProperty = new Property<>(instance, 1, 2, Double.class, "lat");

    public static final Property<Stop> lonProperty = new Property<>(instance, 2, 3, Double.class, "lon");

    public static final Property<Stop> stopIdProperty = new Property<>(instance, 3, 4, String.class, "stopId");

    public static final Property<Stop> codeProperty = new Property<>(instance, 4, 5, String.class, "code");

    public static final Property<Stop> nameProperty = new Property<>(instance, 5, 6, String.class, "name");

    public static final Property<Stop> displayNameProperty = new Property<>(instance, 6, 7, String.class, "displayName");

    public static final Property<Stop> rtStopCodeProperty = new Property<>(instance, 7, 8, String.class, "rtStopCode");

    public static final Property<Stop> pointProperty = new Property<>(instance, 8, 9, String.class, "point");

    public static final Property<Stop> descProperty = new Property<>(instance, 9, 10, String.class, "desc");

    public static final Property<Stop> distanceProperty = new Property<>(instance, 10, 11, Double.class, "distance");

    /**
     * This has ordinal 11 but property id 14. StopCursor uses the id, so vehicleTypePropertyId is
     * 14.
     */
    public static final Property<Stop> vehicleTypeProperty = new Property<>(instance, 11, 14, Integer.class, "vehicleType");

    /**
     * This has ordinal 12 but property id 15.
     */
    public static final Property<Stop> accessibilityProperty = new Property<>(instance, 12, 15, Integer.class, "accessibility");

    /**
     * This has ordinal 13 but property id 12. As a primitive boolean it has no null state, so
     * StopCursor always writes it as 1 or 0.
     */
    public static final Property<Stop> isFavouriteProperty = new Property<>(instance, 13, 12, boolean.class, "isFavourite");

    /**
     * This has ordinal 14 but property id 13, and like isFavourite it is always written.
     */
    public static final Property<Stop> favouriteStateSavedProperty = new Property<>(instance, 14, 13, boolean.class, "favouriteStateSaved");

    /**
     * The array is kept in ordinal order 0 to 14, the same order as the declarations above.
     */
    public static final Property[] allProperties = new Property[]{
            idProperty,
            latProperty,
            lonProperty,
            stopIdProperty,
            codeProperty,
            nameProperty,
            displayNameProperty,
            rtStopCodeProperty,
            pointProperty,
            descProperty,
            distanceProperty,
            vehicleTypeProperty,
            accessibilityProperty,
            isFavouriteProperty,
            favouriteStateSavedProperty
    };

    public static final CursorFactory<Stop> cursorFactory = new StopCursor.Factory();

    public static final StopIdGetter idGetter = new StopIdGetter();

    /**
     * Returns the long id that StopCursor.put also passes as the key and sets again after the
     * write.
     */
    public static final class StopIdGetter implements IdGetter<Stop> {
        @Override
        public long getId(Stop object) {
            return object.getId();
        }
    }

    @Override
    public String getEntityName() {
        return "Stop";
    }

    @Override
    public String getDbName() {
        return "Stop";
    }

    @Override
    public Class<Stop> getEntityClass() {
        return entityClass;
    }

    @Override
    public int getEntityId() {
        // Fixed numeric id for the Stop type.
        return 9;
    }

    @Override
    public Property[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Property<Stop> getIdProperty() {
        return idProperty;
    }

    @Override
    public CursorFactory<Stop> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<Stop> getIdGetter() {
        return idGetter;
    }
}
