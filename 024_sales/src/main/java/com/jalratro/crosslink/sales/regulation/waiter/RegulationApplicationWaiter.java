package com.jalratro.crosslink.sales.regulation.waiter;

import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Server-side waiter for regulation applications.
 */
public class RegulationApplicationWaiter implements RegulationApplicationHome {
    /**
     * Messages are loaded from the Res bundle in this class's package.
     */
    private final static ResourceBundle resourceBundle =
        ResourceBundle.getBundle(
                RegulationApplicationWaiter.class.getPackage().getName() +
                ".Res");

    /**
     * Master query joining GBA with its RGA row plus unit, warehouse and personnel lookups;
     * owner-scoped numbers come from SYS_UNIT_OWNER and SYS_PRSNL_OWNER keyed by the owning unit,
     * so those columns are null when no owner row exists.
     */
    private final static String applicationQuery =
        "SELECT B.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, " +
        "A.GBA_NUM, A.DOC_DATE, A.GBA_TYPE, " +
        "A.TRAN_UNIT_ID, TC.UNIT_CODE AS TRAN_UNIT_CODE, TC.UNIT_NAME AS TRAN_UNIT_NAME, "+
        "A.TRAN_WAREH_ID, D.UNIT_NUM AS TRAN_WAREH_NUM, E.UNIT_NAME AS TRAN_WAREH_NAME," +
        "A.RGA_AUTO_GEN, A.RGA_GEN, " + 
        " A.SRC_UNIT_INVD, A.ROQ_BND, A.ROA_AUTO_GEN, A.ROA_GEN, A.ROA_AUTO_CHK, A.RGA_AUTO_CHK, " +
        "A.SRC_UNIT_ID, F1.UNIT_NUM AS SRC_UNIT_NUM, F.UNIT_CODE AS SRC_UNIT_CODE, F.UNIT_NAME AS SRC_UNIT_NAME, "+
        "A.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME, " +
        "A.DEST_UNIT_ID, II.UNIT_NUM AS DEST_UNIT_NUM, I.UNIT_CODE AS DEST_UNIT_CODE, I.UNIT_NAME AS DEST_UNIT_NAME, " +
        "A.RCV_WAREH_ID, J.UNIT_NUM AS RCV_WAREH_NUM, K.UNIT_NAME AS RCV_WAREH_NAME, " +
        "A.DEST_UNIT_INVD, A.RIQ_BND, A.RIA_AUTO_GEN, A.RIA_GEN, " +
        "A.RIA_AUTO_CHK, A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, " +
        "A.OPR_ID, A18.PRSNL_CODE AS OPR_CODE, A18.FULL_NAME AS OPR_NAME, " +
        "A.OP_TIME, A.EFFECTIVE, A.PROGRESS, B.SUSPENDED, A.CANCELLED, " +
        "A.REMARKS, B.RGA_NUM, B.RGA_TYPE, B.CHECKED, " +
        "B.CHKR_ID, T.PRSNL_NUM AS CHKR_NUM, S.FULL_NAME AS CHKR_NAME, " +
        "B.CHK_TIME " +
        "FROM ((((((((((((((((GBA A " +
        "INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM)) " +
        "INNER JOIN SYS_UNIT C ON (B.UNIT_ID = C.UNIT_ID)) " +
        "INNER JOIN SYS_UNIT TC ON (A.TRAN_UNIT_ID = TC.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.TRAN_WAREH_ID = D.UNIT_ID AND A.TRAN_UNIT_ID = D.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT E ON (A.TRAN_WAREH_ID = E.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT F ON (A.SRC_UNIT_ID = F.UNIT_ID)) "+
        "LEFT OUTER JOIN SYS_UNIT_OWNER F1 ON (A.SRC_UNIT_ID = F1.UNIT_ID AND A.TRAN_UNIT_ID = F1.OWNER_ID))"+
        "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.DELIV_WAREH_ID = G.UNIT_ID AND A.SRC_UNIT_ID = G.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT H ON (A.DELIV_WAREH_ID = H.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT I ON (A.DEST_UNIT_ID =I.UNIT_ID)) "+
        "LEFT OUTER JOIN SYS_UNIT_OWNER II ON (A.DEST_UNIT_ID = II.UNIT_ID AND A.TRAN_UNIT_ID = II.OWNER_ID))"+
        "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.RCV_WAREH_ID = J.UNIT_ID AND A.DEST_UNIT_ID = J.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT K ON (A.RCV_WAREH_ID = K.UNIT_ID))  " +
        "LEFT OUTER JOIN SYS_PRSNL S ON (B.CHKR_ID = S.PRSNL_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER T ON (B.CHKR_ID = T.PRSNL_ID AND B.UNIT_ID = T.OWNER_ID))" +
        "LEFT OUTER JOIN SYS_PRSNL A18 ON (A.OPR_ID = A18.PRSNL_ID)) ";

    /**
     * Product lines of the GBA behind an RGA; outer joins keep lines whose product or class row is
     * missing.
     */
    private final static String productDetailQuery =
        "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, " +
        "D.PROD_CLS_CODE, D.PROD_NAME, D.UID_ADOPTED, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, " +
        "D.SPEC_GRP_ID, C.SPEC_ID, " +
        "B.LINE_NUM, B.ROW_NUM, B.QTY, B.REMARKS " +
        "FROM (((RGA A " +
        "INNER JOIN GBA_DTL B ON(A.GBA_NUM = B.GBA_NUM)) " +
        "LEFT OUTER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "+
        "LEFT OUTER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))  ";

