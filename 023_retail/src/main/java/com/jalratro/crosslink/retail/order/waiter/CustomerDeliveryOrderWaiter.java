package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;
import java.util.ResourceBundle;

// Server-side implementation of CustomerDeliveryOrderHome. getStructure loads empty record
// sets with the columns of the delivery order header, detail and unique ID queries.
public class CustomerDeliveryOrderWaiter implements CustomerDeliveryOrderHome {

	/**
	 * Messages are read from the Res bundle in this class's own package.
	 */
	private final static ResourceBundle messages = ResourceBundle
			.getBundle(CustomerDeliveryOrderWaiter.class.getPackage().getName()
					+ ".Res");

	/**
	 * 销售交货单表头取数EQL
	 */
	private final static String headerQuery =

	"SELECT A.CDO_NUM, A.DOC_DATE, A.FSCL_DATE, A.CUO_NUM, A2.FCH_CODE, A1.SHOP_ID AS SHOP_ID, "
			+ "A11.UNIT_NUM AS SHOP_NUM, A12.UNIT_NAME AS SHOP_NAME, A1.UNIT_ID, "
			+ "A1.RCC_ID, A1.EX_SYS_ID, A1.EX_CUO_NUM, A1.EX_CUST_CODE, A1.SRC_DOC_TYPE, A1.SRC_DOC_UNIT_ID, "
			+ "A1.SRC_DOC_NUM, A1.CUST_ID, "
			+ "A1.CUST_OWNER_ID, A1.CARD_NUM, A1.CUST_VALD, A1.TTL_PAY_VAL, "
			+ "A1.TTL_DELIV_VAL AS CUO_TTL_DELIV_VAL, A1.TTL_RTN_VAL AS CUO_TTL_RTN_VAL, A.DELIV_UNIT_ID, "
			+ "A.DELIV_WAREH_ID, D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, "
			+ "C.UID_ADOPTED, A.DELIV_FSCL_UNIT_ID, F.UNIT_CODE AS DELIV_FSCL_UNIT_CODE, "
			+ "F.UNIT_NAME AS DELIV_FSCL_UNIT_NAME, A.REQD_DATE, A.DELIV_WAY, A.FCH_UNIT_ID, "
			+ "A.FCH_SHOP_ID, FC.UNIT_NUM AS FCH_SHOP_NUM, FC1.UNIT_NAME AS FCH_SHOP_NAME, A.FWDR_ID, G.UNIT_NUM AS FWDR_NUM, "
			+ "H.UNIT_NAME AS FWDR_NAME, A.CUST_PSTD, A.CUST_PVN, A.CUST_CTY, A.CUST_DIST, A.CUST_ADDR, "
			+ "A.CUST_COM, A.CUST_NAME, A.CUST_TEL_NUM, A.CUST_MBL_NUM, A.CRR_NUM, A.CIV_NUM, A.TTL_QTY, "
			+ "A.TTL_VAL, A.TTL_DELIV_QTY, A.TTL_DELIV_VAL, A.TTL_RTN_QTY, A.TTL_RTN_VAL, A.STL_TH_VAL, "
			+ "A.PNT_PS, A.OPR_ID, I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, "
			+ "K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EXTR_ID, M.PRSNL_NUM AS EXTR_NUM, "
			+ "N.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, "
			+ "A.SUSPENDED, A.CANCELLED, A.FCH_CNCLD, A.CPO_NUM, A.RFS_KIND, A.RFS_RSN, A.RFS_DESC, A.FRZ_WAREH_ID, "
			+ "A.REMARKS FROM ((((((((((((((((((CDO A INNER JOIN CUO A1 ON (A.CUO_NUM = A1.CUO_NUM)) LEFT OUTER JOIN CDO_FCD A2 ON (A.CDO_NUM = A2.CDO_NUM)) LEFT OUTER JOIN SYS_UNIT_OWNER A11 ON (A1.UNIT_ID = A11.OWNER_ID AND A1.SHOP_ID = A11.UNIT_ID)) LEFT OUTER JOIN"
			+ " SYS_UNIT A12 ON (A1.SHOP_ID = A12.UNIT_ID)) "
			+ "LEFT OUTER JOIN WAREH C ON (A.DELIV_WAREH_ID = C.WAREH_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_FSCL_UNIT_ID = F.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER FC ON (A.FCH_SHOP_ID = FC.UNIT_ID AND A.FCH_UNIT_ID = FC.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT FC1 ON (A.FCH_SHOP_ID = FC1.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.FWDR_ID = G.UNIT_ID AND A.DELIV_UNIT_ID = G.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT H ON (A.FWDR_ID = H.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.OPR_ID = I.PRSNL_ID AND A.DELIV_UNIT_ID = I.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.CHKR_ID = K.PRSNL_ID AND A.DELIV_UNIT_ID = K.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.EXTR_ID = M.PRSNL_ID AND A.DELIV_UNIT_ID = M.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID)) ";

	/**
	 * 销售交货单表体取数EQL
	 */
	private final static String detailQuery =

	"SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, "
			+ "C.UID_ADOPTED, C.QTY_DIGIT, C.SPEC_GRP_ID, C.STK_ADOPTED, B.COLOR_ID, B.EDITION, B.SPEC_ID, "
			+ "A.LINE_NUM, A.ROW_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.QTY, A.VAL, A.DELIV_QTY, "
			+ "A.DELIV_VAL, A.RTN_QTY, A.RTN_VAL, A.REMARKS FROM ((CDO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
			+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ";

	/**
	 * 销售交货单唯一码取数EQL
	 */
	private final static String CDO_UID_QUERY =

	"SELECT A.PROD_UID, A.PROD_ID, A.QTY FROM CDO_UID A";

	/**
	 * Returns true once every requested record set has its columns loaded.
	 */
	@Override
	public boolean getStructure(VariantHolder<Object> params,

	VariantHolder<String> errors) {
		try {
			RecordSet headerRs, detailRs, uidRs;

			// When no array is supplied, three empty transient record sets are created and handed
			// back through params, so all three structures are filled.
			if (params.value == null) {
				params.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet() };
			}

			headerRs = ((RecordSet[]) params.value)[0];
			detailRs = ((RecordSet[]) params.value)[1];
			// A caller may pass an array of only two record sets, and then the unique ID structure
			// is skipped. A length below 2 throws inside the try, and the failure is reported
			// through errors.
			uidRs = ((RecordSet[]) params.value).length >= 3 ? ((RecordSet[]) params.value)[2]
					: null;

			// The statement uses the connection of the current transaction unit and is prepared
			// again for each query in turn.
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// A null slot in a caller-supplied array means that structure is not wanted, and its
			// query is not run.
			if (headerRs != null) {
				// Appending "WHERE 1 = 2" makes the query return no rows, so only the column
				// layout of the result set is loaded into the record set. Each query ends with a
				// join or table name and has no WHERE clause, which is what makes this append
				// valid.
				ns.prepare(headerQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), headerRs); // CDO
				// Header
			}

			if (detailRs != null) {
				ns.prepare(detailQuery + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailRs); // CDO
				// Detail
			}

			if (uidRs != null) {
				ns.prepare(CDO_UID_QUERY + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), uidRs); // CDO
																				// Uid
			}

			// close is reached only on success. If a query throws, control goes straight to the
			// catch and the statement is not closed here.
			ns.close();

			return true;
		} catch (Exception e) {
			// Any failure, including a params value that is not a RecordSet array, is turned into
			// text in errors, and false is returned in place of a thrown exception.
			ExceptionFormat.format(e, errors);
			return false;
		}
	}

}
