/*
 * Builds and runs SQL that reports boxing work for a related document of type REL_DOC_TYPE.
 * listTask reports, per document and product, the quantity still to pack: the document quantity
 * minus what boxes already hold. listPacked lists the box lines already packed against the
 * document, each paired with the document's own quantity for that product. GDN and GRN go through
 * STB tables and BXN pack rows; SLC, PRC, CPR, IBC, IRC and TFN go through their own tables and
 * DOC_BOX rows. Each method passes its SQL text, where clause, a column list, the page object and
 * a column mapping to ProvideHelper.composeSql, binds named parameters and loads the rows into the
 * RecordSet held by answerHolder. Failures are formatted into errorHolder and reported by
 * returning false.
 */
package com.jalratro.crosslink.logistics.box.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.BoxUpHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Holds no fields; each call opens its own NamedStatement on the connection from TxUnit.
 */
public class BoxUpWaiter implements BoxUpHome {

	/**
	 * Criteria need WAREH_ID and REL_DOC_TYPE; REL_DOC_UNIT_ID and REL_DOC_NUM are optional
	 * narrowing filters.
	 */
	public boolean listTask(Object criteria, Object page, VariantHolder<Object> answerHolder,
            VariantHolder<String> errorHolder) {
		try {
			HashMap<String, Object> c = (HashMap<String, Object>) criteria;
            // answerHolder.value must already hold a RecordSet, which is filled in place rather
            // than replaced.
            RecordSet answer = (RecordSet) answerHolder.value;
            BigDecimal warehId = (BigDecimal) c.get("WAREH_ID");
            String relType = (String) c.get("REL_DOC_TYPE");
            BigDecimal relUnitId = (BigDecimal) c.get("REL_DOC_UNIT_ID");
            if (relUnitId == null){
            	// A missing unit falls back to the session's OWNER_ID; a zero or negative id adds
            	// no unit filter, because every later unit check tests compareTo(ZERO) > 0.
            	relUnitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            }
            String relNum = (String) c.get("REL_DOC_NUM");
            
            // WAREH_ID is checked for every type, but only the GDN/GRN branch binds it.
            if (relType == null || relType.length() == 0 || warehId == null)
                throw new IllegalArgumentException();
            
            // Maps result column names to qualified expressions for composeSql; aliases refer to
            // the outermost query, where A is the derived quantity table, B is PRODUCT and C is
            // PROD_CLS.
            HashMap<String, String> colMapping = new HashMap<String, String>();
            colMapping.put("REL_DOC_UNIT_ID", "A.REL_DOC_UNIT_ID");
            colMapping.put("REL_DOC_NUM", "A.REL_DOC_NUM");
            colMapping.put("COLOR_ID", "B.COLOR_ID");
            colMapping.put("EDITION", "B.EDITION");
            colMapping.put("REQD_BOX", "A.REQD_BOX");
            colMapping.put("PROD_CLS_ID", "B.PROD_CLS_ID");
            
            colMapping.put("PROD_CLS_CODE", "C.PROD_CLS_CODE");
            colMapping.put("PROD_NAME", "C.PROD_NAME");
            colMapping.put("QTY", "A.QTY");
            
            StringBuffer selectList = new StringBuffer();
            
            // stbAlias names the table whose PROGRESS, CANCELLED and BXI_ENABLED columns are read:
            // B, the linked header, for joined types, and A for IBC, IRC and TFN, which have no
            // linked header.
            String stbAlias = "";
            String fromList = "";
            StringBuffer whereList = new StringBuffer();
            
            boolean stbDoc = (relType.equals("GDN") || relType.equals("GRN"));
            if (stbDoc) {
            	if (relType.equals("GDN")) {
            		fromList = "((GDN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) " +
            				"INNER JOIN STB_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.STB_NUM = C.STB_NUM)) ";
            		stbAlias = "B";
            	} else if(relType.equals("GRN")){
            		fromList = "((GRN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM)) " +
            				"INNER JOIN STB_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.STB_NUM = C.STB_NUM)) ";
            		stbAlias = "B";
            	}
            	
            	// Here the progress test applies to the GDN/GRN row A, while BOX_REQD and WAREH_ID
            	// are tested on the STB row B.
            	whereList.append("A.PROGRESS = :REL_PROGRESS AND B.BOX_REQD = :BOX_REQD AND B.WAREH_ID = :WAREH_ID ");
            } else {
            	if (relType.equals("SLC")) {
            		fromList = "((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PSC_DTL C ON (C.PSC_NUM = B.PSC_NUM)) ";
            		stbAlias = "B";
            	} else if (relType.equals("PRC")) {
            		fromList = "((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN RTC_DTL C ON (C.RTC_NUM = B.RTC_NUM)) ";
            		stbAlias = "B";
            	} else if (relType.equals("CPR")) {
            		fromList = "((CPR A INNER JOIN CPN B ON (A.CPN_NUM=B.CPN_NUM))INNER JOIN CPN_DTL C ON (C.CPN_NUM = B.CPN_NUM)) ";
            		stbAlias = "B";
            	} else if (relType.equals("IBC")) {
            		fromList = "(IBC A INNER JOIN IBC_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.IBC_NUM = C.IBC_NUM)) ";
            		stbAlias = "A";
            	} else if (relType.equals("IRC")) {
            		fromList = "(IRC A INNER JOIN IRC_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.IRC_NUM = C.IRC_NUM)) ";
            		stbAlias = "A";
            	} else if (relType.equals("TFN")) {
            		fromList = "(TFN A INNER JOIN TFN_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.TFN_NUM = C.TFN_NUM))";
            		stbAlias = "A";
            	} else {
            		// An unknown type is rejected here; the catch below turns it into a false
            		// return with a message.
            		throw new IllegalArgumentException();
            	}
            	
            	whereList.append(stbAlias + ".PROGRESS = :REL_PROGRESS ");	
            }
            
            // whereList always begins with a progress condition, so this clause can start with AND
            // for every type.
            whereList.append("AND " + stbAlias + ".CANCELLED = :CANCELLED ");
            String boxedRelLevel = "";
            if (stbDoc) {
            	// For GDN/GRN the packed quantity comes from BXN rows of this type, narrowed to the
            	// given unit and document number when they are present. The box progress must
            	// differ from PG and the pack row must not be cancelled.
            	String stbDocFilter = "";
            	if (relNum != null && relNum.length() > 0) {
            		stbDocFilter += "AND A.REL_DOC_NUM = :STB_DOC_NUM ";
            	}
            	if (relUnitId != null && relUnitId.compareTo(BigDecimal.ZERO) > 0) {
            		stbDocFilter += "AND A.REL_DOC_UNIT_ID = :STB_DOC_UNIT_ID ";
            	}
            	boxedRelLevel = "SELECT A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, C.PROD_ID, SUM(C.QTY) AS PACK_QTY " +
        		"FROM ((BXN A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) LEFT OUTER JOIN BOX_DTL C ON (A.BOX_CODE = C.BOX_CODE)) " +
        		"WHERE A.REL_DOC_TYPE = :STB_DOC_TYPE " + stbDocFilter +
        		"AND B.PROGRESS <> :PROGRESS AND A.CANCELLED = :PACK_CANCELLED " +
        		"GROUP BY A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, C.PROD_ID ";
            } else {
            	// For other types the packed quantity comes from DOC_BOX rows of stock type CM
            	// whose box progress is exactly PK. The document columns are renamed so the join
            	// below matches, and this subquery has no unit or number filter.
            	boxedRelLevel = "SELECT A.DOC_UNIT_ID AS REL_DOC_UNIT_ID, A.DOC_NUM AS REL_DOC_NUM, C.PROD_ID, SUM(C.QTY) AS PACK_QTY " +
            		"FROM ((DOC_BOX A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) LEFT OUTER JOIN BOX_DTL C ON (A.BOX_CODE = C.BOX_CODE)) " +
            		"WHERE A.DOC_TYPE = :REL_DOC_TYPE AND A.STK_TYPE = :STK_TYPE AND B.PROGRESS = :PROGRESS "+
            		"GROUP BY A.DOC_UNIT_ID, A.DOC_NUM, C.PROD_ID ";
            }
            
            // The inner table sums document quantity per unit, number, BXI_ENABLED and product,
            // and relType is spliced into the number column, for example A.GDN_NUM. It is
            // left-joined to the packed sums, and the $IIF$ expressions turn a missing sum into 0.
            // For example, 10 on the document with 4 boxed gives QTY 6, and 10 with no box rows
            // gives 10. Rows with zero or negative remaining quantity are not excluded by this
            // SQL.
            selectList.append("SELECT A.REL_DOC_UNIT_ID, D.UNIT_CODE AS REL_DOC_UNIT_CODE, D.UNIT_NAME AS REL_DOC_UNIT_NAME, A.REL_DOC_NUM, A.BXI_ENABLED, A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE," +
            		" C.PROD_NAME, B.SPEC_ID, B.COLOR_ID, B.EDITION, A.QTY FROM ((((SELECT A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, A.BXI_ENABLED, " +
            		"A.PROD_ID, ($IIF$(A.QTY IS NULL, 0, A.QTY) - $IIF$(B.PACK_QTY IS NULL, 0, B.PACK_QTY)) AS QTY " +
            		"FROM (SELECT A.UNIT_ID AS REL_DOC_UNIT_ID, A." + relType + "_NUM AS REL_DOC_NUM, " + stbAlias + ".BXI_ENABLED, " +
            				"C.PROD_ID, SUM(C.QTY) AS QTY FROM ");
            selectList.append(fromList);
            selectList.append(" WHERE ");
            selectList.append(whereList + " GROUP BY A.UNIT_ID, A." + relType + "_NUM, " + stbAlias + ".BXI_ENABLED, C.PROD_ID) A ");
            selectList.append("LEFT OUTER JOIN (" + boxedRelLevel + ") B " +
            				"ON (A.REL_DOC_UNIT_ID = B.REL_DOC_UNIT_ID AND " +
            					"A.REL_DOC_NUM = B.REL_DOC_NUM AND A.PROD_ID = B.PROD_ID)) A " +
            				"INNER JOIN SYS_UNIT D ON (A.REL_DOC_UNIT_ID = D.UNIT_ID)) " +
            				"INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
            				"INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))");

            // This outer filter works on the derived table A. It uses REL_DOC_NUM and
            // REL_DOC_UNIT_ID, names distinct from the STB_DOC_* parameters, so the two sets are
            // bound independently.
            String where = "";
            if (relNum != null && relNum.length() > 0) {
            	where += "A.REL_DOC_NUM = :REL_DOC_NUM ";
            }
            if (relUnitId != null && relUnitId.compareTo(BigDecimal.ZERO) > 0) {
            	if (where.length() > 0) {
            		where += "AND ";
            	}
            	where += "A.REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID ";
            }
            
            NamedStatement st = new NamedStatement(
                    TxUnit.getConnection());
        	
            // The column list is passed in the same position that listPacked names groupCols.
            // Parameters are bound only after composeSql has placed the SQL in st.
            ProvideHelper.composeSql(st, selectList.toString(),
                    where, "", "", "C.PROD_CLS_CODE, B.COLOR_ID, B.EDITION", page,
                    colMapping);
            
            // GDN documents must be in progress FI and GRN documents in TI; boxes in progress PG
            // are left out of the packed sum.
            if (stbDoc) {
            	if (relType.equals("GDN")) {
            		st.setString("REL_PROGRESS", "FI");
            	} else {
            		st.setString("REL_PROGRESS", "TI");
            	}
            	st.setString("BOX_REQD", "T");
            	st.setString("PROGRESS", "PG");
            	st.setBigDecimal("WAREH_ID", warehId);
            	// For GDN/GRN the packed subquery binds the unit and document number only when
            	// they were added to its filter above.
            	if (relUnitId != null && relUnitId.compareTo(BigDecimal.ZERO) > 0) {
            		st.setBigDecimal("STB_DOC_UNIT_ID", relUnitId);
            	}
            	st.setString("STB_DOC_TYPE", relType);
            	if (relNum != null && relNum.length() > 0) {
            		st.setString("STB_DOC_NUM", relNum);
            	}
	        	st.setString("PACK_CANCELLED", "F");
            } else {
        		// Other types take DOC_BOX rows of stock type CM, documents in progress CK and
        		// boxes in progress PK.
        		st.setString("STK_TYPE", "CM");
            	st.setString("REL_PROGRESS", "CK");
            	st.setString("PROGRESS", "PK");
            	st.setString("REL_DOC_TYPE", relType);
        	}
            
        	// Bound for every type, matching the CANCELLED condition appended to whereList for
        	// both branches.
        	st.setString("CANCELLED", "F");
            // These conditions mirror the ones used to build where, so a parameter is bound
            // exactly when its placeholder was added.
            if (relNum != null && relNum.length() > 0) {
            	st.setString("REL_DOC_NUM", relNum);
	        }
            if (relUnitId != null && relUnitId.compareTo(BigDecimal.ZERO) > 0) {
            	st.setBigDecimal("REL_DOC_UNIT_ID", relUnitId);
	        }
        	
            // The statement is closed after the rows are loaded into answer.
            RecordSetHelper.loadFromResultSet(st.executeQuery(), answer);
            st.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            return false;
        }
	}

