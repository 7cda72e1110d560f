/*
 * Resolves inbound interface business codes into internal IDs and builds record-set rows from
 * string maps, then traces document links through database lookups. getDataMap looks up unit and
 * product codes on the default connection and fills a shared map of code to ID, keyed by the code
 * itself, while collecting errors. It also marks missing products in a staging table on a second
 * connection and registers the interface user in the session. bulidMasterData and bulidDetailData
 * then copy that kind of map into RecordSet fields by field type, resolving "$@key@$" references
 * against the same map. searchDocuments follows a source document to a related document through
 * one fixed SQL join per type pair.
 */
package com.jalratro.crosslink.threecolor.ci.in.types;

import com.jalratro.crosslink.sales.document.homeintf.VendeeHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class DataHelper {
	/**
	 * Loaded once at class initialisation from the bundle named after this package plus ".Res"; if
	 * that bundle cannot be found, class initialisation fails with MissingResourceException.
	 */
	public static ResourceBundle res = ResourceBundle.getBundle(DataHelper.class.getPackage().getName()+".Res");
	// POS与CRM同步
	public static final String POS_CRM_RLB_INTERFACE_IS_ACTIVE = "POS_CRM_RLB_INTERFACE_IS_ACTIVE";
	public static final String POS_SAP_RLB_INTERFACE_IS_ACTIVE = "POS_SAP_RLB_INTERFACE_IS_ACTIVE";
	// POS与SAP同步
	public static final String POS_SAP_INTERFACE_IS_ACTIVE = "POS_SAP_INTERFACE_IS_ACTIVE";
	//在调整方案中的“库管调价”单 与SAP接口未激活状态时此参数 增加了新的状态
	public static final String POS_SAP_INTERFACE_IS_INACTIVE = "POS_SAP_INTERFACE_IS_INACTIVE";
	//参数标识：POS_SAP_INTERFACE_INTERNAL_BUSINESS_ENABLED 
	//是否启用“调价不加收其他费用”、“团购”、“积分减价”专柜，此类型专柜所对应往来帐自动过账。
	public static final String POS_SAP_INTERFACE_INTERNAL_BUSINESS_ENABLED = "POS_SAP_INTERFACE_INTERNAL_BUSINESS_ENABLED";
	//是否启用包装箱出仓单作用于某个门店后的账单自动标记状态为：9-已过账到往来帐
	public static final String POS_SAP_INTERFACE_BXN_PACK_ENABLED = "POS_SAP_INTERFACE_BXN_PACK_ENABLED";
	//是否启用通过“店铺卖场条码+货号+品牌”三组代码自动判断调价单的调价类型：退货/正式补货(取系统默认调价类型) 
	public static final String POS_SAP_INTERFACE_PRC_TASK_GEN_GDN_ENABLED = "POS_SAP_INTERFACE_PRC_TASK_GEN_GDN_ENABLED";
	//一个专柜且有多个店铺仓中心根据“MOP对于退货到全虚店铺的柜台是否生成《商品条码回传单（POS）》”的值， 当值为T时：卖场条码相同生成一个小表，卖场条码不同生成多个小表；为F时，所有的退货码单分摊到同一标签单号下（根据原有逻辑代码生成小表）。借用参数POS_AUTO_AUDIT_PRC 
	public static final String POS_SAP_INTERFACE_PSC_MORE_PLACE_ENABLED = "POS_SAP_INTERFACE_PSC_MORE_PLACE_ENABLED";
	//是否启用“同一商品+尺码+颜色+价格+出填码单日期+戴帽类型”，打印分院条码(临时标签)+物理标签”，所有的退货码单分摊到同一个标签单号下（包含临时标签）+物理标签
	public static final String POS_SAP_INTERFACE_BUNCH_CODE_ENABLED = "POS_SAP_INTERFACE_BUNCH_CODE_ENABLED";
	
	public static final String VENDER_CODE = "1000";
	public static final String VDR_WAREH_CODE = "W01";
	public static final String UNKNOWN_STRING_ID = "#";
	/**
	 * Used as the PRSNL_CODE that getDataMap looks up in SYS_PRSNL and registers as the session
	 * user.
	 */
	public static final String INTFUSER = "SA";
	public static final String JOIN_DOC_CODE = "@"; //单据合并分隔符
	/**
	 * Returns the constant VENDER_CODE unchanged; it does not consult any business data.
	 */
	public static String getVenderCode() {
		return VENDER_CODE;
	}
	
	/**
	 * Returns the constant VDR_WAREH_CODE unchanged.
	 */
	public static String getVdrWarehCode() {
		return VDR_WAREH_CODE;
	}
	
	/**
	 * 根据客户传入的数据，来取得进销存对应的数据放入到MAP中
	 * @param businessData
	 * @param dataMap
	 * @throws Exception
	 */
	public static boolean getDataMap(BusinessData businessData, Map<String, String> dataMap, List<ResultDataItem> errorList)throws Exception{
		// One statement on the default transaction connection is re-prepared for the unit, product
		// and user queries, and is closed only at the end of the method.
		NamedStatement st = new NamedStatement(TxUnit.getConnection());
		String venderCode = null;
		String vendeeCode = null;
		String vdrWarehCode = null;
		String vdeWarehCode = null;
		List<String> prodList = new ArrayList<String>();
		StringBuffer prodSb = new StringBuffer();
		Psc psc = null;
		// Only a Psc supplies codes; for any other BusinessData the four unit codes stay null and
		// prodList stays empty, so the product query and the staging update are both skipped.
		if(businessData instanceof Psc){
			psc = (Psc)businessData;
			venderCode = psc.getVenderCode();
			vendeeCode = psc.getVendeeCode();
			vdrWarehCode = psc.getVdrWarehCode();
			vdeWarehCode = psc.getVdeWarehCode();
			PscItem pscItem[] = psc.getItem();
			if(pscItem != null && pscItem.length > 0){
				for(PscItem item : pscItem){
					prodList.add(item.getProdCode());
					if(prodSb.length() > 0)prodSb.append(", ");
					// Builds the literal IN list by quoting each code and doubling embedded
					// quotes, so A'1 becomes 'A''1' and two codes give 'A''1', 'B2'.
					// String.valueOf turns a null code into the text null.
					prodSb.append("'"+String.valueOf(item.getProdCode()).replace("'", "''")+"'");
				}
			}
		}
		
		// A single query fetches all four units at once; each code is then matched in memory with
		// locate.
		st.prepare("SELECT UNIT_ID, UNIT_CODE FROM SYS_UNIT WHERE UNIT_CODE IN (:VENDER_CODE, :VENDEE_CODE, :VDR_WAREH_CODE, :VDE_WAREH_CODE)");
		st.setString("VENDER_CODE", venderCode);
		st.setString("VENDEE_CODE", vendeeCode);
		st.setString("VDR_WAREH_CODE", vdrWarehCode);
		st.setString("VDE_WAREH_CODE", vdeWarehCode);
		RecordSet unitRs = new RecordSet();
		RecordSetHelper.loadFromResultSet(st.executeQuery(), unitRs);
		
		RecordSet prodRs = new RecordSet();
		// prodSb is never null here, so only the emptiness check matters; with no items the query
		// is skipped and prodRs stays empty.
		if(prodSb != null && prodSb.toString().trim().length() > 0){
			st.prepare("SELECT PROD_ID, PROD_CODE, PROD_CLS_ID FROM PRODUCT WHERE PROD_CODE IN ("+prodSb.toString() +")");
			RecordSetHelper.loadFromResultSet(st.executeQuery(), prodRs);
		}
		int index = -1;
		// dataMap uses the unit code itself as the key and the UNIT_ID as a decimal string as the
		// value, so vender 1000 with UNIT_ID 5 adds the entry "1000" mapped to "5".
		if((index = unitRs.locate(0, "UNIT_CODE", venderCode, 0)) >= 0){
			dataMap.put(venderCode, unitRs.getRecord(index).getField("UNIT_ID").getNumber().toString());
		}else{
			// The error text is built from the MSG_UNKNOWN_OBJECT sentence, filled with the
			// caption of the object kind and the code that was not found.
			errorList.add(new ResultDataItem("E", MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
					DataModel.getDefault().getCaption("VENDER"),venderCode)));
		}
		// Unlike the vender and the two warehouses, an unknown vendee adds no error; its code is
		// simply left out of dataMap.
		if((index = unitRs.locate(0, "UNIT_CODE", vendeeCode, 0)) >= 0){
			dataMap.put(vendeeCode, unitRs.getRecord(index).getField("UNIT_ID").getNumber().toString());
		}
		if((index = unitRs.locate(0, "UNIT_CODE", vdrWarehCode, 0)) >= 0){
			dataMap.put(vdrWarehCode, unitRs.getRecord(index).getField("UNIT_ID").getNumber().toString());
		}else{
			errorList.add(new ResultDataItem("E", MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
					DataModel.getDefault().getCaption("VDR_WAREH"),vdrWarehCode)));
		}
		if((index = unitRs.locate(0, "UNIT_CODE", vdeWarehCode, 0)) >= 0){
			dataMap.put(vdeWarehCode, unitRs.getRecord(index).getField("UNIT_ID").getNumber().toString());
		}else{
			errorList.add(new ResultDataItem("E", MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
					DataModel.getDefault().getCaption("VDE_WAREH"),vdeWarehCode)));
		}
		//处理货号
		if(prodList != null && prodList.size() > 0){
			StringBuffer notExistProdCodes = new StringBuffer("");
			for(String prodCode : prodList){
				// Each found product adds two entries: code to PROD_ID and "$"+code to
				// PROD_CLS_ID, for example "P01" and "$P01". Product and unit codes share one map,
				// so identical codes overwrite each other.
				if((index = prodRs.locate(0, "PROD_CODE", prodCode, 0)) >= 0){
					dataMap.put(prodCode, prodRs.getRecord(index).getField("PROD_ID").getNumber().toString());
					dataMap.put("$"+prodCode, prodRs.getRecord(index).getField("PROD_CLS_ID").getNumber().toString());
				}else{
					if(notExistProdCodes.length() > 0)notExistProdCodes.append(", ");
					// Missing codes are quoted and escaped in the same way as the query list, with
					// spaces around each one, to form the IN list of the staging update.
					notExistProdCodes.append(" '"+String.valueOf(prodCode).replace("'", "''")+"' ");
				}
			}
			// This second statement uses the connection named Interface.DB.Local, separate from
			// the one used by st. It is created and closed whenever there are products, even if
			// none is missing.
			NamedStatement intfSt = new NamedStatement(TxUnit.getConnection("Interface.DB.Local"));
			//同步到中间层
			if(notExistProdCodes != null && notExistProdCodes.length() > 0){
				// Marks the staging rows whose product, colour and size codes joined together
				// match a missing code, limited to this Psc's data id, date, type and original
				// code values, by setting PROD_IS_EXISTS to 'F'.
				intfSt.prepare("UPDATE D_ReplenishmentOrder_TMP SET PROD_IS_EXISTS = 'F' WHERE D_RO_ProductCode $+$ D_RO_ColorCode $+$ D_RO_SizeCode IN ("+notExistProdCodes.toString()+") "+
						 "AND DATA_ID = :DATA_ID AND DOC_DATE = :DOC_DATE AND D_RO_CustProperty = :DOC_TYPE "+
						 "AND D_RO_ParentCustCode = :VENDER_CODE AND D_RO_CustomerCode = :VDE_WAREH_CODE "+
						 "AND B_CustomerSupplyCode = :VDR_WAREH_CODE AND D_RO_SupplyCustCode = :SUPPLY_WAREH_CODE");
				intfSt.setString("DATA_ID", psc.getDataId());
				// The Psc document date must be in yyyy-MM-dd form, otherwise parse throws
				// ParseException; docType must parse as an integer or Integer.valueOf throws
				// NumberFormatException.
				intfSt.setDate("DOC_DATE", new Date(new SimpleDateFormat("yyyy-MM-dd").parse(psc.getDocDate()).getTime()));
				intfSt.setInt("DOC_TYPE", Integer.valueOf(psc.getDocType()));
				intfSt.setString("VENDER_CODE", psc.getOldVenderCode());
				intfSt.setString("VDE_WAREH_CODE", psc.getOldVdeWarehCode());
				intfSt.setString("VDR_WAREH_CODE", psc.getOldVdrWarehCode());
				intfSt.setString("SUPPLY_WAREH_CODE", psc.getOldSupplyWarehCode());
				intfSt.executeUpdate();
			}
			intfSt.close();
		}
		//处理用户信息
		st.prepare("SELECT PRSNL_ID, FULL_NAME FROM SYS_PRSNL WHERE PRSNL_CODE = :PRSNL_CODE");
		st.setString("PRSNL_CODE", INTFUSER);
		// Only the first matching SYS_PRSNL row is used. Its id and name, together with INTFUSER,
		// are registered as USER_ID, USER_NAME and USER_CODE topics in the current session
		// context.
		ResultSet rs = st.executeQuery();
		if(rs.next()){
			WaiterFactory.getSession().getContext().registerTopic("USER_ID", rs.getBigDecimal("PRSNL_ID"));
			WaiterFactory.getSession().getContext().registerTopic("USER_CODE", INTFUSER);
			WaiterFactory.getSession().getContext().registerTopic("USER_NAME", rs.getString("FULL_NAME"));
		}else{
			errorList.add(new ResultDataItem("E", MessageFormat
					.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
							.getCaption("SYS_USER"), INTFUSER)));
		}
		rs.close();
		st.close();
		// Returns true when errorList holds any item, including items already present before the
		// call. dataMap keeps every code that did resolve either way.
		if(errorList != null && errorList.size() > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Fills a single master row: the first existing record is overwritten, or one record is
	 * appended if the set is empty, and that record is posted once after all keys are applied.
	 */
	public static void bulidMasterData(RecordSet ds, Map<String, String> dsMap)throws Exception{
		RecordFormat dsFormat = ds.getFormat();
		RecordFieldFormat dsFieldFormat = null;
		Iterator<String> dsIter =  dsMap.keySet().iterator();  
		String dsKey = null;
		String dsValue = null;
		Record dsRc = null;
		if(ds.recordCount() > 0){
			dsRc = ds.getRecord(0);
		}else{
			dsRc = ds.append();
		}
		while(dsIter.hasNext()){
			dsKey = dsIter.next();
			dsFieldFormat = dsFormat.getField(dsKey);
			// Map keys that are not field names in the record format are skipped, so one map can
			// hold both field values and lookup entries such as those from getDataMap.
			if(dsFieldFormat == null)continue;
			dsValue = dsMap.get(dsKey);
			// 形如 $@键@$ 的值取同一映射中该键对应的值
			if(dsValue != null && dsValue.length() > 0 && dsValue.startsWith("$@")&& dsValue.endsWith("@$")){
				dsValue = dsValue.substring(2, dsValue.length()-2);
				dsValue = dsMap.get(dsValue);
			}
			if(dsFieldFormat.getType() == RecordFieldFormat.STRING || dsFieldFormat.getType() == RecordFieldFormat.CHAR){
				dsRc.getField(dsKey).setString(dsValue);
			}else if(dsFieldFormat.getType() == RecordFieldFormat.NUMBER){
				// NUMBER fields need a decimal string; a null or non-numeric value makes the
				// BigDecimal constructor throw.
				dsRc.getField(dsKey).setNumber(new BigDecimal(dsValue));
			}else if(dsFieldFormat.getType() == RecordFieldFormat.DATE){
				// Only DATE fields are parsed here, as yyyy-MM-dd; fields of any type other than
				// STRING, CHAR, NUMBER or DATE are left untouched.
				dsRc.getField(dsKey).setDate(new SimpleDateFormat("yyyy-MM-dd").parse(dsValue));
			}
		}
		dsRc.post();
	}
	/**
	 * Appends and posts one new detail record per map, in list order; a null or empty list appends
	 * nothing. Existing records are never reused.
	 */
	public static void bulidDetailData(RecordSet dtlDs, List<Map<String, String>> dtlDsList) throws Exception {
		RecordFormat dtlDsFormat = dtlDs.getFormat();
		RecordFieldFormat dtlDsFieldFormat = null;
		String dtlDsKey = null;
		String dtlDsValue = null;
		Iterator<String> dtlDsIter = null;
		if(dtlDsList != null && dtlDsList.size() > 0){
			for(Map<String, String> dtlDsMap : dtlDsList){
				Record dtlDsRc = dtlDs.append();
				dtlDsIter = dtlDsMap.keySet().iterator();
				while(dtlDsIter.hasNext()){
					dtlDsKey = dtlDsIter.next();
					dtlDsFieldFormat = dtlDsFormat.getField(dtlDsKey);
					if(dtlDsFieldFormat == null)continue;
					dtlDsValue = dtlDsMap.get(dtlDsKey);
					// The same $@key@$ indirection as in the master rows, resolved only within the
					// current line's map, not across lines.
					if(dtlDsValue != null && dtlDsValue.length() > 0 && dtlDsValue.startsWith("$@")&& dtlDsValue.endsWith("@$")){
						dtlDsValue = dtlDsValue.substring(2, dtlDsValue.length()-2);
						dtlDsValue = dtlDsMap.get(dtlDsValue);
					}
					if(dtlDsFieldFormat.getType() == RecordFieldFormat.STRING || dtlDsFieldFormat.getType() == RecordFieldFormat.CHAR){
						dtlDsRc.getField(dtlDsKey).setString(dtlDsValue);
					}else if(dtlDsFieldFormat.getType() == RecordFieldFormat.NUMBER){
						dtlDsRc.getField(dtlDsKey).setNumber(new BigDecimal(dtlDsValue));
					}else if(dtlDsFieldFormat.getType() == RecordFieldFormat.DATE || dtlDsFieldFormat.getType() == RecordFieldFormat.TIMESTAMP){
						dtlDsRc.getField(dtlDsKey).setDate(new SimpleDateFormat("yyyy-MM-dd").parse(dtlDsValue));
					}
				}
				dtlDsRc.post();
			}
		}
	}
	
	/**
	 * Calls the full overload with returnDescUnitCode set to true, so a successful result has
	 * three elements.
	 */
	public static Object[] searchDocuments(String srcDocType, String descDocType, BigDecimal srcDocUnitId, String srcDocNum) throws Exception  {
		return searchDocuments(srcDocType, descDocType, srcDocUnitId, srcDocNum, true);
	}
	
	/**
	 * Returns {unit id, document number, unit code}, or just the first two when returnDescUnitCode
	 * is false. It returns null when srcDocType is null, when no branch matches the type pair, or
	 * when the query finds no row. Only the first row of a query is used.
	 */
	public static Object[] searchDocuments(String srcDocType, String descDocType, BigDecimal srcDocUnitId, String srcDocNum, boolean returnDescUnitCode) throws Exception  {
		Object[] key = null;
		NamedStatement st = new NamedStatement(TxUnit.getConnection());
		String sql = "";
		BigDecimal descDocUnitId = null;
		String descDocUnitCode = null;
		String descDocNum = null;
		ResultSet rs = null;
		if (srcDocType != null) {
			// For GDN and GRN the source number is an STB number, and descDocType binds to the
			// STB's SRC_DOC_TYPE. This reads back the document the STB was created from, whatever
			// descDocType is.
			if (srcDocType.equals("GDN")) { // 针对GDN产生的退货
				sql = "SELECT A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, D.UNIT_CODE, A.SRC_DOC_NUM "
						+ "FROM (((STB A INNER JOIN GDN B ON (A.STB_NUM = B.GDN_NUM)) "
						+ "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) INNER JOIN SYS_UNIT D ON (A.SRC_DOC_UNIT_ID = D.UNIT_ID)) "
						+ "WHERE A.SUSPENDED = 'F' AND A.CANCELLED = 'F' AND A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE";
				st.prepare(sql);
				st.setBigDecimal("UNIT_ID", srcDocUnitId);
				st.setString("STB_NUM", srcDocNum);
				st.setString("SRC_DOC_TYPE", descDocType);
				rs = st.executeQuery();
				if (rs.next()) {
					descDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
					descDocUnitCode = rs.getString("UNIT_CODE");
					descDocNum = rs.getString("SRC_DOC_NUM");
				}
			} else if (srcDocType.equals("GRN")) {
				sql = "SELECT A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, D.UNIT_CODE, A.SRC_DOC_NUM "
						+ "FROM (((STB A INNER JOIN GRN B ON (A.STB_NUM = B.GRN_NUM)) "
						+ "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) INNER JOIN SYS_UNIT D ON (A.SRC_DOC_UNIT_ID = D.UNIT_ID)) "
						+ "WHERE A.EFFECTIVE = 'T' AND A.SUSPENDED = 'F' AND A.CANCELLED = 'F' AND A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE";
				st.prepare(sql);
				st.setBigDecimal("UNIT_ID", srcDocUnitId);
				st.setString("STB_NUM", srcDocNum);
				st.setString("SRC_DOC_TYPE", descDocType);
				rs = st.executeQuery();
				if (rs.next()) {
					descDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
					descDocUnitCode = rs.getString("UNIT_CODE");
					descDocNum = rs.getString("SRC_DOC_NUM");
				}
			} else if ((srcDocType.equals("SLC") || srcDocType.equals("SLO") || srcDocType.equals("PRC") || srcDocType.equals("IBC") || srcDocType
					.equals("IBO")||srcDocType.equals("IRC")||srcDocType.equals("TFN")||srcDocType.equals("STT")||srcDocType.equals("SAN"))
							&& descDocType.equals("GDN")) { // 针对批发单据、采购单据、出仓通知单产生的退货
				// Searches forward: it finds an effective GDN whose STB names this document as its
				// source. For example, SLO with GDN returns the STB's own unit id, its unit code
				// and STB_NUM.
				sql = "SELECT A.UNIT_ID, C.UNIT_CODE, A.STB_NUM FROM ((STB A "
						+ "INNER JOIN GDN B ON (A.STB_NUM = B.GDN_NUM)) "
						+ "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) "
						+ "WHERE A.EFFECTIVE = 'T' AND A.SUSPENDED = 'F' AND A.CANCELLED = 'F' AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM";
				st.prepare(sql);
				st.setString("SRC_DOC_TYPE", srcDocType);
				st.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
				st.setString("SRC_DOC_NUM", srcDocNum);
				rs = st.executeQuery();
				if (rs.next()) {
					descDocUnitId = rs.getBigDecimal("UNIT_ID");
					descDocUnitCode = rs.getString("UNIT_CODE");
					descDocNum = rs.getString("STB_NUM");
				}
				rs.close();
			} else if ((srcDocType.equals("PUC") || srcDocType.equals("PUO") || srcDocType.equals("SRC") || srcDocType.equals("IBC") || srcDocType
					.equals("IBO")||srcDocType.equals("IRC")||srcDocType.equals("TFN")||srcDocType.equals("STT")||srcDocType.equals("SAN"))
					&& descDocType.equals("GRN")) { // 针对进货单据、入仓通知单产生的退货
				sql = "SELECT A.UNIT_ID, C.UNIT_CODE, A.STB_NUM FROM ((STB A "
						+ "INNER JOIN GRN B ON (A.STB_NUM = B.GRN_NUM)) "
						+ "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) "
						+ "WHERE A.EFFECTIVE = 'T' AND A.SUSPENDED = 'F' AND A.CANCELLED = 'F' AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM";
				st.prepare(sql);
				st.setString("SRC_DOC_TYPE", srcDocType);
				st.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
				st.setString("SRC_DOC_NUM", srcDocNum);
				rs = st.executeQuery();
				if (rs.next()) {
					descDocUnitId = rs.getBigDecimal("UNIT_ID");
					descDocUnitCode = rs.getString("UNIT_CODE");
					descDocNum = rs.getString("STB_NUM");
				}
				rs.close();
			} else if (srcDocType.equals("RGO") && descDocType.equals("RGA")) { // 经销业务类型退货
				sql = "SELECT A.SRC_DOC_UNIT_ID, C.UNIT_CODE, A.SRC_DOC_NUM FROM "
						+ "(RGO A INNER JOIN SYS_UNIT C ON (A.SRC_DOC_UNIT_ID = C.UNIT_ID)) "
						+ "WHERE A.SUSPENDED = 'F' AND A.CANCELLED = 'F' AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.UNIT_ID = :SRC_DOC_UNIT_ID AND A.RGO_NUM = :SRC_DOC_NUM";
				st.prepare(sql);
				st.setString("SRC_DOC_TYPE", descDocType);
				st.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
				st.setString("SRC_DOC_NUM", srcDocNum);
				rs = st.executeQuery();
				if (rs.next()) {
					descDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
					descDocUnitCode = rs.getString("UNIT_CODE");
					descDocNum = rs.getString("SRC_DOC_NUM");
				}
				rs.close();
			} else if (srcDocType.equals("RGO") && descDocType.equals("PRC")) { // 调价单生成的退货
				// Goes from the RGO to a PRC through the RTC whose source is this RGO; the
				// suspended flag is checked on the PRC and the cancelled flag on the RTC.
				sql = "SELECT A.UNIT_ID, C.UNIT_CODE, A.PRC_NUM FROM ((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
						+ "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) "
						+ "WHERE A.SUSPENDED = 'F' AND B.CANCELLED = 'F' AND B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND B.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND B.SRC_DOC_NUM = :SRC_DOC_NUM";
				st.prepare(sql);
				st.setString("SRC_DOC_TYPE", srcDocType);
				st.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
				st.setString("SRC_DOC_NUM", srcDocNum);
				rs = st.executeQuery();
				if (rs.next()) {
					descDocUnitId = rs.getBigDecimal("UNIT_ID");
					descDocUnitCode = rs.getString("UNIT_CODE");
					descDocNum = rs.getString("PRC_NUM");
				}
				rs.close();
			} else if (srcDocType.equals("RGO") && descDocType.equals("SRC")) { // 经销业务销售更新单据生成的退货
				sql = "SELECT A.UNIT_ID, C.UNIT_CODE, A.SRC_NUM FROM ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
						+ "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) "
						+ "WHERE A.SUSPENDED = 'F' AND B.CANCELLED = 'F' AND B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND B.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND B.SRC_DOC_NUM = :SRC_DOC_NUM";
				st.prepare(sql);
				st.setString("SRC_DOC_TYPE", srcDocType);
				st.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
				st.setString("SRC_DOC_NUM", srcDocNum);
				rs = st.executeQuery();
				if (rs.next()) {
					descDocUnitId = rs.getBigDecimal("UNIT_ID");
					descDocUnitCode = rs.getString("UNIT_CODE");
					descDocNum = rs.getString("SRC_NUM");
				}
				rs.close();
			} else if (srcDocType.equals("RGO") && descDocType.equals("PUC")) { // 采购价格更新单据生成的退货
				// Same pattern as the PRC and SRC branches, but it links through PSC instead of
				// RTC.
				sql = "SELECT A.UNIT_ID, C.UNIT_CODE, A.PUC_NUM FROM ((PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "
						+ "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) "
						+ "WHERE A.SUSPENDED = 'F' AND B.CANCELLED = 'F' AND B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND B.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND B.SRC_DOC_NUM = :SRC_DOC_NUM";
				st.prepare(sql);
				st.setString("SRC_DOC_TYPE", srcDocType);
				st.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
				st.setString("SRC_DOC_NUM", srcDocNum);
				rs = st.executeQuery();
				if (rs.next()) {
					descDocUnitId = rs.getBigDecimal("UNIT_ID");
					descDocUnitCode = rs.getString("UNIT_CODE");
					descDocNum = rs.getString("PUC_NUM");
				}
				rs.close();
			} else if (srcDocType.equals("RGO") && descDocType.equals("SLC")) { // 加盟价格更新单据生成的退货
				sql = "SELECT A.UNIT_ID, C.UNIT_CODE, A.SLC_NUM FROM ((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "
						+ "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) "
						+ "WHERE A.SUSPENDED = 'F' AND B.CANCELLED = 'F' AND B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND B.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND B.SRC_DOC_NUM = :SRC_DOC_NUM";
				st.prepare(sql);
				st.setString("SRC_DOC_TYPE", srcDocType);
				st.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
				st.setString("SRC_DOC_NUM", srcDocNum);
				rs = st.executeQuery();
				if (rs.next()) {
					descDocUnitId = rs.getBigDecimal("UNIT_ID");
					descDocUnitCode = rs.getString("UNIT_CODE");
					descDocNum = rs.getString("SLC_NUM");
				}
				rs.close();
			} else if (srcDocType.equals("PRC") && descDocType.equals("RGO")) { // 调价单作用于采购价格更新单
				// The reverse of the RGO to PRC branch: starting from a PRC number, it returns the
				// source unit and number recorded on its RTC, and the unit code comes from the
				// source unit.
				sql = "SELECT B.SRC_DOC_UNIT_ID, C.UNIT_CODE AS SRC_DOC_UNIT_CODE, B.SRC_DOC_NUM FROM ((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
						+ "INNER JOIN SYS_UNIT C ON (B.SRC_DOC_UNIT_ID = C.UNIT_ID)) "
						+ "WHERE A.SUSPENDED = 'F' AND B.CANCELLED = 'F' AND B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM";
				st.prepare(sql);
				st.setString("SRC_DOC_TYPE", descDocType);
				st.setBigDecimal("UNIT_ID", srcDocUnitId);
				st.setString("PRC_NUM", srcDocNum);
				rs = st.executeQuery();
				if (rs.next()) {
					descDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
					descDocUnitCode = rs.getString("SRC_DOC_UNIT_CODE");
					descDocNum = rs.getString("SRC_DOC_NUM");
				}
				rs.close();
			} else if (srcDocType.equals("PUC") && descDocType.equals("RGO")) { // 采购未定更新单作用于采购价格更新单
				sql = "SELECT B.SRC_DOC_UNIT_ID, C.UNIT_CODE AS SRC_DOC_UNIT_CODE, B.SRC_DOC_NUM FROM ((PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "
						+ "INNER JOIN SYS_UNIT C ON (B.SRC_DOC_UNIT_ID = C.UNIT_ID)) "
						+ "WHERE A.SUSPENDED = 'F' AND B.CANCELLED = 'F' AND B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.UNIT_ID = :UNIT_ID AND A.PUC_NUM = :PUC_NUM";
				st.prepare(sql);
				st.setString("SRC_DOC_TYPE", descDocType);
				st.setBigDecimal("UNIT_ID", srcDocUnitId);
				st.setString("PUC_NUM", srcDocNum);
				rs = st.executeQuery();
				if (rs.next()) {
					descDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
					descDocUnitCode = rs.getString("SRC_DOC_UNIT_CODE");
					descDocNum = rs.getString("SRC_DOC_NUM");
				}
				rs.close();
			} else if (srcDocType.equals("SRC") && descDocType.equals("RGO")) { // 经销销售更新单产生的退货
				sql = "SELECT B.SRC_DOC_UNIT_ID, C.UNIT_CODE AS SRC_DOC_UNIT_CODE, B.SRC_DOC_NUM FROM ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
						+ "INNER JOIN SYS_UNIT C ON (B.SRC_DOC_UNIT_ID = C.UNIT_ID)) "
						+ "WHERE A.SUSPENDED = 'F' AND B.CANCELLED = 'F' AND B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM";
				st.prepare(sql);
				st.setString("SRC_DOC_TYPE", descDocType);
				st.setBigDecimal("UNIT_ID", srcDocUnitId);
				st.setString("SRC_NUM", srcDocNum);
				rs = st.executeQuery();
				if (rs.next()) {
					descDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
					descDocUnitCode = rs.getString("SRC_DOC_UNIT_CODE");
					descDocNum = rs.getString("SRC_DOC_NUM");
				}
				rs.close();
			} else if (srcDocType.equals("SLC") && descDocType.equals("RGO")) { // 加盟价格更新单产生的退货
				sql = "SELECT B.SRC_DOC_UNIT_ID, C.UNIT_CODE AS SRC_DOC_UNIT_CODE, B.SRC_DOC_NUM FROM ((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "
						+ "INNER JOIN SYS_UNIT C ON (B.SRC_DOC_UNIT_ID = C.UNIT_ID)) "
						+ "WHERE A.SUSPENDED = 'F' AND B.CANCELLED = 'F' AND B.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM";
				st.prepare(sql);
				st.setString("SRC_DOC_TYPE", descDocType);
				st.setBigDecimal("UNIT_ID", srcDocUnitId);
				st.setString("SLC_NUM", srcDocNum);
				rs = st.executeQuery();
				if (rs.next()) {
					descDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
					descDocUnitCode = rs.getString("SRC_DOC_UNIT_CODE");
					descDocNum = rs.getString("SRC_DOC_NUM");
				}
				rs.close();
			} else if (srcDocType.equals("RGA") && descDocType.equals("RIA")) { // 负数发票登记生成的负数预付款单
				// Links the RGA to an RIA that shares its GBA_NUM, and requires the GBA not to be
				// cancelled. The RIA's own unit, code and number form the result.
				sql = "SELECT C.UNIT_ID AS SRC_DOC_UNIT_ID, D.UNIT_CODE AS SRC_DOC_UNIT_CODE, C.RIA_NUM AS SRC_DOC_NUM "
						+ " FROM (((RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) INNER JOIN RIA C ON (A.GBA_NUM = C.GBA_NUM)) "
						+ "INNER JOIN SYS_UNIT D ON (D.UNIT_ID = C.UNIT_ID))" +
					  "WHERE B.CANCELLED = 'F' AND A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM";
				st.prepare(sql);
				st.setBigDecimal("UNIT_ID", srcDocUnitId);
				st.setString("RGA_NUM", srcDocNum);
				rs = st.executeQuery();
				if (rs.next()) {
					descDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
					descDocUnitCode = rs.getString("SRC_DOC_UNIT_CODE");
					descDocNum = rs.getString("SRC_DOC_NUM");
				}
				rs.close();
			} else if (srcDocType.equals("RGA") && descDocType.equals("ROA")) { // 负数发票登记生成的负数采购预付款单
				// Identical to the RIA branch, except that the ROA table supplies the result.
				sql = "SELECT C.UNIT_ID AS SRC_DOC_UNIT_ID, D.UNIT_CODE AS SRC_DOC_UNIT_CODE, C.ROA_NUM AS SRC_DOC_NUM "
						+ "FROM (((RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) INNER JOIN ROA C ON (A.GBA_NUM = C.GBA_NUM)) "
						+ "INNER JOIN SYS_UNIT D ON (D.UNIT_ID = C.UNIT_ID)) " +
					  "WHERE B.CANCELLED = 'F' AND A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM";
				st.prepare(sql);
				st.setBigDecimal("UNIT_ID", srcDocUnitId);
				st.setString("RGA_NUM", srcDocNum);
				rs = st.executeQuery();
				if (rs.next()) {
					descDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
					descDocUnitCode = rs.getString("SRC_DOC_UNIT_CODE");
					descDocNum = rs.getString("SRC_DOC_NUM");
				}
				rs.close();
			}
		}
		st.close();
		// Both the unit id and the document number must be non-null to build a result; a found row
		// with a null number still gives null.
		if (descDocUnitId != null && descDocNum != null) {
			if(returnDescUnitCode){
				key = new Object[] { descDocUnitId, descDocNum, descDocUnitCode };
			}else{
				key = new Object[] { descDocUnitId, descDocNum };
			}
		}
		return key;
	}
	/**
	 * Looks the vendee up through VendeeHome with the composite key {vendeeId, venderId} and
	 * returns get's boolean result. The fetched data and the error message are discarded.
	 */
	public static boolean isVendee(BigDecimal vendeeId, BigDecimal venderId) throws Exception {
		VendeeHome vendeeHome = WaiterFactory.getWaiter(VendeeHome.class);
		VariantHolder<Object> vendeeData = new VariantHolder<Object>();
		VariantHolder<String> errMsg = new VariantHolder<String>();
		return vendeeHome.get(new Object[] { vendeeId, venderId }, vendeeData, errMsg);
	}
	public static String composePosNum(String docType, String unitCode, String docNum) throws Exception {
		// Joins the three parts with '|', for example GDN, W01 and 0001 give "GDN|W01|0001". Since
		// docType is a String, the char is appended as text, and a null part appears as null.
		return docType + '|' + unitCode + '|' + docNum;
	}
}
