/*
 * Serves product classes (PROD_CLS rows) and their product, picture, attribute and unit-of-measure
 * details: empty structure queries, lookup by id or code, filtered listing, add, modify, remove,
 * and the stock and UID switches. Reads build one joined select from a template whose @ER@ marks
 * can take an extra join named in ProductClassEr.map or ProductEr.map, then append visibility,
 * brand and key conditions before loading record sets. Writes take an array of delta record sets
 * (class master first, products second, then optional pictures, attributes and units), stamp
 * server-side fields and numbers, and save each set through one ResolveHelper whose table, option
 * and key maps are reset between saves. Pictures go to the database, to files under
 * BLOB_FILE_PATH, or both, depending on BLOB_SAVING_MODE. Every mutating method checks a
 * permission first and, on failure, formats the message into the holder and calls
 * TxUnit.setRollback.
 */
package com.jalratro.crosslink.product.document.waiter;

import com.jalratro.crosslink.product.barcode.homeintf.BarcodeHome;
import com.jalratro.crosslink.product.barcode.homeintf.BarcodeRecyclePoolHome;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.econnect.util.UnitManager;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

public class ProductClassWaiter implements ProductClassHome {

	/**
	 * Messages for unknown classes and failed switch changes, loaded from the Res bundle in this
	 * class's own package.
	 */
	private final static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(ProductClassWaiter.class.getPackage().getName() + ".Res");
	/**
	 * Field layout of PROD_CLS from the default data model; listEr maps each of its fields to an
	 * A1-qualified column.
	 */
	private static RecordFormat recordFormat = DataModel.getDefault()
			.getFormatTable().getRecord("PROD_CLS");

	// the @ER@ marks are where an extra-relation join may be inserted
	private final static String rawSelectTemplate = "SELECT A1.PROD_CLS_ID, A1.PROD_CLS_CODE, A1.PROD_NAME, "
			+ "A1.PROD_CAT_ID, A11.PROD_CAT_NAME, A1.BRAND_ID, "
			+ "A1.GENDER, A1.SUITE_PROP, A1.SUITE_CLS_ID, B.PROD_CLS_CODE AS SUITE_CLS_CODE, "
			+ "B.PROD_NAME AS SUITE_CLS_NAME, A1.MODEL, A1.SUB_MODEL, "
			+ "A1.MAIN_STYLE, A1.ASSIS_STYLE, A1.SUB_STYLE, "
			+ "A1.MULTI_EDITION, A1.EDITION, A1.EDITION_CMT, "
			+ "A1.UOM, A1.QTY_DIGIT, A1.MULTIPLES, "
			+ "A1.YEAR_VAL, A1.SEASON, A1.SALES_DATE, "
			+ "A1.EXPD_DATE, A1.MKT_GRD, A1.MKT_SORT, "
			+ "A1.MKT_TYPE, A1.LST_PRICE, A1.OUT_MTRL, "
			+ "A1.IN_MTRL, A1.STUFFING, A1.ORIGIN, "
			+ "A1.PROD_STD, A1.PROD_GRD, A1.BATCH_NUM, "
			+ "A1.SALES_CHNL, A1.PRC_LVL, A1.TECHNOLOGY, "
			+ "A1.DSGN_DESC, A1.SELF_MADE, A1.MTRL_PERD, "
			+ "A1.PDN_PERD, A1.ADO_PERD, A1.MIN_PDN_QTY, "
			+ "A1.MIN_ADO_QTY, A1.PDN_COST, A1.END_OF_PDN, "
			+ "A1.MFR_BRAND_ID, A1.DSGN_UNIT_ID, A7.UNIT_CODE AS DSGN_UNIT_CODE, "
			+ "A7.UNIT_NAME AS DSGN_UNIT_NAME, A1.PBP_NUM, A1.PROD_STYLE, "
			+ "A1.PROD_LINE, A1.STORY_LINE, A1.UID_ADOPTED, "
			+ "A1.STK_GRD, A1.QC_PCT, A1.UNIT_WGT, "
			+ "A1.UNIT_VOL, A1.UNIT_LEN, A1.UNIT_WD, "
			+ "A1.UNIT_HT, A1.STD_PACK_QTY, A1.STD_PACK_WGT, "
			+ "A1.STD_PACK_VOL, A1.STD_PACK_LEN, A1.STD_PACK_WD, "
			+ "A1.STD_PACK_HT, A1.PCK_TYPE, A1.INNER_PCK, A1.IS_PGB, "
			+ "A1.STYLIST_ID, A6.PRSNL_CODE AS STYLIST_CODE, "
			+ "A6.FULL_NAME AS STYLIST_NAME, A1.IS_SAMPLE, A1.SAMPLE_NUM, "
			+ "A1.PROD_LINK, A1.INPUT_CODE, A1.LBL_BC, A1.SHARED, "
			+ "A1.CTRL_UNIT_ID, A2.UNIT_CODE AS CTRL_UNIT_CODE, A2.UNIT_NAME AS CTRL_UNIT_NAME, "
			+ "A1.SEQ_NUM, A1.DESCRIPTION, A1.DETAIL, "
			+ "A1.PROD_PROP_1, A1.PROD_PROP_2, A1.MULTI_COLOR, "
			+ "A1.COLOR_ID, A1.COLOR_CMT, A1.MULTI_SPEC, "
			+ "A1.SPEC_GRP_ID, A1.SPEC_SCP_ID,  A1.SPEC_ID, "
			+ "A1.SPEC_CMT, A1.STK_ADOPTED, A1.PROD_STATUS, "
			+ "A1.OPR_ID, A3.PRSNL_CODE AS OPR_CODE, A3.FULL_NAME AS OPR_NAME, "
			+ "A1.UPD_TIME, $DATEVALUE$(A1.UPD_TIME) AS UPD_DATE, "
			+ "A1.SYN_SN, A4.SALES_MODE, A4.RT_UNIT_PRICE, "
			+ "A4.WS_UNIT_PRICE, A4.WS_TAX_RATE, A4.PU_UNIT_PRICE, "
			+ "A4.PU_TAX_RATE, A4.VENDER_ID, A41.UNIT_CODE AS VENDER_CODE, "
			+ "A41.UNIT_NAME AS VENDER_NAME, A1.MFR_ID, C.UNIT_CODE AS MFR_CODE, "
			+ "C.UNIT_NAME AS MFR_NAME@ER@ FROM (((((((((@ER@"
			+ "PROD_CLS"
			+ " A1 @ER@LEFT OUTER JOIN "
			+ "PROD_CAT"
			+ " A11 ON (A1.PROD_CAT_ID = A11.PROD_CAT_ID)) LEFT OUTER JOIN "
			+ "SYS_UNIT"
			+ " A2 ON (A1.CTRL_UNIT_ID = A2.UNIT_ID)) LEFT OUTER JOIN "
			+ "SYS_PRSNL"
			+ " A3 ON (A1.OPR_ID = A3.PRSNL_ID)) LEFT OUTER JOIN "
			+ "SYS_PRSNL"
			+ " A6 ON (A1.STYLIST_ID = A6.PRSNL_ID)) LEFT OUTER JOIN "
			+ "SYS_UNIT"
			+ " A7 ON (A1.DSGN_UNIT_ID = A7.UNIT_ID)) LEFT OUTER JOIN "
			+ "UNIT_PROD_CLS"
			+ " A4 ON (A4.UNIT_ID = :"
			+ "UNIT_ID"
			+ " AND A1.PROD_CLS_ID = A4.PROD_CLS_ID)) LEFT OUTER JOIN "
			+ "SYS_UNIT"
			+ " A41 ON (A4.VENDER_ID = A41.UNIT_ID)) LEFT OUTER JOIN "
			+ "PROD_CLS"
			+ " B ON (A1.SUITE_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN "
			+ "SYS_UNIT"
			+ " C ON (A1.MFR_ID = C.UNIT_ID))";

	private static final String selectSql = rawSelectTemplate.replaceAll(
			"@ER@", "");

	/**
	 * Row filter shared by getEr and listEr: drops classes whose PROD_STATUS is 'D' and keeps only
	 * shared classes ('T') or those whose CTRL_UNIT_ID equals the bound :CTRL_UNIT_ID, which both
	 * callers bind to the owner unit id.
	 */
	private final static String visibilityCondition = "A1."
			+ "PROD_STATUS" + " <> 'D' AND "
			+ "(A1." + "SHARED" + " = '" + "T"
			+ "' OR A1." + "CTRL_UNIT_ID" + " = :"
			+ "CTRL_UNIT_ID" + ")";

	/**
	 * Qualified code column handed to ProvideHelper.composeSql in listEr together with the filter
	 * value.
	 */
	private final static String codeColumn = "A1."
			+ "PROD_CLS_CODE";

	private final static String rawProductSelectTemplate = "SELECT A.PROD_ID, "
			+ "A.PROD_CODE, A.EDITION, A.EDITION_CMT, A.COLOR_ID, A.COLOR_CMT, A.SPEC_ID, "
			+ "A.SPEC_CMT, A.PROPORTION, A.INNER_BC, A.INTL_BC, A.MAX_SN, A.PD_DTL_PROP_1, "
			+ "A.PD_DTL_PROP_2, A.PD_DTL_DESC, A.DELETED@ER@ FROM @ER@"
			+ "PRODUCT" + " A @ER@";

	/**
	 * Product select with no extra join; callers append their own WHERE clause.
	 */
	private final static String productSelect = 
		rawProductSelectTemplate.replaceAll("@ER@", "");

	/**
	 * Picture columns of PROD_CLS with no WHERE; callers append either a PROD_CLS_ID condition or
	 * WHERE 1 = 2 for an empty result that still carries the columns.
	 */
	private final static String pictureSelect = "SELECT " 
		+ "PROD_PICT" 
		+ ", " + "PROD_THUMB" + " FROM " 
		+ "PROD_CLS" + " ";

	/**
	 * Unit-of-measure rows with their CV_RATE from PROD_CLS_UOM, filtered by callers on
	 * PROD_CLS_ID.
	 */
	private final static String uomSelect = "SELECT " 
		+ "UOM" + ", "
		+ "CV_RATE" + " FROM "
		+ "PROD_CLS_UOM" + " ";

	/**
	 * Attribute type and value pairs from PROD_CLS_ATTR, filtered by callers on PROD_CLS_ID.
	 */
	private final static String attributeSelect = "SELECT " 
		+ "ATTR_TYPE" + ", " 
		+ "ATTR_VAL"
		+ " FROM " + "PROD_CLS_ATTR";

	/**
	 * Maps an extra-relation key to a value of the form class;outer;columns, read by
	 * buildProductClassSelect; a key that is missing here makes the builder fall back to the plain
	 * select.
	 */
	private static final Properties productClassErMap = new Properties();
	/**
	 * Same format as productClassErMap, but read by buildProductSelect for the product detail
	 * query.
	 */
	private static final Properties productErMap = new Properties();

	/**
	 * Cached SHIELD_INACTIVE_PRODUCT flag; it stays null until the first code lookup in getEr
	 * reads it and is never reread afterwards, so a parameter change takes effect only once the
	 * class is loaded again.
	 */
	private static Boolean shieldInactiveProduct = null;

