package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

/**
 * One-time authorizations (SYS_OTA): a user applies (OTA_STATUS 'AP') for one operation of a kind
 * (OTA_TYPE, e.g. RLB) that his own privileges do not allow; an approver checks it ('CK', APVR_ID) until
 * EXPD_TIME; the document that uses it closes it ('CL', DOC_TYPE, DOC_KEY). list rows also carry
 * APPL_NUM/APPL_NAME and APVR_NUM/APVR_NAME (number under the owner and name); list shows the
 * applications of the session owner. flush adds applications and records the session user's approval.
 */
public interface SysOtaApply extends EntityListable, EntityFlushable {
    /** Whether the session user's checked, unexpired application otaId lets him do privId (the approver's privilege). */
    @TxMode(TxMode.READ)
    boolean validate(BigDecimal otaId, String privId, BigDecimal unitId, VariantHolder<String> message);
}
