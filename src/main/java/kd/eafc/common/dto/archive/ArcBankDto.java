/*
 * Bank receipt archive keyed only by its id, with no extra fields.
 */
package kd.eafc.common.dto.archive;

/**
 * 银行回单档案（eafc_bank_receipt）
 */
public class ArcBankDto extends ArcBaseDto {

    public ArcBankDto(Long id) {
        super(id);
    }
}
