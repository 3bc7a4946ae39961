/*
 * Execute status of a plan row, shared by the contract's rent-plan rows and the receipt bill's
 * repayment and interest rows: "0" is pending, "1" executed.
 */
package kd.tmc.fl.common.enums;

/**
 * @Description 计划执行状态
 */
public enum ExecuteStatusEnum {
    /**
     * 待执行
     */
    UNEXECUTED("0"),
    /**
     * 已执行
     */
    EXECUTED("1");

    private final String value;

    ExecuteStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否已执行
     */
    public static boolean isExecuted(String value) {
        return EXECUTED.value.equals(value);
    }

    /**
     * 是否待执行
     */
    public static boolean isUnExecuted(String value) {
        return UNEXECUTED.value.equals(value);
    }
}
