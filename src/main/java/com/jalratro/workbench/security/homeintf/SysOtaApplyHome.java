/*
 * Server-side contract for one-time authorizations. It adds to SysOtaApply the committing step
 * that closes a checked application once a document has used it.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.security.intf.SysOtaApply;

import java.math.BigDecimal;

public interface SysOtaApplyHome extends SysOtaApply {
    /** Marks the checked application used by the document (docType, docKey such as "SHOP_ID=1;SCV_NUM=2"). */
    @TxMode(TxMode.COMMIT)
    boolean close(BigDecimal otaId, String docType, String docKey, VariantHolder<String> message);
}
