package com.jalratro.crosslink.material.customersupply.waiter;
import com.jalratro.crosslink.material.customersupply.homeintf.MaterialArrivalNoteHome;
import com.jalratro.crosslink.material.selfsupply.homeintf.MaterialRequisitionHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

/**
 * Service for material arrival notes (MAV). A note points to an MTU row by MTU_NUM; remove,
 * confirm and redo work on that MTU row and its MTU_DTL lines. Each method reports failure by
 * returning false with message filled in, and marks the transaction for rollback.
 */
public class MaterialArrivalNoteWaiter implements MaterialArrivalNoteHome {
    /**
     * key must be an Object[] of {unit id as BigDecimal, note number as String}. Any other shape
     * throws a ClassCastException, which the catch block turns into a false return.
     */
    public boolean remove(Object key, VariantHolder<String> message)
            throws RemoteException {
        try {
            final BigDecimal unitId =
                    (BigDecimal) ((Object[]) key)[0];
            final String mavNum =
                    (String) ((Object[]) key)[1];

            // lock the note; it can not be removed while suspended
            final NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // This update sets SUSPENDED to its own value, so no data changes. It touches exactly
            // one row only when the note exists and is not suspended. The update also takes a row
            // lock that holds until the transaction ends.
            ns.prepare(
                    "UPDATE MAV SET SUSPENDED = SUSPENDED " +
                    "WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM AND " +
                    "SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("MAV_NUM", mavNum);
            ns.setString("SUSPENDED", "F");
            // Remove requires exactly one matched row. A missing note matches 0 rows and is
            // refused with the "can not be deleted" message.
            if (ns.executeUpdate() != 1)
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("MAV"), mavNum));

            ns.prepare("SELECT MTU_NUM FROM MAV " +
                    "WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("MAV_NUM", mavNum);
            ResultSet rs = ns.executeQuery();
            // The result of next() is not checked. The lock step above already proved the note
            // exists, so a row is expected here.
            rs.next();
            String mtuNum = rs.getString("MTU_NUM");

            ns.prepare("SELECT DELIV_UNIT_ID, RCV_WAREH_ID FROM MTU " +
                    "WHERE MTU_NUM = :MTU_NUM");
            ns.setString("MTU_NUM", mtuNum);
            ResultSet rs2 = ns.executeQuery();
            rs2.next();
            BigDecimal receiveWarehId = rs2.getBigDecimal("RCV_WAREH_ID");
            BigDecimal delivUnitId = rs2.getBigDecimal("DELIV_UNIT_ID");
            rs2.close();

            // Clearing MAV_GEN acts as a state guard. It only succeeds while the MTU is not
            // cancelled and its PROGRESS is PG or CN. Any other state matches 0 rows and refuses
            // the delete.
            ns.prepare("UPDATE MTU SET MAV_GEN = :NEW_MAV_GEN " +
                    "WHERE MTU_NUM = :MTU_NUM AND " +
                    "PROGRESS IN (:PROG_1, :PROG_2) AND " +
                    "CANCELLED = :CANCELLED");
            ns.setString("NEW_MAV_GEN", "F");
            ns.setString("MTU_NUM", mtuNum);
            ns.setString("PROG_1", "PG");
            ns.setString("PROG_2", "CN");
            ns.setString("CANCELLED", "F");
            if (ns.executeUpdate() != 1)
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("MAV"), mavNum));

