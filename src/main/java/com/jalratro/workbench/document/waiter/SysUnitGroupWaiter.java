/*
 * Reads, lists and saves unit groups. Each group is a SYS_UG header row, identified to callers by
 * OWNER_ID and UG_NUM, plus SYS_UG_DTL rows naming its member units. Data travels as a two-element
 * RecordSet array, header first and members second, in the shape getStructure gives; add and
 * modify receive the matching DeltaRecordSet array and share store. Every method except get and
 * getStructure first checks a privilege through SysUserPaHome, and the writing methods flag the
 * transaction unit for rollback on any failure.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitGroupHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;

public class SysUnitGroupWaiter implements SysUnitGroupHome {
    /**
     * Member rows with the unit's code and name. The outer join keeps members that have no
     * SYS_UNIT_OWNER row for the group's owner, with UNIT_NUM left null.
     */
    private static final String MEMBER_SQL = "SELECT D.UG_ID, D.MBR_ID, U.UNIT_CODE, U.UNIT_NAME, O.UNIT_NUM"
        + " FROM ((SYS_UG_DTL D INNER JOIN SYS_UG G ON (D.UG_ID = G.UG_ID)) INNER JOIN SYS_UNIT U ON (D.MBR_ID = U.UNIT_ID))"
        + " LEFT OUTER JOIN SYS_UNIT_OWNER O ON (D.MBR_ID = O.UNIT_ID AND G.OWNER_ID = O.OWNER_ID)";

    /**
     * A refused privilege becomes an IllogicException carrying the validator's message, which each
     * caller's catch turns into a false result.
     */
    private static void check(String privId) throws Exception {
        VariantHolder<String> message = new VariantHolder<String>();
        if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, privId, Global.UNKNOWN_ID, message)) {
            throw new IllogicException(message.value);
        }
    }

    public boolean getStructure(VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            // The 1 = 2 condition matches no row, so both sets carry only the column layout of the
            // header and member queries.
            object.value = new RecordSet[] {Sql.load(null, "SELECT * FROM SYS_UG WHERE 1 = 2"),
                Sql.load(null, MEMBER_SQL + " WHERE 1 = 2")};
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /** key: Object[]{OWNER_ID, UG_NUM}. */
    public boolean get(Object key, VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            Object[] keys = (Object[]) key;
            // A RecordSet array already in object.value is reused, and its length decides whether
            // members are loaded; anything else is replaced by two new sets.
            RecordSet[] sets = object.value instanceof RecordSet[] ? (RecordSet[]) object.value
                : new RecordSet[] {new RecordSet(), new RecordSet()};
            object.value = sets;
            RecordSet group = Sql.load(sets[0], "SELECT * FROM SYS_UG WHERE OWNER_ID = :OWNER_ID AND UG_NUM = :UG_NUM",
                "OWNER_ID", keys[0], "UG_NUM", keys[1]);
            sets[0] = group;
            if (group.recordCount() == 0) {
                message.value = Sql.unknown("SYS_UG", keys[1]);
                return false;
            }
            // A one-element array asks for the header only.
            if (sets.length > 1) {
                sets[1] = Sql.load(sets[1], MEMBER_SQL + " WHERE D.UG_ID = :UG_ID ORDER BY O.UNIT_NUM", "UG_ID",
                    group.getRecord(0).getField("UG_ID").getNumber());
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /** The session owner's groups. */
    public boolean list(Object condition, VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            check("UNIT_GROUP_VIEW");
            Sql.list(Sql.target(object), "SELECT * FROM SYS_UG", "OWNER_ID = :OWNER_ID", "UG_NUM", condition,
                "OWNER_ID", Sql.ownerId());
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
            VariantHolder<String> message) {
        return store(data, true, newKey, newData, message);
    }

    public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
            VariantHolder<String> message) {
        return store(data, false, newKey, newData, message);
    }

    private boolean store(Object data, boolean adding, VariantHolder<Object> newKey, VariantHolder<Object> newData,
            VariantHolder<String> message) {
        try {
            // One body serves both operations; only the privilege and the header preparation below
            // differ.
            check(adding ? "UNIT_GROUP_ADD" : "UNIT_GROUP_MODIFY");
            DeltaRecordSet[] deltas = (DeltaRecordSet[]) data;
            BigDecimal ugId;
            Record group;
            if (adding) {
                // On add, the first new header row gets a UG_ID drawn from SysRefNumberHome and
                // the session owner's id, replacing whatever the client sent, before it is saved.
                group = deltas[0].getNewRecord(0);
                ugId = (BigDecimal) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("UG_ID", Global.GLOBAL_ID, 1);
                group.getField("UG_ID").setNumber(ugId);
                group.getField("OWNER_ID").setNumber(Sql.ownerId());
            }
            // An empty header delta is allowed, as when only members change; the header is then
            // neither saved nor used for the key.
            if (deltas[0].recordCount() > 0) {
                MasterWaiter.save("SYS_UG", deltas[0]);
            }
            group = deltas[0].recordCount() > 0 ? deltas[0].getNewRecord(0) : null;
            ugId = group != null ? group.getField("UG_ID").getNumber() : null;
            for (int i = 0; deltas.length > 1 && i < deltas[1].recordCount(); i++) {
                Record member = deltas[1].getNewRecord(i);
                // With no header row, each member supplies its own UG_ID; otherwise every member
                // is filed under the header's id.
                BigDecimal id = ugId != null ? ugId : member.getField("UG_ID").getNumber();
                // Per-row state picks the statements. State 1 only inserts. State 3 only deletes,
                // reading MBR_ID from the new record. Any other state deletes the old pair before
                // inserting the new one.
                if (deltas[1].getState(i) != 1) {
                    Record old = deltas[1].getState(i) == 3 ? member : deltas[1].getOldRecord(i);
                    Sql.update("DELETE FROM SYS_UG_DTL WHERE UG_ID = :UG_ID AND MBR_ID = :MBR_ID", "UG_ID", id,
                        "MBR_ID", old.getField("MBR_ID").getNumber());
                }
                if (deltas[1].getState(i) != 3) {
                    Sql.update("INSERT INTO SYS_UG_DTL (UG_ID, MBR_ID) VALUES (:UG_ID, :MBR_ID)", "UG_ID", id,
                        "MBR_ID", member.getField("MBR_ID").getNumber());
                }
            }
            // The returned key has the same OWNER_ID and UG_NUM shape that get expects.
            if (newKey != null && group != null) {
                newKey.value = new Object[] {group.getField("OWNER_ID").getNumber(), group.getField("UG_NUM").getString()};
            }
            if (newData != null) {
                // The caller gets back the deltas themselves, including the UG_ID and OWNER_ID
                // filled in on add.
                newData.value = deltas;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean remove(Object key, VariantHolder<String> message) {
        try {
            check("UNIT_GROUP_DELETE");
            Object[] keys = (Object[]) key;
            // the session owner's groups only: another owner's key is refused, not read as the own group's
            if (Sql.ownerId().compareTo((BigDecimal) keys[0]) != 0) {
                throw new IllogicException(Sql.unknown("SYS_UG", keys[1]));
            }
            // Detail rows go first and the header last, both inside the same transaction unit.
            BigDecimal ugId = Sql.number("SELECT UG_ID FROM SYS_UG WHERE OWNER_ID = :OWNER_ID AND UG_NUM = :UG_NUM",
                "OWNER_ID", keys[0], "UG_NUM", keys[1]);
            Sql.update("DELETE FROM SYS_UG_DTL WHERE UG_ID = :UG_ID", "UG_ID", ugId);
            Sql.update("DELETE FROM SYS_UG WHERE UG_ID = :UG_ID", "UG_ID", ugId);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }
}
