/*
 * Business type value object with a string id and code; equality and hash depend on id only, so
 * two entries with the same id but different codes count as one.
 */
package kd.eafc.common.dto.category;

import java.util.Objects;

/**
 * 业务类型（eafc_business）
 */
public class BusinessTypeDto {

    /**
     * 业务类型主键
     */
    private String id;

    /**
     * 业务类型编码，如 PZ、DY、HD、FP
     */
    private String number;

    public BusinessTypeDto(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 主键相同即为同一业务类型
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof lets a subclass instance equal a BusinessTypeDto with the same id.
        if (!(o instanceof BusinessTypeDto)) {
            return false;
        }
        return Objects.equals(id, ((BusinessTypeDto) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
