package com.jalratro.crosslink.logistics.admeasure.waiter;

import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureSchemeHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import java.sql.ResultSet;

public class AdmeasureSchemeWaiter implements AdmeasureSchemeHome {
	
	// Creates the eight record set structures of the admeasure scheme and fills
	// each one with an empty query result, so that callers receive the column
	// layout without any rows.
	public boolean getStructure(VariantHolder<Object> rss, VariantHolder<String> error)
			throws RemoteException {
		try {
			if (rss.value == null) {
				// When the caller passes no array, eight empty record sets are created; a
				// caller-supplied array must have at least eight entries, or the indexing below
				// throws and the method returns false.
				rss.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
			}
			RecordSet admHeader = ((RecordSet[]) rss.value)[0],
					admWareh = ((RecordSet[]) rss.value)[1],
					admVendee = ((RecordSet[]) rss.value)[2],
					admShop = ((RecordSet[]) rss.value)[3],
					admTask = ((RecordSet[]) rss.value)[4],
					admProdCls = ((RecordSet[]) rss.value)[5],
					admDtlAlloc = ((RecordSet[]) rss.value)[6],
					admBxiAlloc = ((RecordSet[]) rss.value)[7];
			// One statement is prepared again for each structure, so every query runs on the same
			// connection from TxUnit.
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			
			stmt.prepare("SELECT A.UNIT_ID, A.ADM_NUM, A.ADM_DIR, A.BXI_ENABLED, A.OPR_ID, R.PRSNL_NUM AS OPR_NUM, Q.FULL_NAME AS OPR_NAME, A.OP_TIME, A.REMARKS FROM ((ADM A LEFT OUTER JOIN SYS_PRSNL Q ON (A.OPR_ID = Q.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER R ON (A.OPR_ID = R.PRSNL_ID AND A.UNIT_ID = R.OWNER_ID)) " +
					" WHERE 1 = 2");
			ResultSet rs = stmt.executeQuery();
			
			// A null entry in a caller-supplied array skips that structure, so a caller can
			// request only some of the eight layouts.
			if (admHeader != null) {
				RecordSetHelper.loadFromResultSet(rs, admHeader);
			}
			
			if (admWareh != null) {
				stmt.prepare("SELECT A.WAREH_ID, B.UNIT_NUM AS WAREH_NUM, C.UNIT_NAME AS WAREH_NAME, A.SEQ_NUM FROM (((ADM_WAREH A INNER JOIN WAREH D ON (A.WAREH_ID = D.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER B ON (D.OWNER_ID = B.OWNER_ID AND D.WAREH_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.WAREH_ID = C.UNIT_ID)) " +
						" WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admWareh);
			}
			
			if (admVendee != null) {
				stmt.prepare("SELECT A.VENDEE_ID, B.UNIT_NUM AS VENDEE_NUM, C.UNIT_NAME AS VENDEE_NAME, A.SEQ_NUM FROM ((ADM_VDE A LEFT OUTER JOIN SYS_UNIT_OWNER B ON (A.UNIT_ID = B.OWNER_ID AND A.VENDEE_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.VENDEE_ID = C.UNIT_ID)) " +
						" WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admVendee);
			}
			
			if (admShop != null) {
				stmt.prepare("SELECT A.SHOP_ID, B.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, A.SEQ_NUM FROM (((ADM_SHOP A LEFT OUTER JOIN SHOP D ON (A.SHOP_ID = D.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER B ON (D.OWNER_ID = B.OWNER_ID AND D.SHOP_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.SHOP_ID = C.UNIT_ID)) " +
						" WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admShop);
			}
			
			if (admTask != null) {
				stmt.prepare("SELECT A.DOC_TYPE, A.DOC_NUM FROM ADM_TASK A " +
						" WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admTask);
			}
			
			if (admProdCls != null) {
				stmt.prepare("SELECT A.PROD_CLS_ID, B.PROD_NAME, B.PROD_CLS_CODE, B.BRAND_ID, B.QTY_DIGIT FROM (ADM_PROD_CLS A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
						" WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admProdCls);
			}
			
			if (admDtlAlloc != null) {
				// The named parameters :SLC_UNIT_ID and :IBC_UNIT_ID are never bound here; since
				// the outer predicate is false, no rows are read and only the column layout
				// matters.
				stmt.prepare("SELECT W.WAREH_PROP, A.WAREH_ID, D.UNIT_NUM AS WAREH_NUM, E.UNIT_NAME AS WAREH_NAME, A.DOC_TYPE, A.DOC_NUM, P.RCV_UNIT_ID, P.RCV_WAREH_ID, A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.SPEC_ID, B.EDITION, A.QTY, P.UNIT_PRICE, P.DISC_RATE, P.FNL_PRICE, P.TAX_RATE, P.MK_UNIT_PRICE, A.REMARKS FROM ((((((ADM_DTL_ALLOC A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN (SELECT A.UNIT_ID, A.SLC_NUM AS DOC_NUM, 'SLC' AS DOC_TYPE, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, C.PROD_ID, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE FROM ((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) WHERE A.UNIT_ID = :SLC_UNIT_ID AND B.IMPL_BY_INS = 'T'" + 
						" UNION ALL " + 
						"SELECT A.UNIT_ID, A.IBC_NUM AS DOC_NUM, 'IBC' AS DOC_TYPE, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, B.PROD_ID, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE FROM (IBC A INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) WHERE A.UNIT_ID = :IBC_UNIT_ID AND A.IMPL_BY_INS = 'T') P ON (A.UNIT_ID = P.UNIT_ID AND A.DOC_TYPE = P.DOC_TYPE AND A.DOC_NUM = P.DOC_NUM AND A.PROD_ID = P.PROD_ID)) INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.UNIT_ID = D.OWNER_ID AND A.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) " +
						" WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admDtlAlloc);
			}
			
			if (admBxiAlloc != null) {
				// The last join reads the text after the first '@' in EGN_STR as a unit id; with
				// no '@' the join key is NULL and the BXI_UNIT columns come back empty. The $IIF$,
				// $POS$ and similar tokens are left as they stand in the SQL text.
				stmt.prepare("SELECT W.WAREH_PROP, A.WAREH_ID, F.UNIT_NUM AS WAREH_NUM, G.UNIT_NAME AS WAREH_NAME, A.DOC_TYPE, A.DOC_NUM, P.RCV_UNIT_ID, P.RCV_WAREH_ID, A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, A.COLOR_ID, A.EDITION, C.SPEC_GRP_ID, A.EGN_STR, P.SAT_ID, D.SAT_NUM, P.UNIT_QTY, A.BOX, A.REMARKS, I.UNIT_CODE AS BXI_UNIT_CODE, I.UNIT_NAME AS BXI_UNIT_NAME FROM (((((((ADM_BXI_ALLOC A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) INNER JOIN (SELECT A.UNIT_ID, A.SLC_NUM AS DOC_NUM, 'SLC' AS DOC_TYPE, B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.UNIT_QTY FROM ((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PSC_BXI C ON (B.PSC_NUM = C.PSC_NUM)) WHERE A.UNIT_ID = :SLC_UNIT_ID AND B.BXI_ENABLED = 'T' AND B.IMPL_BY_INS = 'T'" + 
						" UNION ALL " + 
						"SELECT A.UNIT_ID, A.IBC_NUM AS DOC_NUM, 'IBC' AS DOC_TYPE, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY FROM (IBC A INNER JOIN IBC_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) WHERE A.UNIT_ID = :IBC_UNIT_ID AND A.BXI_ENABLED = 'T' AND A.IMPL_BY_INS = 'T') P ON (A.UNIT_ID = P.UNIT_ID AND A.DOC_TYPE = P.DOC_TYPE AND A.DOC_NUM = P.DOC_NUM AND A.PROD_CLS_ID = P.PROD_CLS_ID AND A.COLOR_ID = P.COLOR_ID AND A.EDITION = P.EDITION AND A.EGN_STR = P.EGN_STR)) LEFT OUTER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SAT D ON (P.SAT_ID = D.SAT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.UNIT_ID = F.OWNER_ID AND A.WAREH_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT G ON (A.WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT I ON (I.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) " +
						" WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), admBxiAlloc);
			}
			
			// The statement is closed only on success; an exception jumps straight to the catch
			// block.
			stmt.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}



}
