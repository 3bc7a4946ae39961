/*
 * Plain stand-in for the host's treasury framework voucher helper, written from this module's
 * calls: it keeps the voucher white list it is told of, one line a bill.
 */
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VoucherHelper {
    /** "entity operation bill#id org#id", one line a bill. */
    public static final Set<String> WHITE_LIST = new LinkedHashSet<>();

    public static void voucherWhiteListOpe(String entityName, String operation, List<Long> billIds,
                                           Map<Long, Long> billIdToOrgId, boolean isAdd) {
        for (Long billId : billIds) {
            String line = entityName + " " + operation + " bill#" + billId + " org#" + billIdToOrgId.get(billId);
            if (isAdd) {
                WHITE_LIST.add(line);
            } else {
                WHITE_LIST.remove(line);
            }
        }
    }
}
