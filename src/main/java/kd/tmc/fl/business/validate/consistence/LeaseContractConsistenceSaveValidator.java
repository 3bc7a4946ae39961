/*
 * Save validator for lease contracts that runs all four inherited checks on every entity, in
 * order: end date, expiry date, rent-plan benefit periods and repurchase amount. Each check adds
 * its own messages, so one contract can collect several errors.
 */
package kd.tmc.fl.business.validate.consistence;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

public class LeaseContractConsistenceSaveValidator extends ConsistenceSaveValidator{
    @Override
    public List<String> getSelector() {
        // enddate and startdate are already in the parent selector, so these adds repeat them.
        List<String> selector = super.getSelector();
        selector.add("enddate");
        selector.add("startdate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedData : dataEntity) {
            // 校验 “租赁结束日期” 应晚于或等于“租赁开始日期”
            this.validateEndDate(extendedData);
            // 校验 “到期日期” 应晚于“起息日期”
            this.validateExpireDate(extendedData);
            // 校验 分录”租金支付计划“
            this.validateStartRevDateAndEndRevDate(extendedData);
            // “留购价款”应小于或等于“租赁本金”。
            this.validateRePurchaseAmt(extendedData);
        }
    }
}
