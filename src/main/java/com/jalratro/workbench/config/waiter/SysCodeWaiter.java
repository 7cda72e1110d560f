/*
 * Serves system codes and phrases from the database. get reads a code type's header row and its
 * codes, for the global unit, for one unit or for every unit. list and getPhrases read rows
 * through the Sql helper. flush saves changed code rows after a privilege check, inside the
 * caller's transaction. The record-set methods report failure as false with the formatted reason
 * in message; getCodeDescription throws instead.
 */
package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;

public class SysCodeWaiter implements SysCodeHome {
    public boolean get(Object key, VariantHolder<Object> sets, VariantHolder<String> message) {
        try {
            // A plain key is the code type and means the global codes; an array key is {codeType,
            // unitId}. For example, "COLOR" reads the GLOBAL_ID codes, while {"COLOR", someUnit}
            // reads that unit's codes.
            String codeType = (String) (key instanceof Object[] ? ((Object[]) key)[0] : key);
            BigDecimal unitId = key instanceof Object[] ? (BigDecimal) ((Object[]) key)[1] : Global.GLOBAL_ID;
            RecordSet[] result = (RecordSet[]) sets.value;
            // a code type nobody has defined simply has no codes
            Sql.load(result[0], "SELECT * FROM SYS_CODE WHERE CODE_TYPE = :CODE_TYPE", "CODE_TYPE", codeType);
            // compareTo is used rather than equals because it ignores BigDecimal scale. An
            // unknown-id value written with a different scale therefore still selects every unit's
            // codes.
            boolean allUnits = unitId.compareTo(Global.UNKNOWN_ID) == 0;
            String select = "SELECT CODE_TYPE, UNIT_ID, CODE, DESCRIPTION, SEQ_NUM FROM SYS_CODE_DTL WHERE CODE_TYPE = :CODE_TYPE";
            if (allUnits) {
                // Codes sort by SEQ_NUM and then CODE, so codes with equal sequence numbers still
                // come back in a fixed order.
                Sql.load(result[1], select + " ORDER BY SEQ_NUM, CODE", "CODE_TYPE", codeType);
            } else {
                Sql.load(result[1], select + " AND UNIT_ID = :UNIT_ID ORDER BY SEQ_NUM, CODE", "CODE_TYPE", codeType,
                    "UNIT_ID", unitId);
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean list(Object condition, VariantHolder<Object> records, VariantHolder<String> message) {
        try {
            Sql.list(Sql.target(records), "SELECT * FROM SYS_CODE", "", "CODE_TYPE", condition);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean flush(Object changes, VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            // The privilege is checked before anything is written. A refusal returns false with
            // validate's message and leaves the database untouched.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "SYS_CODE_MODIFY", Global.UNKNOWN_ID,
                    message)) {
                return false;
            }
            ResolveHelper resolve = new ResolveHelper();
            resolve.db = TxUnit.getConnection();
            resolve.table = "SYS_CODE_DTL";
            resolve.option = 1;
            // Writes the delta's changes to SYS_CODE_DTL on the transaction's connection. The same
            // delta is then handed back to the caller in object.
            resolve.save((DeltaRecordSet) changes);
            object.value = changes;
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Marks the transaction for rollback so that no part of a failed save is committed.
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean getPhrases(String phraseType, VariantHolder<Object> records, VariantHolder<String> message) {
        try {
            Sql.load(Sql.target(records), "SELECT PHRASE_TYPE, SEQ_NUM, PHRASE FROM SYS_PHRASE"
                + " WHERE PHRASE_TYPE = :PHRASE_TYPE ORDER BY SEQ_NUM", "PHRASE_TYPE", phraseType);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public String getCodeDescription(String codeType, String code) throws Exception {
        String description = Sql.string("SELECT DESCRIPTION FROM SYS_CODE_DTL WHERE CODE_TYPE = :CODE_TYPE"
            + " AND UNIT_ID = :UNIT_ID AND CODE = :CODE", "CODE_TYPE", codeType, "UNIT_ID", Global.GLOBAL_ID,
            "CODE", code);
        // Only global codes are looked up. When no description is found, the code stands for
        // itself, so an unknown code "X" gives back "X".
        return description == null ? code : description;
    }
}
