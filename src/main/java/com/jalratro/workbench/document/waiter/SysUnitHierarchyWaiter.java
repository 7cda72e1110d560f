/*
 * Maintains unit hierarchies stored as SYS_UNIT_HIER headers and SYS_UNIT_HIER_DTL nodes. Each
 * node records its parent unit in OWNER_ID, and its HIERARCHY extends the parent's with the
 * parent's id and a bar. Subtree questions are answered with a LIKE on a path prefix built by
 * prefix. Every node query goes through nodes, which adds the shared parameters, the optional kind
 * filter from kinds and a fixed order. Reads report failure through the message holder or, for
 * plain-return methods, a RemoteException; recruit and dismiss check the modify privilege and flag
 * rollback on failure.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.ArrayList;

public class SysUnitHierarchyWaiter implements SysUnitHierarchyHome {
    /**
     * Node rows; UNIT_NUM is the unit's number under :NUM_OWNER_ID, OWNER_CODE/OWNER_NAME the parent's, UNIT_TYPE
     * the unit's first kind of those asked (%s: the kind condition).
     */
    private static final String NODE_SQL = "SELECT D.UNIT_HIER_ID, D.UNIT_ID, D.OWNER_ID, D.HIERARCHY, U.UNIT_CODE,"
        + " U.UNIT_NAME, U.INPUT_CODE, U.UNIT_STATUS, O.UNIT_NUM, U.CTRL_UNIT_ID, U.POSTCODE, U.ADDRESS,"
        + " P.UNIT_CODE AS OWNER_CODE, P.UNIT_NAME AS OWNER_NAME, (SELECT MIN(C.UNIT_TYPE) FROM SYS_UNIT_CLSF C"
        + " WHERE C.UNIT_ID = D.UNIT_ID%s) AS UNIT_TYPE FROM ((SYS_UNIT_HIER_DTL D INNER JOIN SYS_UNIT U"
        + " ON (D.UNIT_ID = U.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER O ON (D.UNIT_ID = O.UNIT_ID"
        + " AND O.OWNER_ID = :NUM_OWNER_ID)) LEFT OUTER JOIN SYS_UNIT P ON (D.OWNER_ID = P.UNIT_ID)"
        + " WHERE D.UNIT_HIER_ID = :UNIT_HIER_ID";

    /** The HIERARCHY prefix of the descendants of unitId, or null when it is not in the hierarchy. */
    private static String prefix(String unitHierId, BigDecimal unitId) throws Exception {
        String hierarchy = Sql.string("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID"
            + " AND UNIT_ID = :UNIT_ID", "UNIT_HIER_ID", unitHierId, "UNIT_ID", unitId);
        // toPlainString keeps ids free of exponent form. Traced through recruit: if unit 7 has
        // HIERARCHY H, its children get H7| and a grandchild under child 9 gets H7|9|; all of
        // these match LIKE H7|% while unit 7 itself does not.
        return hierarchy == null ? null : hierarchy + unitId.toPlainString() + "|";
    }

    /** " AND C.UNIT_TYPE IN (the kinds)" with its parameters, or "" for any kind. */
    private static String kinds(String[] unitTypes, ArrayList<Object> params) {
        if (unitTypes == null || unitTypes.length == 0) {
            return "";
        }
        StringBuilder in = new StringBuilder();
        // Each kind gets its own named parameter, added as a name/value pair: kinds X and Y give
        // IN (:KIND_0, :KIND_1) with params KIND_0, X, KIND_1, Y.
        for (int i = 0; i < unitTypes.length; i++) {
            in.append(i > 0 ? ", " : "").append(":KIND_").append(i);
            params.add("KIND_" + i);
            params.add(unitTypes[i]);
        }
        return " AND C.UNIT_TYPE IN (" + in + ")";
    }

    private static RecordSet nodes(VariantHolder<Object> records, String where, String kinds, BigDecimal numOwnerId,
            String unitHierId, ArrayList<Object> params) throws Exception {
        // The shared parameters go after the caller's own, so params ends up as alternating names
        // and values for Sql.load.
        params.add("NUM_OWNER_ID");
        params.add(numOwnerId);
        params.add("UNIT_HIER_ID");
        params.add(unitHierId);
        // When kinds are given, the EXISTS keeps only units holding one of them. Ordering by
        // HIERARCHY puts every node before its descendants, since a parent's path is a prefix of
        // theirs; ties sort by unit code.
        return Sql.load(Sql.target(records), String.format(NODE_SQL, kinds) + where + (kinds.length() == 0 ? ""
            : " AND EXISTS (SELECT 1 FROM SYS_UNIT_CLSF C WHERE C.UNIT_ID = D.UNIT_ID" + kinds + ")")
            + " ORDER BY D.HIERARCHY, U.UNIT_CODE", params.toArray());
    }

    public boolean get(String unitHierId, VariantHolder<Object> sets, VariantHolder<String> message) {
        try {
            // Unlike the other readers, this one needs the caller to supply the RecordSet array in
            // sets.value; element 0 receives the header.
            RecordSet[] result = (RecordSet[]) sets.value;
            if (Sql.load(result[0], "SELECT * FROM SYS_UNIT_HIER WHERE UNIT_HIER_ID = :UNIT_HIER_ID", "UNIT_HIER_ID",
                    unitHierId).recordCount() == 0) {
                message.value = Sql.unknown("SYS_UNIT_HIER", unitHierId);
                return false;
            }
            // A second, non-null element receives every node of the hierarchy, with no kind filter
            // and with UNIT_NUM looked up under Global.UNKNOWN_ID.
            if (result.length > 1 && result[1] != null) {
                nodes(new VariantHolder<Object>(result[1]), "", "", Global.UNKNOWN_ID, unitHierId, new ArrayList<Object>());
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean getRoot(String unitHierId, VariantHolder<Object> records, VariantHolder<String> message) {
        try {
            // The root is the node with no parent; finding none at all is reported as an unknown
            // hierarchy.
            if (nodes(records, " AND D.OWNER_ID IS NULL", "", Global.UNKNOWN_ID, unitHierId, new ArrayList<Object>())
                    .recordCount() == 0) {
                message.value = Sql.unknown("SYS_UNIT_HIER", unitHierId);
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean getNode(String unitHierId, BigDecimal ownerId, Object unit, String[] unitTypes,
            VariantHolder<Object> records, VariantHolder<String> message) {
        try {
            String prefix = prefix(unitHierId, ownerId);
            ArrayList<Object> params = new ArrayList<Object>();
            // Only descendants of ownerId at any depth match the prefix, never ownerId itself. A
            // String unit matches either its number under ownerId or its unit code; any other
            // value is compared with UNIT_ID.
            String where = " AND D.HIERARCHY LIKE :PREFIX" + (unit instanceof String
                ? " AND (O.UNIT_NUM = :UNIT OR U.UNIT_CODE = :UNIT_CODE)" : " AND D.UNIT_ID = :UNIT");
            params.add("PREFIX");
            params.add(prefix + "%");
            params.add("UNIT");
            params.add(unit);
            if (unit instanceof String) {
                params.add("UNIT_CODE");
                params.add(unit);
            }
            // An ownerId outside the hierarchy leaves prefix null and skips the query, giving the
            // same unknown-unit message as a miss.
            if (prefix == null || nodes(records, where, kinds(unitTypes, params), ownerId, unitHierId, params)
                    .recordCount() == 0) {
                message.value = Sql.unknown("SYS_UNIT", unit);
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean getBranch(String unitHierId, BigDecimal unitId, String[] unitTypes, VariantHolder<Object> records,
            VariantHolder<String> message) {
        try {
            ArrayList<Object> params = new ArrayList<Object>();
            // Returns direct children only, numbered under the parent; an empty result still
            // counts as success.
            params.add("PARENT_ID");
            params.add(unitId);
            nodes(records, " AND D.OWNER_ID = :PARENT_ID", kinds(unitTypes, params), unitId, unitHierId, params);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean isSubordinate(String unitHierId, BigDecimal ownerId, BigDecimal unitId) {
        try {
            String prefix = prefix(unitHierId, ownerId);
            // True only for a descendant at any depth; false when ownerId is not in the hierarchy
            // or equals unitId.
            return prefix != null && Sql.value("SELECT 1 FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID"
                + " AND UNIT_ID = :UNIT_ID AND HIERARCHY LIKE :PREFIX", "UNIT_HIER_ID", unitHierId, "UNIT_ID", unitId,
                "PREFIX", prefix + "%") != null;
        } catch (Exception e) {
            // Plain-return methods have no message holder, so failures leave as a RemoteException
            // carrying the formatted text.
            throw new RemoteException(ExceptionFormat.format(e), e);
        }
    }

    public boolean listJoined(BigDecimal unitId, VariantHolder<Object> records, VariantHolder<String> message) {
        return joined(unitId, "H.*", records, message);
    }

    public boolean listJoinedEx(BigDecimal unitId, VariantHolder<Object> records, VariantHolder<String> message) {
        // Adds the unit's parent and path in that hierarchy and the root unit's code and name,
        // which are null when ROOT_UNIT_ID has no SYS_UNIT row.
        return joined(unitId, "H.*, D.OWNER_ID, D.HIERARCHY, R.UNIT_CODE AS ROOT_UNIT_CODE, R.UNIT_NAME AS ROOT_UNIT_NAME",
            records, message);
    }

    private boolean joined(BigDecimal unitId, String columns, VariantHolder<Object> records, VariantHolder<String> message) {
        try {
            // Returns one row per hierarchy containing the unit, ordered by hierarchy id.
            Sql.load(Sql.target(records), "SELECT " + columns + " FROM (SYS_UNIT_HIER_DTL D INNER JOIN SYS_UNIT_HIER H"
                + " ON (D.UNIT_HIER_ID = H.UNIT_HIER_ID)) LEFT OUTER JOIN SYS_UNIT R ON (H.ROOT_UNIT_ID = R.UNIT_ID)"
                + " WHERE D.UNIT_ID = :UNIT_ID ORDER BY H.UNIT_HIER_ID", "UNIT_ID", unitId);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean listRecruited(String unitHierId, BigDecimal ownerId, VariantHolder<Object> records,
            VariantHolder<String> message) {
        return listRecruited(unitHierId, ownerId, null, records, message);
    }

    public boolean listRecruited(String unitHierId, BigDecimal ownerId, String[] unitTypes,
            VariantHolder<Object> records, VariantHolder<String> message) {
        try {
            String prefix = prefix(unitHierId, ownerId);
            ArrayList<Object> params = new ArrayList<Object>();
            params.add("PREFIX");
            // When ownerId is outside the hierarchy, the 1 = 2 condition returns an empty set and
            // the call still succeeds; PREFIX is bound anyway.
            params.add(prefix == null ? "" : prefix + "%");
            nodes(records, prefix == null ? " AND 1 = 2" : " AND D.HIERARCHY LIKE :PREFIX", kinds(unitTypes, params),
                ownerId, unitHierId, params);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public String[] getRelations(BigDecimal ownerId, BigDecimal unitId) {
        try {
            // Finds the hierarchies in which unitId sits directly under ownerId.
            RecordSet rows = Sql.load(null, "SELECT UNIT_HIER_ID FROM SYS_UNIT_HIER_DTL WHERE UNIT_ID = :UNIT_ID"
                + " AND OWNER_ID = :OWNER_ID ORDER BY UNIT_HIER_ID", "UNIT_ID", unitId, "OWNER_ID", ownerId);
            if (rows.recordCount() == 0) {
                // Finding no such hierarchy yields null rather than an empty array.
                return null;
            }
            String[] result = new String[rows.recordCount()];
            for (int i = 0; i < result.length; i++) {
                result[i] = rows.getRecord(i).getField("UNIT_HIER_ID").getString();
            }
            return result;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e), e);
        }
    }

    /**
     * Same check as SysUnitGroupWaiter's, using the single modify privilege; it guards both
     * recruit and dismiss.
     */
    private static void checkPrivilege() throws Exception {
        VariantHolder<String> message = new VariantHolder<String>();
        if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "UNIT_HIERARCHY_MODIFY", Global.UNKNOWN_ID,
                message)) {
            throw new IllogicException(message.value);
        }
    }

    public boolean recruit(String unitHierId, BigDecimal unitId, BigDecimal parentId, VariantHolder<String> message) {
        try {
            checkPrivilege();
            String prefix = prefix(unitHierId, parentId);
            // The parent must already be a node. Its descendant prefix becomes the new node's
            // HIERARCHY, which keeps the new unit inside every LIKE search made from its
            // ancestors.
            if (prefix == null) {
                throw new IllogicException(Sql.unknown("SYS_UNIT_HIER_DTL", parentId));
            }
            Sql.update("INSERT INTO SYS_UNIT_HIER_DTL (UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY)"
                + " VALUES (:UNIT_HIER_ID, :UNIT_ID, :OWNER_ID, :HIERARCHY)", "UNIT_HIER_ID", unitHierId,
                "UNIT_ID", unitId, "OWNER_ID", parentId, "HIERARCHY", prefix);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean dismiss(String unitHierId, BigDecimal unitId, VariantHolder<String> message) {
        try {
            checkPrivilege();
            // Only a node without children can leave; otherwise the message names the unit by its
            // code. Because only leaves are removed, no descendant path ever has to be rewritten.
            if (Sql.value("SELECT 1 FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND OWNER_ID = :UNIT_ID",
                    "UNIT_HIER_ID", unitHierId, "UNIT_ID", unitId) != null) {
                throw new IllogicException(java.text.MessageFormat.format(com.jalratro.econnect.DataModel.getDefault()
                    .getSentence("MSG_UNIT_HAS_MEMBERS"), Sql.string("SELECT UNIT_CODE FROM SYS_UNIT WHERE UNIT_ID = :UNIT_ID",
                    "UNIT_ID", unitId)));
            }
            Sql.update("DELETE FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID",
                "UNIT_HIER_ID", unitHierId, "UNIT_ID", unitId);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }
}
