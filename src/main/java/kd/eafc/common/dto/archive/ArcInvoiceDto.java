/*
 * Invoice archive keyed only by its id, with no extra fields.
 */
package kd.eafc.common.dto.archive;

/**
 * 发票档案（eafc_invoice）
 */
public class ArcInvoiceDto extends ArcBaseDto {

    public ArcInvoiceDto(Long id) {
        super(id);
    }
}
