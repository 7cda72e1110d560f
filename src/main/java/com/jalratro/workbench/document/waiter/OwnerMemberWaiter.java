/*
 * Builds one SELECT over an owner's link rows joined to the master table, optionally narrowed to
 * some kinds, and runs it through Sql.list with a flat name/value parameter list. select is the
 * shared builder. It writes the OWNER_ID filter, one OR branch per ordinary kind and a UNION
 * branch per computed kind, and appends each parameter to params as it goes. get, getByCode and
 * list then append their own condition and parameters after those of select. Subclasses supply the
 * master table and the special kinds, and may supply extra rows and a list constraint.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An owner's units or personnel of some kinds, read from the owner links joined with the master rows.
 * The statement is a derived table A, so conditions name its columns without an alias.
 */
abstract class OwnerMemberWaiter {
    private final String linkTable;
    private final String kindTable;
    private final String kindColumn;
    private final String idColumn;
    private final String numColumn;
    /**
     * The master's select list under alias M, placed after the four link columns of A.
     */
    private final String columns;

    OwnerMemberWaiter(String linkTable, String kindTable, String kindColumn, String idColumn, String numColumn,
            String columns) {
        this.linkTable = linkTable;
        this.kindTable = kindTable;
        this.kindColumn = kindColumn;
        this.idColumn = idColumn;
        this.numColumn = numColumn;
        this.columns = columns;
    }

    /**
     * The SQL condition on the link O for one kind that is not read from the kind table (with its
     * parameters added to params), or null for an ordinary kind.
     */
    abstract String specialKind(String kind, ArrayList<Object> params) throws Exception;

    /** The SQL text adding SYS_UNIT_OWNER rows of a computed kind (with params), or null. */
    String extraRows(String kind, BigDecimal ownerId, ArrayList<Object> params) throws Exception {
        // By default there are no computed kinds. A non-null result is unioned with SELECT O.*, so
        // it must yield rows shaped like linkTable rows.
        return null;
    }

    /** The extra condition that options of the list add (ER constraints), or null. */
    String constraint(Map<?, ?> options, ArrayList<Object> params) throws Exception {
        // By default there is no constraint. A result is used right after "idColumn IN", so it
        // must be a parenthesised subquery or list.
        return null;
    }

    private String select(BigDecimal ownerId, String kinds, ArrayList<Object> params) throws Exception {
        StringBuilder source = new StringBuilder("SELECT O.* FROM " + linkTable + " O WHERE O.OWNER_ID = :OWNER_ID");
        // params holds name then value pairs, starting with the owner.
        params.add("OWNER_ID");
        params.add(ownerId);
        // A null or blank kinds string means no kind filter at all.
        if (kinds != null && kinds.trim().length() > 0) {
            StringBuilder ors = new StringBuilder();
            StringBuilder unions = new StringBuilder();
            int n = 0;
            for (String kind : kinds.split(";")) {
                kind = kind.trim();
                // extraRows is tried first. A kind it handles becomes a UNION branch that adds
                // rows, and it gets no OR condition.
                String extra = extraRows(kind, ownerId, params);
                if (extra != null) {
                    unions.append(" UNION SELECT X.* FROM (").append(extra).append(") X");
                    continue;
                }
                String special = specialKind(kind, params);
                if (special == null) {
                    // Each ordinary kind binds its own name, KIND_0, KIND_1 and so on, so several
                    // kinds can share one statement.
                    String name = "KIND_" + n++;
                    special = "EXISTS (SELECT 1 FROM " + kindTable + " C WHERE C." + idColumn + " = O." + idColumn
                        + " AND C.OWNER_ID = O.OWNER_ID AND C." + kindColumn + " = :" + name + ")";
                    params.add(name);
                    params.add(kind);
                }
                ors.append(ors.length() > 0 ? " OR " : "").append(special);
            }
            // With "WH;SH", both ordinary, this gives AND (EXISTS ... :KIND_0 OR EXISTS ...
            // :KIND_1). If every kind was computed, 1 = 2 drops the plain link rows, leaving only
            // the UNION rows.
            source.append(" AND (").append(ors.length() > 0 ? ors : "1 = 2").append(")").append(unions);
        }
        // The inner join drops links that have no master row. The outer derived table A lets
        // conditions and ordering use bare names such as the number column.
        return "SELECT A.* FROM (SELECT O." + idColumn + ", O.OWNER_ID, O." + numColumn + ", O.DELETED, " + columns
            + " FROM (" + source + ") O INNER JOIN " + masterTable() + " M ON (O." + idColumn + " = M." + idColumn + ")) A";
    }

