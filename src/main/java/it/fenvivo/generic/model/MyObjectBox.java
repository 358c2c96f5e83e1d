/*
 * Builds the ObjectBox store definition for four entities: getModel declares each entity, its
 * properties, flags and id/uid pairs and serialises them into model bytes, and builder hands those
 * bytes to a BoxStoreBuilder along with each entity's EntityInfo. The numeric ids here must agree
 * with those in the EntityInfo and Cursor classes, because the cursors write values by property id
 * and the store matches entities by id and uid. Callers take the returned builder, add their own
 * settings and build the store from it.
 */
package it.fenvivo.generic.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.ModelBuilder.EntityBuilder;
import io.objectbox.model.EntityFlags;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

import it.fenvivo.generic.model.infomobile.AgencyEntityInfo;
import it.fenvivo.generic.model.infomobile.StopEntityInfo;
import it.fenvivo.generic.model.infomobile.persistable.RoutePersistEntityInfo;
import it.fenvivo.generic.model.planner.SearchResultEntityInfo;

/**
 * Starting point for working with the ObjectBox store of Agency, RoutePersist, Stop and SearchResult,
 * as ObjectBox's processor generates it: entity and property ids match the *EntityInfo classes.
 */
public class MyObjectBox {

    /**
     * Every entity declared in getModel is paired here with its EntityInfo, whose getEntityId
     * returns the same id (SearchResult: 10 in both places).
     */
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(AgencyEntityInfo.instance);
        builder.entity(RoutePersistEntityInfo.instance);
        builder.entity(StopEntityInfo.instance);
        builder.entity(SearchResultEntityInfo.instance);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // The last entity id must be the highest one declared below, SearchResult's 10 with the
        // same uid; ids 3 to 8 are not declared in this model.
        modelBuilder.lastEntityId(10, 8076412956960638048L);
        // The only index is the one on RoutePersist's agencyId, so the last index id is 1 with
        // that index's uid.
        modelBuilder.lastIndexId(1, 7653507098585928485L);
        // Zero means there are no standalone relations; the one link, RoutePersist to Agency, is a
        // relation property instead.
        modelBuilder.lastRelationId(0, 0L);

        EntityBuilder entityBuilder;

        entityBuilder = modelBuilder.entity("Agency");
        // lastPropertyId repeats fareUrl's id 10 and uid, the highest property Agency has.
        entityBuilder.id(1, 3213672806955107832L).lastPropertyId(10, 3854352684560854801L);
        // Objects are created with their no-argument constructor and then filled field by field,
        // so each entity class needs one.
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        // idDb is the store's key for Agency; the property called id is an ordinary Int column
        // beside it.
        entityBuilder.property("idDb", PropertyType.Long).id(1, 7559671235719589202L)
                .flags(PropertyFlags.ID);
        // NON_PRIMITIVE_TYPE marks a boxed type on the Java side, so the value may be null; the
        // same holds for every property flagged this way below.
        entityBuilder.property("id", PropertyType.Int).id(2, 3471902816696921513L)
                .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("feed", PropertyType.Int).id(3, 7083885102923041804L)
                .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("agencyId", PropertyType.String).id(4, 3501630693605827405L);
        entityBuilder.property("name", PropertyType.String).id(5, 258092847045414605L);
        entityBuilder.property("url", PropertyType.String).id(6, 6565640547167649506L);
        entityBuilder.property("timezone", PropertyType.String).id(7, 2906351219169253942L);
        entityBuilder.property("lang", PropertyType.String).id(8, 5581407794407684823L);
        entityBuilder.property("phone", PropertyType.String).id(9, 8073436077787560320L);
        entityBuilder.property("fareUrl", PropertyType.String).id(10, 3854352684560854801L);
        entityBuilder.entityDone();