    /**
     * Box lines; when EGN_STR contains '@', the text after it is read as a unit id to fetch the
     * box unit's code and name, otherwise those columns are null.
     */
    private final static String boxDetailQuery =
        "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, C.QTY_DIGIT, " +
        "B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.EGN_STR, " +
        "B.LINE_NUM, B.SAT_ID, D.SAT_NUM, B.UNIT_QTY, " +
        "G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, " +
        "B.BOX, B.REMARKS " +
        "FROM ((((RGA A " +
        "INNER JOIN GBA_BXI B ON (A.GBA_NUM = B.GBA_NUM)) "+
        "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
        "LEFT OUTER JOIN SAT D ON (B.SAT_ID = D.SAT_ID))  "+
        "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ";

    

    @Override
    public boolean abolish(Object object,
                           VariantHolder<Object> variant,
                           VariantHolder<String> message) throws
        RemoteException {
        try {
            // The key array is expected as unit id then RGA number; a different shape raises a
            // cast or index exception, handled by the catch below.
            BigDecimal unitId = (BigDecimal)((Object[])object)[0];
            String rgaNum = (String)((Object[])object)[1];

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            // The no-op SET only locks the row and tests its state: zero rows updated means the
            // document does not exist for this unit or is already suspended, so abolishing stops
            // here before any other table is touched.
            statement.prepare("UPDATE RGA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RGA_NUM", rgaNum);
            statement.setString("SUSPENDED", "F");
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel.
                        getDefault().
                        getCaption("RGA"),
                        rgaNum));
            }

            // Assumes the RGA row joins to exactly one GBA row; next() is called without checking
            // its result, so a missing GBA row makes the column reads below fail and the whole
            // call falls into the rollback path.
            statement.prepare("SELECT A.GBA_NUM, B.SRC_UNIT_ID, B.DEST_UNIT_ID FROM (RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RGA_NUM", rgaNum);
            ResultSet resultSet=statement.executeQuery();
            resultSet.next();
            String gbaNum = resultSet.getString("GBA_NUM");
            BigDecimal srcUnitId = resultSet.getBigDecimal("SRC_UNIT_ID");
            BigDecimal destUnitId = resultSet.getBigDecimal("DEST_UNIT_ID");
            resultSet.close();

            SysUserPaHome sysUserPaHome = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
            SysParameterHome sysParaHome = (SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);
            // The parameter chooses whose data privilege is checked: the source unit, the
            // destination unit, both, or, for any other value, either one.
            String privilegeField = sysParaHome.getValue("REGULATION_DATA_PRIVILEGE_FIELD");
               // A null parameter value throws here, which is caught below and rolls the
               // transaction back like any other failure.
               if(privilegeField.equals("DELIVER")){
                   if (!(sysUserPaHome.validate(null,
                                                "REGULATION_APPLICATION_ABOLISH",
                                                srcUnitId,
                                                message))) {
                       throw new Exception(message.value);
                   }
               }else if(privilegeField.equals("RECEIVER")){
                   if (!sysUserPaHome.validate(null,
                                               "REGULATION_APPLICATION_ABOLISH",
                                               destUnitId,
                                               message)) {
                       throw new Exception(message.value);
                   }
               }else if(privilegeField.equals("DELIVER AND RECEIVER")){
                   // Both units must pass; short-circuit means a failure on the source unit leaves
                   // its message and skips the destination check.
                   if (!sysUserPaHome.validate(null,
                                               "REGULATION_APPLICATION_ABOLISH",
                                               srcUnitId,
                                               message) ||
                       !sysUserPaHome.validate(null,
                                               "REGULATION_APPLICATION_ABOLISH",
                                               destUnitId,
                                               message)) {
                       throw new Exception(message.value);
                   }
               }else{
                   // Default case fails only when neither unit passes; when the source check fails
                   // the destination check runs and overwrites the message, so the thrown text is
                   // the destination's.
                   if (!sysUserPaHome.validate(null,
                                               "REGULATION_APPLICATION_ABOLISH",
                                               srcUnitId,
                                               message) &&
                       !sysUserPaHome.validate(null,
                                               "REGULATION_APPLICATION_ABOLISH",
                                               destUnitId,
                                               message)) {
                       throw new Exception(message.value);
                   }
               }

            // Only documents still in progress "PG" or "CN" and not yet cancelled are changed; the
            // update count is not checked, so a GBA in any other state stays untouched while the
            // abolish still reports success.
            statement.prepare("UPDATE GBA SET CANCELLED = :NEW_CANCELLED, " +
                              "EFFECTIVE = :NEW_EFFECTIVE " +
                              "WHERE GBA_NUM = :GBA_NUM " +
                              "AND PROGRESS IN (:PROG_1, :PROG_2) " +
                              "AND CANCELLED = :CANCELLED ");
            statement.setString("NEW_CANCELLED", "T");
            statement.setString("NEW_EFFECTIVE", "F");
            statement.setString("GBA_NUM", gbaNum);
            statement.setString("PROG_1", "PG");
            statement.setString("PROG_2", "CN");
            statement.setString("CANCELLED", "F");
            statement.executeUpdate();

            statement.close();
            // Audit arguments are the session's owner code and the RGA number, in that order.
            Object[] objects=new Object[]{WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),rgaNum};
            ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null, "REGULATION_APPLICATION_ABOLISH",objects);

            // A null holder means the caller wants no refreshed record, so success is returned
            // directly; otherwise the record is reloaded through the waiter factory rather than
            // this instance.
            return (variant == null) ? true :
                ( (RegulationApplicationHome) WaiterFactory.
                 getWaiter(
                         RegulationApplicationHome.class)).get(object,
                variant, message);

        } catch (Exception e) {
            // Every failure, including privilege refusals and the "cannot be abolished" case, is
            // turned into the message text and marks the transaction for rollback so the lock
            // update and cancellation are undone.
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

   

}
