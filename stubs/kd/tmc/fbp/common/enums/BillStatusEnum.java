/*
 * Plain stand-in for the host's treasury framework bill status, written from this module's calls:
 * the saved status.
 */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