	/**
	 * Needs only REL_DOC_TYPE. The unit falls back to the session OWNER_ID, and an empty document
	 * number counts as absent.
	 */
	public boolean listPacked(Object criteria, Object page, VariantHolder<Object> answerHolder,
            VariantHolder<String> errorHolder) {
		try {
			HashMap<String, Object> c = (HashMap<String, Object>) criteria;
            RecordSet answer = (RecordSet) answerHolder.value;
            String relType = (String) c.get("REL_DOC_TYPE");
            BigDecimal relUnitId = (BigDecimal) c.get("REL_DOC_UNIT_ID");
            // Unlike listTask, the unit is always part of the filter and always bound, with no
            // check that it is above zero.
            if (relUnitId == null){
            	relUnitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            }

            if (relType == null || relType.length() == 0)
                throw new IllegalArgumentException();
            
            String relNum = (String) c.get("REL_DOC_NUM");
            // Turning an empty string into null lets every later test check only for null.
            if (relNum != null && relNum.length() == 0){
            	relNum = null;
            }
            
            HashMap<String, String> colMapping = new HashMap<String, String>();
            
            boolean stbDoc = (relType.equals("GDN") || relType.equals("GRN"));
            
            // REL_DOC_NUM maps to the BXN column for GDN/GRN and to DOC_BOX.DOC_NUM otherwise,
            // matching the A alias in each SELECT.
            if (stbDoc) {
            	colMapping.put("REL_DOC_NUM", "A.REL_DOC_NUM");
            } else {
            	colMapping.put("REL_DOC_NUM", "A.DOC_NUM");
            }
            
        	colMapping.put("BOX_CODE", "A.BOX_CODE");
            colMapping.put("PROD_ID", "C.PROD_ID");
            colMapping.put("PROD_CLS_ID", "E.PROD_CLS_ID");
            colMapping.put("PROD_CLS_CODE", "E.PROD_CLS_CODE");
            colMapping.put("PROD_NAME", "E.PROD_NAME");
            colMapping.put("COLOR_ID", "D.COLOR_ID");
            colMapping.put("SPEC_ID", "D.SPEC_ID");
            colMapping.put("EDITION", "D.EDITION");
            colMapping.put("QTY", "C.QTY");
            colMapping.put("TASK_QTY", "S2.QTY");
            
            StringBuffer selectList = new StringBuffer();
            
            String where = "";
            String groupCols = "";
            
            if (stbDoc) {
            	// Joins BXN pack rows to the box, its lines, the product and its class, then to
            	// the related STB header S1 and its details S2. With C.PROD_ID = S2.PROD_ID in the
            	// where, a box line appears once per document detail row for the same product.
            	selectList.append("SELECT A.REL_DOC_NUM, A.BOX_CODE, A.REMARKS, C.PROD_ID, D.PROD_CODE, E.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, D.COLOR_ID, " +
    				"D.SPEC_ID, D.EDITION, C.QTY, S2.QTY AS TASK_QTY FROM ((((((BXN A " +
    				"INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
    				"INNER JOIN BOX_DTL C ON (A.BOX_CODE = C.BOX_CODE)) " +
    				"INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) " +
    				"INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) " +
    				"INNER JOIN STB S1 ON (A.REL_DOC_UNIT_ID = S1.UNIT_ID AND A.REL_DOC_NUM = S1.STB_NUM)) " +
    				"INNER JOIN STB_DTL S2 ON (S1.UNIT_ID = S2.UNIT_ID AND S1.STB_NUM = S2.STB_NUM))");
            	where = "C.PROD_ID = S2.PROD_ID AND A.REL_DOC_TYPE = :REL_DOC_TYPE " +
            		"AND A.REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID " +
            		"AND A.CANCELLED = :CANCELLED";
            	if (relNum != null) {
            		where += " AND A.REL_DOC_NUM = :REL_DOC_NUM";
            	}
            	// Starts the column list handed to composeSql; the product code is appended to it
            	// for both branches below.
            	groupCols = "A.REL_DOC_NUM";
            } else {
            	// lowLevel finishes the join with the header S1 and the detail table S2, and its
            	// closing parentheses pair with the ones opened in the SELECT. SLC, PRC and CPR
            	// reach details through their PSC, RTC or CPN number, while IBC, IRC and TFN
            	// details are keyed by unit and number.
            	String lowLevel = "";
            	if (relType.equals("SLC")) {
            		lowLevel = "SLC S1 ON (A.DOC_UNIT_ID = S1.UNIT_ID AND A." +
            				"DOC_NUM = S1.SLC_NUM)) INNER JOIN PSC_DTL S2 ON (S1.PSC_NUM = S2.PSC_NUM)) ";
            	} else if (relType.equals("PRC")) {
            		lowLevel = "PRC S1 ON (A.DOC_UNIT_ID = S1.UNIT_ID AND A." +
    						"DOC_NUM = S1.PRC_NUM)) INNER JOIN RTC_DTL S2 ON (S1.RTC_NUM = S2.RTC_NUM)) ";
            	} else if (relType.equals("CPR")) {
            		lowLevel = "CPR S1 ON (A.DOC_UNIT_ID = S1.UNIT_ID AND A." +
    						"DOC_NUM = S1.CPR_NUM)) INNER JOIN CPN_DTL S2 ON (S1.CPN_NUM = S2.CPN_NUM)) ";
            	} else if (relType.equals("IBC")) {
            		lowLevel = "IBC S1 ON (A.DOC_UNIT_ID = S1.UNIT_ID AND A." +
    						"DOC_NUM = S1.IBC_NUM)) INNER JOIN IBC_DTL S2 ON (S1.UNIT_ID = S2.UNIT_ID AND S1.IBC_NUM = S2.IBC_NUM)) ";
            	} else if (relType.equals("IRC")) {
            		lowLevel = "IRC S1 ON (A.DOC_UNIT_ID = S1.UNIT_ID AND A." +
    						"DOC_NUM = S1.IRC_NUM)) INNER JOIN IRC_DTL S2 ON (S1.UNIT_ID = S2.UNIT_ID AND S1.IRC_NUM = S2.IRC_NUM)) ";
            	} else if (relType.equals("TFN")) {
            		lowLevel = "TFN S1 ON (A.DOC_UNIT_ID = S1.UNIT_ID AND A." +
    						"DOC_NUM = S1.TFN_NUM)) INNER JOIN TFN_DTL S2 ON (S1.UNIT_ID = S2.UNIT_ID AND S1.TFN_NUM = S2.TFN_NUM)) ";
            	} else {
            		throw new IllegalArgumentException();
            	}
            	// REMARKS come from BOX here, whereas the GDN/GRN branch reads them from the BXN
            	// row.
            	selectList.append("SELECT A.DOC_NUM AS REL_DOC_NUM, A.BOX_CODE, B.REMARKS, C.PROD_ID, D.PROD_CODE, E.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, D.COLOR_ID, " +
        				"D.SPEC_ID, D.EDITION, C.QTY, S2.QTY AS TASK_QTY FROM ((((((DOC_BOX A " +
        				"INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
        				"INNER JOIN BOX_DTL C ON (A.BOX_CODE = C.BOX_CODE)) " +
        				"INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) " +
        				"INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) " +
        				"INNER JOIN " + lowLevel);
            	where = " C.PROD_ID = S2.PROD_ID AND A.DOC_TYPE = :REL_DOC_TYPE " +
            		"AND A.DOC_UNIT_ID = :REL_DOC_UNIT_ID " +
            		"AND A.STK_TYPE = :STK_TYPE";
            	// The number filter is added only when a non-empty number was given, and the same
            	// condition guards its binding below.
            	if (relNum != null) {
            		where += " AND A.DOC_NUM = :REL_DOC_NUM";
            	}
            	groupCols = "A.DOC_NUM";
            }
            groupCols += ", D.PROD_CODE";
            NamedStatement st = new NamedStatement(
                    TxUnit.getConnection());
        	
            ProvideHelper.composeSql(st, selectList.toString(),
                    where, "", "", groupCols, page,
                    colMapping);
        	// Type and unit appear in both where clauses, so they are always bound.
        	st.setString("REL_DOC_TYPE", relType);
        	st.setBigDecimal("REL_DOC_UNIT_ID", relUnitId);
        	
        	if (relNum != null) {
	        	st.setString("REL_DOC_NUM", relNum);	        	
	        }
        	// CANCELLED exists only in the BXN where clause, and STK_TYPE only in the DOC_BOX one,
        	// so each branch binds just its own parameter.
        	if (stbDoc) {
        		st.setString("CANCELLED", "F");
        	} else {
        		st.setString("STK_TYPE", "CM");
        	}
        	
            RecordSetHelper.loadFromResultSet(st.executeQuery(), answer);
            st.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            return false;
        }
	}
}
