package com.jalratro.workbench.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * System codes: a code type (SYS_CODE: CODE_TYPE, DESCRIPTION, UNIT_IDP 'T' when its codes differ per
 * unit) and its codes (SYS_CODE_DTL: CODE_TYPE, UNIT_ID, CODE, DESCRIPTION, SEQ_NUM; UNIT_ID is
 * Global.GLOBAL_ID for codes shared by every unit). Also the phrase lists (SYS_PHRASE) offered for
 * free-text fields. flush saves code rows (a DeltaRecordSet of SYS_CODE_DTL).
 */
public interface SysCode extends EntityFlushable {
    /**
     * key: the code type, or Object[]{codeType, unitId} (unitId Global.UNKNOWN_ID: every unit's codes).
     * sets.value is RecordSet[2]: [0] (when not null) gets the SYS_CODE row, [1] the codes by SEQ_NUM.
     */
    @TxMode(TxMode.READ)
    boolean get(Object key, VariantHolder<Object> sets, VariantHolder<String> message) throws RemoteException;

    /** SYS_CODE rows matching condition. */
    @TxMode(TxMode.READ)
    boolean list(Object condition, VariantHolder<Object> records, VariantHolder<String> message)
            throws RemoteException;

    /** The phrases of phraseType (PHRASE_TYPE, SEQ_NUM, PHRASE) by SEQ_NUM. */
    @TxMode(TxMode.READ)
    boolean getPhrases(String phraseType, VariantHolder<Object> records, VariantHolder<String> message)
            throws RemoteException;
}
