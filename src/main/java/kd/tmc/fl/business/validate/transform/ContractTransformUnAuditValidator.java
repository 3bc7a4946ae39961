/*
 * Blocks un-auditing a lease contract change request when the data no longer matches what the
 * change produced. Like the submit check, it loads the referenced contracts in one batch, skips
 * requests whose contract did not load, and records errors instead of throwing. The pay plan is
 * compared with the contract snapshot from the latest change history of this request, while lease
 * info is compared with the current contract.
 */
package kd.tmc.fl.business.validate.transform;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.business.helper.ContractTransformHelper;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;

/**
 * @Description 租赁合同变动申请单-反审核校验器
 */
public class ContractTransformUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Lists the fields loaded for the comparisons, with executestatus added both on its own and as
     * entry_rentplan.executestatus.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("loancontractbill");
        selector.add("entry_rentplan");
        selector.add("paydate");
        selector.add("startrevdate");
        selector.add("rentamt");
        selector.add("endrevdate");
        selector.add("principal");
        selector.add("intamt");
        selector.add("taxrate");
        selector.add("taxamt");
        selector.add("excludetaxamt");
        selector.add("residueamt");
        selector.add("payacct");
        selector.add("notes");
        selector.add("leaseholdtypeid");
        selector.add("leaseholdtype");
        selector.add("leasehold");
        selector.add("leaseholdid");
        selector.add("repurchaseamt");
        selector.add("assetcount");
        selector.add("repurchase");
        selector.add("unit");
        selector.add("address");
        selector.add("executestatus");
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
        // Loaded once for the whole batch; lookups use the loancontractbill primary key.
        Map<Object, DynamicObject> contractDataMap = ContractTransformHelper.loadContractDataMap(contractTransforms);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject contractTransform = extendedDataEntity.getDataEntity();
            Object loanContractId = contractTransform.getDynamicObject("loancontractbill").getPkValue();
            DynamicObject contractBill = contractDataMap.get(loanContractId);
            // No loaded contract means no checks and no message for this request.
            if (null == contractBill) {
                continue;
            }
            // 比较变更历史中的合同与变动申请，是否存在还款计划变动
            DynamicObject history = BillChangeHistoryHelper.getLastChangeHistoryByApplyId(contractTransform.getLong("id"), "fl_leasecontractbill");
            // Without a history record, the pay plan check is skipped and only the lease info
            // check runs.
            if (EmptyUtil.isNoEmpty(history)) {
                // Unlike the submit check, this passes the deserialized snapshot and false to the
                // three-argument overload.
                if (ContractTransformHelper.checkPayPlanChange(contractTransform, BillChangeHistoryHelper.deserializeBillInfo(history), false)) {
                    addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.ContractTransformUnAuditValidator_2.loadKDString());
                }
            }
            // 比较原合同与变动申请，是否存在租赁信息变动
            if (ContractTransformHelper.checkLeashHoldChange(contractTransform, contractBill)) {
                addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.ContractTransformUnAuditValidator_1.loadKDString());
            }
        }
    }

}
