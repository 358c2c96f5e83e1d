/*
 * Writes a SearchResult into the store: put reads each getter, pairs every value with its property
 * id from SearchResultEntityInfo and passes them to the native cursor in two collect calls, the
 * first opening the put and the second completing it and returning the id. The Factory lets the
 * store create this cursor for a transaction, and getId reads the id through the shared id getter.
 */
package it.fenvivo.generic.model.planner;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for "SearchResult".
 *
 * @see io.objectbox.Cursor
 */
public final class SearchResultCursor extends Cursor<SearchResult> {

    /**
     * Copied from SearchResultEntityInfo when the class initialises, so these ids always equal
     * those of the properties and the model.
     */
    public static final SearchResultEntityInfo.SearchResultIdGetter idGetter = SearchResultEntityInfo.idGetter;

    public static final int timeOfSavePropertyId = SearchResultEntityInfo.timeOfSaveProperty.id;

    public static final int positionAsStringPropertyId = SearchResultEntityInfo.positionAsStringProperty.id;

    public static final int viewportNorthEastStringPropertyId = SearchResultEntityInfo.viewportNorthEastStringProperty.id;

    public static final int viewportSouthWestStringPropertyId = SearchResultEntityInfo.viewportSouthWestStringProperty.id;

    public static final int isSetPropertyId = SearchResultEntityInfo.isSetProperty.id;

    public static final int placeIdPropertyId = SearchResultEntityInfo.placeIdProperty.id;

    public static final int primaryTextPropertyId = SearchResultEntityInfo.primaryTextProperty.id;

    public static final int secondaryTextPropertyId = SearchResultEntityInfo.secondaryTextProperty.id;

    public static final int isMyPositionPropertyId = SearchResultEntityInfo.isMyPositionProperty.id;

    public static final int placeTypePropertyId = SearchResultEntityInfo.placeTypeProperty.id;

    /**
     * Instances come from Factory; cursor is the native handle bound to the transaction tx.
     */
    public SearchResultCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, SearchResultEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(SearchResult entity) {
        return idGetter.getId(entity);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final long put(SearchResult entity) {
        String positionAsString = entity.getPositionAsString();
        // A null string is sent with property id 0, which marks the slot unused, so that property
        // is not written; every string below follows the same pattern.
        int positionAsStringOffset = positionAsString != null ? positionAsStringPropertyId : 0;
        String viewportNorthEastString = entity.getViewportNorthEastString();
        int viewportNorthEastStringOffset = viewportNorthEastString != null ? viewportNorthEastStringPropertyId : 0;
        String viewportSouthWestString = entity.getViewportSouthWestString();
        int viewportSouthWestStringOffset = viewportSouthWestString != null ? viewportSouthWestStringPropertyId : 0;
        String placeId = entity.getPlaceId();
        int placeIdOffset = placeId != null ? placeIdPropertyId : 0;

        // The first call carries four strings and only starts the put (PUT_FLAG_FIRST), so it
        // returns nothing yet.
        collect400000(
                cursor, 0, PUT_FLAG_FIRST,
                positionAsStringOffset, positionAsString,
                viewportNorthEastStringOffset, viewportNorthEastString,
                viewportSouthWestStringOffset, viewportSouthWestString,
                placeIdOffset, placeId);

        String primaryText = entity.getPrimaryText();
        int primaryTextOffset = primaryText != null ? primaryTextPropertyId : 0;
        String secondaryText = entity.getSecondaryText();
        int secondaryTextOffset = secondaryText != null ? secondaryTextPropertyId : 0;
        String placeType = entity.getPlaceType();
        int placeTypeOffset = placeType != null ? placeTypePropertyId : 0;

        // The second call finishes the put (PUT_FLAG_COMPLETE) with the remaining strings and the
        // scalars, booleans travelling as 1 or 0 in long slots and id-0 slots as padding; an
        // entity id of 0 asks the store for a new id, and the returned id is the one the row got.
        long id = collect313311(
                cursor, entity.getId(), PUT_FLAG_COMPLETE,
                primaryTextOffset, primaryText,
                secondaryTextOffset, secondaryText,
                placeTypeOffset, placeType,
                0, null,
                timeOfSavePropertyId, entity.getTimeOfSave(),
                isSetPropertyId, entity.isSet() ? 1L : 0L,
                isMyPositionPropertyId, entity.isMyPosition() ? 1L : 0L,
                0, 0,
                0, 0,
                0, 0,
                0, 0.0F,
                0, 0.0);

        // With the id written back, a second put of the same object updates that row instead of
        // inserting another.
        entity.setId(id);
        return id;
    }

    /**
     * Exposed as SearchResultEntityInfo.cursorFactory; each call wraps a new native cursor handle.
     */
    public static final class Factory implements CursorFactory<SearchResult> {
        @Override
        public Cursor<SearchResult> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new SearchResultCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