            // data privilege check by warehouse and/or vendee
            SysUserPaHome userPaHome =
                    (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            SysParameterHome paramHome =
                  (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            String dataPrivilege = paramHome.getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
            // The parameter chooses which ids the delete privilege is checked against: WAREHOUSE,
            // VENDEE, or both. The value is compared with equals, so a null parameter would throw
            // and the call would return false.
            if (dataPrivilege.equals("WAREHOUSE")) {
                if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_DELETE",
                                         receiveWarehId, message))
                    throw new Exception((String) message.value);
            } else if (dataPrivilege.equals("VENDEE")) {
                if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_DELETE",
                                         delivUnitId, message))
                    throw new Exception((String) message.value);
            } else if (dataPrivilege.equals("WAREHOUSE AND VENDEE")) {
                // Both checks must pass. Because || short-circuits, message holds the text of
                // whichever check failed first.
                if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_DELETE",
                                         receiveWarehId, message) ||
                    !userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_DELETE",
                                         delivUnitId, message))
                    throw new Exception((String) message.value);
            } else {
                // This is the fallback for any other parameter value: either id passing is enough.
                // The call is refused only when both checks fail, so message holds the second
                // check's text.
                if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_DELETE",
                                         receiveWarehId, message) &&
                    !userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_DELETE",
                                         delivUnitId, message))
                    throw new Exception((String) message.value);
            }

            // The note row is deleted only after the state guard and the privilege checks have
            // both passed.
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "MAV";
            rh.removeByKey(key);

            // The MTU is read again after the note is removed. The LEFT OUTER JOIN leaves MRQ_NUM
            // null when no requisition exists, and more than one MRQ row would yield several rows,
            // of which only the first is read.
            ns.prepare("SELECT A.MRQ_AUTO_GEN, A.MRQ_GEN, A.DELIV_UNIT_ID, B.MRQ_NUM " +
                       "FROM MTU A LEFT OUTER JOIN MRQ B ON (A.MTU_NUM = B.MTU_NUM) " +
                       "WHERE A.MTU_NUM = :MTU_NUM");
            ns.setString("MTU_NUM", mtuNum);
            ResultSet rs3 = ns.executeQuery();
            rs3.next();
            boolean mrqAutoGen = BoolStr.getBoolean(rs3.getString("MRQ_AUTO_GEN"));
            boolean mrqGen = BoolStr.getBoolean(rs3.getString("MRQ_GEN"));
            // This overwrites the DELIV_UNIT_ID read earlier with the value from this later query,
            // which is used as the key for the requisition removal below.
            delivUnitId = rs3.getBigDecimal("DELIV_UNIT_ID");
            String mrqNum = rs3.getString("MRQ_NUM");
            rs3.close();

            if (mrqAutoGen && mrqGen) {
                MaterialRequisitionHome mrqHome = (MaterialRequisitionHome)
                        WaiterFactory.getWaiter(MaterialRequisitionHome.class);
                if (!mrqHome.remove(new Object[] {delivUnitId, mrqNum}, message))
                    throw new Exception((String) message.value);
                mrqGen = false;
            }

            // The MTU and its detail lines are deleted only when no requisition still references
            // them. The detail lines go first so that no lines are left without a header.
            if (!mrqGen) {
                ns.prepare("DELETE FROM MTU_DTL WHERE MTU_NUM = :MTU_NUM");
                ns.setString("MTU_NUM", mtuNum);
                ns.executeUpdate();

                ns.prepare("DELETE FROM MTU WHERE MTU_NUM = :MTU_NUM");
                ns.setString("MTU_NUM", mtuNum);
                ns.executeUpdate();
            }

            // The audit record carries the session's OWNER_CODE and the note number, and is
            // recorded under the note's unit id.
            Object[] argument = new Object[] {
                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                mavNum
            };
            SysAuditHome sysAuditHome =
                    (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);
            sysAuditHome.audit(unitId, "MATERIAL_ARRIVAL_NOTE_DELETE", argument);
        } catch (Exception e) {
            // All failures, including the privilege checks and the cast of key, end up here.
            // Rolling back undoes the note deletion and any requisition removal already done in
            // this transaction.
            com.jalratro.econnect.util.ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    public boolean confirm(Object key, VariantHolder<Object> info, VariantHolder<String> message)
            throws RemoteException {
        try {
            final BigDecimal unitId =
                    (BigDecimal) ((Object[]) key)[0];
            final String mavNum =
                    (String) ((Object[]) key)[1];

            // lock the note; it can not be confirmed while suspended
            final NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare(
                    "UPDATE MAV SET SUSPENDED = SUSPENDED " +
                    "WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM AND " +
                    "SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("MAV_NUM", mavNum);
            ns.setString("SUSPENDED", "F");
            // Confirm accepts any matched row count other than 0, unlike remove, which demands
            // exactly one.
            if (ns.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("MAV"), mavNum));

            ns.prepare("SELECT MTU_NUM FROM MAV " +
                    "WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("MAV_NUM", mavNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            String mtuNum = rs.getString("MTU_NUM");

            ns.prepare("SELECT DELIV_UNIT_ID, RCV_WAREH_ID FROM MTU " +
                    "WHERE MTU_NUM = :MTU_NUM");
            ns.setString("MTU_NUM", mtuNum);
            ResultSet rs2 = ns.executeQuery();
            rs2.next();
            BigDecimal receiveWarehId = rs2.getBigDecimal("RCV_WAREH_ID");
            BigDecimal delivUnitId = rs2.getBigDecimal("DELIV_UNIT_ID");
            rs2.close();

            // data privilege check by warehouse and/or vendee
            SysUserPaHome userPaHome =
                    (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            SysParameterHome paramHome =
                   (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            String dataPrivilege = paramHome.getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
            if (dataPrivilege.equals("WAREHOUSE")) {
                if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_CONFIRM",
                                         receiveWarehId, message))
                   throw new Exception((String) message.value);
            } else if (dataPrivilege.equals("VENDEE")) {
               if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_CONFIRM",
                                        delivUnitId, message))
                  throw new Exception((String) message.value);
            } else if (dataPrivilege.equals("WAREHOUSE AND VENDEE")) {
               if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_CONFIRM",
                                        receiveWarehId, message) ||
                   !userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_CONFIRM",
                                        delivUnitId, message))
                  throw new Exception((String) message.value);
            } else {
               if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_CONFIRM",
                                        receiveWarehId, message) &&
                   !userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_CONFIRM",
                                        delivUnitId, message))
                  throw new Exception((String) message.value);
            }

            // global edition
            String productGlobalEdition =
                    paramHome.getValue("PRODUCT_GLOBAL_EDITION");
            PatternedCodeTable pct = new PatternedCodeTable(
                    paramHome.getValue("DOC_GLOBAL_EDITION_ENABLED"));
            boolean docGlobalEditionEnabled = BoolStr.getBoolean(
                    pct.get(new String[] {"MAV"}, null));
            // This check applies only when a global product edition is set and the MAV document
            // type is not enabled for it. In that case any detail line whose product has that
            // edition blocks the confirm.
            if (productGlobalEdition.length() > 0 && !docGlobalEditionEnabled) {
                ns.prepare("SELECT COUNT(*) AS CNT FROM MTU_DTL A INNER JOIN " +
                           "PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
                           "WHERE MTU_NUM = :MTU_NUM AND " +
                           "B.EDITION = :EDITION");
                ns.setString("MTU_NUM", mtuNum);
                ns.setString("EDITION", productGlobalEdition);
                ResultSet rs3 = ns.executeQuery();
                if (rs3.next() && (rs3.getInt("CNT") > 0))
                    throw new Exception(MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                            DataModel.getDefault().getCaption("MAV"), mavNum));
            }

            boolean clear = BoolStr.getBoolean(new PatternedCodeTable(
                    paramHome.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")).get(
                    new String[] {"MAV"}, null));
            boolean check = BoolStr.getBoolean(new PatternedCodeTable(
                    paramHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).get(
                    new String[] {"MAV"}, null));

            // The clear step runs before the empty check, so a document with only zero-quantity
            // lines counts as empty when both settings are on. For example, three lines with QTY 0
            // are deleted and the count becomes 0.
            if (clear) { //clear zero qty detail
                ns.prepare("DELETE FROM MTU_DTL WHERE MTU_NUM = :MTU_NUM AND QTY = 0");
                ns.setString("MTU_NUM", mtuNum);
                ns.executeUpdate();
            }

            if (check) { //check empty
                ns.prepare("SELECT COUNT(*) AS CNT FROM MTU_DTL WHERE MTU_NUM = :MTU_NUM");
                ns.setString("MTU_NUM", mtuNum);
                ResultSet countRs = ns.executeQuery();
                // An empty result or a count of 0 both refuse the confirm. The message is set here
                // before the throw, and the catch block then reformats it.
                if (!countRs.next() || (countRs.getInt("CNT") == 0)) {
                    message.value = MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                            DataModel.getDefault().getCaption("MAV"), mavNum);
                    throw new Exception((String) message.value);
                }
                countRs.close();
            }

            // progress
            ns.prepare("UPDATE MTU SET PROGRESS = :NEW_PROGRESS " +
                    "WHERE MTU_NUM = :MTU_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            ns.setString("MTU_NUM", mtuNum);
            ns.setString("PROGRESS", "PG");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "CN");
            // Confirming moves PROGRESS from PG to CN, and only on a non-cancelled MTU. A second
            // confirm finds PROGRESS already CN, matches 0 rows and fails, so a note cannot be
            // confirmed twice.
            if (ns.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("MAV"), mavNum));

            ns.prepare(
                    "SELECT DELIV_UNIT_ID, DELIV_UNIT_INVD, MRQ_AUTO_GEN, MRQ_GEN FROM MTU " +
                    "WHERE MTU_NUM = :MTU_NUM");
            ns.setString("MTU_NUM", mtuNum);
            ResultSet rs3 = ns.executeQuery();

            rs3.next();
            delivUnitId = rs3.getBigDecimal("DELIV_UNIT_ID");
            boolean delivUnitInvd =
                    BoolStr.getBoolean(rs3.getString("DELIV_UNIT_INVD"));
            boolean mrqAutoGen =
                    BoolStr.getBoolean(rs3.getString("MRQ_AUTO_GEN"));
            boolean mrqGen =
                    BoolStr.getBoolean(rs3.getString("MRQ_GEN"));
            rs3.close();
            // A candidate requisition is confirmed only when there is a delivering unit that is
            // marked DELIV_UNIT_INVD, auto-generation is on, and no requisition has been generated
            // yet.
            if ((delivUnitId != null) && delivUnitInvd &&
                !mrqGen && mrqAutoGen) {
                MaterialRequisitionHome materialRequisitionHome =
                        (MaterialRequisitionHome) WaiterFactory.getWaiter(MaterialRequisitionHome.class);
                if (!materialRequisitionHome.confirmCandidate(mtuNum, new VariantHolder(), message))
                    throw new Exception((String) message.value);
            }

            SysMessageHome sysMessageHome =
                    (SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class);
            // The broadcast is addressed to the note's unit with an unknown target id. Its last
            // argument is a key string such as "UNIT_ID=5;MAV_NUM=A1".
            sysMessageHome.broadcast("MATERIAL_ARRIVAL_NOTE_CONFIRMED",
                                     unitId,
                                     Global.UNKNOWN_ID,
                                     new Object[] {mavNum},
                                     "UNIT_ID=" + unitId + ";" +
                                     "MAV_NUM=" + mavNum);

            // When info is null the method just returns true. Otherwise it re-reads the note
            // through the service and returns that call's result, so a failed read also reports
            // failure.
            return (info == null) ? true :
                    ((MaterialArrivalNoteHome) WaiterFactory.getWaiter(MaterialArrivalNoteHome.class)).
                    get(key, info, message);
        } catch (Exception e) {
            com.jalratro.econnect.util.ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Redo reverses confirm: PROGRESS goes from CN back to PG under the same suspension lock and
     * privilege rules, using the REDO privilege.
     */
    public boolean redo(Object key, VariantHolder<Object> info, VariantHolder<String> message)
            throws RemoteException {
        try {
            final BigDecimal unitId =
                    (BigDecimal) ((Object[]) key)[0];
            final String mavNum =
                    (String) ((Object[]) key)[1];

            // lock the note; it can not be redone while suspended
            final NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare(
                    "UPDATE MAV SET SUSPENDED = SUSPENDED " +
                    "WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM AND " +
                    "SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("MAV_NUM", mavNum);
            ns.setString("SUSPENDED", "F");
            if (ns.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("MAV"), mavNum));

            ns.prepare("SELECT MTU_NUM FROM MAV " +
                    "WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("MAV_NUM", mavNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            String mtuNum = rs.getString("MTU_NUM");

            ns.prepare("SELECT DELIV_UNIT_ID, RCV_WAREH_ID FROM MTU " +
                    "WHERE MTU_NUM = :MTU_NUM");
            ns.setString("MTU_NUM", mtuNum);
            ResultSet rs2 = ns.executeQuery();
            rs2.next();
            BigDecimal receiveWarehId = rs2.getBigDecimal("RCV_WAREH_ID");
            BigDecimal delivUnitId = rs2.getBigDecimal("DELIV_UNIT_ID");
            rs2.close();

            // data privilege check by warehouse and/or vendee
            SysUserPaHome userPaHome =
                    (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            // Unlike confirm, redo does not apply the edition check, the zero-line check or the
            // empty-document check.
            String dataPrivilege = ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).
                                   getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
            if (dataPrivilege.equals("WAREHOUSE")) {
                if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_REDO",
                                         receiveWarehId, message))
                   throw new Exception((String) message.value);
            } else if (dataPrivilege.equals("VENDEE")) {
               if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_REDO",
                                        delivUnitId, message))
                  throw new Exception((String) message.value);
            } else if (dataPrivilege.equals("WAREHOUSE AND VENDEE")) {
               if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_REDO",
                                        receiveWarehId, message) ||
                   !userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_REDO",
                                        delivUnitId, message))
                  throw new Exception((String) message.value);
            } else {
               if (!userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_REDO",
                                        receiveWarehId, message) &&
                   !userPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_REDO",
                                        delivUnitId, message))
                  throw new Exception((String) message.value);
            }

            // progress
            ns.prepare("UPDATE MTU SET PROGRESS = :NEW_PROGRESS " +
                    "WHERE MTU_NUM = :MTU_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            ns.setString("MTU_NUM", mtuNum);
            ns.setString("PROGRESS", "CN");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "PG");
            // A redo on a note that is not confirmed, or whose MTU is cancelled, matches 0 rows
            // and fails.
            if (ns.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("MAV"), mavNum));

            return (info == null) ? true :
                    ((MaterialArrivalNoteHome) WaiterFactory.getWaiter(MaterialArrivalNoteHome.class)).
                    get(key, info, message);
        } catch (Exception e) {
            com.jalratro.econnect.util.ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }
}
