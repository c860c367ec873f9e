// Stand-in of the Kingdee Cosmic platform: update status of an EPM rule case (eb_ruleexeccase.updatestatus).
package kd.epm.eb.formplugin.ruleexec.enums;

public enum CaseUpdateStatusEnum {
    STAGING("0"), UPDATE_WAIT("1"), UPDATE_ING("2"), UPDATE_FAIL("3");

    private final String code;

    CaseUpdateStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The status with this code; null for any other code. */
    public static CaseUpdateStatusEnum getStatusByCode(String code) {
        for (CaseUpdateStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
