/*
 * Plain stand-in for the host's treasury framework guarantee service, written from this module's
 * calls: it keeps what it is told, one line each, for the host's part to read.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

public class GuaranteeUseHelper {
    public static final List<String> TOLD = new ArrayList<>();

    /** Cancels the returns of guarantee use that the bill made for the loan bills. */
    public static void cancelReturnGuaranteeUse(String entityName, Object billId, List<Object> loanBillIds) {
        TOLD.add("cancel return " + entityName + "#" + billId + " loans" + loanBillIds);
    }
}
