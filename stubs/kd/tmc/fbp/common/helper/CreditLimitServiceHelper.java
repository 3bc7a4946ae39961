/*
 * Plain stand-in for the host's treasury framework credit-limit service, written from this module's
 * calls: it keeps what it is told, one line each, for the host's part to read.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CreditLimitServiceHelper {
    public static final List<String> TOLD = new ArrayList<>();

    /** Releases the credit limit that the bill uses. */
    public static void cancelCreditLimit(DynamicObject bill, List<Long> entryIds, boolean isReturn) {
        TOLD.add("release " + bill.getDynamicObjectType().getAlias() + "#" + bill.getPkValue()
                + " creditlimit#" + bill.getDynamicObject("creditlimit").getPkValue());
    }

    /** Cancels the returns of credit-limit use that the bill made for the loan bills. */
    public static void cancelReturnCreditLimit(String entityName, Object billId, List<Object> loanBillIds) {
        TOLD.add("cancel return " + entityName + "#" + billId + " loans" + loanBillIds);
    }
}
