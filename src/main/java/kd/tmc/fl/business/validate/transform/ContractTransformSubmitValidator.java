/*
 * Blocks submission of a lease contract change request when the request disagrees with its
 * original contract or its own rent plan is inconsistent. getSelector lists the fields to load.
 * validate loads all referenced contracts in one batch, then checks each request in turn. Each
 * failed check calls addErrorMessage instead of throwing, so one request can collect several
 * messages. Checks run in this order: lease info present, lease info changed, principal total, row
 * date ranges and ordering, duplicate pay dates, then pay plan changed.
 */
package kd.tmc.fl.business.validate.transform;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.business.helper.ContractTransformHelper;
import kd.tmc.fl.business.helper.PayPlanUpdateHelper;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;

/**
 * @Description 租赁合同变动申请单-提交校验器
 */
public class ContractTransformSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the base selector with the header, rent plan and lease info fields that validate and
     * the helpers read; a field dropped here may not be loaded on the entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("loancontractbill");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("entry_rentplan");
        selector.add("paydate");
        selector.add("startrevdate");
        selector.add("endrevdate");
        selector.add("rentamt");
        selector.add("principal");
        selector.add("intamt");
        selector.add("taxrate");
        selector.add("taxamt");
        selector.add("excludetaxamt");
        selector.add("residueamt");
        selector.add("payacct");
        selector.add("notes");
        selector.add("leaseholdtype");
        selector.add("leaseholdtypeid");
        selector.add("leasehold");
        selector.add("leaseholdid");
        selector.add("repurchaseamt");
        selector.add("assetcount");
        selector.add("unit");
        selector.add("repurchase");
        selector.add("address");
        selector.add("entry_leaseinfo");
        selector.add("l_leasehold");
        selector.add("l_leaseholdid");
        selector.add("entry_rentplan.executestatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        List<DynamicObject> contractTransforms = Arrays.stream(dataEntity)
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());
        // One batch load serves every request, with no query per entity; the map is keyed by
        // contract primary key, which matches the lookup below.
        Map<Object, DynamicObject> contractDataMap = ContractTransformHelper.loadContractDataMap(contractTransforms);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject contractTransform = extendedDataEntity.getDataEntity();
            Object loanContractId = contractTransform.getDynamicObject("loancontractbill").getPkValue();
            DynamicObject contractBill = contractDataMap.get(loanContractId);
            // A request whose contract is not in the map gets no checks and no message.
            if (null == contractBill) {
                continue;
            }
            // 校验租赁信息不能为空
            if (EmptyUtil.isEmpty(contractTransform.getDynamicObjectCollection("entry_leaseinfo"))) {
                addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.LeaseContractSubmitValidator_2.loadKDString());
            }
            // 比较原合同与变动申请，是否存在租赁信息变动
            if (ContractTransformHelper.checkLeashHoldChange(contractTransform, contractBill)) {
                addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.ContractTransformSubmitValidator_1.loadKDString());
            }
            // 校验还款计划
            DynamicObjectCollection rentPlan = contractTransform.getDynamicObjectCollection("entry_rentplan");
            // Sums principal over all rent plan rows, or gives ZERO when there are none. compareTo
            // ignores scale, so rows of 100 and 200 give 300, which matches an amount of 300.00.
            // With no rows, the amount itself must be zero.
            BigDecimal principal = rentPlan.stream().map(o -> o.getBigDecimal("principal")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal amount = contractTransform.getBigDecimal("amount");
            if (principal.compareTo(amount) != 0) {
                addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.ContractTransformSubmitValidator_2.loadKDString());
            }
            int len = rentPlan.size();
            for (int i = 0; i < len; i++) {
                // 校验起租日、结租日应在起始日和结束日之间
                Date startRevDate = rentPlan.get(i).getDate("startrevdate");
                Date endRevDate = rentPlan.get(i).getDate("endrevdate");
                // Null dates skip the range check; messages carry i + 1, so the first row is
                // reported as row 1.
                if (null != startRevDate && PayPlanUpdateHelper.isNotBetweenDate(contractTransform, startRevDate)) {
                    addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.RentPlanBillSaveValidator_4.loadKDString(i + 1));
                }
                if (null != endRevDate && PayPlanUpdateHelper.isNotBetweenDate(contractTransform, endRevDate)) {
                    addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.RentPlanBillSaveValidator_5.loadKDString(i + 1));
                }
                // The first row has no previous row, so only the range checks above apply to it.
                if (i == 0) {
                    continue;
                }
                // 校验起租日期应在上期结租日期之后
                Date lastEndRevDate = rentPlan.get(i - 1).getDate("endrevdate");
                // Because the test is <= 0, an equal date is also an error: a row that starts on
                // the day the previous row ends is rejected. A null on either side skips the
                // check.
                if (null != startRevDate && null != lastEndRevDate && startRevDate.compareTo(lastEndRevDate) <= 0) {
                    addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.ContractTransformSubmitValidator_4.loadKDString(i + 1));
                }
                // 校验付款日期应在上期付款日期之后
                Date lastPayDate = rentPlan.get(i - 1).getDate("paydate");
                Date payDate = rentPlan.get(i).getDate("paydate");
                // Pay dates use the same strict ordering against the previous row only, so it is
                // checked one pair of adjacent rows at a time.
                if (null != payDate && null != lastPayDate && payDate.compareTo(lastPayDate) <= 0) {
                    addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.ContractTransformSubmitValidator_5.loadKDString(i + 1));
                }
            }
            // 校验付款日期不能重复
            long count = rentPlan.stream().map(o -> o.getDate("paydate")).distinct().count();
            if (count != rentPlan.size()) {
                addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.ContractTransformSubmitValidator_3.loadKDString());
                // Once duplicates are found, the pay plan change comparison is skipped for this
                // request, so it only ever runs on plans with unique pay dates.
                continue;
            }
            // 比较原合同与变动申请，是否存在还款计划变动
            if (ContractTransformHelper.checkPayPlanChange(contractTransform, contractBill)) {
                addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.ContractTransformSubmitValidator_0.loadKDString());
            }
        }
    }

}
