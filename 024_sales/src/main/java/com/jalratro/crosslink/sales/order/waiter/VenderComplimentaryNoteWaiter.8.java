package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.purchase.order.homeintf.VendeeComplimentaryNoteHome;
import com.jalratro.crosslink.sales.order.homeintf.VenderComplimentaryNoteHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class VenderComplimentaryNoteWaiter implements VenderComplimentaryNoteHome {

    public boolean abolish(Object key, VariantHolder<Object> value1,
                           VariantHolder<String> errCode) throws
        com.jalratro.econnect.session.RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
            String cprNum = (String) ( (Object[]) key)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // This update changes nothing in the row. It succeeds only when a CPR row with this
            // key exists with SUSPENDED 'F', so zero rows means the note cannot be abolished. A
            // suspended note is refused here, before any other table is touched.
            stmt.prepare(
                "UPDATE CPR SET SUSPENDED = SUSPENDED " +
                "WHERE UNIT_ID = :UNIT_ID " +
                "AND CPR_NUM = :CPR_NUM " +
                "AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            stmt.setString("SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(java.text.MessageFormat.
                                           format(DataModel.getDefault().
                                                  getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                                                  DataModel.getDefault().getCaption("CPR"), cprNum));
            }
            stmt.prepare(
                "SELECT A.CPN_NUM, B.CPE_GEN, B.VENDEE_ID, B.DELIV_WAREH_ID, C.UNIT_ID, C.CPE_NUM FROM ((CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) LEFT OUTER JOIN CPE C ON (B.CPN_NUM = C.CPN_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            ResultSet rs = stmt.executeQuery();
            // The row is assumed to exist because the update above just matched it. CPE is
            // left-joined, so UNIT_ID and CPE_NUM in ikey are null when the vendee side has no
            // note.
            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            boolean _cpeGen = BoolStr.getBoolean(rs.getString("CPE_GEN"));
            BigDecimal _vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
            // ikey is the vendee-side note key (unit id, CPE number). It is passed to
            // venderAbolished further down.
            Object ikey = new Object[] {rs.getBigDecimal("UNIT_ID"), rs.getString("CPE_NUM")};
            rs.close();

            // Privilege check on the field named by SYS_PARAMETER.SALES_DATA_PRIVILEGE_FIELD
            SysParameterHome sysParameterHome = (SysParameterHome)
                WaiterFactory.getWaiter(SysParameterHome.class);
            String salesDataPrivilegeField = sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");

            SysUserPaHome userPaHome = (SysUserPaHome)
                WaiterFactory.getWaiter(SysUserPaHome.class);
            // The parameter value is compared exactly. Any value other than these three strings
            // falls to the OR rule in the last branch.
            if(salesDataPrivilegeField.equals("VENDEE")) {
                if(!userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ABOLISH",
                                        _vendeeId, errCode)) {
                    throw new Exception(( (String) errCode.value));
                }
            }
            else if(salesDataPrivilegeField.equals("WAREHOUSE")) {
                if(!userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ABOLISH",
                                        delivWarehId, errCode)) {
                    throw new Exception(( (String) errCode.value));
                }
            }
            else if(salesDataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
                // Here one refused unit is enough to fail. Because of ||, the warehouse check is
                // skipped once the vendee check fails.
                if(!userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ABOLISH",
                                        _vendeeId, errCode) ||
                   !userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ABOLISH",
                                        delivWarehId, errCode)) {
                    throw new Exception(( (String) errCode.value));
                }
            }
            else { //default is "VENDEE OR WAREHOUSE"
                // In the default mode the check fails only when both validations fail. Either the
                // vendee or the delivery warehouse being granted is enough. errCode then holds the
                // message from the second call.
                if(!userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ABOLISH",
                                        _vendeeId, errCode) &&
                   !userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ABOLISH",
                                        delivWarehId, errCode)) {
                    throw new Exception(( (String) errCode.value));
                }
            }

            // The CPN is cancelled only while its progress is one of the five codes listed below
            // and it is not already cancelled. Otherwise zero rows change and the whole call
            // fails.
            stmt.prepare(
                "UPDATE CPN SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE " +
                "WHERE CPN_NUM = :CPN_NUM " +
                "AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3, :PROG_4, :PROG_5) " +
                "AND CANCELLED = :CANCELLED"
                );
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setString("PROG_1", "PG");
            stmt.setString("PROG_2", "CN");
            stmt.setString("PROG_3", "CK");
            stmt.setString("PROG_4", "EK");
            stmt.setString("PROG_5", "RK");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_CANCELLED", "T");
            stmt.setString("NEW_EFFECTIVE", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(java.text.MessageFormat.
                                           format(DataModel.getDefault().
                                                  getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                                                  DataModel.getDefault().getCaption("CPR"), cprNum));
            }

            // cancelNote receives the CPR key, not the CPN number.
            if (!cancelNote(key, errCode)) {
                throw new Exception( (String) errCode.value);
            }

            // Notify the vendee side of the abolishment if its note was generated
            if (_cpeGen) {
                // The earlier passkey state is remembered so the finally block revokes the passkey
                // only if this call granted it. A passkey the caller already held stays in place.
                boolean passkeyGranted = userPaHome.hasPasskey();
                try {
                    userPaHome.grantPasskey();
                    // The session's OWNER_ID topic is switched to the vendee so the vendee-side
                    // waiter acts as that owner. The finally block always sets it back to unitId,
                    // even on failure.
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                        _vendeeId); // Change the topic

                    VendeeComplimentaryNoteHome vendeeComplimentaryNoteHome =
                        (VendeeComplimentaryNoteHome) WaiterFactory.
                        getWaiter(VendeeComplimentaryNoteHome.class);
                    if (!vendeeComplimentaryNoteHome.
                        venderAbolished(ikey, errCode)) {
                        throw new Exception( (String) errCode.value);
                    }
                } finally {
                    if (!passkeyGranted) {
                        userPaHome.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic(
                        "OWNER_ID", unitId); // Revert the topic
                }
            }

            // Audit
            Object info[] = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cprNum};
            SysAuditHome sysAuditHome = (SysAuditHome) WaiterFactory.getWaiter(
                SysAuditHome.class);
            sysAuditHome.audit(null, "VENDER_COMPLIMENTARY_NOTE_ABOLISH", info);

            // When value1 is null, the caller gets no reload and the method just reports success.
            // Otherwise the refreshed note is fetched through the waiter.
            return value1 == null ? true : ( (VenderComplimentaryNoteHome)
                WaiterFactory.getWaiter(VenderComplimentaryNoteHome.class)).get(key,
                value1, errCode);
        } catch (Exception ex) {
            // Any failure marks the whole transaction for rollback. This undoes the CPN
            // cancellation and the cancelNote work done before the failing step.
            ExceptionFormat.format(ex, errCode);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Lists CPN notes that can still become a CPR for the current owner. The filter is vender
     * OWNER_ID, VDR_INVD 'T', CPR_GEN 'F', PROGRESS 'CN' and not cancelled. The rows are loaded
     * into the RecordSet passed in value1.
     */
    public boolean listCandidate(Object inst,
                                 com.jalratro.econnect.dataformat.VariantHolder<Object>
                                 value1,
                                 com.jalratro.econnect.dataformat.VariantHolder<String>
                                 errCode) throws
        com.jalratro.econnect.session.RemoteException {
        try {
            RecordSet rs = (RecordSet) value1.value;
            // This maps exposed field names to SQL expressions. ProvideHelper can then turn
            // filters and sorts given in inst into SQL.
            java.util.HashMap fieldMap = new java.util.HashMap();
            fieldMap.put("CPN_NUM", "A.CPN_NUM");
            fieldMap.put("DOC_DATE", "A.DOC_DATE");
            fieldMap.put("VENDEE_ID", "A.VENDEE_ID");
            fieldMap.put("VENDEE_NUM", "B1.UNIT_NUM");
            fieldMap.put("VENDEE_NAME", "B.UNIT_NAME");
            fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
            fieldMap.put("RCV_WAREH_NUM", "C.UNIT_NUM ");
            fieldMap.put("RCV_WAREH_NAME", "D.UNIT_NAME");
            fieldMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
            fieldMap.put("DELIV_WAREH_NUM", "E.UNIT_NUM");
            fieldMap.put("DELIV_WAREH_NAME", "F.UNIT_NAME");
            fieldMap.put("TTL_QTY", "A.TTL_QTY");
            fieldMap.put("TTL_BOX", "A.TTL_BOX");
            fieldMap.put("TTL_VAL", "A.TTL_VAL");
            fieldMap.put("REMARKS", "A.REMARKS");

            String initSql =
                "SELECT A.CPN_NUM, A.DOC_DATE, A.VENDEE_ID, B1.UNIT_NUM AS VENDEE_NUM, B.UNIT_NAME AS VENDEE_NAME, A.RCV_WAREH_ID, C.UNIT_NUM AS RCV_WAREH_NUM, D.UNIT_NAME AS RCV_WAREH_NAME, A.DELIV_WAREH_ID, E.UNIT_NUM AS DELIV_WAREH_NUM, F.UNIT_NAME AS DELIV_WAREH_NAME, A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.REMARKS FROM ((((((((CPN A " +
                " LEFT OUTER JOIN SYS_UNIT_OWNER B1 ON (A.VENDER_ID = B1.OWNER_ID AND A.VENDEE_ID = B1.UNIT_ID))" +
                " LEFT OUTER JOIN SYS_UNIT B ON (A.VENDEE_ID = B.UNIT_ID))" +
                " LEFT OUTER JOIN WAREH G ON (A.RCV_WAREH_ID = G.WAREH_ID))" +
                " LEFT OUTER JOIN SYS_UNIT_OWNER C ON (G.OWNER_ID = C.OWNER_ID AND G.WAREH_ID = C.UNIT_ID))" +
                " LEFT OUTER JOIN SYS_UNIT D ON (A.RCV_WAREH_ID = D.UNIT_ID))" +
                " LEFT OUTER JOIN WAREH H ON (A.DELIV_WAREH_ID = H.WAREH_ID))" +
                " LEFT OUTER JOIN SYS_UNIT_OWNER E ON (H.OWNER_ID = E.OWNER_ID AND H.WAREH_ID = E.UNIT_ID))" +
                " LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_WAREH_ID = F.UNIT_ID))";

            String postSql =
                "A.CPN_NUM";

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            String whereSql = "";

            /* data privilege field */
            SysParameterHome sysParameterHome = (SysParameterHome)
                WaiterFactory.getWaiter(SysParameterHome.class);
            String salesDataPrivilegeField = sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");

            StringBuffer buf = new StringBuffer();
            SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory.getWaiter(
                SysUserPaHome.class);
            VariantHolder grantedAny = new VariantHolder();
            VariantHolder grantedUnitIds = new VariantHolder();
            if (!userPaHome.examine(null, "VENDER_COMPLIMENTARY_NOTE_VIEW", grantedAny,
                                    grantedUnitIds, errCode)) {
                throw new Exception( (String) errCode.value);
            }
            // The unit restriction is added only when the user is not granted every unit. The ids
            // are written straight into the SQL as numbers, for example 12,15 gives "A.VENDEE_ID
            // IN (12,15)".
            if (!( (Boolean) grantedAny.value).booleanValue()) {
                BigDecimal[] unitIds = (BigDecimal[]) grantedUnitIds.value;
                if (buf.length() > 0) {
                    buf.append(" AND ");
                }
                StringBuffer unit_id = new StringBuffer();
                for (int i = 0; i < unitIds.length; i++) {
                    if (i > 0) {
                        unit_id.append(",");
                    }
                    unit_id.append(unitIds[i]);
                }
                buf.append("(");
                if(salesDataPrivilegeField.equals("VENDEE")) {
                    buf.append("A.VENDEE_ID IN (");
                    buf.append(unit_id + ")");
                }
                else if(salesDataPrivilegeField.equals("WAREHOUSE")) {
                    buf.append("A.DELIV_WAREH_ID IN (");
                    buf.append(unit_id + ")");
                }
                else if(salesDataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
                    // The same granted id list is used for both columns. So vendee and delivery
                    // warehouse must each be among the granted units.
                    buf.append("A.VENDEE_ID IN (");
                    buf.append(unit_id + ") ");
                    buf.append("AND A.DELIV_WAREH_ID IN (");
                    buf.append(unit_id + ")");
                }
                else { //default is "VENDEE OR WAREHOUSE"
                    buf.append("A.VENDEE_ID IN (");
                    buf.append(unit_id + ") ");
                    buf.append("OR A.DELIV_WAREH_ID IN (");
                    buf.append(unit_id + ")");
                }
                // The trailing " AND" joins this bracketed clause to the fixed conditions appended
                // below.
                buf.append(")");
                buf.append(" AND");
            }

            whereSql +=
                buf.toString() +
                " A.VENDER_ID = :VENDER_ID AND " +
                "A.VDR_INVD = :VDR_INVD AND " +
                "A.CPR_GEN = :CPR_GEN AND " +
                "A.PROGRESS = :PROGRESS AND " +
                "A.CANCELLED = :CANCELLED";

            ProvideHelper.composeSql(stmt, initSql, whereSql, "", "", postSql, inst, fieldMap);
            // VENDER_ID comes from the session topic, so only the caller's own notes are listed.
            stmt.setBigDecimal("VENDER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            stmt.setString("VDR_INVD", "T");
            stmt.setString("CPR_GEN", "F");
            stmt.setString("PROGRESS", "CN");
            stmt.setString("CANCELLED", "F");

            ResultSet rset = stmt.executeQuery();
            RecordSetHelper.loadFromResultSet(rset, rs);

            return true;

        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errCode);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Generates a CPR from a candidate CPN and returns its key (vender id, CPR number) through
     * value1.
     */
    public boolean confirmCandidate(Object key,
                                    com.jalratro.econnect.dataformat.VariantHolder<Object> value1,
                                    com.jalratro.econnect.dataformat.VariantHolder<String> errCode) throws
        com.jalratro.econnect.session.RemoteException {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            String cpnNum = (String) key;
            // Flipping CPR_GEN from 'F' to 'T' is what claims the CPN. A second call on the same
            // note matches zero rows and fails, so one CPN never gets two CPRs.
            stmt.prepare(
                "UPDATE CPN SET CPR_GEN = :NEW_CPR_GEN " +
                "WHERE CPN_NUM = :CPN_NUM AND " +
                "PROGRESS = :PROGRESS AND " +
                "VDR_INVD = :VDR_INVD AND " +
                "CPR_GEN = :CPR_GEN");
            stmt.setString("NEW_CPR_GEN", "T");
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("VDR_INVD", "T");
            stmt.setString("CPR_GEN", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(java.text.MessageFormat.
                                           format(DataModel.getDefault().
                                                  getSentence("MSG_DOC_GENERATING_FAILED"),
                                                  DataModel.getDefault().getCaption("CPN"), cpnNum,
                                                  DataModel.getDefault().getCaption("CPR")));
            }
            // CPR_TYPE is left-joined through the CPN type. A null CPR_TYPE means no mapping
            // exists, and that is treated as a generation failure below.
            stmt.prepare(
                "SELECT A.VENDEE_ID, A.VENDER_ID, A.DELIV_WAREH_ID, B.CPR_TYPE FROM CPN A LEFT OUTER JOIN CPR_TYPE B ON (A.CPN_TYPE = B.CPN_TYPE) WHERE CPN_NUM = :CPN_NUM");
            stmt.setString("CPN_NUM", cpnNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal vender_id = rs.getBigDecimal("VENDER_ID");
            BigDecimal vendee_id = rs.getBigDecimal("VENDEE_ID");
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
            String cpr_type = rs.getString("CPR_TYPE");
            rs.close();
            // When the check fails, the rollback set in the catch block also undoes the CPR_GEN
            // flag set above.
            if (vender_id == null || cpr_type == null) {
                throw new IllogicException(java.text.MessageFormat.
                                           format(DataModel.getDefault().
                                                  getSentence("MSG_DOC_GENERATING_FAILED"),
                                                  DataModel.getDefault().getCaption("CPN"), cpnNum,
                                                  DataModel.getDefault().getCaption("CPR")));
            }

            // Privilege check on the field named by SYS_PARAMETER.SALES_DATA_PRIVILEGE_FIELD
            SysParameterHome sysParameterHome = (SysParameterHome)
                WaiterFactory.getWaiter(SysParameterHome.class);
            String salesDataPrivilegeField = sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");

            SysUserPaHome userPaHome = (SysUserPaHome)
                WaiterFactory.getWaiter(SysUserPaHome.class);
            if(salesDataPrivilegeField.equals("VENDEE")) {
                if(!userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ADD",
                                        vendee_id, errCode)) {
                    throw new Exception(( (String) errCode.value));
                }
            }
            else if(salesDataPrivilegeField.equals("WAREHOUSE")) {
                if(!userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ADD",
                                        delivWarehId, errCode)) {
                    throw new Exception(( (String) errCode.value));
                }
            }
            else if(salesDataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
                if(!userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ADD",
                                        vendee_id, errCode) ||
                   !userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ADD",
                                        delivWarehId, errCode)) {
                    throw new Exception(( (String) errCode.value));
                }
            }
            else { //default is "VENDEE OR WAREHOUSE"
                if(!userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ADD",
                                        vendee_id, errCode) &&
                   !userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ADD",
                                        delivWarehId, errCode)) {
                    throw new Exception(( (String) errCode.value));
                }
            }

            String refNum = "";

            SysRefNumberHome refNumberHome = (SysRefNumberHome)
                WaiterFactory.getWaiter(SysRefNumberHome.class);

            // When documents are uniquely numbered, the CPR reuses the CPN number. Otherwise a new
            // number is fetched per vender from the CPR_NUM sequence.
            if (BoolStr.getBoolean(sysParameterHome.getValue(
                "PS_DOCUMENT_UNIQUED_NUMBERED"))) {
                refNum = cpnNum;
            }
            else {
                refNum = (String) refNumberHome.fetch("CPR_NUM", vender_id, 1);
            }

            // value1 is filled before the insert. On failure, callers must rely on the false
            // return and not on value1.
            value1.value = new Object[] {vender_id, refNum};
            stmt.prepare(
                "INSERT INTO CPR (UNIT_ID, CPR_NUM, CPN_NUM, CPR_TYPE, SUSPENDED) " +
                "VALUES (:UNIT_ID, :CPR_NUM, :CPN_NUM, :CPR_TYPE, :SUSPENDED)");
            stmt.setBigDecimal("UNIT_ID", vender_id);
            stmt.setString("CPR_NUM", refNum);
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setString("CPR_TYPE", cpr_type);
            stmt.setString("SUSPENDED", "F");
            // The new CPR starts unsuspended, which is the state abolish requires.
            stmt.executeUpdate();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errCode);
            TxUnit.setRollback();
            return false;
        }
    }

    public String getPeerType() throws
        com.jalratro.econnect.session.RemoteException {
        return "CPR";
    }

    /**
     * Resolves the vendee-side key for this CPR through its CPN number. Any failure, including a
     * missing CPR row, yields null.
     */
    public Object getPeerKey(Object pkey) throws
        com.jalratro.econnect.session.RemoteException {
        try {
            Object peerKey = null;
            BigDecimal unitId = (BigDecimal) ( (Object[]) pkey)[0];
            String cprNum = (String) ( (Object[]) pkey)[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(
                "SELECT CPN_NUM FROM CPR WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            rs.close();

            VendeeComplimentaryNoteHome waiter = (
                VendeeComplimentaryNoteHome) WaiterFactory.getWaiter(
                VendeeComplimentaryNoteHome.class);
            peerKey = waiter.getKeyByInnerId(cpnNum);

            return peerKey;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the CPR key (unit id, CPR number) for a CPN number. It returns null when no CPR
     * exists or the lookup fails.
     */
    public Object getKeyByInnerId(Object innerId) throws
        com.jalratro.econnect.session.RemoteException {
        try {
            String cpnNum = (String) innerId;
            Object[] key = null;
            ResultSet rset;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("SELECT UNIT_ID,CPR_NUM FROM CPR WHERE CPN_NUM = :CPN_NUM");
            stmt.setString("CPN_NUM", cpnNum);
            rset = stmt.executeQuery();
            if (rset.next()) {
                BigDecimal unitId = rset.getBigDecimal("UNIT_ID");
                String cprNum = rset.getString("CPR_NUM");
                key = new Object[] {unitId, cprNum};
            }
            rset.close();
            stmt.close();
            return key;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Called when the vendee has checked the note. Progress CK registers delivery. EK either
     * checks the CPR automatically or broadcasts a message to the vendee, depending on
     * CPR_AUTO_CHK. Any other progress does nothing.
     */
    public boolean vendeeChecked(Object key,
                                 VariantHolder<String> errCode) {
        try {
            String cpnNum = (String) key;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(
                "SELECT B.UNIT_ID, B.CPR_NUM, A.VENDEE_ID, A.CPR_AUTO_CHK, A.PROGRESS FROM " +
                "(CPN A INNER JOIN CPR B ON (A.CPN_NUM = B.CPN_NUM))" +
                "WHERE A.CPN_NUM = :CPN_NUM");
            stmt.setString("CPN_NUM", cpnNum);
            ResultSet rset = stmt.executeQuery();
            // An inner join is used, so a CPN without a CPR gives no row, and the read below
            // throws into the catch.
            rset.next();
            boolean cprAutoCheck = BoolStr.getBoolean(rset.getString("CPR_AUTO_CHK"));
            String prg = rset.getString("PROGRESS");
            BigDecimal unitId = rset.getBigDecimal("UNIT_ID");
            String cprNum = rset.getString("CPR_NUM");
            BigDecimal vendeeId = rset.getBigDecimal("VENDEE_ID");
            rset.close();

            Object[] pkey = {unitId, cprNum};
            if (prg.equals("CK")) {
                registerDelivery(pkey, null);
            }
            else if (prg.equals("EK")) {
                if (cprAutoCheck) {
                    VenderComplimentaryNoteHome waiter =
                        (VenderComplimentaryNoteHome)
                        WaiterFactory.getWaiter(VenderComplimentaryNoteHome.class);
                    // The check goes through the waiter factory and not this instance, so it runs
                    // as a full waiter call.
                    if (!waiter.check(pkey, null, errCode)) {
                        throw new Exception( (String) errCode.value);
                    }
                }
                else {
                    SysMessageHome waiter =
                        (SysMessageHome)
                        WaiterFactory.getWaiter(SysMessageHome.class);
                    waiter.broadcast("VENDER_COMPLIMENTARY_NOTE_VENDEE_CHECKED",
                                     unitId,
                                     vendeeId,
                                     new Object[] {cprNum},
                                     "UNIT_ID=" + unitId + ";CPR_NUM=" + cprNum);
                }
            }
            return true;
        }
        catch (Exception ex) {
            // Unlike the other methods, a failure here does not mark the transaction for rollback.
            // The false return and errCode are left to the caller.
            ExceptionFormat.format(ex, errCode);
            return false;
        }
    }
}
