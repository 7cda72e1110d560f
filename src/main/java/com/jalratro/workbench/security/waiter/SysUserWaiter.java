/*
 * Serves SYS_USER through the SysUserHome calls: login, password checks, reading, listing, adding
 * and removing users. login and validatePassword compare Encrypter.encrypt of the typed text with
 * USER_PSWD through matches. get, validatePassword and remove first turn their key into {USER_ID,
 * OWNER_ID} with resolve, which falls back to the session owner from Sql.ownerId. USER_SQL is the
 * shared join that gives a user its code and name from SYS_PRSNL, its number under the owner, and
 * the owner unit's code and name. Writes report a failure through message and call
 * TxUnit.setRollback; reads only fill message.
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
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Users. A user is a personnel (SYS_PRSNL: code and name) who has a SYS_USER row under an owner unit;
 * the password is kept as Encrypter.encrypt of the text. The user's number under the owner is the
 * personnel's number there (SYS_PRSNL_OWNER.PRSNL_NUM).
 */
public class SysUserWaiter implements SysUserHome {
    /**
     * The inner joins require a SYS_PRSNL row and a SYS_UNIT row for the owner, so a user lacking
     * either is not found. The outer join leaves USER_NUM null when the personnel has no number
     * under that owner. Callers append their WHERE clause after the trailing space.
     */
    private static final String USER_SQL =
        "SELECT A.USER_ID, A.OWNER_ID, A.STARTING_DATE, B.PRSNL_CODE AS USER_CODE, B.FULL_NAME AS USER_NAME,"
        + " C.PRSNL_NUM AS USER_NUM, D.UNIT_CODE AS OWNER_CODE, D.UNIT_NAME AS OWNER_NAME"
        + " FROM ((SYS_USER A INNER JOIN SYS_PRSNL B ON (A.USER_ID = B.PRSNL_ID))"
        + " LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.USER_ID = C.PRSNL_ID AND A.OWNER_ID = C.OWNER_ID))"
        + " INNER JOIN SYS_UNIT D ON (A.OWNER_ID = D.UNIT_ID) ";

    private static boolean matches(String password, String stored) throws Exception {
        // A null stored password never matches. A null typed password is compared as the empty
        // text, so it matches only a password stored as the encryption of "".
        return stored != null && stored.equals(Encrypter.encrypt(password == null ? "" : password));
    }

