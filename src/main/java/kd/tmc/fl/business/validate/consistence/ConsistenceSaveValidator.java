/*
 * Holds lease-contract save checks as protected methods for subclasses to call. Each method reads
 * fields of one contract and, when a rule fails, adds an error message to that entity without
 * stopping the other checks. Missing dates or rows make a check return early or skip, leaving them
 * to other rules. The selector lists the contract and rent-plan fields these checks read, and each
 * subclass's validate chooses which checks run.
 */
package kd.tmc.fl.business.validate.consistence;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ConsistenceSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds the date, flag, rent-plan and amount fields that the check methods read to the base
        // selection.
        List<String> selector = super.getSelector();
        selector.add("enddate");
        selector.add("startdate");
        selector.add("expiredate");
        selector.add("startintdate");
        selector.add("issyncdraw");
        selector.add("entry_rentplan");
        selector.add("startrevdate");
        selector.add("endrevdate");
        selector.add("paydate");
        selector.add("repurchaseamt");
        selector.add("amount");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
    }

    /**
     * 校验 “租赁结束日期” 应晚于或等于“租赁开始日期”
     */
    protected void validateEndDate(ExtendedDataEntity extendData) {
        DynamicObject leaseContract = extendData.getDataEntity();
        Date endDate = leaseContract.getDate("enddate");
        Date startDate = leaseContract.getDate("startdate");
        // Equal dates pass, and the check is skipped if either date is missing.
        if (!EmptyUtil.isAnyoneEmpty(startDate, endDate) && startDate.compareTo(endDate) > 0) {
            this.addErrorMessage(extendData, ResManager.loadKDString("“租赁结束日”应晚于或等于“租赁开始日”。", "LeaseContractSaveValidator_0",
                    "tmc-fl-business"));
        }
    }

    /**
     * 校验 “到期日期” 应晚于“起息日期”
     */
    protected void validateExpireDate(ExtendedDataEntity extendData) {
        DynamicObject leaseContract = extendData.getDataEntity();
        // 未同步提款不需要验证
        boolean isSyncDraw = leaseContract.getBoolean("issyncdraw");
        // Contracts not drawn in sync skip this check.
        if (!isSyncDraw) {
            return;
        }
        Date expireDate = leaseContract.getDate("expiredate");
        Date startIntDate = leaseContract.getDate("startintdate");
        // The start-interest date must fall strictly before the expiry date: equal dates fail here
        // because of >= 0.
        if (!EmptyUtil.isAnyoneEmpty(startIntDate, expireDate) && startIntDate.compareTo(expireDate) >= 0) {
            this.addErrorMessage(extendData, ResManager.loadKDString("“到期日期”应晚于或等于“起息日期”。", "LeaseContractSaveValidator_1",
                    "tmc-fl-business"));
        }
    }

    /**
     * 校验 分录”租金支付计划“
     * "受益期始"不能早于“租赁开始日”, 也不能晚于“租赁结束日”，且应晚于上一行的"受益期止"
     * "受益期止"不能早于“租赁开始日”, 也不能晚于“租赁结束日”，且应晚于当前行的"受益期始"、早于下一行的"受益期始"
     */
    protected void validateStartRevDateAndEndRevDate(ExtendedDataEntity extendData) {
        DynamicObject leaseContract = extendData.getDataEntity();
        DynamicObjectCollection entryRentPlan = leaseContract.getDynamicObjectCollection("entry_rentplan");
        // No rent-plan rows means there is nothing to check.
        if (EmptyUtil.isEmpty(entryRentPlan)) {
            return;
        }
        // 正常应该会有租赁开始或结束日期，如果没有，返回，由其它规则去校验
        Date startDate = leaseContract.getDate("startdate");
        Date endDate = leaseContract.getDate("enddate");
        if (EmptyUtil.isAnyoneEmpty(startDate, endDate)) {
            return;
        }

        // Rows are checked in order, each against the contract dates and its neighbours; i + 1
        // gives the 1-based row number shown in the messages.
        for (int i = 0; i < entryRentPlan.size(); i++) {
            DynamicObject rentPlan = entryRentPlan.get(i);
            Date startRevDate = rentPlan.getDate("startrevdate");
            // A row with no benefit-start date skips every check for that row, including its
            // benefit-end checks.
            if (EmptyUtil.isEmpty(startRevDate)) {
                // 此项问题在保存规则做，不在此处做
                continue;
            } else {
                // 不可晚于租赁结束日期或早于租赁开始日期
                if (startRevDate.compareTo(startDate) < 0 || startRevDate.compareTo(endDate) > 0) {
                    this.addErrorMessage(extendData,
                            ResManager.loadKDString("租金支付计划分录第%s行：“受益期始”的日期应满足条件：晚于合同的“租赁开始日”，且不晚于合同的“租赁结束日”。", "LeaseContractSaveValidator_2",
                                    "tmc-fl-business", String.valueOf(i + 1)));
                }
                if (i > 0) {
                    // “第二行”开始则需要 "受益期始" > 上一行"受益期止"
                    DynamicObject lastRentPlan = entryRentPlan.get(i - 1);
                    Date lastEndRevDate = lastRentPlan.getDate("endrevdate");
                    // If the previous row has no benefit-end date, this row's own benefit-end
                    // checks are skipped too, because continue leaves the iteration.
                    if (EmptyUtil.isEmpty(lastEndRevDate)) {
                        continue;
                    }
                    // Equal dates fail: a previous end on day 10 and this start on day 10 is an
                    // error, while a start on day 11 passes.
                    if (startRevDate.compareTo(lastEndRevDate) <= 0) {
                        this.addErrorMessage(extendData,
                                ResManager.loadKDString("租金支付计划分录第%s行：“受益期始”的日期应晚于上一行的“受益期止”的日期。", "LeaseContractSaveValidator_3",
                                        "tmc-fl-business", String.valueOf(i + 1)));
                    }
                }
            }
            // Rows without a benefit-end date get no end checks.
            Date endRevDate = rentPlan.getDate("endrevdate");
            if (EmptyUtil.isEmpty(endRevDate)) {
                continue;
            }
            // An equal start and end fails. The same pair is tested again below from the end
            // date's side, so such a row yields two messages.
            if (startRevDate.compareTo(endRevDate) >= 0) {
                this.addErrorMessage(extendData,
                        ResManager.loadKDString("租金支付计划分录第%s行：“受益期始”的日期应早于当前行的“受益期止”的日期。", "LeaseContractSaveValidator_4",
                                "tmc-fl-business", String.valueOf(i + 1)));
            }
            // 受益期止不能早于合同的“租赁开始日”或者晚于“租赁结束日”
            if (endRevDate.compareTo(startDate) < 0 || endRevDate.compareTo(endDate) > 0) {
                this.addErrorMessage(extendData,
                        ResManager.loadKDString("租金支付计划分录第%s行：“受益期止”的日期应满足条件：不早于合同的“租赁开始日”，且不晚于合同的“租赁结束日”。", "LeaseContractSaveValidator_8",
                                "tmc-fl-business", String.valueOf(i + 1)));
            }
            if (endRevDate.compareTo(startRevDate) <= 0) {
                this.addErrorMessage(extendData,
                        ResManager.loadKDString("租金支付计划分录第%s行：“受益期止”的日期应晚于当前行“受益期始”的日期。", "LeaseContractSaveValidator_5",
                                "tmc-fl-business", String.valueOf(i + 1)));
            }
            // The last row has no next row to compare with. If the next row lacks a start date,
            // the loop moves on.
            if (i < entryRentPlan.size() - 1) {
                DynamicObject nextRentPlan = entryRentPlan.get(i + 1);
                Date nextStartRevDate = nextRentPlan.getDate("startrevdate");
                if (EmptyUtil.isEmpty(nextStartRevDate)) {
                    continue;
                }
                if (endRevDate.compareTo(nextStartRevDate) >= 0) {
                    this.addErrorMessage(extendData,
                            ResManager.loadKDString("租金支付计划分录第%s行：“受益期止”的日期应早于下一行的“受益期始”日期。", "LeaseContractSaveValidator_6",
                                    "tmc-fl-business", String.valueOf(i + 1)));
                }
            }
        }

    }

    /**
     * “留购价款”应小于或等于“租赁本金”。
     */
    protected void validateRePurchaseAmt(ExtendedDataEntity extendData) {
        DynamicObject leaseContract = extendData.getDataEntity();
        BigDecimal rePurchaseAmt = leaseContract.getBigDecimal("repurchaseamt");
        BigDecimal amount = leaseContract.getBigDecimal("amount");
        // Equal amounts pass; only a repurchase amount above the principal fails.
        if (rePurchaseAmt.compareTo(amount) > 0) {
            this.addErrorMessage(extendData, ResManager.loadKDString("“留购价款”应小于或等于“租赁本金”。",
                    "LeaseContractSaveValidator_7", "tmc-fl-business"));
        }
    }
}
