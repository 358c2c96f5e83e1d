/*
 * Describes the Agency entity to ObjectBox: its ten properties, which one is the key, the cursor
 * factory and the id getter. All of these are static final fields, and AgencyCursor and
 * RoutePersistEntityInfo read them too. Static fields initialize in declaration order, so instance
 * is created before any Property that references it.
 */
package it.fenvivo.generic.model.infomobile;

import io.objectbox.internal.CursorFactory;
import io.objectbox.EntityInfo;
import io.objectbox.internal.IdGetter;
import io.objectbox.Property;

/** 
 * Properties for entity "Agency".
 */
public final class AgencyEntityInfo implements EntityInfo<Agency> {

    public static final Class<Agency> entityClass = Agency.class;

    /**
     * This must stay above the Property fields, because each of them passes instance to its
     * constructor. Placed later, they would receive null.
     */
    public static final AgencyEntityInfo instance = new AgencyEntityInfo();

    /**
     * The arguments are ordinal, property id and type. The true flag with a db name marks idDb as
     * the key property, which getIdProperty returns.
     */
    public static final Property<Agency> idDbProperty = new Property<>(instance, 0, 1, long.class, "idDb", true, "idDb");

    /**
     * The type is Integer, so a missing value stays null and AgencyCursor.put skips it instead of
     * storing 0.
     */
    public static final Property<Agency> idProperty = new Property<>(instance, 1, 2, Integer.class, "id");

    public static final Property<Agency> feedProperty = new Property<>(instance, 2, 3, Integer.class, "feed");

    public static final Property<Agency> agencyIdProperty = new Property<>(instance, 3, 4, String.class, "agencyId");

    public static final Property<Agency> nameProperty = new Property<>(instance, 4, 5, String.class, "name");

    public static final Property<Agency> urlProperty = new Property<>(instance, 5, 6, String.class, "url");

    public static final Property<Agency> timezoneProperty = new Property<>(instance, 6, 7, String.class, "timezone");

    public static final Property<Agency> langProperty = new Property<>(instance, 7, 8, String.class, "lang");

    public static final Property<Agency> phoneProperty = new Property<>(instance, 8, 9, String.class, "phone");

    public static final Property<Agency> fareUrlProperty = new Property<>(instance, 9, 10, String.class, "fareUrl");

    /**
     * The properties are kept in ordinal order 0 to 9, and here each property id is its ordinal
     * plus one.
     */
    public static final Property[] allProperties = new Property[]{
            idDbProperty,
            idProperty,
            feedProperty,
            agencyIdProperty,
            nameProperty,
            urlProperty,
            timezoneProperty,
            langProperty,
            phoneProperty,
            fareUrlProperty
    };

    public static final CursorFactory<Agency> cursorFactory = new AgencyCursor.Factory();

    public static final AgencyIdGetter idGetter = new AgencyIdGetter();

    /**
     * Reads idDb, so an Agency's store key is that long field and not getId.
     */
    public static final class AgencyIdGetter implements IdGetter<Agency> {
        @Override
        public long getId(Agency object) {
            return object.getIdDb();
        }
    }

    @Override
    public String getEntityName() {
        // The entity name and the db name are both "Agency".
        return "Agency";
    }

    @Override
    public String getDbName() {
        return "Agency";
    }

    @Override
    public Class<Agency> getEntityClass() {
        return entityClass;
    }

    @Override
    public int getEntityId() {
        // Fixed numeric id for the Agency type, distinct from Stop (9) and RoutePersist (2).
        return 1;
    }

    @Override
    public Property[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Property<Agency> getIdProperty() {
        // Returns idDbProperty rather than idProperty, matching the getter that reads idDb.
        return idDbProperty;
    }

    @Override
    public CursorFactory<Agency> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<Agency> getIdGetter() {
        return idGetter;
    }
}