        entityBuilder = modelBuilder.entity("RoutePersist");
        entityBuilder.id(2, 7007145164057095462L).lastPropertyId(7, 7708922436063776538L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 6398369571487776706L)
                .flags(PropertyFlags.ID);
        entityBuilder.property("routeId", PropertyType.String).id(2, 876448854689784673L);
        entityBuilder.property("color", PropertyType.String).id(3, 1250839691789098209L);
        entityBuilder.property("longName", PropertyType.String).id(4, 1972082665712176084L);
        entityBuilder.property("shortName", PropertyType.String).id(5, 130674546162070198L);
        entityBuilder.property("headsign", PropertyType.String).id(6, 2865670983550582840L);
        // The target Agency id is kept in agencyId, which has no field of its own in RoutePersist
        // (VIRTUAL) and backs its agency relation; the partial index leaves out rows whose target
        // id is 0, meaning no agency is set.
        entityBuilder.property("agencyId", "Agency", "agency", PropertyType.Relation).id(7, 7708922436063776538L)
                .flags(PropertyFlags.NOT_NULL | PropertyFlags.VIRTUAL | PropertyFlags.INDEXED | PropertyFlags.INDEX_PARTIAL_SKIP_ZERO).indexId(1, 7653507098585928485L);
        entityBuilder.entityDone();

        entityBuilder = modelBuilder.entity("Stop");
        // Stop's last property is accessibility, id 15, matching lastPropertyId and its uid.
        entityBuilder.id(9, 3794891758723939577L).lastPropertyId(15, 606061546871245222L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        // A stop keeps the id the server gives it (favourites are stored as the server lists them).
        entityBuilder.property("id", PropertyType.Long).id(1, 7646942363919820996L)
                .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);
        entityBuilder.property("lat", PropertyType.Double).id(2, 4363862597268821456L)
                .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("lon", PropertyType.Double).id(3, 6418204861421624996L)
                .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("stopId", PropertyType.String).id(4, 6220373630236679771L);
        entityBuilder.property("code", PropertyType.String).id(5, 3905404853373036133L);
        entityBuilder.property("name", PropertyType.String).id(6, 7993788405184598860L);
        entityBuilder.property("displayName", PropertyType.String).id(7, 614361481081019148L);
        entityBuilder.property("rtStopCode", PropertyType.String).id(8, 6990707648131396650L);
        entityBuilder.property("point", PropertyType.String).id(9, 2483923017438247284L);
        entityBuilder.property("desc", PropertyType.String).id(10, 2672024171614735723L);
        entityBuilder.property("distance", PropertyType.Double).id(11, 2207259781948904799L)
                .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        // Unlike the boxed lat, lon and distance, the NOT_NULL booleans are primitives and always
        // have a value.
        entityBuilder.property("isFavourite", PropertyType.Bool).id(12, 2109951776492342013L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("favouriteStateSaved", PropertyType.Bool).id(13, 1493478119729560025L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("vehicleType", PropertyType.Int).id(14, 4053534150356888952L)
                .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.property("accessibility", PropertyType.Int).id(15, 606061546871245222L)
                .flags(PropertyFlags.NON_PRIMITIVE_TYPE);
        entityBuilder.entityDone();

        entityBuilder = modelBuilder.entity("SearchResult");
        entityBuilder.id(10, 8076412956960638048L).lastPropertyId(11, 651123313775284193L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 7955813800802551563L)
                .flags(PropertyFlags.ID);
        // timeOfSave, isSet and isMyPosition are primitives and are always stored, while the
        // String properties may be null.
        entityBuilder.property("timeOfSave", PropertyType.Long).id(2, 378890086618821674L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("positionAsString", PropertyType.String).id(3, 7646796850938422709L);
        entityBuilder.property("viewportNorthEastString", PropertyType.String).id(4, 8706986518227412831L);
        entityBuilder.property("viewportSouthWestString", PropertyType.String).id(5, 4885182324862434016L);
        entityBuilder.property("isSet", PropertyType.Bool).id(6, 3432801023218371614L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("placeId", PropertyType.String).id(7, 6237836410484784567L);
        entityBuilder.property("primaryText", PropertyType.String).id(8, 8538801622418779417L);
        entityBuilder.property("secondaryText", PropertyType.String).id(9, 4170543468178365007L);
        entityBuilder.property("isMyPosition", PropertyType.Bool).id(10, 7381574073434817715L)
                .flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("placeType", PropertyType.String).id(11, 651123313775284193L);
        entityBuilder.entityDone();

        // Serialises the finished model; each entityDone above closes its entity before the next
        // entity call starts one.
        return modelBuilder.build();
    }
}
