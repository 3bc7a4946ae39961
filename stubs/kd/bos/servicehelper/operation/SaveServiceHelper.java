/*
 * Plain stand-in for the host platform's save service, written from this module's calls: stores a
 * copy of each bill under its entity, and first gives a bill with no id a new one.
 */
package kd.bos.servicehelper.operation;

import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.QueryServiceHelper;

public class SaveServiceHelper {
    public static void save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String entityName = bill.getDynamicObjectType().getAlias();
            if (bill.getPkValue() == null) {
                bill.set("id", DB.genLongIds(entityName, 1)[0]);
            }
            QueryServiceHelper.STORE.computeIfAbsent(entityName, k -> new LinkedHashMap<>()).put(bill.getPkValue(), bill.copy());
        }
    }

    public static void update(DynamicObject[] bills) {
        save(bills);
    }
}
