/*
 * Status of a lease contract, as stored in contractstatus. "D" is already taken by the settled
 * status that PayPlanUpdateHelper reads.
 */
package kd.tmc.fl.common.enums;

/**
 * @Description 融资租赁合同状态
 */
public enum ContractStatusEnum {
    /**
     * 已登记
     */
    REGISTERED("B"),
    /**
     * 执行中
     */
    EXECUTING("C");

    private final String value;

    ContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
