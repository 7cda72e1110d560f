/*
 * Server-side privilege checks and edits. Each method first turns the user into a {USER_ID,
 * OWNER_ID} key with userKey. exempt then short-circuits Global.SA_ID and passkey sessions.
 * holding merges direct and role grants into one three-way answer, which validate and examine
 * refine with the unit rows. setUnits and allocate require the caller to hold SYS_USER_PA_MODIFY
 * and roll back on failure. The passkey is a session topic, so it covers every null-user check
 * until it is revoked.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Privileges of users. A user holds a privilege through SYS_USER_PRIV (UNLIMITED 'T' for every unit,
 * otherwise for the units in SYS_USER_PRIV_DTL) or through a role (SYS_USER_ROLE, SYS_ROLE_PRIV), which
 * grants it for every unit. The system administrator (Global.SA_ID) holds every privilege, and so does
 * the calling session while a waiter holds the passkey.
 */
public class SysUserPaWaiter implements SysUserPaHome {
    private static final String PASSKEY = "PASSKEY";

    /** Holdings of one privilege: no rows = not held; a row 'T' = unlimited. */
    private static final String HOLDING_SQL =
        "SELECT UNLIMITED FROM SYS_USER_PRIV WHERE USER_ID = :USER_ID AND OWNER_ID = :OWNER_ID AND PRIV_ID = :PRIV_ID"
        + " UNION ALL SELECT 'T' AS UNLIMITED FROM SYS_USER_ROLE A INNER JOIN SYS_ROLE_PRIV B ON (A.ROLE_ID = B.ROLE_ID)"
        + " WHERE A.USER_ID = :USER_ID_R AND A.OWNER_ID = :OWNER_ID_R AND B.PRIV_ID = :PRIV_ID_R";

    /** {USER_ID, OWNER_ID} of user, or of the calling session when user is null. */
    static BigDecimal[] userKey(Object user) {
        // Only an Object[] is read as a key, and only its first two entries, cast to BigDecimal.
        // Any other value, not just null, falls back to the session.
        if (user instanceof Object[]) {
            Object[] key = (Object[]) user;
            return new BigDecimal[] {(BigDecimal) key[0], (BigDecimal) key[1]};
        }
        // The session user comes from the USER_ID topic and the owner from Sql.ownerId().
        return new BigDecimal[] {(BigDecimal) Sql.topic("USER_ID"), Sql.ownerId()};
    }

    /** True when the check is passed without looking at rows: SA, or the session holding the passkey. */
    private boolean exempt(Object user, BigDecimal[] key) {
        // The passkey counts only when user is null; passing the session's own key explicitly does
        // not benefit from it. The null test keeps compareTo away from a missing USER_ID.
        return (user == null && hasPasskey()) || (key[0] != null && key[0].compareTo(Global.SA_ID) == 0);
    }

    /** null when privId is not held, TRUE when unlimited, FALSE when held for listed units only. */
    private Boolean holding(BigDecimal[] key, String privId) throws Exception {
        // Each value is bound twice, the second time under the _R names used by the role branch of
        // the union.
        RecordSet rows = Sql.load(null, HOLDING_SQL, "USER_ID", key[0], "OWNER_ID", key[1], "PRIV_ID", privId,
                "USER_ID_R", key[0], "OWNER_ID_R", key[1], "PRIV_ID_R", privId);
        Boolean result = null;
        // A 'T' row turns the result TRUE and keeps it there; rows without one leave it FALSE. For
        // example, 'F' then 'T' gives FALSE, then TRUE. A lone role grant gives TRUE, and no rows
        // leave null.
        for (int i = 0; i < rows.recordCount(); i++) {
            result = Boolean.valueOf(BoolStr.getBoolean(rows.getRecord(i).getField("UNLIMITED").getString())
                || Boolean.TRUE.equals(result));
        }
        return result;
    }

    private static String denied(String privId) {
        // MSG_PRIVILEGE_DENIED is filled with the privilege's caption and its id as arguments.
        return MessageFormat.format(DataModel.getDefault().getSentence("MSG_PRIVILEGE_DENIED"),
            DataModel.getDefault().getCaption(privId), privId);
    }

