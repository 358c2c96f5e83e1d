/*
 * Describes the SearchResult entity to ObjectBox: one Property per stored field with its ordinal
 * and id, plus the cursor factory and id getter the store uses to write and identify objects.
 * MyObjectBox registers instance with the store builder, and SearchResultCursor reads its property
 * ids from here, so ids 1 to 11 must match MyObjectBox's model.
 */
package it.fenvivo.generic.model.planner;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "SearchResult".
 */
public final class SearchResultEntityInfo implements EntityInfo<SearchResult> {

    public static final Class<SearchResult> entityClass = SearchResult.class;

    /**
     * Must stay above the properties: static fields initialise in source order, and each Property
     * takes instance, which would still be null if this line came later.
     */
    public static final SearchResultEntityInfo instance = new SearchResultEntityInfo();

    /**
     * The arguments are ordinal, property id, Java type and name; true marks the id property,
     * stored under the database name id.
     */
    public static final Property<SearchResult> idProperty = new Property<>(instance, 0, 1, long.class, "id", true, "id");

    /**
     * Ordinals count from 0 and match each property's place in allProperties, while ids count from
     * 1 as in the model, so timeOfSave is ordinal 1 and id 2.
     */
    public static final Property<SearchResult> timeOfSaveProperty = new Property<>(instance, 1, 2, long.class, "timeOfSave");

    public static final Property<SearchResult> positionAsStringProperty = new Property<>(instance, 2, 3, String.class, "positionAsString");

    public static final Property<SearchResult> viewportNorthEastStringProperty = new Property<>(instance, 3, 4, String.class, "viewportNorthEastString");

    public static final Property<SearchResult> viewportSouthWestStringProperty = new Property<>(instance, 4, 5, String.class, "viewportSouthWestString");

    public static final Property<SearchResult> isSetProperty = new Property<>(instance, 5, 6, boolean.class, "isSet");

    public static final Property<SearchResult> placeIdProperty = new Property<>(instance, 6, 7, String.class, "placeId");

    public static final Property<SearchResult> primaryTextProperty = new Property<>(instance, 7, 8, String.class, "primaryText");

    public static final Property<SearchResult> secondaryTextProperty = new Property<>(instance, 8, 9, String.class, "secondaryText");

    public static final Property<SearchResult> isMyPositionProperty = new Property<>(instance, 9, 10, boolean.class, "isMyPosition");

    public static final Property<SearchResult> placeTypeProperty = new Property<>(instance, 10, 11, String.class, "placeType");

    /**
     * Order must follow the ordinals above.
     */
    public static final Property[] allProperties = new Property[]{
            idProperty,
            timeOfSaveProperty,
            positionAsStringProperty,
            viewportNorthEastStringProperty,
            viewportSouthWestStringProperty,
            isSetProperty,
            placeIdProperty,
            primaryTextProperty,
            secondaryTextProperty,
            isMyPositionProperty,
            placeTypeProperty
    };

    public static final CursorFactory<SearchResult> cursorFactory = new SearchResultCursor.Factory();

    /**
     * SearchResultCursor reads this same object through its own idGetter field.
     */
    public static final SearchResultIdGetter idGetter = new SearchResultIdGetter();

    public static final class SearchResultIdGetter implements IdGetter<SearchResult> {
        @Override
        public long getId(SearchResult object) {
            return object.getId();
        }
    }

    @Override
    public String getEntityName() {
        return "SearchResult";
    }

    @Override
    public String getDbName() {
        // Same as the entity name, so the stored entity is named exactly as in the model.
        return "SearchResult";
    }

    @Override
    public Class<SearchResult> getEntityClass() {
        return entityClass;
    }

    @Override
    public int getEntityId() {
        // Must match the entity id in MyObjectBox's model.
        return 10;
    }

    @Override
    public Property[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Property<SearchResult> getIdProperty() {
        return idProperty;
    }

    @Override
    public CursorFactory<SearchResult> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public IdGetter<SearchResult> getIdGetter() {
        return idGetter;
    }
}
