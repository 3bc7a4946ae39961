/*
 * Cancels what a rent-pay bill returned when it was paid: the credit-limit use and the guarantee
 * use of the receipt bills named in its loans rows (e_loanbill). The host's services are told the
 * bill and those receipt bills.
 */
package kd.tmc.fl.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 租金支付单帮助类
 */
public class RepaymentbillHelper {

    /**
     * 撤销租金支付单对额度占用的归还
     *
     * @param repaymentBill 租金支付单
     */
    public static void batchCancelReturnCreditLimit(DynamicObject repaymentBill) {
        CreditLimitServiceHelper.cancelReturnCreditLimit(repaymentBill.getDynamicObjectType().getAlias(),
                repaymentBill.getPkValue(), getLoanBillIds(repaymentBill));
    }

    /**
     * 撤销租金支付单对担保占用的归还
     *
     * @param repaymentBills 租金支付单
     */
    public static void cancelReturnGuaranteeUse(DynamicObject[] repaymentBills) {
        for (DynamicObject repaymentBill : repaymentBills) {
            GuaranteeUseHelper.cancelReturnGuaranteeUse(repaymentBill.getDynamicObjectType().getAlias(),
                    repaymentBill.getPkValue(), getLoanBillIds(repaymentBill));
        }
    }

    /**
     * Ids of the receipt bills named in the bill's loans rows; rows without one are left out.
     */
    private static List<Object> getLoanBillIds(DynamicObject repaymentBill) {
        return repaymentBill.getDynamicObjectCollection("loans").stream()
                .map(row -> row.getDynamicObject("e_loanbill")).filter(EmptyUtil::isNoEmpty)
                .map(DataEntityBase::getPkValue).collect(Collectors.toList());
    }
}
