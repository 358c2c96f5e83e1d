/*
 * Writes RoutePersist objects into ObjectBox and links each one to an Agency through a ToOne
 * relation. put first stores any pending Agency target through a cursor of that type, then sends
 * the route's strings and the agency target id through two chained collect calls. After the write,
 * the entity is given this cursor's store so that its relation can reach the Agency data.
 */
package it.fenvivo.generic.model.infomobile.persistable;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.relation.ToOne;

import it.fenvivo.generic.model.infomobile.Agency;

import io.objectbox.internal.CursorFactory;

/**
 * Cursor for "RoutePersist".
 *
 * @see io.objectbox.Cursor
 */
public final class RoutePersistCursor extends Cursor<RoutePersist> {

    /**
     * This is the same getter that RoutePersistEntityInfo exposes, and it reads the long id.
     */
    public static final RoutePersistEntityInfo.RoutePersistIdGetter idGetter = RoutePersistEntityInfo.idGetter;

    public static final int routeIdPropertyId = RoutePersistEntityInfo.routeIdProperty.id;

    public static final int colorPropertyId = RoutePersistEntityInfo.colorProperty.id;

    public static final int longNamePropertyId = RoutePersistEntityInfo.longNameProperty.id;

    public static final int shortNamePropertyId = RoutePersistEntityInfo.shortNameProperty.id;

    public static final int headsignPropertyId = RoutePersistEntityInfo.headsignProperty.id;

    public static final int agencyIdPropertyId = RoutePersistEntityInfo.agencyIdProperty.id;

    public RoutePersistCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, RoutePersistEntityInfo.instance, boxStore);
    }

    /**
     * Sets __boxStore to the store this cursor was created with. put calls this after every write.
     */
    public final void attachEntity(RoutePersist entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    @Override
    public final long getId(RoutePersist entity) {
        return idGetter.getId(entity);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final long put(RoutePersist entity) {
        // Convert relation to ID
        ToOne<Agency> agency = entity.agency;
        // internalRequiresPutTarget reports whether the ToOne holds an Agency that must be stored
        // first. Putting that Agency first means its id exists before it is copied into agencyId.
        if (agency != null && agency.internalRequiresPutTarget()) {
            // The Agency cursor is obtained from this cursor, and put uses it only for this one
            // target.
            Cursor targetCursor = getRelationTargetCursor(Agency.class);
            try {
                agency.internalPutTarget(targetCursor);
            } finally {
                // The cursor is closed in finally so it is released even when putting the target
                // throws.
                targetCursor.close();
            }
        }

        String routeId = entity.getRouteId();
        int routeIdOffset = routeId != null ? routeIdPropertyId : 0;
        String color = entity.getColor();
        int colorOffset = color != null ? colorPropertyId : 0;
        String longName = entity.getLongName();
        int longNameOffset = longName != null ? longNamePropertyId : 0;
        String shortName = entity.getShortName();
        int shortNameOffset = shortName != null ? shortNamePropertyId : 0;

        // This is the first call, with key 0 and flag 1. It carries four of the five strings.
        collect400000(
                cursor, 0, 1,
                routeIdOffset, routeId,
                colorOffset, color,
                longNameOffset, longName,
                shortNameOffset, shortName);

        String headsign = entity.getHeadsign();
        int headsignOffset = headsign != null ? headsignPropertyId : 0;

        // This closing call passes the route id as key with flag 2. headsign takes one string
        // slot, and the agency target id fills a long slot under agencyIdPropertyId. The return
        // value is the key the store kept or assigned.
        long id = collect313311(
                cursor, entity.getId(), 2,
                headsignOffset, headsign,
                0, null,
                0, null,
                0, null,
                agencyIdPropertyId, entity.agency.getTargetId(),
                0, 0L,
                0, 0L,
                0, 0,
                0, 0,
                0, 0,
                0, 0.0F,
                0, 0.0);

        // The key is set before attachEntity, so the entity has both its key and the store when
        // put returns.
        entity.setId(id);
        attachEntity(entity);
        return id;
    }

    /**
     * RoutePersistEntityInfo.getCursorFactory returns this factory. It builds a cursor for the
     * given transaction and native handle.
     */
    public static final class Factory implements CursorFactory<RoutePersist> {
        @Override
        public Cursor<RoutePersist> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new RoutePersistCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
