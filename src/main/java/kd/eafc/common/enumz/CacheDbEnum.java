/*
 * Lists distributed-cache regions; EAFC is the only constant, and getValue gives its region name
 * "eafc".
 */
package kd.eafc.common.enumz;

/**
 * 缓存库（分布式缓存区域）
 */
public enum CacheDbEnum {

    /** 电子档案缓存区域，与 CacheFactory 的 "eafc" 区域相同 */
    EAFC("eafc", "电子档案");

    private final String value;
    private final String name;

    CacheDbEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * @return 缓存区域名
     */
    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
