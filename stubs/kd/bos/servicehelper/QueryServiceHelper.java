/*
 * Plain stand-in for the host platform's data store and query service, written from this module's
 * calls: one in-memory store, entity name → id → saved bill. Loading and querying give copies, so
 * a change counts once it is saved. A query row holds the plain fields asked for, a referenced
 * bill as its id.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** Entity name → id → saved bill. */
    public static final Map<String, Map<Object, DynamicObject>> STORE = new LinkedHashMap<>();

    /** Copies of the stored bills of the entity that meet every filter. */
    public static DynamicObject[] load(String entityName, QFilter[] filters) {
        return STORE.getOrDefault(entityName, Collections.emptyMap()).values().stream()
                .filter(bill -> filters == null || Arrays.stream(filters).allMatch(f -> f.test(bill)))
                .map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (DynamicObject bill : load(entityName, filters)) {
            DynamicObject row = rows.addNew();
            for (String field : selectFields.trim().split("\\s*,\\s*")) {
                Object value = bill.get(field);
                if (!field.contains(".") && !(value instanceof DynamicObjectCollection)) {
                    row.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
