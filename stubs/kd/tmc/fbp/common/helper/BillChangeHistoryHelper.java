/*
 * Plain stand-in for the host's treasury framework change-history helper, written from this
 * module's calls: a history record is a bill in the store that names the request (applyid), the
 * changed entity (entityname) and holds the bill's snapshot (billinfo). The last record of a
 * request is the newest, the one with the highest id.
 */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillChangeHistoryHelper {
    public static final String ENTITY_NAME = "tmc_billchangehistory";

    public static DynamicObject getLastChangeHistoryByApplyId(long applyId, String entityName) {
        QFilter filter = new QFilter("applyid", "=", applyId).and("entityname", "=", entityName);
        return Arrays.stream(QueryServiceHelper.load(ENTITY_NAME, filter.toArray()))
                .max(Comparator.comparingLong(history -> history.getLong("id"))).orElse(null);
    }

    public static DynamicObject deserializeBillInfo(DynamicObject history) {
        return history.getDynamicObject("billinfo");
    }
}
