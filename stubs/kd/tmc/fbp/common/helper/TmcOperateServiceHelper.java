/*
 * Plain stand-in for the host's treasury framework operation helper, written from this module's
 * calls: the one operation called, "deleteinit", deletes the bills from the store.
 */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOperateServiceHelper {
    public static void execOperate(String operationKey, String entityName, Object[] ids, OperateOption option) {
        if (!"deleteinit".equals(operationKey)) {
            throw new KDBizException("operation not in the stand-in: " + operationKey);
        }
        Map<Object, DynamicObject> bills = QueryServiceHelper.STORE.getOrDefault(entityName, new HashMap<>());
        Arrays.asList(ids).forEach(bills::remove);
    }
}
