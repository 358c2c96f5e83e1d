/*
 * Writes Agency objects into an ObjectBox store through a native cursor handle. put reads each
 * field once and passes them through two chained collect calls, each of which takes a fixed set of
 * typed slots. The property ids and the id getter come from static fields of AgencyEntityInfo. The
 * store key for an Agency is the long idDb; the Integer id field is stored as an ordinary value.
 */
package it.fenvivo.generic.model.infomobile;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import io.objectbox.internal.CursorFactory;

/**
 * Cursor for "Agency".
 *
 * @see Cursor
 */
public final class AgencyCursor extends Cursor<Agency> {

    /**
     * This is the same object AgencyEntityInfo holds, so getId and the entity info both read idDb.
     */
    public static final AgencyEntityInfo.AgencyIdGetter idGetter = AgencyEntityInfo.idGetter;

    public static final int idPropertyId = AgencyEntityInfo.idProperty.id;

    public static final int feedPropertyId = AgencyEntityInfo.feedProperty.id;

    public static final int agencyIdPropertyId = AgencyEntityInfo.agencyIdProperty.id;

    public static final int namePropertyId = AgencyEntityInfo.nameProperty.id;

    public static final int urlPropertyId = AgencyEntityInfo.urlProperty.id;

    public static final int timezonePropertyId = AgencyEntityInfo.timezoneProperty.id;

    public static final int langPropertyId = AgencyEntityInfo.langProperty.id;

    public static final int phonePropertyId = AgencyEntityInfo.phoneProperty.id;

    public static final int fareUrlPropertyId = AgencyEntityInfo.fareUrlProperty.id;

    /**
     * cursor is the native handle that the base class passes to every collect call.
     */
    public AgencyCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, AgencyEntityInfo.instance, boxStore);
    }

    @Override
    public final long getId(Agency entity) {
        return idGetter.getId(entity);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final long put(Agency entity) {
        String agencyId = entity.getAgencyId();
        // A slot whose property id is 0 is unused, so a null string is left out of the record
        // instead of being written.
        int agencyIdOffset = agencyId != null ? agencyIdPropertyId : 0;
        String name = entity.getName();
        int nameOffset = name != null ? namePropertyId : 0;
        String url = entity.getUrl();
        int urlOffset = url != null ? urlPropertyId : 0;
        String timezone = entity.getTimezone();
        int timezoneOffset = timezone != null ? timezonePropertyId : 0;

        // This is the first call of the chain, with key 0 and flag 1. It carries four strings
        // because the closing call has only three string slots.
        collect400000(
                cursor, 0, 1,
                agencyIdOffset, agencyId,
                nameOffset, name,
                urlOffset, url,
                timezoneOffset, timezone);

        String lang = entity.getLang();
        int langOffset = lang != null ? langPropertyId : 0;
        String phone = entity.getPhone();
        int phoneOffset = phone != null ? phonePropertyId : 0;
        String fareUrl = entity.getFareUrl();
        int fareUrlOffset = fareUrl != null ? fareUrlPropertyId : 0;
        // This is the Integer id from the Agency data. It is separate from the store key idDb.
        Integer idField = entity.getId();
        int idFieldOffset = idField != null ? idPropertyId : 0;
        Integer feed = entity.getFeed();
        int feedOffset = feed != null ? feedPropertyId : 0;

        // This closing call passes idDb as key with flag 2, and its return value is the key the
        // store kept or assigned. Each ternary checks the offset before unboxing, so a null
        // Integer never throws. For example, an id of 42 goes in as 42L, while a null id leaves
        // slot 0 empty.
        long id = collect313311(
                cursor, entity.getIdDb(), 2,
                langOffset, lang,
                phoneOffset, phone,
                fareUrlOffset, fareUrl,
                0, null,
                idFieldOffset, idFieldOffset != 0 ? idField.intValue() : 0L,
                feedOffset, feedOffset != 0 ? feed.intValue() : 0L,
                0, 0L,
                0, 0,
                0, 0,
                0, 0,
                0, 0.0F,
                0, 0.0);

        // The key is written back so a later put of the same object updates it instead of adding a
        // new one.
        entity.setIdDb(id);
        return id;
    }

    /**
     * AgencyEntityInfo.getCursorFactory returns this factory. It builds a cursor for the
     * transaction and native handle it is given.
     */
    public static final class Factory implements CursorFactory<Agency> {
        @Override
        public Cursor<Agency> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new AgencyCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
