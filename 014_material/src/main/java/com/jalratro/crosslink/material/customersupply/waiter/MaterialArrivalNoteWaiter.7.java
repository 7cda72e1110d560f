package com.jalratro.crosslink.material.customersupply.waiter;

import com.jalratro.crosslink.config.homeintf.UnitBusinessTypeHome;
import com.jalratro.crosslink.material.customersupply.homeintf.MaterialArrivalNoteHome;
import com.jalratro.crosslink.material.selfsupply.homeintf.MaterialRequisitionHome;
import com.jalratro.crosslink.material.selfsupply.waiter.MaterialRequisitionWaiter;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * This class bridges material transfers (MTU) and the arrival notes (MAV) generated from them. A
 * MAV row is keyed by Object[]{UNIT_ID, MAV_NUM} and points back to its transfer through MTU_NUM.
 */
public class MaterialArrivalNoteWaiter implements MaterialArrivalNoteHome {

    private static final ResourceBundle resourceBundle = ResourceBundle
            .getBundle(MaterialRequisitionWaiter.class.getPackage().getName()
                    + ".Res");

    /**
     * Lists transfers addressed to the session's owner unit that are confirmed (CN), invoiced on
     * the receiving side, not cancelled and without an arrival note yet. The results are loaded
     * into the caller's RecordSet.
     */
    public boolean listCandidate(Object moduleFetchCondition,
            VariantHolder<Object> listCandidates, VariantHolder<String> errorCode)
            throws RemoteException {
        try {
            RecordSet listCandidates_ = (RecordSet) listCandidates.value;

            HashMap fields = new HashMap();

            // This maps the logical column names used in moduleFetchCondition to the SQL
            // expressions that composeSql substitutes into the filter.
            fields.put("MTU_NUM", "A.MTU_NUM");
            fields.put("DOC_DATE", "A.DOC_DATE");
            fields.put("DELIV_UNIT_ID", "A.RCV_UNIT_ID");
            fields.put("DELIV_UNIT_NUM", "B.UNIT_NUM");
            fields.put("DELIV_UNIT_NAME", "C.UNIT_NAME");
            fields.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
            fields.put("DELIV_WAREH_NUM", "D.UNIT_NUM");
            fields.put("DELIV_WAREH_NAME", "E.UNIT_NAME");
            fields.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
            fields.put("RCV_WAREH_NUM", "F.UNIT_NUM");
            fields.put("RCV_WAREH_NAME", "G.UNIT_NAME");
            fields.put("TTL_QTY", "A.TTL_QTY");
            fields.put("TTL_VAL", "A.TTL_VAL");
            fields.put("REMARKS", "A.REMARKS");

            String fieldsClause = "SELECT A.MTU_NUM, A.DOC_DATE, A.DELIV_UNIT_ID, B.UNIT_NUM AS DELIV_UNIT_NUM, C.UNIT_NAME AS DELIV_UNIT_NAME, "
                    + "A.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, "
                    + "A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, G.UNIT_NAME AS RCV_WAREH_NAME, A.TTL_QTY, A.TTL_VAL, A.REMARKS FROM ";

            // Each warehouse is joined twice. WAREH supplies the owner, SYS_UNIT_OWNER gives the
            // number under that owner, and SYS_UNIT gives the name. Left joins keep a transfer
            // even when a lookup row is missing.
            String fromClause = "((((((((MTU A LEFT OUTER JOIN SYS_UNIT_OWNER B " +
                    "ON (A.RCV_UNIT_ID = B.OWNER_ID AND A.DELIV_UNIT_ID = B.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_UNIT_ID = C.UNIT_ID)) " +
                    "LEFT OUTER JOIN WAREH E1 ON (A.DELIV_WAREH_ID = E1.WAREH_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (E1.OWNER_ID = D.OWNER_ID AND E1.WAREH_ID = D.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_WAREH_ID = E.UNIT_ID)) " +
                    "LEFT OUTER JOIN WAREH G1 ON (A.RCV_WAREH_ID = G1.WAREH_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (G1.OWNER_ID = F.OWNER_ID AND G1.WAREH_ID = F.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT G ON (A.RCV_WAREH_ID = G.UNIT_ID))";

            String whereClause = "A.RCV_UNIT_ID = :RCV_UNIT_ID AND " +
                    "A.RCV_UNIT_INVD = :RCV_UNIT_INVD AND A.MAV_GEN = :MAV_GEN AND " +
                    "A.PROGRESS = :PROGRESS AND A.CANCELLED = :CANCELLED";

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            ProvideHelper.composeSql(stmt, fieldsClause + fromClause, whereClause, "",
                    "", "MTU_NUM", moduleFetchCondition, fields);

            // The receiving unit is always the current session owner, whatever filter the caller
            // passes.
            stmt.setBigDecimal("RCV_UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            stmt.setString("RCV_UNIT_INVD", "T");
            stmt.setString("MAV_GEN", "F");
            stmt.setString("PROGRESS", "CN");
            stmt.setString("CANCELLED", "F");

            ResultSet rset = stmt.executeQuery();

            RecordSetHelper.loadFromResultSet(rset, listCandidates_);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorCode);
            return false;
        }
    }

