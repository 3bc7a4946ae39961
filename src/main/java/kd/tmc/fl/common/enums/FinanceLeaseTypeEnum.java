/*
 * Lease type of a finance product, as stored in its financeleasetype field.
 */
package kd.tmc.fl.common.enums;

/**
 * @Description 融资租赁类型
 */
public enum FinanceLeaseTypeEnum {
    /**
     * 融资租赁
     */
    FINANCE_LEASE("financelease");

    private final String value;

    FinanceLeaseTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 是否融资租赁
     */
    public static boolean isFinanceLease(String value) {
        return FINANCE_LEASE.value.equals(value);
    }
}
