/*
 * Base for archive DTOs, identified by concrete class plus id; hashCode mixes in the class name to
 * stay consistent with equals.
 */
package kd.eafc.common.dto.archive;

import java.util.Objects;

/**
 * 档案关联数据基类：凭证、单据、发票、回单共有的主键
 */
public class ArcBaseDto {

    /**
     * 档案主键
     */
    private Long id;

    public ArcBaseDto(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    /**
     * 同一类型且主键相同即为同一档案
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass, not instanceof: an ArcBankDto and an ArcInvoiceDto with id 5 are unequal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(id, ((ArcBaseDto) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), id);
    }
}