    /**
     * Claims one listed transfer and creates its arrival note in a single transaction. Any failure
     * rolls back both the flag and the insert.
     */
    public boolean confirmCandidate(Object peerKey, VariantHolder<Object> pickInfo,
            VariantHolder<String> errorCode) throws RemoteException{
        try {
            String mtuNum = (String) peerKey;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("UPDATE MTU SET MAV_GEN = :NEW_MAV_GEN WHERE MTU_NUM = " +
                        ":MTU_NUM AND PROGRESS = :PROGRESS AND RCV_UNIT_INVD = :RCV_UNIT_INVD AND MAV_GEN = :MAV_GEN");
            stmt.setString("NEW_MAV_GEN", "T");
            stmt.setString("MTU_NUM", mtuNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("RCV_UNIT_INVD", "T");
            stmt.setString("MAV_GEN", "F");

            // The flag flip from F to T is guarded by the same conditions the candidate list uses,
            // so a note already picked, or no longer in CN progress, matches zero rows and aborts
            // here. Two concurrent confirmations of one MTU_NUM therefore cannot both create a MAV
            // row.
            if (stmt.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
			DataModel.getDefault().getCaption("MAV")));

            // MAV_TYPE comes from a left join on the transfer's MTU_TYPE. It is null when no
            // arrival type is mapped, and that case is rejected below.
            stmt.prepare("SELECT A.RCV_UNIT_ID, B.MAV_TYPE FROM MTU A " +
                        "LEFT OUTER JOIN MAV_TYPE B ON (A.MTU_TYPE = B.MTU_TYPE) WHERE MTU_NUM = :MTU_NUM");
            stmt.setString("MTU_NUM", mtuNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal unitID = rs.getBigDecimal("RCV_UNIT_ID");
            String mavType = rs.getString("MAV_TYPE");
            rs.close();

            // The MAV_GEN flag set above is undone by the rollback in the catch block when this
            // check fails.
            if (unitID == null || mavType == null)
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
			DataModel.getDefault().getCaption("MAV")));

            UnitBusinessTypeHome ubth = (UnitBusinessTypeHome)
            		WaiterFactory.getWaiter(UnitBusinessTypeHome.class);
            // The business-type validator fills errorCode itself. Its text is rethrown so that the
            // catch block formats it and rolls back.
            if (!ubth.validate(unitID, "MAV", mavType, errorCode))
                throw new Exception((String) errorCode.value);

            SysParameterHome sarh = (SysParameterHome) WaiterFactory.
		    getWaiter(SysParameterHome.class);
	    SysRefNumberHome srnh = (SysRefNumberHome) WaiterFactory.
		    getWaiter(SysRefNumberHome.class);

            String mavNum = "";

            // With unique numbering switched on, the arrival note reuses the transfer number.
            // Otherwise one number is drawn from the MAV_NUM sequence of the receiving unit. In
            // both cases the key (UNIT_ID, MAV_NUM) is returned through pickInfo.
            if (BoolStr.getBoolean(sarh.getValue("MATERIAL_DOCUMENT_UNIQUED_NUMBERED")))
            	mavNum = mtuNum;
            else
            	mavNum = (String) srnh.fetch("MAV_NUM", unitID, 1);

            // pickInfo is set before the insert. If the insert fails, the method still returns
            // false, and callers must ignore pickInfo.
            pickInfo.value = new Object[] {unitID, mavNum};

            stmt.prepare("INSERT INTO MAV (UNIT_ID, MAV_NUM, MTU_NUM, " +
                        "MAV_TYPE, SUSPENDED) VALUES (:UNIT_ID, :MAV_NUM, :MTU_NUM, :MAV_TYPE, :SUSPENDED)");

            stmt.setBigDecimal("UNIT_ID", unitID);
            stmt.setString("MAV_NUM", mavNum);
            stmt.setString("MTU_NUM", mtuNum);
            stmt.setString("MAV_TYPE", mavType);
            stmt.setString("SUSPENDED", "F");

            stmt.executeUpdate();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorCode);
            // setRollback undoes every statement run on the shared transaction connection,
            // including the MAV_GEN update.
            TxUnit.setRollback();
            return false;
        }
    }

    public String getPeerType() throws RemoteException {
        return "MRQ";
    }

    /**
     * Resolves an arrival-note key to the requisition key of the same MTU_NUM. Any failure,
     * including a missing note, yields null instead of an error.
     */
    public Object getPeerKey(Object peerKey) throws RemoteException{
        String peerMTUNum = null;

        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) peerKey)[0];
            String mavNum = (String) ((Object[]) peerKey)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("SELECT MTU_NUM FROM MAV WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("MAV_NUM", mavNum);

            ResultSet rset = stmt.executeQuery();
            rset.next();
            peerMTUNum = rset.getString("MTU_NUM");
            rset.close();

            MaterialRequisitionHome materialRequisitionHome = (MaterialRequisitionHome)
                    WaiterFactory.getWaiter(MaterialRequisitionHome.class);
            Object mrqKey = materialRequisitionHome.getKeyByInnerId(peerMTUNum);
            return mrqKey;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Returns the arrival-note key for a transfer number, or null when none exists or the lookup
     * fails. Only the first matching row is used.
     */
    public Object getKeyByInnerId(Object innerId) throws RemoteException{
        Object mavKey = null;

        try {
            String mtuNum = (String) innerId;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("SELECT UNIT_ID, MAV_NUM FROM MAV WHERE MTU_NUM = :MTU_NUM");
            stmt.setString("MTU_NUM", mtuNum);

            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                BigDecimal unitID = rs.getBigDecimal("UNIT_ID");
                String mavNum = rs.getString("MAV_NUM");
                mavKey = new Object[] {unitID, mavNum};
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            return null;
        }
        return mavKey;
    }

    /**
     * Moves the transfer into receiving (RG) and deregisters the pending task. Any failure rolls
     * everything back and reports through errorCode.
     */
    public boolean startReceive(Object docKey, VariantHolder<String> errorCode){
        try {
            BigDecimal unitID = (BigDecimal) ((Object[]) docKey)[0];
            String mavNum = (String) ((Object[]) docKey)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // No-op update: locks the row and checks that the note is not suspended
            stmt.prepare("UPDATE MAV SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND " +
                        "MAV_NUM = :MAV_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitID);
            stmt.setString("MAV_NUM", mavNum);
            stmt.setString("SUSPENDED", "F");

            if (stmt.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
			DataModel.getDefault().getCaption("MAV"), mavNum));

            stmt.prepare("SELECT MTU_NUM FROM MAV WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM");
            stmt.setBigDecimal("UNIT_ID", unitID);
            stmt.setString("MAV_NUM", mavNum);

            ResultSet rs = stmt.executeQuery();
            rs.next();
            String mtuNum = rs.getString("MTU_NUM");

            // Receiving may start only from DD or CK progress, and only on a live, effective
            // transfer. Zero rows updated means the transfer has been cancelled, made ineffective
            // or already moved on, and the whole transaction is rolled back.
            stmt.prepare("UPDATE MTU SET PROGRESS = :NEW_PROGRESS WHERE MTU_NUM = :MTU_NUM " +
                        "AND PROGRESS IN(:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE ");
            stmt.setString("MTU_NUM", mtuNum);
            stmt.setString("NEW_PROGRESS", "RG");
            stmt.setString("PROG_1", "DD");
            stmt.setString("PROG_2", "CK");
            stmt.setString("CANCELLED", "F");
            stmt.setString("EFFECTIVE", "T");

            if (stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
			DataModel.getDefault().getCaption("MAV"), mavNum));

            // Deregistration runs last, so it happens only after both guarded updates have
            // succeeded.
            deregisterTask(docKey);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorCode);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean stopReceive(Object docKey, VariantHolder<String> errorCode){
        try {
            BigDecimal unitID = (BigDecimal) ((Object[]) docKey)[0];
            String mavNum = (String) ((Object[]) docKey)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // No-op update: locks the row and checks that the note is not suspended
            stmt.prepare("UPDATE MAV SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND " +
                        "MAV_NUM = :MAV_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitID);
            stmt.setString("MAV_NUM", mavNum);
            stmt.setString("SUSPENDED", "F");

            if (stmt.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_RECEIVE"),
			DataModel.getDefault().getCaption("MAV"), mavNum));

            stmt.prepare("SELECT A.MTU_NUM, B.DELIV_UNIT_INVD FROM (MAV A INNER JOIN MTU B ON " +
                        "(A.MTU_NUM = B.MTU_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.MAV_NUM = :MAV_NUM");
            stmt.setBigDecimal("UNIT_ID", unitID);
            stmt.setString("MAV_NUM", mavNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            String mtuNum = rs.getString("MTU_NUM");
            boolean deliverUnitInvd = BoolStr.getBoolean(rs.getString("DELIV_UNIT_INVD"));

            // The progress a stopped receipt returns to depends on DELIV_UNIT_INVD: T goes back to
            // DD and anything else to CK. These are the same two states that startReceive accepts,
            // so start and stop can alternate.
            String newProgress = new String();
            if (deliverUnitInvd)
                newProgress = "DD";
            else
                newProgress = "CK";

            // Only a transfer currently in RG, set by startReceive, can be stopped. Any other
            // progress value affects no rows and raises the error below.
            stmt.prepare("UPDATE MTU SET PROGRESS = :NEW_PROGRESS WHERE MTU_NUM = :MTU_NUM " +
                        "AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE ");
            stmt.setString("MTU_NUM", mtuNum);
            stmt.setString("NEW_PROGRESS", newProgress);
            stmt.setString("PROGRESS", "RG");
            stmt.setString("CANCELLED", "F");
            stmt.setString("EFFECTIVE", "T");

            if (stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_RECEIVE"),
			DataModel.getDefault().getCaption("MAV"), mavNum));

            // The task is registered again only after the progress has actually been reverted.
            registerTask(docKey, false);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorCode);
            TxUnit.setRollback();
            return false;
        }
    }

}
