/*
 * Enumerates two reception plans, each pairing a string code with a display name that is read
 * through its getters.
 */
package kd.eafc.fm.constant;

/**
 * 接收方案枚举
 */
public enum ReceptionPlanEnum {

    ZI_GUANG("1", "紫光"),
    LIANG_ZI_WEI_YE("2", "量子伟业");

    private final String code;
    private final String name;

    private ReceptionPlanEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return name;
    }
}
