/*
 * Plain stand-in for the host's treasury framework data helper, written from this module's calls:
 * loads give whole copies of the stored bills (the field list is not applied), saves go to the
 * host's save service.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return QueryServiceHelper.load(type.getAlias(), new QFilter("id", "in", ids).toArray());
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.load(entityName, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] bills = load(entityName, selectFields, filters);
        return bills.length == 0 ? null : bills[0];
    }

    public static void save(DynamicObject[] bills) {
        SaveServiceHelper.save(bills);
    }

    public static DynamicObject clone(DynamicObject bill) {
        return bill.copy();
    }
}