    public boolean validate(Object user, String privId, BigDecimal unitId, VariantHolder<String> message) {
        try {
            BigDecimal[] key = userKey(user);
            // A null or empty privId passes without any lookup, as does an exempt user.
            if (privId == null || privId.length() == 0 || exempt(user, key)) {
                return true;
            }
            Boolean unlimited = holding(key, privId);
            // Unlimited holding passes for any unit. A limited one passes for a null unitId or one
            // below Global.GLOBAL_ID, and otherwise only if SYS_USER_PRIV_DTL lists that unit. For
            // example, held 'F' with only unit A listed, a check for A passes and one for another
            // unit fails.
            boolean result = unlimited != null && (unlimited.booleanValue() || unitId == null
                || unitId.compareTo(Global.GLOBAL_ID) < 0
                || Sql.value("SELECT 1 FROM SYS_USER_PRIV_DTL WHERE USER_ID = :USER_ID AND OWNER_ID = :OWNER_ID"
                    + " AND PRIV_ID = :PRIV_ID AND UNIT_ID = :UNIT_ID", "USER_ID", key[0], "OWNER_ID", key[1],
                    "PRIV_ID", privId, "UNIT_ID", unitId) != null);
            // A null message makes the check silent: no denial text is produced.
            if (!result && message != null) {
                message.value = denied(privId);
            }
            return result;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean examine(Object user, String privId, VariantHolder<Boolean> unlimited,
            VariantHolder<BigDecimal[]> unitIds, VariantHolder<String> message) {
        try {
            BigDecimal[] key = userKey(user);
            // An exempt user is reported unlimited, with an empty unit array.
            Boolean holding = exempt(user, key) ? Boolean.TRUE : holding(key, privId);
            if (holding == null) {
                message.value = denied(privId);
                return false;
            }
            unlimited.value = holding;
            ArrayList<BigDecimal> ids = new ArrayList<BigDecimal>();
            // Units are read only for a limited holding, sorted by UNIT_ID. A limited holding
            // without detail rows still returns true, with an empty array.
            if (!holding.booleanValue()) {
                RecordSet rows = Sql.load(null, "SELECT UNIT_ID FROM SYS_USER_PRIV_DTL WHERE USER_ID = :USER_ID"
                    + " AND OWNER_ID = :OWNER_ID AND PRIV_ID = :PRIV_ID ORDER BY UNIT_ID",
                    "USER_ID", key[0], "OWNER_ID", key[1], "PRIV_ID", privId);
                for (int i = 0; i < rows.recordCount(); i++) {
                    ids.add(rows.getRecord(i).getField("UNIT_ID").getNumber());
                }
            }
            unitIds.value = ids.toArray(new BigDecimal[0]);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean getStartingDate(Object user, VariantHolder<Date> date, VariantHolder<String> message) {
        try {
            BigDecimal[] key = userKey(user);
            // Exempt users get null, meaning no date limit; others get their stored
            // SYS_USER.STARTING_DATE.
            date.value = exempt(user, key) ? null : (Date) Sql.value(
                "SELECT STARTING_DATE FROM SYS_USER WHERE USER_ID = :USER_ID AND OWNER_ID = :OWNER_ID",
                "USER_ID", key[0], "OWNER_ID", key[1]);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean listSummary(Object user, Object condition, VariantHolder<Object> records,
            VariantHolder<String> message) {
        try {
            BigDecimal[] key = userKey(user);
            // Direct rows and one 'T' row per role grant are joined in a union. MAX(A.UNLIMITED)
            // prefers 'T' because it sorts after 'F'. No exemption applies here, so Global.SA_ID
            // sees only its real rows.
            Sql.list(Sql.target(records), "SELECT A.PRIV_ID, MAX(A.UNLIMITED) AS UNLIMITED FROM ("
                + "SELECT PRIV_ID, UNLIMITED FROM SYS_USER_PRIV WHERE USER_ID = :USER_ID AND OWNER_ID = :OWNER_ID"
                + " UNION ALL SELECT B.PRIV_ID, 'T' AS UNLIMITED FROM SYS_USER_ROLE A INNER JOIN SYS_ROLE_PRIV B"
                + " ON (A.ROLE_ID = B.ROLE_ID) WHERE A.USER_ID = :USER_ID_R AND A.OWNER_ID = :OWNER_ID_R) A",
                "", "A.PRIV_ID", condition, "USER_ID", key[0], "OWNER_ID", key[1], "USER_ID_R", key[0],
                "OWNER_ID_R", key[1]);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean setUnits(Object user, String privId, BigDecimal[] unitIds, VariantHolder<String> message) {
        try {
            // The caller, not the target user, must hold SYS_USER_PA_MODIFY, and the null user
            // lets the passkey count. A refusal returns before anything is written.
            if (!validate(null, "SYS_USER_PA_MODIFY", Global.UNKNOWN_ID, message)) {
                return false;
            }
            BigDecimal[] key = userKey(user);
            // A null array is treated like an empty one, which withdraws the direct privilege.
            if (unitIds == null) {
                unitIds = new BigDecimal[0];
            }
            // One bind list serves both deletes and the header insert, which need the same three
            // values.
            Object[] where = {"USER_ID", key[0], "OWNER_ID", key[1], "PRIV_ID", privId};
            // The unit rows and the direct row are both removed first, so even an unlimited 'T'
            // row is replaced. Role grants are untouched, so the privilege may still be held
            // unlimited through a role afterwards.
            Sql.update("DELETE FROM SYS_USER_PRIV_DTL WHERE USER_ID = :USER_ID AND OWNER_ID = :OWNER_ID AND PRIV_ID = :PRIV_ID",
                where);
            Sql.update("DELETE FROM SYS_USER_PRIV WHERE USER_ID = :USER_ID AND OWNER_ID = :OWNER_ID AND PRIV_ID = :PRIV_ID",
                where);
            if (unitIds.length > 0) {
                // The header row is 'F' and exists only when at least one unit follows.
                Sql.update("INSERT INTO SYS_USER_PRIV (USER_ID, OWNER_ID, PRIV_ID, UNLIMITED) VALUES (:USER_ID, :OWNER_ID,"
                    + " :PRIV_ID, 'F')", where);
            }
            // One detail row per id; duplicates in unitIds are not removed here.
            for (BigDecimal unitId : unitIds) {
                Sql.update("INSERT INTO SYS_USER_PRIV_DTL (USER_ID, OWNER_ID, PRIV_ID, UNIT_ID) VALUES (:USER_ID,"
                    + " :OWNER_ID, :PRIV_ID, :UNIT_ID)", "USER_ID", key[0], "OWNER_ID", key[1], "PRIV_ID", privId,
                    "UNIT_ID", unitId);
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean getPrivileges(Object user, VariantHolder<Object> records, VariantHolder<String> message) {
        return load(user, "SYS_USER_PRIV", records, message);
    }

    public boolean getRoles(Object user, VariantHolder<Object> records, VariantHolder<String> message) {
        return load(user, "SYS_USER_ROLE", records, message);
    }

    /**
     * getPrivileges and getRoles share this method and pass fixed table names. Rows are read by
     * the resolved key without a privilege check.
     */
    private boolean load(Object user, String table, VariantHolder<Object> records, VariantHolder<String> message) {
        try {
            BigDecimal[] key = userKey(user);
            Sql.load(Sql.target(records), "SELECT * FROM " + table + " WHERE USER_ID = :USER_ID AND OWNER_ID = :OWNER_ID",
                "USER_ID", key[0], "OWNER_ID", key[1]);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean allocate(Object user, Object roles, Object privileges, VariantHolder<String> message) {
        try {
            if (!validate(null, "SYS_USER_PA_MODIFY", Global.UNKNOWN_ID, message)) {
                return false;
            }
            BigDecimal[] key = userKey(user);
            // Roles are saved before privileges in the same transaction, so a failure in either
            // rolls back both.
            save((DeltaRecordSet) roles, "SYS_USER_ROLE", key);
            DeltaRecordSet delta = (DeltaRecordSet) privileges;
            save(delta, "SYS_USER_PRIV", key);
            // units of a withdrawn privilege go with it
            for (int i = 0; delta != null && i < delta.recordCount(); i++) {
                if (delta.getState(i) == 3) {
                    // The removed row's own USER_ID and OWNER_ID are used, because save leaves
                    // rows in state 3 as the client sent them.
                    Record old = delta.getNewRecord(i);
                    Sql.update("DELETE FROM SYS_USER_PRIV_DTL WHERE USER_ID = :USER_ID AND OWNER_ID = :OWNER_ID"
                        + " AND PRIV_ID = :PRIV_ID", "USER_ID", old.getField("USER_ID").getNumber(),
                        "OWNER_ID", old.getField("OWNER_ID").getNumber(), "PRIV_ID", old.getField("PRIV_ID").getString());
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /** Saves delta into table with added and modified rows moved to the user key. */
    private static void save(DeltaRecordSet delta, String table, BigDecimal[] key) throws Exception {
        if (delta == null || delta.recordCount() == 0) {
            return;
        }
        for (int i = 0; i < delta.recordCount(); i++) {
            // Rows in states 1 and 2 are moved to key whatever ids the client sent; rows in any
            // other state keep their own ids.
            if (delta.getState(i) == 1 || delta.getState(i) == 2) {
                delta.getNewRecord(i).getField("USER_ID").setNumber(key[0]);
                delta.getNewRecord(i).getField("OWNER_ID").setNumber(key[1]);
            }
        }
        ResolveHelper resolve = new ResolveHelper();
        // Using the transaction's connection puts the save in the caller's transaction, so
        // setRollback undoes it.
        resolve.db = TxUnit.getConnection();
        resolve.table = table;
        resolve.option = 1;
        resolve.save(delta);
    }

    public void grantPasskey() {
        // TRUE is stored on the session context, where hasPasskey reads it back through Sql.topic.
        // It holds until revokePasskey runs.
        WaiterFactory.getSession().getContext().registerTopic(PASSKEY, Boolean.TRUE);
    }

    public boolean hasPasskey() {
        return Boolean.TRUE.equals(Sql.topic(PASSKEY));
    }

    public void revokePasskey() {
        // Registering FALSE is enough to revoke, since hasPasskey requires exactly TRUE.
        WaiterFactory.getSession().getContext().registerTopic(PASSKEY, Boolean.FALSE);
    }
}
