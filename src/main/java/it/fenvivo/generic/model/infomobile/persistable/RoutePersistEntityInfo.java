/*
 * Describes RoutePersist to ObjectBox: seven properties, the long key, the cursor factory, the id
 * getter and the relation from a route to its Agency. The relation pairs agencyIdProperty, which
 * RoutePersistCursor fills with the ToOne target id, with AgencyEntityInfo.instance as the target
 * type. Static fields initialize in declaration order, so instance comes before every field that
 * passes it in.
 */
package it.fenvivo.generic.model.infomobile.persistable;

import io.objectbox.relation.ToOne;

import it.fenvivo.generic.model.infomobile.Agency;
import it.fenvivo.generic.model.infomobile.AgencyEntityInfo;

import io.objectbox.internal.CursorFactory;
import io.objectbox.EntityInfo;
import io.objectbox.internal.IdGetter;
import io.objectbox.Property;
import io.objectbox.relation.RelationInfo;
import io.objectbox.internal.ToOneGetter;

/**
 * Properties for entity "RoutePersist".
 */
public final class RoutePersistEntityInfo implements EntityInfo<RoutePersist> {

    public static final Class<RoutePersist> entityClass = RoutePersist.class;

    /**
     * This must precede the Property fields and agencyRelation, which would otherwise receive
     * null.
     */
    public static final RoutePersistEntityInfo instance = new RoutePersistEntityInfo();

    /**
     * The true flag and db name mark id as the key property that getIdProperty returns.
     */
    public static final Property<RoutePersist> idProperty = new Property<>(instance, 0, 1, long.class, "id", true, "id");

    public static final Property<RoutePersist> routeIdProperty = new Property<>(instance, 1, 2, String.class, "routeId");

    public static final Property<RoutePersist> colorProperty = new Property<>(instance, 2, 3, String.class, "color");

    public static final Property<RoutePersist> longNameProperty = new Property<>(instance, 3, 4, String.class, "longName");

    public static final Property<RoutePersist> shortNameProperty = new Property<>(instance, 4, 5, String.class, "shortName");

    public static final Property<RoutePersist> headsignProperty = new Property<>(instance, 5, 6, String.class, "headsign");

    /**
     * Holds the agency relation's target id as a long. RoutePersistCursor fills it from
     * entity.agency.getTargetId(), not from a plain field.
     */
    public static final Property<RoutePersist> agencyIdProperty = new Property<>(instance, 6, 7, long.class, "agencyId", true);

    /**
     * The array is kept in ordinal order 0 to 6, and here each property id is its ordinal plus
     * one.
     */
    public static final Property[] allProperties = new Property[]{
            idProperty,
            routeIdProperty,
            colorProperty,
            longNameProperty,
            shortNameProperty,
            headsignProperty,
            agencyIdProperty
    };

    public static final CursorFactory<RoutePersist> cursorFactory = new RoutePersistCursor.Factory();

    public static final RoutePersistIdGetter idGetter = new RoutePersistIdGetter();

    /**
     * A route's store key is its long id field, which RoutePersistCursor.put sets after each
     * write.
     */
    public static final class RoutePersistIdGetter implements IdGetter<RoutePersist> {
        @Override
        public long getId(RoutePersist object) {
            return object.getId();
        }
    }

    /**
     * Declared after instance and agencyIdProperty, both of which it needs to be non-null. The
     * getter gives the library each route's ToOne agency field.
     */
    public static final RelationInfo<RoutePersist, Agency> agencyRelation =
            new RelationInfo<>(instance, AgencyEntityInfo.instance,
                    agencyIdProperty, new ToOneGetter<RoutePersist>() {
                @Override
                public ToOne<Agency> getToOne(RoutePersist entity) {
                    return entity.agency;
                }
            });

    @Override
    public String getEntityName() {
        return "RoutePersist";
    }

    @Override
    public String getDbName() {
        return "RoutePersist";
    }

    @Override
    public Class<RoutePersist> getEntityClass() {
        return entityClass;
    }

    @Override
    public int getEntityId() {
        // Fixed numeric id for the RoutePersist type, distinct from Agency (1) and Stop (9).
        return 2;
    }

    @Override
    public Property[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Property<RoutePersist> getIdProperty() {
        // Returns idProperty, the same field that the id getter and RoutePersistCursor use as the
        // key.
        return idProperty;
    }

    @Override
    public CursorFactory<RoutePersist> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<RoutePersist> getIdGetter() {
        return idGetter;
    }
}
