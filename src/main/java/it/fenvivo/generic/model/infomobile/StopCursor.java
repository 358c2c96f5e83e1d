/*
 * Writes Stop objects into ObjectBox through a native cursor handle. put reads every field once
 * and spreads them over three chained collect calls, because no single call has enough string and
 * double slots for all of them. Only the last call gets the entity's id and returns the stored
 * key. Several property ids from StopEntityInfo differ from their ordinals, so this cursor always
 * uses the ids.
 */
package it.fenvivo.generic.model.infomobile;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import io.objectbox.internal.CursorFactory;

/**
 * Cursor for "Stop".
 *
 * @see io.objectbox.Cursor
 */
public final class StopCursor extends Cursor<Stop> {

    public static final StopEntityInfo.StopIdGetter idGetter = StopEntityInfo.idGetter;

    public static final int latPropertyId = StopEntityInfo.latProperty.id;

    public static final int lonPropertyId = StopEntityInfo.lonProperty.id;

    public static final int stopIdPropertyId = StopEntityInfo.stopIdProperty.id;

    public static final int codePropertyId = StopEntityInfo.codeProperty.id;

    public static final int namePropertyId = StopEntityInfo.nameProperty.id;

    public static final int displayNamePropertyId = StopEntityInfo.displayNameProperty.id;

    public static final int rtStopCodePropertyId = StopEntityInfo.rtStopCodeProperty.id;

    public static final int pointPropertyId = StopEntityInfo.pointProperty.id;

    public static final int descPropertyId = StopEntityInfo.descProperty.id;

    public static final int distancePropertyId = StopEntityInfo.distanceProperty.id;

    public static final int vehicleTypePropertyId = StopEntityInfo.vehicleTypeProperty.id;

    public static final int accessibilityPropertyId = StopEntityInfo.accessibilityProperty.id;

    public static final int isFavouritePropertyId = StopEntityInfo.isFavouriteProperty.id;

    public static final int favouriteStateSavedPropertyId = StopEntityInfo.favouriteStateSavedProperty.id;

    /**
     * The native cursor handle is kept by the base class and used by each collect call.
     */
    public StopCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, StopEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(Stop entity) {
        return idGetter.getId(entity);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final long put(Stop entity) {
        String stopId = entity.getStopId();
        // A null string gets property id 0 and is left out of the record.
        int stopIdOffset = stopId != null ? stopIdPropertyId : 0;
        String code = entity.getCode();
        int codeOffset = code != null ? codePropertyId : 0;
        String name = entity.getName();
        int nameOffset = name != null ? namePropertyId : 0;
        String displayName = entity.getDisplayName();
        int displayNameOffset = displayName != null ? displayNamePropertyId : 0;

        // This is the first call, with key 0 and flag 1. It carries the four strings that the
        // middle call's three string slots cannot also hold.
        collect400000(
                cursor, 0, 1,
                stopIdOffset, stopId,
                codeOffset, code,
                nameOffset, name,
                displayNameOffset, displayName);

        String rtStopCode = entity.getRtStopCode();
        int rtStopCodeOffset = rtStopCode != null ? rtStopCodePropertyId : 0;
        String point = entity.getPoint();
        int pointOffset = point != null ? pointPropertyId : 0;
        String desc = entity.getDesc();
        int descOffset = desc != null ? descPropertyId : 0;
        // The Integer and Double fields are boxed and may be null, and each one gets offset 0 when
        // it is absent.
        Integer vehicleType = entity.getVehicleType();
        int vehicleTypeOffset = vehicleType != null ? vehicleTypePropertyId : 0;
        Integer accessibility = entity.getAccessibility();
        int accessibilityOffset = accessibility != null ? accessibilityPropertyId : 0;
        Double lat = entity.getLat();
        int latOffset = lat != null ? latPropertyId : 0;

        // This middle call uses key 0 and flag 0. It carries three more strings, the two Integer
        // fields in long slots, both booleans, and lat in its only double slot. The booleans are
        // primitives, so their property ids are passed unconditionally and false is stored as 0
        // rather than left out. For example, isFavourite true becomes 1L.
        collect313311(
                cursor, 0, 0,
                rtStopCodeOffset, rtStopCode,
                pointOffset, point,
                descOffset, desc,
                0, null,
                vehicleTypeOffset, vehicleTypeOffset != 0 ? vehicleType.intValue() : 0L,
                accessibilityOffset, accessibilityOffset != 0 ? accessibility.intValue() : 0L,
                isFavouritePropertyId, entity.isFavourite() ? 1L : 0L,
                favouriteStateSavedPropertyId, entity.getFavouriteStateSaved() ? 1 : 0,
                0, 0,
                0, 0,
                0, 0.0F,
                latOffset, latOffset != 0 ? lat.doubleValue() : 0.0);

        // lon and distance go into the next call because the middle call had room for only one
        // double.
        Double lon = entity.getLon();
        int lonOffset = lon != null ? lonPropertyId : 0;
        Double distance = entity.getDistance();
        int distanceOffset = distance != null ? distancePropertyId : 0;

        // In this closing call, with flag 2 and getId as key, every long and float slot is unused,
        // and lon and distance fill two of the three double slots. Each ternary checks the offset
        // before unboxing, so a null Double never throws. The return value is the key the store
        // kept or assigned.
        long id = collect002033(
                cursor, entity.getId(), 2,
                0, 0L,
                0, 0L,
                0, 0.0F,
                0, 0.0F,
                0, 0.0F,
                lonOffset, lonOffset != 0 ? lon.doubleValue() : 0.0,
                distanceOffset, distanceOffset != 0 ? distance.doubleValue() : 0.0,
                0, 0.0);

        // The key is stored back on the entity so a later put updates the same object.
        entity.setId(id);
        return id;
    }

    /**
     * StopEntityInfo.getCursorFactory returns this factory. It builds a StopCursor for the given
     * transaction and native handle.
     */
    public static final class Factory implements CursorFactory<Stop> {
        @Override
        public Cursor<Stop> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new StopCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
