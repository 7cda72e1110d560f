package com.jalratro.crosslink.purchase.application.waiter;

import com.jalratro.crosslink.purchase.application.homeintf.PurchaseApplicationHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

/**
 * Server-side waiter for purchase application (PUA) documents; every query joins PUA to its PSX
 * source document by PSX_NUM.
 */
public class PurchaseApplicationWaiter implements PurchaseApplicationHome {
    // Looks up a purchase application document and loads its header, item and BXI detail record sets.
    public boolean get(Object arg, VariantHolder<Object> rsHolder, VariantHolder<String> msgHolder) throws RemoteException {
        try {
                // arg must be an Object[] whose first element is the unit id as a BigDecimal and
                // whose second is the PUA number as a String. Anything else fails the cast and is
                // reported as a RemoteException.
                BigDecimal unitId = (BigDecimal) ((Object[]) arg)[0];
                String entryId = (String) ((Object[]) arg)[1];

                // A caller that passes a holder with no value gets three new empty sets. Index 0
                // is the header, 1 the item lines and 2 the BXI lines, and this order is the
                // contract the loading code below relies on.
                if (rsHolder != null && rsHolder.value == null) {
                        rsHolder.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
                }

                RecordSet puaRS;
                RecordSet puaDtlRS;
                RecordSet puaBxiRS;
                if (rsHolder != null) {
                        puaRS = ((RecordSet[]) rsHolder.value)[0];
                        puaDtlRS = ((RecordSet[]) rsHolder.value)[1];
                        puaBxiRS = ((RecordSet[]) rsHolder.value)[2];
                } else {
                        // A null holder skips loading the item and BXI sets entirely.
                        puaRS = puaDtlRS = puaBxiRS = null;
                }

                boolean recordExist = false;

                SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);

                String psaMFRSrc = sysParameterHome.getValue("PSX_MANUFACTURER_SOURCE");

                // This maps the manufacturer-source parameter to the column used for MFR_ID in the
                // item and BXI queries, ignoring case. "vender" gives B.VENDER_ID, "ctrl_unit"
                // gives A.CTRL_UNIT_ID, and any other text, including an empty one, gives
                // A.MFR_ID. A null value throws here and is reported as a RemoteException.
                String psaMFRSrcSql = psaMFRSrc.equalsIgnoreCase("VENDER") ? "B.VENDER_ID" :
                    (psaMFRSrc.equalsIgnoreCase("CTRL_UNIT") ? "A.CTRL_UNIT_ID" : "A.MFR_ID");

                java.sql.Connection cn = TxUnit.getConnection();

                NamedStatement ps = new NamedStatement(cn);

                ps.prepare("SELECT A.UNIT_ID, " +
                           "       B.UNIT_CODE, " +
                           "       B.UNIT_NAME, " +
                           "       A.PUA_NUM, " +
                           "       A.PSX_NUM, " +
                           "       X.DOC_DATE, " +
                           "       X.PSX_TYPE, " +
                           "       X.VENDEE_ID, " +
                           "       A.PUA_TYPE, " +
                           "       X.VDE_INVD, " +
                           "       X.RCV_WAREH_ID, " +
                           "       RC.UNIT_NUM AS RCV_WAREH_NUM, " +
                           "       RD.UNIT_NAME AS RCV_WAREH_NAME, " +
                           "       A.DEPT_ID, " +
                           "       O.UNIT_NUM AS DEPT_NUM, " +
                           "       P.UNIT_NAME AS DEPT_NAME, " +
                           "       X.ST_UNIT_ID, " +
                           "       I2.UNIT_NUM AS ST_UNIT_NUM, " +
                           "       I.UNIT_NAME AS ST_UNIT_NAME, " +
                           "       X.ST_WAREH_ID, " +
                           "       J.UNIT_NUM AS ST_WAREH_NUM, " +
                           "       K.UNIT_NAME AS ST_WAREH_NAME, " +
                           "       X.PUA_AUTO_GEN, " +
                           "       X.PUA_GEN, " +
                           "       X.PUA_AUTO_CHK, " +
                           "       X.VDR_INVD, " +
                           "       X.VENDER_ID, " +
                           "       VR.UNIT_CODE AS VENDER_CODE, " +
                           "       VR.UNIT_NAME AS VENDER_NAME, " +
                           "       A1.UNIT_NUM AS VENDER_NUM, " +
                           "       X.DELIV_WAREH_ID, " +
                           "       DC.UNIT_NUM AS DELIV_WAREH_NUM, " +
                           "       DD.UNIT_NAME AS DELIV_WAREH_NAME, " +
                           "       X.END_UNIT_ID, " +
                           "       L2.UNIT_NUM AS END_UNIT_NUM, " +
                           "       L.UNIT_NAME AS END_UNIT_NAME, " +
                           "       X.END_WAREH_ID, " +
                           "       M.UNIT_NUM AS END_WAREH_NUM, " +
                           "       N.UNIT_NAME AS END_WAREH_NAME, " +
                           "       X.SLA_AUTO_GEN, " +
                           "       X.SLA_GEN, " +
                           "       X.SLA_AUTO_CHK, " +
                           "       X.RQD_CTRL, " +
                           "       X.PROD_CAT_ID, " +
                           "       CA.PROD_CAT_NAME, " +
                           "       X.ORD_TYPE, " +
                           "       X.REQD_DATE, " +
                           "       X.BXI_ENABLED, " +
                           "       X.TTL_QTY, " +
                           "       X.TTL_BOX, " +
                           "       X.TTL_VAL, " +
                           "       X.TTL_MKV, " +
                           "       X.OPR_ID, " +
                           "       F.PRSNL_CODE AS OPR_CODE, " +
                           "       F.FULL_NAME AS OPR_NAME, " +
                           "       X.OP_TIME, " +
                           "       A.CHKR_ID, " +
                           "       G.PRSNL_NUM AS CHKR_NUM, " +
                           "       H.FULL_NAME AS CHKR_NAME, " +
                           "       A.CHK_TIME, " +
                           "       X.EFFECTIVE, " +
                           "       X.PROGRESS, " +
                           "       A.SUSPENDED, " +
                           "       X.CANCELLED, " +
                           "       X.REMARKS " +
                           "FROM   ((((((((((((((((((((((((PUA A INNER JOIN PSX X ON (A.PSX_NUM = X.PSX_NUM)) INNER JOIN " +
                           "       SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))  " +
                           "       LEFT OUTER JOIN WAREH R ON (X.RCV_WAREH_ID = R.WAREH_ID)) " +
                           "       LEFT OUTER JOIN SYS_UNIT_OWNER RC ON (R.OWNER_ID = RC.OWNER_ID AND R.WAREH_ID = RC.UNIT_ID)) " +
                           "       LEFT OUTER JOIN SYS_UNIT RD ON (X.RCV_WAREH_ID = RD.UNIT_ID)) " +
                           "       LEFT OUTER JOIN SYS_UNIT VR ON (X.VENDER_ID = VR.UNIT_ID)) " +
                           "       LEFT OUTER JOIN SYS_UNIT_OWNER A1 ON (X.VENDEE_ID = A1.OWNER_ID AND X.VENDER_ID = A1.UNIT_ID)) " +
                           "       LEFT OUTER JOIN WAREH D ON (X.DELIV_WAREH_ID = D.WAREH_ID)) " +
                           "       LEFT OUTER JOIN SYS_UNIT_OWNER DC ON (D.OWNER_ID = DC.OWNER_ID AND D.WAREH_ID = DC.UNIT_ID)) " +
                           "       LEFT OUTER JOIN SYS_UNIT DD ON (X.DELIV_WAREH_ID = DD.UNIT_ID)) " +
                           "       LEFT OUTER JOIN SYS_PRSNL F ON (X.OPR_ID = F.PRSNL_ID))  " +
                           "       LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CHKR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
                           "       LEFT OUTER JOIN SYS_PRSNL H ON (A.CHKR_ID = H.PRSNL_ID))  " +
                           "       LEFT OUTER JOIN SYS_UNIT_OWNER I2 ON (X.VENDER_ID=I2.OWNER_ID AND X.ST_UNIT_ID = I2.UNIT_ID))  " +
                           "       LEFT OUTER JOIN SYS_UNIT I ON (X.ST_UNIT_ID = I.UNIT_ID))  " +
                           "       LEFT OUTER JOIN SYS_UNIT_OWNER J ON (X.ST_UNIT_ID = J.OWNER_ID AND X.ST_WAREH_ID = J.UNIT_ID)) " +
                           "       LEFT OUTER JOIN SYS_UNIT K ON (X.ST_WAREH_ID = K.UNIT_ID))    " +
                           "       LEFT OUTER JOIN SYS_UNIT_OWNER L2 ON (X.VENDEE_ID=L2.OWNER_ID AND X.END_UNIT_ID = L2.UNIT_ID))  " +
                           "       LEFT OUTER JOIN SYS_UNIT L ON (X.END_UNIT_ID = L.UNIT_ID)) " +
                           "       LEFT OUTER JOIN SYS_UNIT_OWNER M ON (X.END_UNIT_ID = M.OWNER_ID AND X.END_WAREH_ID = M.UNIT_ID)) " +
                           "       LEFT OUTER JOIN SYS_UNIT N ON (X.END_WAREH_ID = N.UNIT_ID))  " +
                           "       LEFT OUTER JOIN PROD_CAT CA ON (X.PROD_CAT_ID = CA.PROD_CAT_ID))" +
                           "       LEFT OUTER JOIN SYS_UNIT_OWNER O ON (A.DEPT_ID = O.UNIT_ID AND A.UNIT_ID = O.OWNER_ID))   " +
                           "       LEFT OUTER JOIN SYS_UNIT P ON (A.DEPT_ID = P.UNIT_ID))  " +
                           " WHERE A.UNIT_ID = :UNIT_ID AND A.PUA_NUM = :PUA_NUM");

                // Both the header and the detail queries filter on the same unit id and PUA
                // number.
                ps.setBigDecimal("UNIT_ID", unitId);

                ps.setString("PUA_NUM", entryId);

                ResultSet rs = ps.executeQuery();

                if (puaRS != null) {
                        RecordSetHelper.loadFromResultSet(rs, puaRS);

                        // Existence is decided only from the header row. The item and BXI sets may
                        // be loaded empty without changing the result.
                        recordExist = puaRS.recordCount() > 0;
                } else {
                        // With no holder, only the first row is probed, so this call serves as an
                        // existence check.
                        recordExist = rs.next();

                        rs.close();
                }

                if (puaDtlRS != null) {
                        // The item columns are first built as an inner select over PUA, PSX_DTL,
                        // PRODUCT and PROD_CLS, extended with the "SLA" formula on alias D. The
                        // result is later placed at @REPLACE@ inside the outer "PUA" formula.
                        String puaDtlFormula = DocProductClassSQLExtender.getFormula("SLA");

                        puaDtlFormula = DocProductClassSQLExtender.extend(puaDtlFormula,
                                                                        "SELECT A.UNIT_ID, " +
                                                                        "		A.PUA_NUM, " +
                                                                        "		B.PROD_ID, " +
                                                                        "		B.LINE_NUM, " +
                                                                        "		B.ROW_NUM, " +
                                                                        "		B.REQD_DATE, " +
                                                                        "		B.UNIT_PRICE, " +
                                                                        "		B.DISC_RATE, " +
                                                                        "		B.FNL_PRICE, " +
                                                                        "		B.MK_UNIT_PRICE, " +
                                                                        "		B.QTY, " +
                                                                        "		B.VAL, " +
                                                                        "		B.MKV, " +
                                                                        "		B.REMARKS, " +
                                                                        "		C.PROD_CODE, " +
                                                                        "		C.COLOR_ID, " +
                                                                        "		C.EDITION, " +
                                                                        "		C.SPEC_ID, " +
                                                                        "		D.PROD_CLS_ID, " +
                                                                        "		D.PROD_CLS_CODE, " +
                                                                        "		D.PROD_NAME, " +
                                                                        "		D.QTY_DIGIT, " +
                                                                        "		D.SPEC_GRP_ID, " +
                                                                        "		D.MFR_ID, " +
                                                                        "		D.CTRL_UNIT_ID " +
                                                                        "FROM (((PUA A INNER JOIN PSX_DTL B ON (A.PSX_NUM = B.PSX_NUM)) " +
                                                                        "		INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
                                                                        "		INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) ", "D");

                        // TASK_QTY and TASK_VAL are what remains after non-cancelled PSC
                        // allocations against this PUA line, with a missing allocation counted as
                        // zero. For example, QTY 10 and ALCD_QTY 4 give TASK_QTY 6, and QTY 10
                        // with no PSC rows gives 10.
                        String puaDtlSql = DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("PUA"),
                                                                        "SELECT A.PROD_ID, " +
                                                                        "		A.PROD_CODE, " +
                                                                        "		A.PROD_CLS_ID, " +
                                                                        "		A.PROD_CLS_CODE, " +
                                                                        "		A.PROD_NAME, " +
                                                                        "		A.QTY_DIGIT, " +
                                                                        "		A.SPEC_GRP_ID, " +
                                                                        "		A.COLOR_ID, " +
                                                                        "		A.EDITION, " +
                                                                        "		A.SPEC_ID, " +
                                                                        "		A.LINE_NUM, " +
                                                                        "		A.ROW_NUM, " +
                                                                        "		A.REQD_DATE, " +
                                                                        "		A.UNIT_PRICE, " +
                                                                        "		A.DISC_RATE, " +
                                                                        "		A.FNL_PRICE, " +
                                                                        "		A.MK_UNIT_PRICE, " +
                                                                        "		A.QTY, " +
                                                                        "		A.VAL, " +
                                                                        "		(A.QTY - $IIF$(D.ALCD_QTY IS NULL, 0, D.ALCD_QTY)) AS TASK_QTY, " +
                                                                        "		(A.VAL - $IIF$(D.ALCD_VAL IS NULL, 0, D.ALCD_VAL)) AS TASK_VAL, " +
                                                                        "		D.ALCD_QTY, " +
                                                                        "		D.ALCD_VAL, " +
                                                                        "		A.MKV, " +
                                                                        "		A.REMARKS, " +
                                                                        "		@MFR_ID@ AS MFR_ID, " +
                                                                        "		C.UNIT_CODE AS MFR_CODE, " +
                                                                        "		C.UNIT_NAME AS MFR_NAME " +
                                                                        "FROM $@ACCESS@((($(@REPLACE@) A LEFT OUTER JOIN UNIT_PROD_CLS B ON " +
                                                                        "		(A.UNIT_ID = B.UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$ LEFT OUTER JOIN SYS_UNIT C ON " +
                                                                        "		(@MFR_ID@ = C.UNIT_ID)$@ACCESS@)$ LEFT OUTER JOIN " +
                                                                        "		(SELECT A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_ID, SUM(B.QTY) AS ALCD_QTY, SUM(B.VAL) AS ALCD_VAL FROM " +
                                                                        "				PSC A INNER JOIN PSC_DTL B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.SRC_DOC_TYPE = 'PUA' AND A.CANCELLED = 'F' " +
                                                                        "				GROUP BY A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_ID) D ON " +
                                                                        "		(D.SRC_DOC_UNIT_ID = A.UNIT_ID AND D.SRC_DOC_NUM = A.PUA_NUM AND D.PROD_ID = A.PROD_ID)$@ACCESS@)$",
                                                                        "A");

                        // @MFR_ID@ is replaced before @REPLACE@ is filled in, so any @MFR_ID@ text
                        // carried in by the inserted inner formula stays as it is. Keep this order
                        // unless the formula is meant to be scanned too.
                        puaDtlSql = puaDtlSql.replace("@MFR_ID@", psaMFRSrcSql);

                        puaDtlSql = puaDtlSql.replace("@REPLACE@", puaDtlFormula);

                        // The WHERE clause is added after extend, so A here is the outer derived
                        // row that already carries UNIT_ID and PUA_NUM from the inner select.
                        // These are not the PUA columns directly.
                        puaDtlSql = puaDtlSql + " WHERE A.UNIT_ID = :UNIT_ID " +
                                        " AND A.PUA_NUM = :PUA_NUM";

                        // The one NamedStatement is re-prepared for each query, so the parameters
                        // have to be bound again after every prepare.
                        ps.prepare(puaDtlSql);

                        ps.setBigDecimal("UNIT_ID", unitId);

                        ps.setString("PUA_NUM", entryId);

                        rs = ps.executeQuery();

                        RecordSetHelper.loadFromResultSet(rs, puaDtlRS);
                }