    public boolean login(String userCode, String password, VariantHolder<Object> context,
            VariantHolder<String> message) {
        try {
            // The same personnel code can have a SYS_USER row under several owners. Rows are tried
            // in OWNER_ID order and the first whose password matches decides the session's owner:
            // code "A1" under owners 3 and 7 with the same password logs into owner 3.
            RecordSet users = Sql.load(null, "SELECT A.USER_ID, A.OWNER_ID, A.USER_PSWD FROM SYS_USER A"
                + " INNER JOIN SYS_PRSNL B ON (A.USER_ID = B.PRSNL_ID) WHERE B.PRSNL_CODE = :PRSNL_CODE"
                + " ORDER BY A.OWNER_ID", "PRSNL_CODE", userCode);
            for (int i = 0; i < users.recordCount(); i++) {
                Record user = users.getRecord(i);
                if (matches(password, user.getField("USER_PSWD").getString())) {
                    // The matched row is read again through USER_SQL to get the code, name, number
                    // and owner names that the session context carries.
                    Record row = Sql.load(null, USER_SQL + "WHERE A.USER_ID = :USER_ID AND A.OWNER_ID = :OWNER_ID",
                        "USER_ID", user.getField("USER_ID").getNumber(), "OWNER_ID",
                        user.getField("OWNER_ID").getNumber()).getRecord(0);
                    HashMap<String, Object> topics = new HashMap<String, Object>();
                    topics.put("USER_ID", row.getField("USER_ID").getNumber());
                    topics.put("USER_CODE", row.getField("USER_CODE").getString());
                    topics.put("USER_NAME", row.getField("USER_NAME").getString());
                    // USER_NUMBER comes from the outer-joined SYS_PRSNL_OWNER and may be null.
                    topics.put("USER_NUMBER", row.getField("USER_NUM").getString());
                    topics.put("OWNER_ID", row.getField("OWNER_ID").getNumber());
                    topics.put("OWNER_CODE", row.getField("OWNER_CODE").getString());
                    topics.put("OWNER_NAME", row.getField("OWNER_NAME").getString());
                    context.value = topics;
                    return true;
                }
            }
            // Reached both when the code is unknown and when no row's password matches, so the
            // message does not tell which.
            message.value = DataModel.getDefault().getSentence("MSG_LOGIN_FAILED");
            return false;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /** {USER_ID, OWNER_ID} of key; a String in place of the id is the user's number under the owner. */
    private static BigDecimal[] resolve(Object key) throws Exception {
        // key must be an Object[]; any other type fails the cast and the caller reports it. For
        // example, {"007"} looks up the PRSNL_ID numbered 007 under the session owner, while {id,
        // ownerId} is used as it stands.
        Object[] keys = (Object[]) key;
        // A missing or null second element means the session owner.
        BigDecimal ownerId = keys.length > 1 && keys[1] != null ? (BigDecimal) keys[1] : Sql.ownerId();
        BigDecimal userId = keys[0] instanceof String ? Sql.number("SELECT PRSNL_ID FROM SYS_PRSNL_OWNER"
            + " WHERE PRSNL_NUM = :PRSNL_NUM AND OWNER_ID = :OWNER_ID", "PRSNL_NUM", keys[0], "OWNER_ID", ownerId)
            : (BigDecimal) keys[0];
        return new BigDecimal[] {userId, ownerId};
    }

    public boolean validatePassword(Object key, String password, VariantHolder<String> message) {
        try {
            BigDecimal[] user = resolve(key);
            // Makes the same check as login, but for one known user and owner and without building
            // a session context.
            String stored = Sql.string("SELECT USER_PSWD FROM SYS_USER WHERE USER_ID = :USER_ID AND OWNER_ID = :OWNER_ID",
                "USER_ID", user[0], "OWNER_ID", user[1]);
            if (matches(password, stored)) {
                return true;
            }
            message.value = DataModel.getDefault().getSentence("MSG_LOGIN_FAILED");
            return false;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean get(Object key, VariantHolder<Object> records, VariantHolder<String> message) {
        try {
            BigDecimal[] user = resolve(key);
            RecordSet result = Sql.load(Sql.target(records), USER_SQL
                + "WHERE A.USER_ID = :USER_ID AND A.OWNER_ID = :OWNER_ID", "USER_ID", user[0], "OWNER_ID", user[1]);
            if (result.recordCount() == 0) {
                // The message names the key's first element as the caller gave it, either a number
                // text or an id.
                message.value = Sql.unknown("SYS_USER", ((Object[]) key)[0]);
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /**
     * The session owner's SYS_USER rows matching condition; the stored password only to a waiter holding
     * the passkey (the warehouse owner change, which adds the listed users again under the new owner).
     */
    public boolean list(Object condition, VariantHolder<Object> records, VariantHolder<String> message) {
        try {
            // The password column is added only when the SysUserPaHome waiter reports the passkey,
            // so an ordinary listing never carries USER_PSWD.
            String passwords = WaiterFactory.getWaiter(SysUserPaHome.class).hasPasskey() ? ", USER_PSWD" : "";
            // The base condition restricts the rows to the session owner.
            Sql.list(Sql.target(records), "SELECT USER_ID, OWNER_ID, STARTING_DATE" + passwords + " FROM SYS_USER",
                "OWNER_ID = :OWNER_ID", "USER_ID", condition, "OWNER_ID", Sql.ownerId());
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean add(Object key, Object value, VariantHolder<Object> newKey, VariantHolder<Object> newValue,
            VariantHolder<String> message) {
        try {
            // value is either the DeltaRecordSet itself or an array whose first element is one.
            DeltaRecordSet delta = (DeltaRecordSet) (value instanceof Object[] ? ((Object[]) value)[0] : value);
            ResolveHelper resolve = new ResolveHelper();
            resolve.db = TxUnit.getConnection();
            resolve.table = "SYS_USER";
            resolve.option = 1;
            // ResolveHelper writes the delta's changes into SYS_USER on the transaction's
            // connection.
            resolve.save(delta);
            if (newKey != null) {
                // Only the first new record makes the returned key {USER_ID, OWNER_ID}, so a
                // caller adding several users gets the first one's key.
                Record user = delta.getNewRecord(0);
                newKey.value = new Object[] {user.getField("USER_ID").getNumber(), user.getField("OWNER_ID").getNumber()};
            }
            if (newValue != null) {
                newValue.value = value;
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
            BigDecimal[] user = resolve(key);
            // Rows that refer to the user are deleted first: privilege details before privileges,
            // then roles, and the SYS_USER row last. A failure at any step calls setRollback for
            // the whole set of deletes.
            for (String table : new String[] {"SYS_USER_PRIV_DTL", "SYS_USER_PRIV", "SYS_USER_ROLE", "SYS_USER"}) {
                Sql.update("DELETE FROM " + table + " WHERE USER_ID = :USER_ID AND OWNER_ID = :OWNER_ID",
                    "USER_ID", user[0], "OWNER_ID", user[1]);
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }
}
