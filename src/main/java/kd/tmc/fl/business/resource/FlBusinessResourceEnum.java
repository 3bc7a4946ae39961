/*
 * Messages of the lease contract change-request validators. Each constant holds its Chinese text,
 * with %s where the validator passes a row number; its name is its resource key in the project
 * tmc-fl-business, and loadKDString gives the text through the host's resource manager.
 */
package kd.tmc.fl.business.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 融资租赁业务提示信息
 */
public enum FlBusinessResourceEnum {
    LeaseContractSubmitValidator_2("“租赁信息”不能为空。"),
    ContractTransformSubmitValidator_0("已执行的租金支付计划不允许变更。"),
    ContractTransformSubmitValidator_1("已推送资产卡片的租赁物信息不允许变更。"),
    ContractTransformSubmitValidator_2("租金支付计划的“本金”合计应等于“租赁本金”。"),
    ContractTransformSubmitValidator_3("租金支付计划的“付款日期”不能重复。"),
    ContractTransformSubmitValidator_4("租金支付计划分录第%s行：“受益期始”的日期应晚于上一行的“受益期止”的日期。"),
    ContractTransformSubmitValidator_5("租金支付计划分录第%s行：“付款日期”应晚于上一行的“付款日期”。"),
    RentPlanBillSaveValidator_4("租金支付计划分录第%s行：“受益期始”应在合同的“租赁开始日”与“租赁结束日”之间。"),
    RentPlanBillSaveValidator_5("租金支付计划分录第%s行：“受益期止”应在合同的“租赁开始日”与“租赁结束日”之间。"),
    ContractTransformUnAuditValidator_1("已推送资产卡片的租赁物信息已变更，不允许反审核。"),
    ContractTransformUnAuditValidator_2("租金支付计划与变更前的合同不一致，不允许反审核。");

    private static final String PROJECT = "tmc-fl-business";

    private final String message;

    FlBusinessResourceEnum(String message) {
        this.message = message;
    }

    /**
     * 加载提示信息
     *
     * @param args 信息中的参数，如行号
     * @return 提示信息
     */
    public String loadKDString(Object... args) {
        return ResManager.loadKDString(message, name(), PROJECT, args);
    }
}