	static {
		// Both maps load from the package directory on the class path, e.g.
		// com/jalratro/crosslink/product/document/waiter/ProductClassEr.map. They share one try,
		// so if the first load throws, the second map is never loaded either; the error is only
		// printed, and any map left empty makes its builder use the plain select.
		try {
			productClassErMap.load(ProductClassWaiter.class.getClassLoader()
					.getResourceAsStream(
							(ProductClassWaiter.class.getPackage().getName()
									+ ".").replace('.', '/')
									+ "ProductClassEr.map"));
			productErMap.load(ProductWaiter.class.getClassLoader()
					.getResourceAsStream(
							(ProductClassWaiter.class.getPackage().getName()
									+ ".").replace('.', '/')
									+ "ProductEr.map"));
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Returns the product select, with one extra table joined when erKey names an entry in
	 * productErMap. The entry is split on ';': part one is a class name instantiated by reflection
	 * and cast to ProductEr, whose parse(erParam) result is the joined table expression; part two,
	 * if present, picks LEFT OUTER over INNER via BoolStr; part three, if present, is appended to
	 * the column list. A null key, a missing or empty entry, or a null parse result all yield
	 * productSelect unchanged. Reflection or cast failures propagate to the caller.
	 */
	private String buildProductSelect(String erKey, Object erParam)
			throws Exception {
		String result, er = null, classStr;
		boolean outer = false;
		String more = null;
		if (erKey != null && productErMap != null) {
			classStr = productErMap.getProperty(erKey);
			if (classStr != null && classStr.length() > 0) {
				String[] strs = classStr.split(";");
				classStr = strs[0];
				if (strs.length > 1)
					outer = BoolStr.getBoolean(strs[1]);
				if (strs.length > 2)
					more = strs[2];
				er = ((ProductEr) Class.forName(classStr).newInstance())
						.parse(erParam);
			}
		}
		if (er == null)
			result = productSelect;
		else {
			final String mark = "@ER@";
			// p1, p2 and p3 are the positions of the first, second and third @ER@; the template
			// must hold all three, since each search starts just past the previous mark.
			int p1 = rawProductSelectTemplate.indexOf(mark);
			int p2 = rawProductSelectTemplate.indexOf(mark, p1
					+ mark.length());
			int p3 = rawProductSelectTemplate.indexOf(mark, p2
					+ mark.length());
			StringBuffer sb = new StringBuffer();
			sb.append(rawProductSelectTemplate.substring(0, p1));
			if (more != null && more.length() > 0)
				sb.append(", " + more);
			sb.append(rawProductSelectTemplate.substring(p1 + mark.length(),
					p2));
			// The opening parenthesis pairs with the one closed after the ON condition, wrapping
			// PRODUCT and the extra table as one join. With er "V", outer true and more "ER.QTY"
			// the result is "SELECT A.PROD_ID, ..., A.DELETED, ER.QTY FROM (PRODUCT A  LEFT OUTER
			// JOIN V ER ON (A.PROD_ID = ER.PROD_ID)) ".
			sb.append("(");
			sb.append(rawProductSelectTemplate.substring(p2 + mark.length(),
					p3));
			// The extra table's alias is always ER and it must expose PROD_ID, since the join
			// condition is fixed here.
			sb.append(" " + (outer ? "LEFT OUTER" : "INNER") + " JOIN ");
			sb.append(er);
			sb.append(" ER ON (A.PROD_ID = ER.PROD_ID)) ");
			sb.append(rawProductSelectTemplate.substring(p3 + mark.length(),
					rawProductSelectTemplate.length()));
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Class-level counterpart of buildProductSelect: the same class;outer;columns entry format,
	 * read from productClassErMap, with the parsed ProductClassEr expression joined to A1 on
	 * PROD_CLS_ID. Returns selectSql when there is no usable entry or the parse result is null.
	 */
	private String buildProductClassSelect(String erKey, Object erParam)
			throws Exception {
		String result, er = null, classStr;
		boolean outer = false;
		String more = null;
		if (erKey != null && productClassErMap != null) {
			classStr = productClassErMap.getProperty(erKey);
			if (classStr != null && classStr.length() > 0) {
				String[] strs = classStr.split(";");
				classStr = strs[0];
				if (strs.length > 1)
					outer = BoolStr.getBoolean(strs[1]);
				if (strs.length > 2)
					more = strs[2];
				er = ((ProductClassEr) Class.forName(classStr).newInstance())
						.parse(erParam);
			}
		}
		if (er == null)
			result = selectSql;
		else {
			final String mark = "@ER@";
			// In the class template the first mark closes the column list, the second follows
			// "FROM (((((((((" and the third follows "PROD_CLS A1 ", so the extra join becomes the
			// innermost one, ahead of the LEFT OUTER JOIN to PROD_CAT.
			int p1 = rawSelectTemplate.indexOf(mark);
			int p2 = rawSelectTemplate.indexOf(mark, p1 + mark.length());
			int p3 = rawSelectTemplate.indexOf(mark, p2 + mark.length());
			StringBuffer sb = new StringBuffer();
			sb.append(rawSelectTemplate.substring(0, p1));
			if (more != null && more.length() > 0)
				sb.append(", " + more);
			sb
					.append(rawSelectTemplate.substring(p1 + mark.length(),
							p2));
			// This added parenthesis and the ")" after the ON clause keep the nested join
			// parentheses balanced: each of the nine existing "(" still closes after one outer
			// join, and the new pair wraps "PROD_CLS A1 INNER JOIN expr ER ON (...)" as the
			// innermost operand.
			sb.append("(");
			sb
					.append(rawSelectTemplate.substring(
							p2 + mark.length(), p3));
			sb.append(" " + (outer ? "LEFT OUTER" : "INNER") + " JOIN ");
			sb.append(er);
			sb.append(" ER ON (A1.PROD_CLS_ID = ER.PROD_CLS_ID)) ");
			sb
					.append(rawSelectTemplate.substring(p3 + mark.length(),
							rawSelectTemplate.length()));
			result = sb.toString();
		}
		return result;
	}

	/**
	 * True only for a bare name with no slash, backslash or platform separator whose File.getName
	 * is itself, so "PROD_CLS.PROD_PICT.15.file" passes while "../x" or "a/b" fails; modify checks
	 * picture file names with it before writing under BLOB_FILE_PATH.
	 */
	private static boolean isPlainFileName(String fileName) {
		return fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0
				&& fileName.indexOf(File.separatorChar) < 0
				&& new File(fileName).getName().equals(fileName);
	}

	/**
	 * Gives empty record sets the column layout of each query by running it with WHERE 1 = 2,
	 * which returns no rows. setsHolder holds a RecordSet array in the order class, product,
	 * picture, attribute, unit; when its value is null a four-element array is created, so the
	 * unit set is left out unless the caller supplies a fifth. A null setsHolder loads nothing.
	 * Any failure is formatted into messageHolder and false is returned.
	 */
	public boolean getStructure(VariantHolder<Object> setsHolder,
			VariantHolder<String> messageHolder) {
		boolean result = true;
		try {
			// Only a missing array is replaced; a caller-supplied array keeps its own sets, and
			// sets past its length are skipped by the length checks below.
			if (setsHolder != null && setsHolder.value == null)
				setsHolder.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };
			// Sets are picked by index; entries 0 and 1 are read without a length check, so a
			// supplied array needs at least two elements.
			RecordSet classRecordSet = (setsHolder == null ? null
					: ((RecordSet[]) setsHolder.value)[0]), productRecordSet = (setsHolder == null ? null
					: ((RecordSet[]) setsHolder.value)[1]), pictureRecordSet = (setsHolder == null
					|| ((RecordSet[]) setsHolder.value).length <= 2 ? null
					: ((RecordSet[]) setsHolder.value)[2]), attributeRecordSet = (setsHolder == null
					|| ((RecordSet[]) setsHolder.value).length <= 3 ? null
					: ((RecordSet[]) setsHolder.value)[3]), UOMRecordSet = (setsHolder == null
					|| ((RecordSet[]) setsHolder.value).length <= 4 ? null
					: ((RecordSet[]) setsHolder.value)[4]);
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			if (classRecordSet != null) {
				statement.prepare(selectSql + " WHERE 1 = 2");
				// The class select joins UNIT_PROD_CLS on :UNIT_ID, so the parameter must be bound
				// even though no row comes back; the session's OWNER_ID is used.
				statement.setBigDecimal("UNIT_ID",
						(BigDecimal) WaiterFactory.getSession().getContext()
								.getTopic("OWNER_ID"));
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						classRecordSet);
			}
			if (productRecordSet != null) {
				statement.prepare(productSelect + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						productRecordSet);
			}
			if (pictureRecordSet != null) {
				statement.prepare(pictureSelect + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						pictureRecordSet);
			}
			if (attributeRecordSet != null) {
				statement.prepare(attributeSelect + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						attributeRecordSet);
			}
			if (UOMRecordSet != null) {
				statement.prepare(uomSelect + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						UOMRecordSet);
			}
			// One NamedStatement is prepared again for every query and closed once at the end.
			statement.close();
		} catch (Exception e) {
		    ExceptionFormat.format(e, messageHolder);
			result = false;
		}
		return result;
	}

	/**
	 * Loads one product class and, when asked, its products, pictures, attributes and units,
	 * returning false with an MSG_UNKNOWN_OBJECT message when no visible class matches. keyValue
	 * is a BigDecimal id, a String code, or an array whose element 0 is that key and element 1 the
	 * owner unit id to use instead of the session's OWNER_ID. The erKey/erParam pair selects an
	 * optional extra join for both the class and product queries. Record sets follow the same
	 * order and defaulting as getStructure.
	 */
	public boolean getEr(String erKey, Object erParam, Object keyValue,
			VariantHolder<Object> setsHolder,
			VariantHolder<String> messageHolder) throws RemoteException {
		boolean result = true;
		try {
			if (setsHolder != null && setsHolder.value == null)
				setsHolder.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };
			RecordSet classRecordSet = setsHolder == null ? null
					: ((RecordSet[]) setsHolder.value)[0], productRecordSet = setsHolder == null ? null
					: ((RecordSet[]) setsHolder.value)[1], pictureRecordSet = (setsHolder == null
					|| ((RecordSet[]) setsHolder.value).length <= 2 ? null
					: ((RecordSet[]) setsHolder.value)[2]), attributeRecordSet = (setsHolder == null
					|| ((RecordSet[]) setsHolder.value).length <= 3 ? null
					: ((RecordSet[]) setsHolder.value)[3]), UOMRecordSet = (setsHolder == null
					|| ((RecordSet[]) setsHolder.value).length <= 4 ? null
					: ((RecordSet[]) setsHolder.value)[4]);
			// The owner unit is bound to both :UNIT_ID (price join) and :CTRL_UNIT_ID
			// (visibility); a key array overrides it, e.g. {"C001", 5} looks up code C001 as seen
			// from unit 5.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");
			if (keyValue.getClass().isArray()) {
				ownerId = (BigDecimal) ((Object[]) keyValue)[1];
				keyValue = ((Object[]) keyValue)[0];
			}
			// Brand filter from UserBrandHome.listValidated: no condition when the user may see
			// all brands; otherwise classes without a brand plus the listed brands. With brands
			// {"K", "O'N"} it becomes " AND(A1.BRAND_ID IS NULL OR A1.BRAND_ID IN ('K','O''N'))";
			// with an empty list only brandless classes remain.
			StringBuffer brandCondition = new StringBuffer();
			VariantHolder allBrandHolder = new VariantHolder();
			VariantHolder accessBrandHolder = new VariantHolder();
			if (!WaiterFactory
					.getWaiter(UserBrandHome.class).listValidated(null,
					allBrandHolder, accessBrandHolder, messageHolder))
				throw new Exception(messageHolder.value);
			if (!(Boolean) allBrandHolder.value) {
				String[] possibleBrands = (String[]) accessBrandHolder.value;
				if (possibleBrands.length > 0) {
					brandCondition.append(" AND");
					brandCondition.append("(");
					brandCondition.append("A1.BRAND_ID IS NULL OR");
					brandCondition.append(" A1.BRAND_ID IN (");
					for (int i = 0; i < possibleBrands.length; i++) {
						if (i > 0)
							brandCondition.append(",");
						// Single quotes inside a brand id are doubled so the literal stays one SQL
						// string.
						brandCondition.append("'" + possibleBrands[i].replace("'", "''") + "'");
					}
					brandCondition.append(")");
					brandCondition.append(")");
				} else {
					brandCondition.append(" AND");
					brandCondition.append(" A1.BRAND_ID IS NULL ");
				}
			}
			SysParameterHome sysParaHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// Lookups by id skip the status filter, so an inactive class still loads by id as long
			// as its status is not 'D'. Code lookups keep only status 'A' when
			// SHIELD_INACTIVE_PRODUCT is true.
			boolean filterOutInactiveProduct = !(keyValue instanceof BigDecimal);
			if (filterOutInactiveProduct) {
				if (shieldInactiveProduct == null) {
					shieldInactiveProduct = BoolStr.getBoolean(sysParaHome
							.getValue("SHIELD_INACTIVE_PRODUCT"));
				}
				filterOutInactiveProduct = shieldInactiveProduct.booleanValue();
			}
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// Final text is the class select, then WHERE with the visibility condition, the
			// optional status filter, the key condition and the brand condition, in that order,
			// which is why the brand text begins with " AND".
			String statementString = buildProductClassSelect(erKey, erParam)
					+ " WHERE "
					+ visibilityCondition
					+ (filterOutInactiveProduct ? " AND A1.PROD_STATUS = 'A'"
							: "");
			if (keyValue instanceof BigDecimal)
				statementString += " AND A1.PROD_CLS_ID = :PROD_CLS_ID";
			else
				statementString += " AND A1.PROD_CLS_CODE = :PROD_CLS_CODE";
			statement.prepare(statementString + brandCondition.toString());
			if (keyValue instanceof BigDecimal)
				statement.setBigDecimal("PROD_CLS_ID",
						(BigDecimal) keyValue);
			else
				statement.setString("PROD_CLS_CODE",
						(String) keyValue);
			statement.setBigDecimal("UNIT_ID", ownerId);
			statement.setBigDecimal("CTRL_UNIT_ID", ownerId);
			ResultSet resultSet = statement.executeQuery();
			BigDecimal typeid = null;
			// With a class record set, all matching rows are loaded and the first one's
			// PROD_CLS_ID drives the detail queries; without one, only the first result row is
			// read for the id.
			if (classRecordSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, classRecordSet);
				result = classRecordSet.recordCount() > 0;
				if (result) {
					typeid = classRecordSet.getRecord(0).getField(
							"PROD_CLS_ID").getNumber();
				}
			} else {
				result = resultSet.next();
				if (result) {
					typeid = resultSet
							.getBigDecimal("PROD_CLS_ID");
				}
				resultSet.close();
			}			
			// Detail queries run only when a class was found; products are limited to this class
			// with DELETED 'F', and they use the same extra-join key as the class query.
			if (result && productRecordSet != null) {
				statement
						.prepare(buildProductSelect(erKey, erParam)
								+ " WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.DELETED = :DELETED");
				statement.setBigDecimal("PROD_CLS_ID", typeid);
				statement.setString("DELETED", "F");
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						productRecordSet);
			}
			// Under BLOB_SAVING_MODE "FL" or "DF", pictures are read from files instead of the
			// table: the empty query gives the record set its columns, then at most one record is
			// appended and filled from PROD_CLS.PROD_THUMB.<id>.file and
			// PROD_CLS.PROD_PICT.<id>.file, e.g. PROD_CLS.PROD_PICT.15.file for class 15. Any
			// other mode reads the picture columns of the class row.
			if (result && pictureRecordSet != null) {
				String saveMode = sysParaHome
						.getValue("BLOB_SAVING_MODE");
				String savePath = sysParaHome
						.getValue("BLOB_FILE_PATH");
				if (saveMode != null
						&& (saveMode.equals("FL") || saveMode
								.equals("DF"))) {
					statement.prepare(pictureSelect + " WHERE "
							+ " 1 = 2");
					RecordSetHelper.loadFromResultSet(statement
							.executeQuery(), pictureRecordSet);
					String thumbnailFileName = "PROD_CLS.PROD_THUMB."
							+ typeid.toString()
							+ ".file";
					String pictureFileName = "PROD_CLS.PROD_PICT."
							+ typeid.toString()
							+ ".file";

					// A separator is appended when the configured path lacks a trailing one, so
					// "/data/blob" and "/data/blob/" give the same file path; an empty path leaves
					// the names relative to the working directory.
					if (savePath != null && savePath.length() > 0
							&& savePath.charAt(savePath.length() - 1) != File.separatorChar)
						savePath += File.separator;
					Record newRecord = null;
					FileInputStream fileInputStream = null;
					ByteArrayOutputStream arrayOutputStream = null;
					File file = new File(savePath + thumbnailFileName);
					// Each file is copied into memory in 1024-byte chunks and set as a binary
					// field; a missing file is skipped, so the record may carry only one picture,
					// or no record is appended at all.
					if (file != null && file.exists()) {
						newRecord = pictureRecordSet.append();
						fileInputStream = new FileInputStream(file);
						arrayOutputStream = new ByteArrayOutputStream(1024);
						byte[] buffer = new byte[1024];
						int count = 0;
						while ((count = fileInputStream.read(buffer)) != -1) {
							arrayOutputStream.write(buffer, 0, count);
						}
						newRecord.getField("PROD_THUMB")
								.setBinary(arrayOutputStream.toByteArray());
						newRecord.post();
						fileInputStream.close();
						arrayOutputStream.close();
					}
					File pictureFile = new File(savePath + pictureFileName);
					if (pictureFile != null && pictureFile.exists()) {
						// Both pictures share one record: the picture reuses the record created
						// for the thumbnail when there was one, and posting again stores the
						// second field.
						if (newRecord == null) {
							newRecord = pictureRecordSet.append();
						}
						fileInputStream = new FileInputStream(pictureFile);
						arrayOutputStream = new ByteArrayOutputStream(1024);
						byte[] buffer = new byte[1024];
						int count = 0;
						while ((count = fileInputStream.read(buffer)) != -1) {
							arrayOutputStream.write(buffer, 0, count);
						}
						newRecord.getField("PROD_PICT")
								.setBinary(arrayOutputStream.toByteArray());
						newRecord.post();
						fileInputStream.close();
						arrayOutputStream.close();
					}
				} else {
					statement.prepare(pictureSelect
							+ " WHERE PROD_CLS_ID = :PROD_CLS_ID");
					statement.setBigDecimal("PROD_CLS_ID",
							typeid);
					RecordSetHelper.loadFromResultSet(statement
							.executeQuery(), pictureRecordSet);
				}
			}
			if (result && attributeRecordSet != null) {
				statement.prepare(attributeSelect
						+ " WHERE PROD_CLS_ID = :PROD_CLS_ID");
				statement
						.setBigDecimal("PROD_CLS_ID", typeid);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						attributeRecordSet);
			}
			if (result && UOMRecordSet != null) {
				statement.prepare(uomSelect
						+ " WHERE PROD_CLS_ID = :PROD_CLS_ID");
				statement.setBigDecimal("PROD_CLS_ID",
						typeid);
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						UOMRecordSet);
			}
			statement.close();
			// messageHolder is filled only on the not-found path, with the class caption and the
			// requested key in the message.
			if (!result)
				messageHolder.value = MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption(
								"PROD_CLS"), keyValue);
		} catch (Exception e) {
			// Unlike getStructure and listEr, errors here are not returned as false but rethrown
			// as RemoteException with the formatted text.
			throw new RemoteException(ExceptionFormat.format(e));
		}
		return result;
	}

	/**
	 * Plain lookup without an extra join.
	 */
	public boolean get(Object keyValue, VariantHolder<Object> setsHolder,
			VariantHolder<String> messageHolder) throws RemoteException {
		return getEr(null, null, keyValue, setsHolder, messageHolder);
	}

	/**
	 * Lists product classes into the RecordSet held by recordSetHolder, subject to the
	 * PRODUCT_CLASS_VIEW permission, the visibility condition and the brand filter; filterValue,
	 * codeColumn and the column map are handed to ProvideHelper.composeSql, which is given the
	 * statement to prepare. Both :UNIT_ID and :CTRL_UNIT_ID are bound to the session owner
	 * afterwards. Failures set messageHolder and return false.
	 */
	public boolean listEr(String erKey, Object erParam, Object filterValue,
			VariantHolder<Object> recordSetHolder,
			VariantHolder<String> messageHolder) throws RemoteException {
		boolean result = true;
		try {
			// Maps each client field name to the SQL expression it has in the select, so joined
			// columns such as VENDER_NAME resolve to A41.UNIT_NAME rather than to an A1 column.
			HashMap columnMap = new HashMap();
			columnMap.put("PROD_CAT_NAME", "A11.PROD_CAT_NAME");
			columnMap.put("SUITE_CLS_CODE", "B.PROD_CLS_CODE");
			columnMap.put("SUITE_CLS_NAME", "B.PROD_NAME");
			columnMap.put("STYLIST_CODE", "A6.PRSNL_CODE");
			columnMap.put("STYLIST_NAME", "A6.FULL_NAME");
			columnMap.put("DSGN_UNIT_CODE", "A7.UNIT_CODE");
			columnMap.put("DSGN_UNIT_NAME", "A7.UNIT_NAME");
			columnMap.put("CTRL_UNIT_CODE", "A2.UNIT_CODE");
			columnMap.put("CTRL_UNIT_NAME", "A2.UNIT_NAME");
			columnMap.put("OPR_CODE", "A3.PRSNL_CODE");
			columnMap.put("OPR_NAME", "A3.FULL_NAME");
			columnMap.put("UPD_DATE", "$DATEVALUE$(A1.UPD_TIME)");
			columnMap.put("SALES_MODE", "A4.SALES_MODE");
			columnMap.put("RT_UNIT_PRICE", "A4.RT_UNIT_PRICE");
			columnMap.put("WS_UNIT_PRICE", "A4.WS_UNIT_PRICE");
			columnMap.put("RT_UNIT_PRICE", "A4.RT_UNIT_PRICE");
			columnMap.put("PU_TAX_RATE", "A4.PU_TAX_RATE");
			columnMap.put("WS_TAX_RATE", "A4.WS_TAX_RATE");
			columnMap.put("VENDER_ID", "A4.VENDER_ID");
			columnMap.put("VENDER_CODE", "A41.UNIT_CODE");
			columnMap.put("VENDER_NAME", "A41.UNIT_NAME");
			columnMap.put("MFR_CODE", "C.UNIT_CODE");
			columnMap.put("MFR_NAME", "C.UNIT_NAME");
			// Every PROD_CLS format field is added as "A1.<name>" after the explicit entries, so a
			// format field sharing a name with an entry above replaces that entry.
			for (int i = 0; i < recordFormat.fieldCount(); i++) {
				String col = recordFormat.getFields()
						.get(i).getName();
				columnMap.put(col, "A1." + col);
			}
			RecordSet recordSet = (RecordSet) recordSetHolder.value;
			StringBuffer brandCondition = new StringBuffer();
			// The view permission is checked first; a denial throws with the validator's message,
			// which the catch formats into messageHolder.
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "PRODUCT_CLASS_VIEW",
							Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);
			VariantHolder allBrandHolder = new VariantHolder();
			VariantHolder accessBrandHolder = new VariantHolder();
			if (!WaiterFactory
					.getWaiter(UserBrandHome.class).listValidated(null,
					allBrandHolder, accessBrandHolder, messageHolder))
				throw new Exception(messageHolder.value);
			if (!(Boolean) allBrandHolder.value) {
				String[] possibleBrands = (String[]) accessBrandHolder.value;
				if (possibleBrands.length > 0) {
					brandCondition.append(" AND");
					brandCondition.append("(");
					brandCondition.append("A1.BRAND_ID IS NULL OR");
					brandCondition.append(" A1.BRAND_ID IN (");
					for (int i = 0; i < possibleBrands.length; i++) {
						if (i > 0)
							brandCondition.append(",");
						brandCondition.append("'" + possibleBrands[i].replace("'", "''") + "'");
					}
					brandCondition.append(")");
					brandCondition.append(")");
				} else {
					brandCondition.append(" AND");
					brandCondition.append(" A1.BRAND_ID IS NULL ");
				}
			}
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");
			// The where part passed to composeSql is the visibility condition followed by the
			// brand filter, whose leading " AND" joins them.
			ProvideHelper
					.composeSql(statement,
							buildProductClassSelect(erKey, erParam), visibilityCondition
							+ brandCondition.toString(), "", "", codeColumn,
							filterValue, columnMap);
			// The owner binds come after composeSql, because the statement is only prepared inside
			// that call.
			statement.setBigDecimal("UNIT_ID", ownerId);
			statement.setBigDecimal("CTRL_UNIT_ID", ownerId);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					recordSet);
			statement.close();
		} catch (Exception e) {
		    ExceptionFormat.format(e, messageHolder);
			result = false;
		}
		return result;
	}

	/**
	 * Lists without an extra join.
	 */
	public boolean list(Object filterValue,
			VariantHolder<Object> recordSetHolder,
			VariantHolder<String> messageHolder) throws RemoteException {
		return listEr(null, null, filterValue, recordSetHolder, messageHolder);
	}

	/**
	 * Creates a product class from the DeltaRecordSet array passed as requestException: [0] is the
	 * master with one new record, [1] the products, and optional [2] pictures, [3] attributes, [4]
	 * units. It takes a new PROD_CLS_ID from SysRefNumberHome, applies the AUTO_NUM coding rule,
	 * stamps owner, operator, time and sync number, gives each product an id and barcodes, then
	 * saves PROD_CLS, UNIT_PROD_CLS, PRODUCT and the optional tables in that order. The saved sets
	 * are copied into five new DeltaRecordSets returned through recordSetsHolder. The ignored
	 * argument is never read.
	 */
	public boolean add(Object ignored, Object requestException,
			VariantHolder<Object> keyValueHolder,
			VariantHolder<Object> recordSetsHolder,
			VariantHolder<String> messageHolder) throws RemoteException {
		boolean result = true;
		try {
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "PRODUCT_CLASS_ADD",
							Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "PROD_CLS";
			resolveHelper.option = 1;
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");
			SysRefNumberHome sysRefNumberHome = WaiterFactory
					.getWaiter(SysRefNumberHome.class);
			BigDecimal newId = (BigDecimal) sysRefNumberHome.fetch(
					"PROD_CLS_ID", Global.GLOBAL_ID, 1);
			// The new id is published before any save, so keyValueHolder holds it even when a
			// later step fails and the transaction is rolled back.
			keyValueHolder.value = newId;
			DeltaRecordSet[] deltaRecordSets = (DeltaRecordSet[]) requestException;
			DeltaRecordSet master = deltaRecordSets[0];
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			// The coding rule is split on '+', and only the first piece whose type is AUTO_NUM is
			// used. The parameter must be set, since it is split without a null check.
			String ruleString = sysParameterHome
					.getValue("PRODUCT_CLASS_CODING_RULE");
			boolean codeValid = false;
			String code = "";
			String autoString = "";
			String autoNumber = "";
			String[] ruleStrings = ruleString.split("\\+");
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			for (int i = 0; i < ruleStrings.length; i++) {
				String typeStr = ruleStrings[i], valueStr = null;
				// A piece without '=' keeps its whole text as the type and a null value; only
				// AUTO_NUM pieces read the value, so an AUTO_NUM piece must carry one.
				int p = ruleStrings[i].indexOf("=");
				if (p >= 0) {
					typeStr = ruleStrings[i].substring(0, p);
					valueStr = ruleStrings[i].substring(p + 1);
				}
				if (typeStr.equals("AUTO_NUM")) {
					char fillChar = '0';
					int width;
					// The value is "width@columns". Width takes three forms: "4" pads with '0' to
					// four places; "[x]4" pads with x (char 1, digits from index 3); "4[x]" pads
					// with x (the char before ']', digits before '['). The part after '@' must
					// exist, since values[1] is read directly.
					String[] values = valueStr.split("\\@");
					if (values[0].startsWith("[")) {
						fillChar = values[0].charAt(1);
						width = Integer.parseInt(values[0].substring(3));
					} else if (values[0].endsWith("]")) {
						fillChar = values[0].charAt(values[0].length() - 2);
						width = Integer.parseInt(values[0].substring(0, values[0]
								.indexOf("[")));
					} else {
						width = Integer.parseInt(values[0]);
					}
					// Columns after '@' are separated by ':' and restrict the MAX search to
					// classes sharing their values, e.g. "PROD_CAT_ID:BRAND_ID" gives " WHERE
					// PROD_CAT_ID = :PROD_CAT_ID AND BRAND_ID = :BRAND_ID", bound from the new
					// master record. Empty names are skipped, so "4@" searches the whole table.
					String[] conditionColumns = values[1].split("\\:");
					String where = "";
					for (String column : conditionColumns) {
						if (column != null && column.length() != 0) {
							where += ((where.length() == 0) ? " WHERE " : " AND ")
									+ column + " = :" + column;
						}
					}
					code = master.getNewRecord(0).getField(
							"PROD_CLS_CODE").getString();
					autoString = StringUtilities.stringOfChar('#', width);
					// Numbering happens only when the submitted code holds a run of width '#',
					// e.g. "####" for width 4; a code without it is saved as typed, codeValid
					// stays false, and product codes are left alone too.
					p = code.indexOf(autoString);
					if (p >= 0) {
						// SQL positions start at 1, hence p + 1. For code "AB####" (p = 2, width
						// 4) the query reads MAX($SUBSTR$(PROD_CLS_CODE, 3, 4)) over the matching
						// classes.
						statement.prepare("SELECT MAX($SUBSTR$(PROD_CLS_CODE, "
								+ (p + 1) + ", " + width + "))"
								+ " AS MAX_AUTO_NUM FROM PROD_CLS " + where);
						for (String column : conditionColumns) {
							if (column != null && column.length() != 0) {
								ResolveHelper.setParameter(
										statement,
										column,
										master.getNewRecord(0)
												.getField(column));
							}
						}
						ResultSet resultSet = statement.executeQuery();
						BigDecimal maxNum = null;
						if (resultSet.next()) {
							try {
								maxNum = new BigDecimal(resultSet
										.getString("MAX_AUTO_NUM"));
							} catch (Exception e) {
								// no usable number yet; numbering starts at one
							}
						}
						// Traced: a stored maximum of "0041" gives 41, then 42, padded with width
						// minus two fill characters to "0042", so "AB####" becomes "AB0042".
						BigDecimal nextNum = maxNum == null ? BigDecimal.ONE
								: maxNum.add(BigDecimal.ONE);
						resultSet.close();
						autoNumber = StringUtilities.stringOfChar(fillChar,
								width - nextNum.toPlainString().length())
								+ nextNum;
						code = code.replace(autoString, autoNumber);
						master.getNewRecord(0).getField(
								"PROD_CLS_CODE")
								.setString(code);
						codeValid = true;
					}
					// Only one AUTO_NUM piece is processed; later pieces are ignored.
					break;
				}
			}
			statement.close();
			// set SUITE_PROP if it is not specified
			if (master.getNewRecord(0).getField(
					"SUITE_PROP").getString().length() == 0)
				master.getNewRecord(0).getField(
						"SUITE_PROP").setString("SG");
			// set primary key and etc
			master.getNewRecord(0).getField(
					"PROD_CLS_ID").setNumber(newId);
			// Server values overwrite whatever the client sent: the owner as controlling unit, the
			// session user as operator with code and name, the server clock, and a fresh
			// PROD_CLS_SYN_SN number.
			master.getNewRecord(0).getField(
					"CTRL_UNIT_ID").setNumber(ownerId);
			master.getNewRecord(0).getField(
					"OPR_ID").setNumber(userId);
			master.getNewRecord(0).getField("OPR_CODE").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_CODE"));
			master.getNewRecord(0).getField("OPR_NAME").setString(
					(String) WaiterFactory.getSession().getContext().getTopic(
							"USER_NAME"));
			master.getNewRecord(0).getField(
					"UPD_TIME").setTimestamp(
					new Timestamp(sysInformationHome.now().getTime()));
			master.getNewRecord(0)
					.getField("SYN_SN").setNumber(
							(BigDecimal) sysRefNumberHome.fetch(
									"PROD_CLS_SYN_SN", Global.GLOBAL_ID, 1));
			// set inner-barcode and international barcode if necessary
			BarcodeHome barcodeHome = WaiterFactory
					.getWaiter(BarcodeHome.class);
			// The auto-barcode switch is read once and applied to every product row below.
			String inner_bc_auto = sysParameterHome
					.getValue("PRODUCT_INNER_BARCODE_AUTO_GENERATE");
			DeltaRecordSet detail = deltaRecordSets[1];
			String name = null;
			// Every product gets a fresh PROD_ID and DELETED 'F'; when the class code was
			// numbered, the same '#' run in the product code takes the same number, e.g.
			// "AB####-RED" becomes "AB0042-RED".
			for (int i = 0; i < detail.recordCount(); i++) {
				BigDecimal id = (BigDecimal) sysRefNumberHome
						.fetch("PROD_ID", Global.GLOBAL_ID, 1);
				name = detail.getNewRecord(i).getField(
						"PROD_CODE").getString();
				if (codeValid) {
					name = name.replace(autoString, autoNumber);
					detail.getNewRecord(i)
							.getField("PROD_CODE")
							.setString(name);
				}
				detail.getNewRecord(i).getField("DELETED").setString("F");
				detail.getNewRecord(i).getField("PROD_ID").setNumber(id);
				// A null or empty INTL_BC becomes "@" plus the product id, e.g. "@1007"; remove
				// and modify treat codes that start with "@" as placeholders and never reclaim
				// them.
				if (detail.getNewRecord(i)
						.getField("INTL_BC")
						.isNull()
						|| detail.getNewRecord(i)
								.getField("INTL_BC")
								.getString().length() == 0) {
					detail
							.getNewRecord(i)
							.getField("INTL_BC")
							.setString("@".concat(id.toString()));
				}
				boolean inner_bc_set = false;
				// An INNER_BC is calculated only when auto generation is on and the product code
				// has at most 11 digits: it is left-padded with zeros to 11, prefixed with "2" and
				// passed to BarcodeHome.calculate as EAN, e.g. "12345" gives the input
				// "200000012345".
				if (BoolStr.getBoolean(inner_bc_auto)
						&& name != null
						&& name.length() <= 11
						&& Pattern.compile("[0-9]*").matcher(name).matches()) {
					// 自动生成的商家条形码以2开头，以示区别标准条形码
					int polishing = 11 - name.length();
					if (polishing >= 0) {
						for (int j = 0; j < polishing; j++)
							name = "0" + name;
						String calculated = barcodeHome.calculate(
								"EAN", "2" + name);
						detail.getNewRecord(i).getField(
								"INNER_BC")
								.setString(calculated);
						inner_bc_set = true;
					}
				}
				// Otherwise a null or empty INNER_BC gets the same "@"-plus-id placeholder as
				// INTL_BC.
				if (!inner_bc_set
						&& detail
								.getNewRecord(i)
								.getField("INNER_BC")
								.isNull()
						|| detail
								.getNewRecord(i)
								.getField("INNER_BC")
								.getString().length() == 0) {
					detail
							.getNewRecord(i)
							.getField("INNER_BC")
							.setString("@".concat(id.toString()));
				}
			}
			// Every picture record is forced to state 2 before saving, whatever state the client
			// sent.
			DeltaRecordSet pictureDetail = null;
			if (deltaRecordSets.length > 2) {
				pictureDetail = deltaRecordSets[2];
				for (int i = 0; i < pictureDetail.recordCount(); i++) {
					pictureDetail.setState(i, 2);
				}
			}
			// An optional ProductClassDataHandle, when UnitManager has one, receives all delta
			// sets after the server stamps and before any save.
			ProductClassDataHandle dataHandle = (ProductClassDataHandle) UnitManager
					.getUnit(ProductClassDataHandle.class);
			if (dataHandle != null)
				dataHandle.handle(deltaRecordSets);
			// One foreign-key map serves every save below: PROD_CLS_ID throughout, and UNIT_ID
			// only for the UNIT_PROD_CLS save.
			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("PROD_CLS_ID", newId);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			HashMap deleteFlags = new HashMap();
			deleteFlags.put("PROD_STATUS", "D");
			resolveHelper.deletedMarks = deleteFlags;
			// The same master record is saved twice: first into PROD_CLS, then, with option 2 and
			// UNIT_ID added, into UNIT_PROD_CLS for the owner unit.
			resolveHelper.save(master);
			resolveHelper.table = "UNIT_PROD_CLS";
			resolveHelper.option = 2;
			resolveHelper.deletedMarks = null;
			foreignKeyValues.put("UNIT_ID", ownerId);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			resolveHelper.save(master);
			// class_id is read back from the map the saves used; it names the picture files and
			// goes into the PRODUCT delete marks.
			BigDecimal class_id = (BigDecimal) foreignKeyValues
					.get("PROD_CLS_ID");
			// UNIT_ID is removed before the product save, so only PROD_CLS_ID is passed as a
			// foreign key from here on.
			foreignKeyValues.remove("UNIT_ID");
			resolveHelper.table = "PRODUCT";
			resolveHelper.option = 1;
			// The marks map is reused: its PROD_STATUS entry for PROD_CLS is cleared and replaced
			// with PROD_CLS_ID and DELETED 'T', the same values remove writes to PRODUCT.
			deleteFlags.clear();
			deleteFlags.put("PROD_CLS_ID", class_id);
			deleteFlags.put("DELETED", "T");
			resolveHelper.deletedMarks = deleteFlags;
			resolveHelper.save(detail);
			String saveMode = sysParameterHome
					.getValue("BLOB_SAVING_MODE");
			String savePath = sysParameterHome
					.getValue("BLOB_FILE_PATH");
			// Only the first picture record is used. Under "FL" or "DF", non-null thumbnail and
			// picture bytes are written to PROD_CLS.PROD_THUMB.<id>.file and
			// PROD_CLS.PROD_PICT.<id>.file; every mode except "FL" also saves the record into
			// PROD_CLS, so "DF" stores the pictures in both places.
			if (deltaRecordSets.length > 2 && pictureDetail.recordCount() > 0) {
				FileOutputStream fileOutputStream;
				if (saveMode != null
						&& (saveMode.equals("FL") || saveMode
								.equals("DF"))) {
					String thumbnailFileName = "PROD_CLS.PROD_THUMB."
							+ class_id.toString()
							+ ".file";
					String pictureFileName = "PROD_CLS.PROD_PICT."
							+ class_id.toString()
							+ ".file";
					if (savePath != null && savePath.length() > 0
							&& savePath.charAt(savePath.length() - 1) != File.separatorChar)
						savePath += File.separator;
					if (!pictureDetail.getNewRecord(0).getField(
							"PROD_THUMB").isNull()) {
						fileOutputStream = new FileOutputStream(savePath
								+ thumbnailFileName);
						fileOutputStream
								.write(pictureDetail
										.getNewRecord(0)
										.getField("PROD_THUMB")
										.getBinary());
						fileOutputStream.close();
					}
					if (!pictureDetail.getNewRecord(0).getField(
							"PROD_PICT").isNull()) {
						fileOutputStream = new FileOutputStream(savePath
								+ pictureFileName);
						fileOutputStream.write(pictureDetail.getNewRecord(0)
								.getField("PROD_PICT")
								.getBinary());
						fileOutputStream.close();
					}
				}
				if (saveMode == null || !saveMode.equals("FL")) {
					resolveHelper.table = "PROD_CLS";
					resolveHelper.option = 2;
					resolveHelper.deletedMarks = null;
					resolveHelper.foreignKeyValues = foreignKeyValues;
					resolveHelper.save(pictureDetail);
				}
			}
			// Attribute and unit sets are saved only when the array is long enough to hold them;
			// the option set by the last save above is still in effect for them.
			DeltaRecordSet attributeDetail = null;
			if (deltaRecordSets.length > 3) {
				attributeDetail = deltaRecordSets[3];
				resolveHelper.table = "PROD_CLS_ATTR";
				resolveHelper.deletedMarks = null;
				resolveHelper.foreignKeyValues = foreignKeyValues;
				resolveHelper.save(attributeDetail);
			}
			DeltaRecordSet UOMDetail = null;
			if (deltaRecordSets.length > 4) {
				UOMDetail = deltaRecordSets[4];
				resolveHelper.table = "PROD_CLS_UOM";
				resolveHelper.deletedMarks = null;
				resolveHelper.foreignKeyValues = foreignKeyValues;
				resolveHelper.save(UOMDetail);
			}
			// Wedges registered under "<class name>.add" run with the new id after all saves; if
			// one throws, the catch rolls back as for any other step.
			WedgeManager.run(ProductClassWaiter.class.getName() + ".add",
					keyValueHolder.value);
			// The returned array always has five sets; those for missing optional inputs stay
			// empty.
			DeltaRecordSet[] result_resourceSets = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(master,
					result_resourceSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(detail,
					result_resourceSets[1]);
			if (pictureDetail != null)
				RecordSetHelper.saveToDeltaRecordSet(pictureDetail,
						result_resourceSets[2]);
			if (attributeDetail != null)
				RecordSetHelper.saveToDeltaRecordSet(attributeDetail,
						result_resourceSets[3]);
			if (UOMDetail != null)
				RecordSetHelper.saveToDeltaRecordSet(UOMDetail,
						result_resourceSets[4]);
			if (recordSetsHolder != null)
				recordSetsHolder.value = result_resourceSets;
		} catch (Exception e) {
		    // On any failure the message is formatted, false is returned and TxUnit.setRollback is
		    // called, so the caller gets a status rather than an exception.
		    ExceptionFormat.format(e, messageHolder);
			result = false;
			TxUnit.setRollback();
		}
		return result;
	}

	/**
	 * Updates a product class from the same delta-set layout as add; keyValue is the class id or
	 * code. It reapplies the AUTO_NUM rule, restamps operator, time and sync number, prepares
	 * product rows by their state, saves PROD_CLS, UNIT_PROD_CLS and PRODUCT, writes pictures,
	 * attributes and units, and finally reclaims barcodes of state-3 products unless
	 * RESERVE_BARCODE_WHEN_PRODUCT_DELETED is set. Results come back as five DeltaRecordSets as in
	 * add.
	 */
	public boolean modify(Object keyValue, Object requestException,
			VariantHolder<Object> requestExceptionHolder,
			VariantHolder<Object> recordSetsHolder,
			VariantHolder<String> messageHolder) throws RemoteException {
		boolean result = true;
		// Set before the try, so requestExceptionHolder holds keyValue even when the update fails.
		requestExceptionHolder.value = keyValue;
		try {
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "PRODUCT_CLASS_MODIFY",
							Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);
			DeltaRecordSet[] deltaRecordSets = (DeltaRecordSet[]) requestException;
			DeltaRecordSet master = deltaRecordSets[0];
			DeltaRecordSet detail = deltaRecordSets[1];
			DeltaRecordSet pictureDetail = (deltaRecordSets.length > 2 ? deltaRecordSets[2]
					: null);
			DeltaRecordSet attributeDetail = (deltaRecordSets.length > 3 ? deltaRecordSets[3]
					: null);
			DeltaRecordSet UOMDetail = (deltaRecordSets.length > 4 ? deltaRecordSets[4]
					: null);
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			// set hidden fields compelled by server itself
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			SysRefNumberHome sysRefNumberHome = WaiterFactory
					.getWaiter(SysRefNumberHome.class);
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			String ruleString = sysParameterHome
					.getValue("PRODUCT_CLASS_CODING_RULE");
			boolean codeValid = false;
			String code = "";
			String autoString = "";
			String autoNumber = "";
			String[] ruleStrings = ruleString.split("\\+");
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			for (int i = 0; i < ruleStrings.length; i++) {
				String typeStr = ruleStrings[i], valueStr = null;
				int p = ruleStrings[i].indexOf("=");
				if (p >= 0) {
					typeStr = ruleStrings[i].substring(0, p);
					valueStr = ruleStrings[i].substring(p + 1);
				}
				if (typeStr.equals("AUTO_NUM")) {
					char fillChar = '0';
					int width;
					String[] values = valueStr.split("\\@");
					if (values[0].startsWith("[")) {
						fillChar = values[0].charAt(1);
						width = Integer.parseInt(values[0].substring(3));
					} else if (values[0].endsWith("]")) {
						fillChar = values[0].charAt(values[0].length() - 2);
						width = Integer.parseInt(values[0].substring(0, values[0]
								.indexOf("[")));
					} else {
						width = Integer.parseInt(values[0]);
					}
					String[] conditionColumns = values[1].split("\\:");
					String where = "";
					for (String column : conditionColumns) {
						if (column != null && column.length() != 0) {
							where += ((where.length() == 0) ? " WHERE " : " AND ")
									+ column + " = :" + column;
						}
					}
					// The stored code is needed to tell whether the number it already carries can
					// be kept.
					String oldCode = master
							.getOldRecord(0)
							.getField("PROD_CLS_CODE")
							.getString();
					code = master.getNewRecord(0).getField(
							"PROD_CLS_CODE").getString();
					autoString = StringUtilities.stringOfChar('#', width);
					p = code.indexOf(autoString);
					if (p >= 0) {
						// A new number is drawn only when the submitted code's length differs from
						// the stored one. With stored "AB0042" and submitted "AB####" (both six
						// characters) the number is oldCode.substring(2, 6) = "0042"; a submitted
						// "ABC####" is seven characters and queries MAX again.
						if (oldCode.length() != code.length()) {
							statement.prepare("SELECT MAX($SUBSTR$(PROD_CLS_CODE, "
									+ (p + 1) + ", " + width + "))"
									+ " AS MAX_AUTO_NUM FROM PROD_CLS " + where);
							for (String column : conditionColumns) {
								if (column != null && column.length() != 0) {
									ResolveHelper.setParameter(statement,
											column, master.getNewRecord(0)
													.getField(column));
								}
							}
							ResultSet resultSet = statement.executeQuery();
							BigDecimal maxNum = null;
							if (resultSet.next()) {
								try {
									maxNum = new BigDecimal(resultSet
											.getString("MAX_AUTO_NUM"));
								} catch (Exception e) {
									// no usable number yet; numbering starts at one
								}
							}
							BigDecimal nextNum = maxNum == null ? BigDecimal.ONE
									: maxNum.add(BigDecimal.ONE);
							resultSet.close();
							autoNumber = StringUtilities.stringOfChar(fillChar,
									width - nextNum.toPlainString().length())
									+ nextNum;
						} else {
							// same length: keep the number already assigned
							autoNumber = oldCode.substring(p, p + width);
						}
						code = code.replace(autoString, autoNumber);
						master.getNewRecord(0).getField(
								"PROD_CLS_CODE")
								.setString(code);
						codeValid = true;
					}
					break;
				}
			}
			statement.close();
			// Unlike add, owner, id and operator code and name are not restamped; only OPR_ID,
			// UPD_TIME and a new PROD_CLS_SYN_SN are forced.
			master.getNewRecord(0).getField(
					"OPR_ID").setNumber(userId);
			master.getNewRecord(0).getField(
					"UPD_TIME").setTimestamp(
					new Timestamp(sysInformationHome.now().getTime()));
			master.getNewRecord(0)
					.getField("SYN_SN").setNumber(
							(BigDecimal) sysRefNumberHome.fetch(
									"PROD_CLS_SYN_SN", Global.GLOBAL_ID, 1));
			// set inner_barcode and intl_barcode if necessary
			BarcodeHome barcodeHome = WaiterFactory
					.getWaiter(BarcodeHome.class);
			boolean inner_bc_auto = BoolStr
					.getBoolean(sysParameterHome
							.getValue("PRODUCT_INNER_BARCODE_AUTO_GENERATE"));
			// Read once and captured by the delete listener below, which is why it is final.
			final boolean product_reserve_barcode = BoolStr
					.getBoolean(sysParameterHome
							.getValue("RESERVE_BARCODE_WHEN_PRODUCT_DELETED"));
			String name = null;
			// Real barcodes of state-3 products collected here are reclaimed only at the end,
			// after every save has run.
			List barcodes = new ArrayList();
			if (detail != null) {
				for (int i = 0; i < detail.recordCount(); i++) {
					// State-1 rows are handled like products in add: a fresh PROD_ID, DELETED 'F',
					// number substitution, a placeholder INTL_BC, and a calculated or placeholder
					// INNER_BC.
					if (detail.getState(i) == 1) {
						BigDecimal id = (BigDecimal) sysRefNumberHome
								.fetch("PROD_ID", Global.GLOBAL_ID, 1);
						name = detail.getNewRecord(i).getField(
								"PROD_CODE").getString();
						if (codeValid) {
							name = name.replace(autoString, autoNumber);
							detail.getNewRecord(i).getField(
									"PROD_CODE").setString(
									name);
						}
						detail.getNewRecord(i).getField("DELETED")
								.setString("F");
						detail.getNewRecord(i).getField("PROD_ID")
								.setNumber(id);
						if (detail
								.getNewRecord(i)
								.getField("INTL_BC")
								.isNull()
								|| detail
										.getNewRecord(i)
										.getField("INTL_BC")
										.getString().length() == 0) {
							detail
									.getNewRecord(i)
									.getField("INTL_BC")
									.setString("@".concat(id.toString()));
						}
						boolean inner_bc_set = false;
						if (inner_bc_auto
								&& name != null
								&& name.length() <= 11
								&& Pattern.compile("[0-9]*").matcher(name)
										.matches()) {
							// 自动生成的商家条形码以2开头，以示区别标准条形码
							int polishing = 11 - name.length();
							if (polishing >= 0) {
								for (int j = 0; j < polishing; j++)
									name = "0" + name;
								String calculated = barcodeHome.calculate(
										"EAN", "2" + name);
								detail
										.getNewRecord(i)
										.getField("INNER_BC")
										.setString(calculated);
								inner_bc_set = true;
							}
						}
						if (!inner_bc_set
								&& detail
										.getNewRecord(i)
										.getField("INNER_BC")
										.isNull()
								|| detail
										.getNewRecord(i)
										.getField("INNER_BC")
										.getString().length() == 0) {
							detail
									.getNewRecord(i)
									.getField("INNER_BC")
									.setString("@".concat(id.toString()));
						}
					} else if (detail.getState(i) == 2) {
						// State-2 rows are reworked only when both codes are present and the code
						// changed; otherwise they are saved as sent. A changed code gets the class
						// number substituted and, if auto barcodes apply, a recalculated INNER_BC;
						// unlike state 1, no placeholder is set.
						if (detail
								.getNewRecord(i)
								.getField("PROD_CODE")
								.isNull()
								|| detail
										.getOldRecord(i)
										.getField("PROD_CODE")
										.isNull()
								|| detail
										.getNewRecord(i)
										.getField("PROD_CODE")
										.getString()
										.equals(
												detail
														.getOldRecord(i)
														.getField("PROD_CODE")
														.getString()))
							continue;
						name = detail.getNewRecord(i).getField(
								"PROD_CODE").getString();
						if (codeValid) {
							name = name.replace(autoString, autoNumber);
							detail.getNewRecord(i).getField(
									"PROD_CODE").setString(
									name);
						}
						// Same 11-digit padding and "2" prefix as for new rows; the padding count
						// cannot be negative here because the length is at most 11.
						if (inner_bc_auto
								&& name != null
								&& name.length() <= 11
								&& Pattern.compile("[0-9]*").matcher(name)
										.matches()) {
							// 自动生成的商家条形码以2开头，以示区别标准条形码
							int polishing = 11 - name.length();
							for (int j = 0; j < polishing; j++)
								name = "0" + name;
							String calculated = barcodeHome.calculate(
									"EAN", "2" + name);
							detail.getNewRecord(i).getField(
									"INNER_BC")
									.setString(calculated);
						}
					} else if (detail.getState(i) == 3) {
						// For state-3 rows, unless barcodes are reserved, each INNER_BC and
						// INTL_BC that does not start with "@" is queued for reclaiming.
						if (!product_reserve_barcode) {
							if (!detail
									.getNewRecord(i)
									.getField("INNER_BC")
									.getString().startsWith("@"))
								barcodes
										.add(detail
												.getNewRecord(i)
												.getField("INNER_BC")
												.getString());
							if (!detail.getNewRecord(i).getField(
									"INTL_BC")
									.getString().startsWith("@"))
								barcodes
										.add(detail
												.getNewRecord(i)
												.getField("INTL_BC")
												.getString());
						}
					}
				}
			}
			// Same optional hook as in add, called after stamping and before saving.
			ProductClassDataHandle dataHandle = (ProductClassDataHandle) UnitManager
					.getUnit(ProductClassDataHandle.class);
			if (dataHandle != null)
				dataHandle.handle(deltaRecordSets);
			// resolve class
			resolveHelper.table = "PROD_CLS";
			resolveHelper.option = 4;
			resolveHelper.omitFields = new String[] { "PROD_CLS_ID" };
			HashMap foreignKeyValues = new HashMap();
			// The foreign-key map identifies the class for every later save. For an id key it
			// holds only that id; for a code key it holds the code plus the id from the submitted
			// master record, which the PRODUCT delete marks and the picture file names rely on.
			if (keyValue instanceof BigDecimal)
				foreignKeyValues.put("PROD_CLS_ID", (BigDecimal) keyValue);
			else if (keyValue instanceof String) {
				foreignKeyValues.put("PROD_CLS_CODE",
						(String) keyValue);
				foreignKeyValues.put("PROD_CLS_ID",
						master.getNewRecord(0).getField(
								"PROD_CLS_ID").getNumber());
			}
			resolveHelper.foreignKeyValues = foreignKeyValues;
			resolveHelper.save(master);
			// resolve ownership
			resolveHelper.table = "UNIT_PROD_CLS";
			// The master is saved again into UNIT_PROD_CLS for the owner unit; omitFields and
			// deletedMarks are cleared first so the PROD_CLS settings do not carry over, and
			// UNIT_ID is removed right after.
			resolveHelper.option = 2;
			foreignKeyValues.put("UNIT_ID", ownerId);
			resolveHelper.omitFields = null;
			resolveHelper.deletedMarks = null;
			resolveHelper.save(master);
			foreignKeyValues.remove("UNIT_ID");
			if (detail != null) {
				resolveHelper.table = "PRODUCT";
				resolveHelper.option = 1;
				// The listener's afterDelete, unless barcodes are reserved, rewrites both barcodes
				// of the given record's PROD_ID to "@" plus the id, matching the placeholders
				// remove writes. Its statement is created on the current connection when the
				// listener is built, and failures are rethrown as DataException.
				resolveHelper.listener = new ResolveAdapter() {
					NamedStatement deleteStatement = new NamedStatement(TxUnit
							.getConnection());

					public void afterDelete(Record record) throws DataException {
						if (!product_reserve_barcode) {
							try {
								BigDecimal number = record.getField(
										"PROD_ID").getNumber();
								deleteStatement.prepare("UPDATE PRODUCT SET "
										+ "INNER_BC = '@' $+$ $NUMBERTOSTR$(PROD_ID), "
										+ "INTL_BC = '@' $+$ $NUMBERTOSTR$(PROD_ID) "
										+ "WHERE PROD_ID = :PROD_ID");
								deleteStatement.setBigDecimal("PROD_ID",
										number);
								deleteStatement.executeUpdate();
							} catch (Exception e) {
								throw new DataException(e.getMessage());
							}
						}
					}
				};
				resolveHelper.omitFields = new String[] { "UID_ADOPTED" };
				// Marks match those in add: PROD_CLS_ID from the shared key map and DELETED 'T'.
				HashMap deleteFlags = new HashMap();
				deleteFlags.put("PROD_CLS_ID", (BigDecimal) foreignKeyValues
						.get("PROD_CLS_ID"));
				deleteFlags.put("DELETED", "T");
				resolveHelper.deletedMarks = deleteFlags;
				resolveHelper.save(detail);
			}
			String saveMode = sysParameterHome
					.getValue("BLOB_SAVING_MODE");
			String savePath = sysParameterHome
					.getValue("BLOB_FILE_PATH");
			FileOutputStream fileOutputStream;
			// Same picture handling as add, but the file names come from the key map's PROD_CLS_ID
			// and are checked with isPlainFileName before anything is written; a name that fails
			// throws MSG_UNKNOWN_PRODUCT_CLASS with the key.
			if (pictureDetail != null && pictureDetail.recordCount() > 0) {
				if (saveMode != null
						&& (saveMode.equals("FL") || saveMode
								.equals("DF"))) {
					String thumbnailFileName = "PROD_CLS.PROD_THUMB."
							+ foreignKeyValues.get("PROD_CLS_ID").toString()
							+ ".file";
					String pictureFileName = "PROD_CLS.PROD_PICT."
							+ foreignKeyValues.get("PROD_CLS_ID").toString()
							+ ".file";
					if (!isPlainFileName(thumbnailFileName)
							|| !isPlainFileName(pictureFileName))
						throw new Exception(MessageFormat.format(resourceBundle
								.getString("MSG_UNKNOWN_PRODUCT_CLASS"), keyValue));
					if (savePath != null && savePath.length() > 0
							&& savePath.charAt(savePath.length() - 1) != File.separatorChar)
						savePath += File.separator;
					if (!pictureDetail.getNewRecord(0).getField(
							"PROD_THUMB").isNull()) {
						fileOutputStream = new FileOutputStream(savePath
								+ thumbnailFileName);
						fileOutputStream
								.write(pictureDetail
										.getNewRecord(0)
										.getField("PROD_THUMB")
										.getBinary());
						fileOutputStream.close();
					}
					if (!pictureDetail.getNewRecord(0).getField(
							"PROD_PICT").isNull()) {
						fileOutputStream = new FileOutputStream(savePath
								+ pictureFileName);
						fileOutputStream.write(pictureDetail.getNewRecord(0)
								.getField("PROD_PICT")
								.getBinary());
						fileOutputStream.close();
					}
				}
				if (saveMode == null || !saveMode.equals("FL")) {
					resolveHelper.table = "PROD_CLS";
					resolveHelper.option = 2;
					resolveHelper.deletedMarks = null;
					resolveHelper.foreignKeyValues = foreignKeyValues;
					resolveHelper.save(pictureDetail);
				}
			}
			// Attributes and units are saved only when the client sent at least one record; the
			// attribute save resets omitFields, listener and option so the product save's settings
			// are not applied to it.
			if (attributeDetail != null && attributeDetail.recordCount() > 0) {
				resolveHelper.table = "PROD_CLS_ATTR";
				resolveHelper.deletedMarks = null;
				resolveHelper.omitFields = null;
				resolveHelper.listener = null;
				resolveHelper.option = 1;
				resolveHelper.foreignKeyValues = foreignKeyValues;
				resolveHelper.save(attributeDetail);
			}
			if (UOMDetail != null && UOMDetail.recordCount() > 0) {
				UOMDetail = deltaRecordSets[4];
				resolveHelper.table = "PROD_CLS_UOM";
				resolveHelper.deletedMarks = null;
				resolveHelper.foreignKeyValues = foreignKeyValues;
				resolveHelper.save(UOMDetail);
			}
			// Reclaiming waits until all saves have run, so a save that throws never returns
			// barcodes to the pool.
			if (barcodes.size() > 0 && !product_reserve_barcode) {
				BarcodeRecyclePoolHome barcodeRecyclePoolHome = WaiterFactory
						.getWaiter(BarcodeRecyclePoolHome.class);
				barcodeRecyclePoolHome.reclaim((String[]) barcodes
						.toArray(new String[0]));
			}
			// Wedges under "<class name>.modify" run with the original key before the results are
			// built.
			WedgeManager.run(ProductClassWaiter.class.getName() + ".modify",
					keyValue);
			DeltaRecordSet[] result_resourceSets = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(master,
					result_resourceSets[0]);
			if (detail != null)
				RecordSetHelper.saveToDeltaRecordSet(detail,
						result_resourceSets[1]);
			if (pictureDetail != null)
				RecordSetHelper.saveToDeltaRecordSet(pictureDetail,
						result_resourceSets[2]);
			if (attributeDetail != null)
				RecordSetHelper.saveToDeltaRecordSet(attributeDetail,
						result_resourceSets[3]);
			if (UOMDetail != null)
				RecordSetHelper.saveToDeltaRecordSet(UOMDetail,
						result_resourceSets[4]);
			if (recordSetsHolder != null)
				recordSetsHolder.value = result_resourceSets;
		} catch (Exception e) {
		    ExceptionFormat.format(e, messageHolder);
			result = false;
			TxUnit.setRollback();
		}
		return result;
	}

	/**
	 * Removes a class by id: checks PRODUCT_CLASS_DELETE, passes the key to
	 * ResolveHelper.removeByKey for PROD_CLS with UNIT_PROD_CLS as a child table and marks
	 * PROD_STATUS 'D' with a new sync number and time, then flags all its products DELETED 'T',
	 * reclaims their real barcodes unless reserved, audits and runs wedges. keyValue must be a
	 * BigDecimal, since it is cast for the product queries and the audit.
	 */
	public boolean remove(Object keyValue, VariantHolder<String> messageHolder)
			throws RemoteException {
		boolean result = true;
		try {
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "PRODUCT_CLASS_DELETE",
							Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);
			SysRefNumberHome sysRefNumberHome = WaiterFactory
					.getWaiter(SysRefNumberHome.class);
			BigDecimal synSn = (BigDecimal) sysRefNumberHome.fetch(
					"PROD_CLS_SYN_SN", Global.GLOBAL_ID, 1);
			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "PROD_CLS";
			resolveHelper.childTables = new String[] {
					"UNIT_PROD_CLS" };
			// The delete marks carry a fresh PROD_CLS_SYN_SN and the server time along with status
			// 'D'.
			HashMap deleteFlags = new HashMap();
			deleteFlags.put("PROD_STATUS", "D");
			deleteFlags.put("SYN_SN", synSn);
			deleteFlags.put("UPD_TIME",
					sysInformationHome.now());
			resolveHelper.deletedMarks = deleteFlags;
			resolveHelper.removeByKey(keyValue);
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			SysParameterHome sysParameterHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			boolean product_reserve_barcode = BoolStr
					.getBoolean(sysParameterHome
							.getValue("RESERVE_BARCODE_WHEN_PRODUCT_DELETED"));
			// Real barcodes must be read before the UPDATE below overwrites them with "@"
			// placeholders. INNER_BC and INTL_BC values not starting with "@" are collected from
			// every product of the class, an INTL_BC already in the list is skipped, and the list
			// goes to BarcodeRecyclePoolHome.reclaim.
			if (!product_reserve_barcode) {
				statement.prepare("SELECT INNER_BC, INTL_BC FROM PRODUCT "
						+ "WHERE PROD_CLS_ID = :PROD_CLS_ID");
				statement.setBigDecimal("PROD_CLS_ID",
						(BigDecimal) keyValue);
				RecordSet tempRecordSet = new RecordSet();
				RecordSetHelper.loadFromResultSet(statement.executeQuery(),
						tempRecordSet);
				if (tempRecordSet.recordCount() > 0) {
					List barcodes = new ArrayList();
					for (int i = 0; i < tempRecordSet.recordCount(); i++) {
						if (!tempRecordSet
								.getRecord(i)
								.getField("INNER_BC")
								.getString().startsWith("@"))
							barcodes.add(tempRecordSet
									.getRecord(i)
									.getField("INNER_BC")
									.getString());
						if (!tempRecordSet
								.getRecord(i)
								.getField("INTL_BC")
								.getString().startsWith("@")
								&& !barcodes.contains(tempRecordSet.getRecord(i)
										.getField("INTL_BC")
										.getString()))
							barcodes.add(tempRecordSet
									.getRecord(i)
									.getField("INTL_BC")
									.getString());
					}
					if (barcodes.size() > 0) {
						BarcodeRecyclePoolHome barcodeRecyclePoolHome = WaiterFactory
								.getWaiter(BarcodeRecyclePoolHome.class);
						barcodeRecyclePoolHome.reclaim((String[]) barcodes
								.toArray(new String[0]));
					}
				}
			}
			// When barcodes are reserved only DELETED changes; otherwise both barcodes become "@"
			// plus the product id, e.g. "@1007", in the same statement.
			statement.prepare("UPDATE PRODUCT SET "
					+ (product_reserve_barcode ? ""
							: "INNER_BC = '@' $+$ $NUMBERTOSTR$(PROD_ID), INTL_BC = '@' $+$ $NUMBERTOSTR$(PROD_ID), ")
					+ "DELETED = :DELETED "
					+ "WHERE PROD_CLS_ID = :PROD_CLS_ID");
			statement.setString("DELETED", "T");
			statement.setBigDecimal("PROD_CLS_ID",
					(BigDecimal) keyValue);
			statement.executeUpdate();
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			// The code is fetched through the ProductClassHome waiter after the status change;
			// getCode reads PROD_CLS without a status filter, so the removed class still resolves.
			sysAuditHome.audit(null, "PRODUCT_CLASS_DELETE",
					WaiterFactory
							.getWaiter(ProductClassHome.class)
							.getCode((BigDecimal) keyValue));
			WedgeManager.run(ProductClassWaiter.class.getName() + ".remove",
					keyValue);
		} catch (Exception e) {
		    ExceptionFormat.format(e, messageHolder);
			result = false;
			TxUnit.setRollback();
		}
		return result;
	}

	/**
	 * Returns the code from the first row matching the id, whatever the class's status, and throws
	 * MSG_UNKNOWN_PRODUCT_CLASS with the id when there is none.
	 */
	public String getCode(BigDecimal id) throws Exception {
		NamedStatement statement = new NamedStatement(TxUnit.getConnection());
		String result = null;
		statement.prepare("SELECT PROD_CLS_CODE FROM PROD_CLS WHERE PROD_CLS_ID = :PROD_CLS_ID");
		statement.setBigDecimal("PROD_CLS_ID", id);
		ResultSet resultSet = statement.executeQuery();
		if (resultSet.next())
			result = resultSet.getString("PROD_CLS_CODE");
		resultSet.close();
		statement.close();
		if (result == null)
			throw new Exception(MessageFormat.format(resourceBundle
					.getString("MSG_UNKNOWN_PRODUCT_CLASS"), id));
		return result;
	}

	/**
	 * Inverse of getCode: the id for an exact code match, first row only, with no status or owner
	 * filter; throws MSG_UNKNOWN_PRODUCT_CLASS with the code when none exists.
	 */
	public BigDecimal getId(String code) throws Exception {
		NamedStatement statement = new NamedStatement(TxUnit.getConnection());
		BigDecimal result = null;
		statement.prepare("SELECT PROD_CLS_ID FROM PROD_CLS WHERE PROD_CLS_CODE = :PROD_CLS_CODE");
		statement.setString("PROD_CLS_CODE", code);
		ResultSet resultSet = statement.executeQuery();
		if (resultSet.next())
			result = resultSet
					.getBigDecimal("PROD_CLS_ID");
		resultSet.close();
		statement.close();
		if (result == null)
			throw new Exception(MessageFormat.format(resourceBundle
					.getString("MSG_UNKNOWN_PRODUCT_CLASS"), code));
		return result;
	}

	/**
	 * Switches STK_ADOPTED for one class under PRODUCT_CLASS_MODIFY. The flag is flipped first and
	 * the checks run afterwards; a failed check throws, and the catch calls TxUnit.setRollback and
	 * returns false with the message. keyValue must be a BigDecimal id.
	 */
	public boolean enableStock(Object keyValue, boolean enable,
			VariantHolder<String> messageHolder) throws RemoteException {
		boolean result = true;
		try {
			BigDecimal classId = (BigDecimal) keyValue;
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "PRODUCT_CLASS_MODIFY",
							Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// The update matches only when the flag currently has the opposite value: enabling
			// sets 'T' where it is 'F'. If the class is missing or already in the requested state,
			// no row changes and the count check throws, so a repeated call fails rather than
			// passing silently.
			statement.prepare("UPDATE PROD_CLS SET STK_ADOPTED = :NEW_STK_ADOPTED  "
					+ "WHERE PROD_CLS_ID = :PROD_CLS_ID AND STK_ADOPTED = :STK_ADOPTED");
			statement.setString("NEW_STK_ADOPTED",
					enable ? "T" : "F");
			statement.setString("STK_ADOPTED", enable ? "F"
					: "T");
			statement.setBigDecimal("PROD_CLS_ID", classId);
			if (statement.executeUpdate() != 1)
				throw new Exception(resourceBundle.getString((enable ? "MSG_FAILED_TO_ENABLE_STOCK_SWITCH"
								: "MSG_FAILED_TO_DISABLE_STOCK_SWITCH")));
			// Disabling is refused while any WAREH_STK row of the class's products still has a
			// nonzero STK_ON_HAND or QTY_HLDN.
			if (!enable) {
				ResultSet resultSet;
				statement.prepare("SELECT COUNT(*) AS CNT "
						+ "FROM WAREH_STK A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)"
						+ "WHERE B.PROD_CLS_ID = :PROD_CLS_ID "
						+ "AND (A.STK_ON_HAND <> 0 OR A.QTY_HLDN <> 0)");
				statement.setBigDecimal("PROD_CLS_ID", classId);
				resultSet = statement.executeQuery();
				if (resultSet.next())
					if (resultSet.getInt("CNT") > 0)
						throw new Exception(
								resourceBundle
										.getString("MSG_FAILED_TO_DISABLE_STOCK_SWITCH"));
				resultSet.close();
			}
			if (enable) {
				// Enabling is refused when effective STB documents for the class do not net to
				// zero per warehouse and product, with DR_TYPE 'D' rows counted as minus. A 'D'
				// row of 5 and another row of 5 for one warehouse and product sum to 0 and pass; a
				// 'D' row of 5 and another of 3 give -2 and block the switch.
				statement.prepare("SELECT A.WAREH_ID, B.PROD_ID, "
						+ "SUM($IIF$(A.DR_TYPE = 'D', - B.QTY, B.QTY)) AS STK_ON_HAND "
						+ "FROM (STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) "
						+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) "
						+ "WHERE A.EFFECTIVE = :EFFECTIVE AND C.PROD_CLS_ID = :PROD_CLS_ID "
						+ "GROUP BY A.WAREH_ID, B.PROD_ID "
						+ "HAVING SUM($IIF$(A.DR_TYPE = 'D', - B.QTY, B.QTY)) <> 0");
				statement.setString("EFFECTIVE", "T");
				statement.setBigDecimal("PROD_CLS_ID", classId);
				if (statement.executeQuery().next())
					throw new Exception(
							resourceBundle
									.getString("MSG_FAILED_TO_ENABLE_STOCK_SWITCH"));
				// Same check for the held-warehouse side, counting only documents with
				// HLDN_WAREH_ID and with the sign reversed, so 'D' rows count as plus.
				statement.prepare("SELECT A.HLDN_WAREH_ID, B.PROD_ID, "
						+ "SUM($IIF$(A.DR_TYPE = 'D', B.QTY, - B.QTY)) AS STK_ON_HAND "
						+ "FROM (STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) "
						+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) "
						+ "WHERE A.HLDN_WAREH_ID IS NOT NULL AND A.EFFECTIVE = :EFFECTIVE "
						+ "AND C.PROD_CLS_ID = :PROD_CLS_ID "
						+ "GROUP BY A.HLDN_WAREH_ID, B.PROD_ID "
						+ "HAVING SUM($IIF$(A.DR_TYPE = 'D', B.QTY, - B.QTY)) <> 0");
				statement.setString("EFFECTIVE", "T");
				statement.setBigDecimal("PROD_CLS_ID", classId);
				if (statement.executeQuery().next())
					throw new Exception(
							resourceBundle
									.getString("MSG_FAILED_TO_ENABLE_STOCK_SWITCH"));
			}
			statement.close();
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			// The audit code is read through ProductClassHome.getCode, which throws for an unknown
			// id; by this point the update has already shown that the class exists.
			sysAuditHome
					.audit(
							null,
							enable ? "PRODUCT_CLASS_ENABLE_STOCK"
									: "PRODUCT_CLASS_DISABLE_STOCK",
							WaiterFactory.getWaiter(ProductClassHome.class)
									.getCode((BigDecimal) keyValue));
		} catch (Exception e) {
		    ExceptionFormat.format(e, messageHolder);
			result = false;
			TxUnit.setRollback();
		}
		return result;
	}

	/**
	 * Switches UID_ADOPTED for one class, with the same conditional update and failure handling as
	 * enableStock. Disabling deletes the class's products from PROD_UID_FILE together with their
	 * conflict rows; enabling seeds both tables from current stock in warehouses whose UID_ADOPTED
	 * is 'T'.
	 */
	public boolean enableUID(Object keyValue, boolean enable,
			VariantHolder<String> messageHolder) throws RemoteException {
		boolean result = true;
		try {
			BigDecimal classId = (BigDecimal) keyValue;
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "PRODUCT_CLASS_MODIFY",
							Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// As in enableStock, exactly one row must change, so a missing class or a class
			// already in the requested state fails with MSG_FAILED_TO_ENABLE_STK or
			// MSG_FAILED_TO_DISABLE_STK.
			statement.prepare("UPDATE PROD_CLS SET UID_ADOPTED = :NEW_UID_ADOPTED  "
					+ "WHERE PROD_CLS_ID = :PROD_CLS_ID AND UID_ADOPTED = :UID_ADOPTED");
			statement.setString("NEW_UID_ADOPTED",
					enable ? "T" : "F");
			statement.setString("UID_ADOPTED", enable ? "F"
					: "T");
			statement.setBigDecimal("PROD_CLS_ID", classId);
			if (statement.executeUpdate() != 1)
				throw new Exception(resourceBundle.getString((enable ? "MSG_FAILED_TO_ENABLE_STK"
								: "MSG_FAILED_TO_DISABLE_STK")));
			if (!enable) {
				// 删除该类商品记录
				// 删除冲突记录
				statement.prepare("DELETE FROM PROD_UID_CNFL WHERE EXISTS ( "
						+ "SELECT 1 FROM PROD_UID_FILE A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
						+ "WHERE PROD_UID_CNFL.PROD_UID = A.PROD_UID AND B.PROD_CLS_ID = :PROD_CLS_ID)");
				// Conflict rows go first because they are found through PROD_UID_FILE; deleting
				// the file rows first would leave the conflict rows unmatched.
				statement.setBigDecimal("PROD_CLS_ID", classId);
				statement.executeUpdate();
				// 删除记录
				statement.prepare("DELETE FROM PROD_UID_FILE WHERE EXISTS ( "
						+ "SELECT 1 FROM PRODUCT "
						+ "WHERE PROD_UID_FILE.PROD_ID = PRODUCT.PROD_ID AND PRODUCT.PROD_CLS_ID = :PROD_CLS_ID)");
				statement.setBigDecimal("PROD_CLS_ID", classId);
				statement.executeUpdate();
			} else {
				// 将库存存在的商品记录更新到数据库，重新生成
				statement.prepare("INSERT INTO PROD_UID_FILE (PROD_UID, PROD_ID, CONFLICTED) "
						+ "SELECT DISTINCT C.PROD_CODE, C.PROD_ID, 'T' AS CONFLICTED "
						+ "FROM ((WAREH A INNER JOIN WAREH_STK B ON (A.WAREH_ID = B.WAREH_ID)) "
						+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
						+ "WHERE A.UID_ADOPTED = :UID_ADOPTED AND B.STK_ON_HAND <> 0 "
						+ "AND C.PROD_CLS_ID = :PROD_CLS_ID");
				// Each product with nonzero stock in a UID-adopting warehouse is inserted once,
				// with its code as PROD_UID and CONFLICTED 'T'; DISTINCT collapses the same
				// product held in several such warehouses.
				statement.setString("UID_ADOPTED", "T");
				statement.setBigDecimal("PROD_CLS_ID", classId);
				statement.executeUpdate();
				// One conflict row per warehouse and product code follows, carrying that
				// warehouse's STK_ON_HAND as QTY.
				statement.prepare("INSERT INTO PROD_UID_CNFL (PROD_UID, WAREH_ID, QTY) "
						+ "SELECT C.PROD_CODE, B.WAREH_ID, B.STK_ON_HAND AS QTY "
						+ "FROM ((WAREH A INNER JOIN WAREH_STK B ON (A.WAREH_ID = B.WAREH_ID)) "
						+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
						+ "WHERE A.UID_ADOPTED = :UID_ADOPTED AND B.STK_ON_HAND <> 0 "
						+ "AND C.PROD_CLS_ID = :PROD_CLS_ID");
				statement.setString("UID_ADOPTED", "T");
				statement.setBigDecimal("PROD_CLS_ID", classId);
				statement.executeUpdate();
			}
			statement.close();
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			// Audited as PRODUCT_CLASS_ENABLE_UID or PRODUCT_CLASS_DISABLE_UID with the class
			// code.
			sysAuditHome
					.audit(
							null,
							enable ? "PRODUCT_CLASS_ENABLE_UID"
									: "PRODUCT_CLASS_DISABLE_UID",
							WaiterFactory.getWaiter(ProductClassHome.class)
									.getCode((BigDecimal) keyValue));
		} catch (Exception e) {
		    ExceptionFormat.format(e, messageHolder);
			result = false;
			TxUnit.setRollback();
		}
		return result;
	}

}