    /**
     * Used in the join and in the not-found messages.
     */
    abstract String masterTable();

    /** The session owner's members of the kind whose master code column equals code. */
    boolean getByCode(String codeColumn, String code, String kind, VariantHolder<Object> records,
            VariantHolder<String> message) {
        try {
            ArrayList<Object> params = new ArrayList<Object>();
            // The owner and kind parameters come from select, so they precede CODE in params.
            String select = select(Sql.ownerId(), kind, params);
            params.add("CODE");
            params.add(code);
            // No DELETED test is applied here, so a flagged link is still found by code. No match
            // is a failure.
            if (Sql.list(Sql.target(records), select, codeColumn + " = :CODE", numColumn, null, params.toArray())
                    .recordCount() == 0) {
                message.value = Sql.unknown(masterTable(), code);
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean get(BigDecimal ownerId, Object member, String kinds, VariantHolder<Object> records,
            VariantHolder<String> message) {
        try {
            ArrayList<Object> params = new ArrayList<Object>();
            String select = select(ownerId, kinds, params);
            // A String member is a number and must sit on an active link, so "001" matches the
            // number column = '001' AND DELETED = 'F'. Any other value is an id and also finds
            // flagged links.
            String where = member instanceof String ? numColumn + " = :MEMBER AND DELETED = 'F'" : idColumn + " = :MEMBER";
            params.add("MEMBER");
            params.add(member);
            RecordSet rows = Sql.list(Sql.target(records), select, where, numColumn, null, params.toArray());
            if (rows.recordCount() == 0) {
                message.value = Sql.unknown(masterTable(), member);
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean list(BigDecimal ownerId, String kinds, Object condition, VariantHolder<Object> records,
            VariantHolder<String> message) {
        try {
            ArrayList<Object> params = new ArrayList<Object>();
            String select = select(ownerId, kinds, params);
            StringBuilder where = new StringBuilder();
            Object tree = condition;
            if (condition instanceof Map) {
                Map<?, ?> options = (Map<?, ?>) condition;
                // The option keys are stripped from a copy, and the remainder is passed on as the
                // condition tree, leaving the caller's map unchanged.
                HashMap<Object, Object> rest = new HashMap<Object, Object>(options);
                rest.remove("erName");
                rest.remove("erCriteria");
                rest.remove("privilege");
                rest.remove("validOnly");
                tree = rest;
                // Only a real Boolean.TRUE turns the filter on. A String "true" does not.
                if (Boolean.TRUE.equals(options.get("validOnly"))) {
                    where.append("DELETED = 'F'");
                }
                // The subclass sees the full options, including erName and erCriteria, and may
                // append parameters after those of select.
                String constraint = constraint(options, params);
                if (constraint != null) {
                    where.append(where.length() > 0 ? " AND " : "").append(idColumn).append(" IN ").append(constraint);
                }
                String privilege = (String) options.get("privilege");
                if (privilege != null && privilege.length() > 0) {
                    VariantHolder<Boolean> unlimited = new VariantHolder<Boolean>();
                    VariantHolder<BigDecimal[]> ids = new VariantHolder<BigDecimal[]>();
                    // If examine fails, its false result and message are returned as they are.
                    if (!WaiterFactory.getWaiter(SysUserPaHome.class).examine(null, privilege, unlimited, ids, message)) {
                        return false;
                    }
                    // When access is not unlimited, the allowed ids go into the text as plain
                    // numbers. An empty set becomes 1 = 2, so no rows come back.
                    if (!unlimited.value.booleanValue()) {
                        StringBuilder in = new StringBuilder();
                        for (BigDecimal id : ids.value) {
                            in.append(in.length() > 0 ? ", " : "").append(id.toPlainString());
                        }
                        where.append(where.length() > 0 ? " AND " : "")
                            .append(in.length() > 0 ? idColumn + " IN (" + in + ")" : "1 = 2");
                    }
                }
            }
            // The conditions are joined with AND in the order validOnly, constraint, privilege,
            // and the rows are ordered by number.
            Sql.list(Sql.target(records), select, where.toString(), numColumn, tree, params.toArray());
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }
}