                if (puaBxiRS != null) {
                        // This BXI inner select is built the same way as the item one, here
                        // extending on alias C for PROD_CLS.
                        String puaBxiFormula = DocProductClassSQLExtender.getFormula("SLA");

                        puaBxiFormula = DocProductClassSQLExtender.extend(puaBxiFormula,
                                                                         "SELECT A.UNIT_ID, A.PUA_NUM, A.PSX_NUM, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, " +
                                                                         "	C.MFR_ID, C.CTRL_UNIT_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, B.UNIT_QTY, " +
                                                                         "	B.REQD_DATE, B.BOX, B.REMARKS " +
                                                                         "FROM ((PUA A INNER JOIN PSX_BXI B ON (A.PSX_NUM = B.PSX_NUM)) " +
                                                                         "		INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ", "C");

                    // G sums boxes already allocated by non-cancelled PSC documents sourced from
                    // PUA. It is matched on class, color, EGN_STR and edition by plain equality,
                    // so a row with a null in any of these never matches. For that row ALCD_BOX
                    // stays null and TASK_BOX equals BOX. For example, BOX 12 with 5 allocated
                    // gives TASK_BOX 7.
                    String puaBxiSql = DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("PUA"),
			                                                             "SELECT A.UNIT_ID, A.PUA_NUM, A.PSX_NUM, A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.SPEC_GRP_ID, " +
			                                                             "	A.QTY_DIGIT, A.COLOR_ID, A.EDITION, A.EGN_STR, A.LINE_NUM, A.SAT_ID, A.UNIT_QTY, C.SAT_NUM, " +
			                                                             "	A.REQD_DATE, F.UNIT_PRICE, F.DISC_RATE, F.FNL_PRICE, F.MK_UNIT_PRICE, A.BOX, (A.BOX- " +
			                                                             "	$IIF$(G.ALCD_BOX IS NULL, 0, G.ALCD_BOX)) AS TASK_BOX, G.ALCD_BOX, A.REMARKS, @MFR_ID@ AS MFR_ID, " +
			                                                             "	D.UNIT_CODE AS MFR_CODE, D.UNIT_NAME AS MFR_NAME, E.UNIT_CODE AS BXI_UNIT_CODE, " +
			                                                             "	E.UNIT_NAME AS BXI_UNIT_NAME " +
			                                                             "FROM $@ACCESS@(((((($(@REPLACE@) A LEFT OUTER JOIN UNIT_PROD_CLS B ON " +
			                                                             "	(A.UNIT_ID = B.UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$ LEFT OUTER JOIN SAT C ON " +
			                                                             "	(A.SAT_ID = C.SAT_ID)$@ACCESS@)$ LEFT OUTER JOIN SYS_UNIT D ON " +
			                                                             "	(@MFR_ID@ = D.UNIT_ID)$@ACCESS@)$ LEFT OUTER JOIN SYS_UNIT E ON " +
			                                                             "	(E.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))$@ACCESS@)$ LEFT OUTER JOIN " +
			                                                             "	(SELECT A.PSX_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, " +
			                                                             "			MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE " +
			                                                             "	FROM PSX_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) GROUP BY A.PSX_NUM, B.PROD_CLS_ID " +
			                                                             "	) F ON (A.PSX_NUM = F.PSX_NUM AND A.PROD_CLS_ID = F.PROD_CLS_ID)$@ACCESS@)$ LEFT OUTER JOIN " +
		                                                                 "	(SELECT A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EGN_STR, B.EDITION, " +
		                                                                 "			SUM(B.BOX) AS ALCD_BOX " +
		                                                                 "	FROM PSC A INNER JOIN PSC_BXI B ON (A.PSC_NUM = B.PSC_NUM) " +
		                                                                 "	WHERE A.SRC_DOC_TYPE = 'PUA' AND A.CANCELLED = 'F' " +
		                                                                 "	GROUP BY A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EGN_STR, B.EDITION) G ON " +
		                                                                 "	(G.SRC_DOC_UNIT_ID = A.UNIT_ID AND G.SRC_DOC_NUM = A.PUA_NUM AND G.PROD_CLS_ID = A.PROD_CLS_ID " +
		                                                                 "		AND G.COLOR_ID = A.COLOR_ID AND G.EGN_STR = A.EGN_STR AND G.EDITION = A.EDITION)$@ACCESS@)$",
		                                                                 "A");

                    // The same substitution order applies as for the item query. @MFR_ID@ also
                    // appears in the join to D, so both occurrences take the configured column.
                    puaBxiSql = puaBxiSql.replace("@MFR_ID@", psaMFRSrcSql);

                    puaBxiSql = puaBxiSql.replace("@REPLACE@", puaBxiFormula);

                    puaBxiSql = puaBxiSql + " WHERE A.UNIT_ID = :UNIT_ID " +
                                    " AND A.PUA_NUM = :PUA_NUM ";

                    ps.prepare(puaBxiSql);

                    ps.setBigDecimal("UNIT_ID", unitId);

                    ps.setString("PUA_NUM", entryId);

                    // rs is reassigned to this query's result, and the earlier item result is not
                    // referred to again.
                    rs = ps.executeQuery();

                    RecordSetHelper.loadFromResultSet(rs, puaBxiRS);
                }

                // The message is set only when the header is not found; on success msgHolder is
                // left as it was. The text names the PUA caption and the requested number.
                if (!recordExist)
                        msgHolder.value = MessageFormat.format(DataModel.getDefault().
                                       getSentence("MSG_DOC_DOES_NOT_EXIST"),
                                       DataModel.getDefault().getCaption("PUA"), entryId);

                // The statement is closed only after all three queries have run.
                ps.close();

                return recordExist;
        } catch (Exception e) {
                // Any failure in the casts, the parameter lookup, the SQL building or the queries
                // reaches the caller as a RemoteException with formatted text.
                throw new RemoteException(ExceptionFormat.format(e));
        }
    }
}
