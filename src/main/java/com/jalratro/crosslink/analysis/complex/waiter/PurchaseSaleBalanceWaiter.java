/*
 * Builds and runs one SQL report of purchase and sales quantities and values over a fiscal date
 * range, grouped by the unit and product levels the caller picks. Two aggregated subqueries are
 * built through ProvideHelper.composeSql with the caller's bound and filter: one over receipt
 * documents and one over delivery documents. They are joined by UNION ALL and wrapped in an outer
 * query that regroups, sums and computes purchase-to-sales ratios. Warehouse and brand permissions
 * become the outer WHERE clause, and the view map is shared by every composeSql call. Rows load
 * into the caller's RecordSet; any failure is written to error and false is returned.
 */
package com.jalratro.crosslink.analysis.complex.waiter;

import com.jalratro.crosslink.analysis.complex.homeintf.PurchaseSaleBalanceHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 按记账日期统计一段时间内商品的进货和销售数量、金额及进销比例。<br>
 * 可按仓库、仓库所属机构或财务单位，以及商品、商品类别、商品分类、颜色、规格、品牌等分组。<br>
 * 数据取自已核准且未作废的入库单据（PURC、SLRT、RTRT、DIPU、DISR）和出库单据（PURT、SELL、RETL、DIPR、DISL）。
 */
public class PurchaseSaleBalanceWaiter implements PurchaseSaleBalanceHome{
	/**
	 * 按操作权限、仓库权限和品牌权限过滤后，将统计结果装入 prodCondition 中的记录集。
	 */
	@Override
	public boolean list(int opCode, Object groupParams, Object dateParams, Object queryParams, VariantHolder<Object> prodCondition,
			VariantHolder<String> error) throws RemoteException {
		// Every exception, including the permission failures thrown below, is caught at the end
		// and reported through error with a false return.
		try{
			VariantHolder<Boolean> allFlag = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> warehIdSet = new VariantHolder<BigDecimal[]>();
			
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// examine fills allFlag (full warehouse rights) and warehIdSet (the warehouses allowed
			// otherwise). Both are read while building the permission condition, which must happen
			// before listValidated reuses allFlag.
			boolean result = sysUserPaHome.examine(null, "PURCHASE_SALE_BALANCE_QUERY", allFlag, warehIdSet, error);
			if(!result ){
				throw new Exception(error.value);
			}
			
			HashMap<String,Object> customerQueryParams = (HashMap<String,Object>)queryParams;
			// qMap carries only bound and filter. It goes to the two subqueries, so caller filters
			// apply to document rows before aggregation.
			HashMap<String,Object> qMap = new HashMap<String,Object>();
			qMap.put("bound", customerQueryParams.get("bound"));
			qMap.put("filter", customerQueryParams.get("filter"));
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			RecordSet prodRs = (RecordSet)prodCondition.value;
			HashMap<String,Object> dateMaps = (HashMap)dateParams;
 			Date beginFiscalDate = (Date)dateMaps.get("FROM_DATE");
			Date endFiscalDate = (Date)dateMaps.get("TO_DATE");
			HashMap<String,Object> groupMaps = (HashMap)groupParams;
			// Only WAREHOUSE, WAREH_OWNER and FISCAL_UNIT add unit columns; any other value leaves
			// the report without unit grouping.
			String ownerCond = (String)groupMaps.get("WAREHOUSE");//统计范围
			String prodCond = (String)groupMaps.get("PRODUCT");//商品统计范围
			
			int prodLevel = 0;
			// Example: "PROD_CAT@4" gives prodLevel 4, and "PROD_CAT@2{...}" stops at the brace
			// and gives 2. A non-numeric level throws NumberFormatException and a level of zero or
			// less throws IllegalArgumentException; both end in a false return.
			if(prodCond.startsWith("PROD_CAT@")){//按商品分类的指定等级汇总
				int endIdx = prodCond.contains("{")&&prodCond.contains("}")?prodCond.indexOf("{"):prodCond.length();
				prodLevel = Integer.parseInt(prodCond.substring(prodCond.indexOf("@")+1,endIdx));
				if(prodLevel<=0){
					throw new IllegalArgumentException();
				}
			}
			
			// The view map translates report field names into the SQL expressions behind them so
			// filters and sorting can be applied. Entries for the extra fields and category levels
			// are added below.
			HashMap<String,String> view = new HashMap<String,String>();//展现字段映射
			view.put("WAREH_NUM", "H.UNIT_NUM");
			view.put("WAREH_NAME", "G.UNIT_NAME");
			view.put("COMPANY_ID", "B.UNIT_ID");
			view.put("COMPANY_CODE", "B.UNIT_CODE");
			view.put("COMPANY_NAME", "B.UNIT_NAME");
			view.put("FSCL_UNIT_ID", "K.UNIT_ID");
			view.put("FSCL_UNIT_CODE", "K.UNIT_CODE");
			view.put("FSCL_UNIT_NAME", "K.UNIT_NAME");
			view.put("PROD_CODE", "D.PROD_CODE");
			view.put("BRAND_ID", "E.BRAND_ID");
			view.put("GENDER", "E.GENDER");
			view.put("PROD_CLS_CODE", "E.PROD_CLS_CODE");
			view.put("PROD_CAT_ID", "E.PROD_CAT_ID");
			view.put("EDITION", "D.EDITION");
			view.put("COLOR_ID", "D.COLOR_ID");
			view.put("SPEC_ID", "D.SPEC_ID");
			
			// maxRows is removed from the caller's map here and put back just before the final
			// composeSql. If an exception occurs in between, the map is left without it.
			Integer maxRows = (Integer)((HashMap)queryParams).get("maxRows");
			((HashMap)queryParams).remove("maxRows");
			
			String sub_stbSql = "";
			String stbSql =""; 
 
			// Used for both date literals passed to $STRTODATE$, so each date boundary becomes an
			// eight-digit year-month-day string.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			
			//按照动态统计字段查询
			String addtField = "";
			String addtfGroup = "";
			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			// PSB_PROPERTY_FIELDS is a semicolon-separated list of key=value pairs. Only the
			// PROD_CLS value is used, and if that key appears more than once, the last one wins.
			String[] arrProperty = sysParameterHome.getValue("PSB_PROPERTY_FIELDS").split(";");
			for (String strProperty : arrProperty) {
				String[] pair = strProperty.split("=");
				if(pair.length>=2 && pair[0].equalsIgnoreCase("PROD_CLS") ){
					addtField = pair[1];
				}
			}
			// The value is a plus-separated list of PROD_CLS columns. Example:
			// "GENDER+PROD_CAT_ID@2" adds ", E.GENDER, $SUBSTR$(E.PROD_CAT_ID, 1, 2) AS
			// PROD_CAT_ID_2" to the select list, matching expressions to the group list, and
			// GENDER and PROD_CAT_ID_2 to view.
			if(addtField.length()>0){
				String localAddtField="";
				for (String string : addtField.split("\\+")) {
					if(string.startsWith("PROD_CAT_ID@")){//按商品分类的指定等级汇总
						int endIdx = string.contains("{")&&string.contains("}")?string.indexOf("{"):string.length();
						int localProdLevel = Integer.parseInt(string.substring(string.indexOf("@")+1,endIdx));
						if(localProdLevel<=0){
							throw new IllegalArgumentException();
						}
						localAddtField += ", $SUBSTR$(E.PROD_CAT_ID, 1, "+localProdLevel+") AS PROD_CAT_ID_"+localProdLevel;
						addtfGroup += ", $SUBSTR$(E.PROD_CAT_ID, 1, "+localProdLevel+") ";
						view.put("PROD_CAT_ID_"+localProdLevel,"$SUBSTR$(E.PROD_CAT_ID, 1, "+localProdLevel+") ");
					} else{
						localAddtField += ", E." + string;
						addtfGroup += ", E." + string;
						view.put(string,"E."+string);
					}
				}
			    // Each fragment starts with a comma, so it can be appended directly after the
			    // fixed column lists below.
			    addtField=localAddtField;
			}
			// With PROD_CAT@n grouping, filters or sorts on PROD_CAT_ID use the first n characters
			// of the category id instead of the whole id.
			if(prodLevel>0 ) {
				view.put("PROD_CAT_ID","$SUBSTR$(E.PROD_CAT_ID, 1, "+prodLevel+")");
			}
			String prodSelectSQL = "";
			String prodGroupSQL = "";
			String unitFields = "";
			String unitGroups = "";
			// Only PRODUCT, PROD_CLS, PROD_COLOR and PROD_SPEC carry the extra configured fields.
			// PROD_CAT@n selects the id prefix aliased as PROD_CAT_ID_n, and an unknown value adds
			// no product columns.
			if(prodCond.equals("PRODUCT") ){
				prodSelectSQL = " A.PROD_ID, D.PROD_CODE, E.PROD_NAME, E.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_CAT_ID, F.PROD_CAT_NAME, E.BRAND_ID, E.SPEC_GRP_ID, D.COLOR_ID, D.SPEC_ID, D.EDITION " + addtField;
				prodGroupSQL = " A.PROD_ID, D.PROD_CODE, E.PROD_NAME, E.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_CAT_ID, F.PROD_CAT_NAME, E.BRAND_ID, E.SPEC_GRP_ID, D.COLOR_ID, D.SPEC_ID, D.EDITION " + addtfGroup;
			} else if(prodCond.equals("PROD_CLS") ){ 
				prodSelectSQL = "E.PROD_NAME, E.PROD_CLS_ID, E.PROD_CLS_CODE, E.BRAND_ID, E.PROD_CAT_ID, F.PROD_CAT_NAME" + addtField;
				prodGroupSQL = "E.PROD_NAME, E.PROD_CLS_ID, E.PROD_CLS_CODE, E.BRAND_ID, E.PROD_CAT_ID, F.PROD_CAT_NAME" + addtfGroup;
			} else if(prodCond.equals("PROD_CAT") ){  
				prodSelectSQL = "E.PROD_CAT_ID, F.PROD_CAT_NAME";
				prodGroupSQL = prodSelectSQL;
			} else if(prodCond.startsWith("PROD_CAT@") ){  
				prodSelectSQL = "$SUBSTR$(E.PROD_CAT_ID, 1, "+prodLevel+") AS PROD_CAT_ID_"+prodLevel+", F.PROD_CAT_NAME ";
				prodGroupSQL = "$SUBSTR$(E.PROD_CAT_ID, 1, "+prodLevel+"), F.PROD_CAT_NAME";
			} else if(prodCond.equals("PROD_COLOR") ){
				prodSelectSQL = "E.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.BRAND_ID, E.PROD_CAT_ID, F.PROD_CAT_NAME, D.COLOR_ID " + addtField;
				prodGroupSQL = "E.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.BRAND_ID, E.PROD_CAT_ID, F.PROD_CAT_NAME, D.COLOR_ID " + addtfGroup;
			} else if(prodCond.equals("PROD_SPEC") ){
				prodSelectSQL = "E.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.BRAND_ID, E.PROD_CAT_ID, F.PROD_CAT_NAME, D.SPEC_ID " + addtField;
				prodGroupSQL = "E.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.BRAND_ID, E.PROD_CAT_ID, F.PROD_CAT_NAME, D.SPEC_ID " + addtfGroup;
			} else if(prodCond.equals("BRAND") ){
				prodSelectSQL = "E.BRAND_ID ";
				prodGroupSQL = prodSelectSQL;
			} else { 
				prodSelectSQL ="";
				prodGroupSQL = "";
			}
			
			if(ownerCond.equals("WAREHOUSE") ){
				unitFields = "A.UNIT_ID AS COMPANY_ID, B.UNIT_CODE AS COMPANY_CODE, B.UNIT_NAME AS COMPANY_NAME, A.WAREH_ID, H.UNIT_NUM AS WAREH_NUM, G.UNIT_NAME AS WAREH_NAME";
				unitGroups = "A.UNIT_ID , B.UNIT_CODE, B.UNIT_NAME, A.WAREH_ID, H.UNIT_NUM, G.UNIT_NAME";
			} else if(ownerCond.equals("WAREH_OWNER") ){
				unitFields = "A.UNIT_ID AS COMPANY_ID, B.UNIT_CODE AS COMPANY_CODE, B.UNIT_NAME AS COMPANY_NAME";
				unitGroups = "A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME";
			} else if(ownerCond.equals("FISCAL_UNIT") ){
				unitFields = "A.FSCL_UNIT_ID, K.UNIT_CODE AS FSCL_UNIT_CODE, K.UNIT_NAME AS FSCL_UNIT_NAME";
				unitGroups = "A.FSCL_UNIT_ID, K.UNIT_CODE, K.UNIT_NAME";
			} else { 
				unitFields = "";
				unitGroups = "";
			}
			
			//入库数据
			String stbSelect = "SELECT A.UNIT_ID, A.FSCL_UNIT_ID, A.WAREH_ID, C.PROD_ID, "
						+ "$IIF$(X.RCV_MODE IN ('PURC','DIPU'),SUM(C.QTY),0) AS SUB_PU_QTY, $IIF$(X.RCV_MODE IN ('PURC','DIPU'),SUM(C.VAL),0) AS SUB_PU_VAL, "
						+ "$IIF$(X.RCV_MODE IN ('SLRT','RTRT','DISR'),SUM(-C.QTY),0) AS SUB_SL_QTY, $IIF$(X.RCV_MODE IN ('SLRT','RTRT','DISR'),SUM(-C.VAL),0) AS SUB_SL_VAL FROM ";
			// Besides the receipt header GRN, the joins bring in K, B, D, E, F, G and H. This lets
			// caller filters expressed through view reach unit, product and warehouse columns.
			stbSql = "((((((((((STB A INNER JOIN GRN X ON (A.UNIT_ID = X.UNIT_ID AND A.STB_NUM = X.GRN_NUM))" +	//入库单据
						" LEFT OUTER JOIN SYS_UNIT K ON (A.FSCL_UNIT_ID = K.UNIT_ID))" +						//财务单位信息
						" INNER JOIN STB_DTL C ON(A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM))" + //单据明细
						" INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))" +									//往来单位信息
						" INNER JOIN PRODUCT D ON(C.PROD_ID = D.PROD_ID))"+										//商品信息
						" INNER JOIN PROD_CLS E ON(D.PROD_CLS_ID = E.PROD_CLS_ID))" + 							//商品类别信息
						" LEFT OUTER JOIN PROD_CAT F ON(E.PROD_CAT_ID = F.PROD_CAT_ID))" +						//商品分类信息
						" LEFT OUTER JOIN WAREH G1 ON (A.WAREH_ID = G1.WAREH_ID))"+								//仓库信息
						" LEFT OUTER JOIN SYS_UNIT G ON (A.WAREH_ID = G.UNIT_ID))"+								//仓库信息
						" LEFT OUTER JOIN SYS_UNIT_OWNER H ON (G1.WAREH_ID = H.UNIT_ID AND G1.OWNER_ID = H.OWNER_ID)) ";//仓库归属信息
			
			String stbCondition = "A.FSCL_DATE BETWEEN $STRTODATE$('"+sdf.format(beginFiscalDate)+"') AND $STRTODATE$('"+sdf.format(endFiscalDate)+"') "+//业务日期（实际记帐日期）
						"AND A.EFFECTIVE = '"+"T"+"' "+				//单据是否已核准
						"AND A.CANCELLED = '"+"F"+"' "+				//单据是否作废
						"AND X.RCV_MODE IN ('"+"PURC"+"','"+"SLRT"+"','"+"RTRT"+
						"','"+"DIPU"+"','"+"DISR"+"')";
			
			// RCV_MODE is part of the grouping, so each group has a single mode. The $IIF$
			// therefore sends PURC and DIPU sums to the purchase columns and negated SLRT, RTRT
			// and DISR sums to the sales columns, with zeros elsewhere. For example, a sales
			// return of 3 gives SUB_SL_QTY -3.
			ProvideHelper.composeSql(ns, stbSelect + stbSql, stbCondition, " A.UNIT_ID, A.FSCL_UNIT_ID, A.WAREH_ID, C.PROD_ID, X.RCV_MODE ", "", null,qMap,view);
			// Each composeSql call replaces the statement's SQL, so the receipt text is saved
			// before the delivery half is composed. UNION ALL keeps duplicate rows, since both
			// halves must be summed.
			sub_stbSql+= ns.getSql() + " UNION ALL ";
			
			//出库的数据
			stbSelect = "SELECT A.UNIT_ID, A.FSCL_UNIT_ID, A.WAREH_ID, C.PROD_ID, "
				+ "$IIF$(X.DELIV_MODE IN ('PURT','DIPR'),SUM(-C.QTY),0) AS SUB_PU_QTY, $IIF$(X.DELIV_MODE IN ('PURT','DIPR'),SUM(-C.VAL),0) AS SUB_PU_VAL, "
				+ "$IIF$(X.DELIV_MODE IN ('SELL','RETL','DISL'),SUM(C.QTY),0) AS SUB_SL_QTY, $IIF$(X.DELIV_MODE IN ('SELL','RETL','DISL'),SUM(C.VAL),0) AS SUB_SL_VAL FROM ";
			// This mirrors the receipt half: purchase returns PURT and DIPR reduce purchases, and
			// SELL, RETL and DISL add to sales. For example, receiving 10 and returning 4 gives
			// PU_QTY 6.
			stbSql = "((((((((((STB A INNER JOIN GDN X ON (A.UNIT_ID = X.UNIT_ID AND A.STB_NUM = X.GDN_NUM))" +	//出库单据
				" LEFT OUTER JOIN SYS_UNIT K ON (A.FSCL_UNIT_ID = K.UNIT_ID))" +						//财务单位信息
				" INNER JOIN STB_DTL C ON(A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM))" + //单据明细
				" INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))" +									//往来单位信息
				" INNER JOIN PRODUCT D ON(C.PROD_ID = D.PROD_ID))"+										//商品信息
				" INNER JOIN PROD_CLS E ON(D.PROD_CLS_ID = E.PROD_CLS_ID))" + 							//商品类别信息
				" LEFT OUTER JOIN PROD_CAT F ON(E.PROD_CAT_ID = F.PROD_CAT_ID))" +						//商品分类信息
				" LEFT OUTER JOIN WAREH G1 ON (A.WAREH_ID = G1.WAREH_ID))"+								//仓库信息
				" LEFT OUTER JOIN SYS_UNIT G ON (A.WAREH_ID = G.UNIT_ID))"+								//仓库信息
				" LEFT OUTER JOIN SYS_UNIT_OWNER H ON (G1.WAREH_ID = H.UNIT_ID AND G1.OWNER_ID = H.OWNER_ID)) ";//仓库归属信息
			
   			stbCondition = "A.FSCL_DATE BETWEEN $STRTODATE$('"+sdf.format(beginFiscalDate)+"') AND $STRTODATE$('"+sdf.format(endFiscalDate)+"') "+//业务日期（实际记帐日期）
				"AND A.EFFECTIVE = '"+"T"+"' "+				//单据是否已核准
				"AND A.CANCELLED = '"+"F"+"' "+				//单据是否作废
				"AND X.DELIV_MODE IN ('"+"PURT"+"','"+"SELL"+"','"+"RETL"+
				"','"+"DIPR"+"','"+"DISL"+"')";
   			
			ProvideHelper.composeSql(ns, stbSelect + stbSql, stbCondition, " A.UNIT_ID, A.FSCL_UNIT_ID, A.WAREH_ID, C.PROD_ID, X.DELIV_MODE ", "", null,qMap,view);
			sub_stbSql+= ns.getSql();
   			
			// The union is aliased A and re-joined to descriptive tables. The inner join to WAREH
			// drops rows whose warehouse has no WAREH record. With PROD_CAT@n, F is joined on the
			// prefix so the name belongs to the level-n category. Ratios are NULL when the sales
			// sum is zero; for example, PU_QTY 6 and SL_QTY 4 give PS_QTY_RT 1.5.
			String totalSql = "SELECT " + unitFields + (unitFields.length()==0?"":", ") + prodSelectSQL + (prodSelectSQL.length()==0?"":", ") + 
	                          "SUM(A.SUB_PU_QTY) AS PU_QTY, SUM(A.SUB_PU_VAL) AS PU_VAL, "+
	                          "SUM(A.SUB_SL_QTY) AS SL_QTY, SUM(A.SUB_SL_VAL) AS SL_VAL, "+
	                          "$IIF$(SUM(A.SUB_SL_QTY) = 0, NULL, SUM(A.SUB_PU_QTY)/SUM(A.SUB_SL_QTY)) AS PS_QTY_RT, "+
	                          "$IIF$(SUM(A.SUB_SL_VAL) = 0, NULL, SUM(A.SUB_PU_VAL)/SUM(A.SUB_SL_VAL)) AS PS_VAL_RT "+
	                          "FROM ((((((((( " + sub_stbSql + ") A "+
	                          "LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "+
	                          "INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) "+
	                          "LEFT OUTER JOIN SYS_UNIT G ON (A.WAREH_ID = G.UNIT_ID)) "+
	                          "LEFT OUTER JOIN SYS_UNIT_OWNER H ON (Z.WAREH_ID = H.UNIT_ID AND Z.OWNER_ID = H.OWNER_ID)) "+
	                          "LEFT OUTER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID)) "+
	                          "LEFT OUTER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) "+
	                          "LEFT OUTER JOIN PROD_CAT F ON ("+(prodLevel>0?"$SUBSTR$(E.PROD_CAT_ID, 1, "+prodLevel+")":"E.PROD_CAT_ID")+" = F.PROD_CAT_ID)) "+
	                	      "LEFT OUTER JOIN SYS_UNIT K ON (A.FSCL_UNIT_ID = K.UNIT_ID)) ";
			
			// When both the unit and product lists are empty, there is no GROUP BY and all totals
			// collapse into one row.
			String groupCondition = unitGroups;
			if ( prodGroupSQL.length()>0){
				groupCondition += (groupCondition.length()==0?"":", ")+prodGroupSQL;
			}
			
	 		//查询条件
			BigDecimal currentDcOwnerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
	 		StringBuffer condition = new StringBuffer();
	 		// The false seed "1 = 2" lets each opCode bit OR in one scope. Bit 1 is the document's
	 		// own unit, bit 4 warehouses the organisation manages, and bit 8 warehouses whose
	 		// fiscal unit it is. With none of these bits set, only the bit-2 clause can admit
	 		// rows.
	 		condition.append("(((1 = 2");
			// Bit 2 without full warehouse rights also admits rows whose unit is the current
			// organisation.
			if((opCode & 1) != 0 || ((opCode & 2) != 0 && !allFlag.value)){
	 			condition.append(" OR A.UNIT_ID = "+currentDcOwnerId );//进出库的机构
	 		}
			
			if((opCode & 4) != 0){
				condition.append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = "+currentDcOwnerId+")");//仓库管家
			}
 			
			if((opCode & 8) != 0){
				condition.append(" OR (Z.FSCL_UNIT_ID = "+currentDcOwnerId+")");//库存对象--账套机构
			}
			condition.append(")");
			
			//没有全部权限时，限制在可访问的仓库内
			if(!allFlag.value){
				BigDecimal[] whArr = warehIdSet.value;
				if(condition.length()>0){
					condition.append(" AND ");
				}
				condition.append("(A.WAREH_ID IN (");
				for (int i = 0; i < whArr.length; i++) {
					if(i>0){
						condition.append(",");
					}
					condition.append(whArr[i]);
				}
				condition.append("))");
			}
			
			// Closing here makes the bit-2 hierarchy clause below an alternative to the whole
			// restricted scope, not another term inside it.
			condition.append(")");
            
			if((opCode & 2) != 0){//下级机构的仓库
				// Z1 is the warehouse's hierarchy row and Z2 a candidate ancestor in the same
				// hierarchy. The LIKE requires Z1.HIERARCHY to begin with Z2's path plus Z2's id;
				// for example, ancestor path '|1|' with id 5 gives the pattern '|1|5|%'.
				condition.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");
				
				if(!allFlag.value){//以选择的单位为顶节点树
					BigDecimal[] whArr = warehIdSet.value;
					condition.append("Z2.UNIT_ID IN (");
					for (int i = 0; i < whArr.length; i++) {
						if(i>0){
							condition.append(",");
						}
						condition.append(whArr[i]);
					}
					// Without full rights, the ancestor must be a permitted warehouse that is the
					// current organisation or lies below it in the hierarchy.
					condition.append(") AND ($POS$(Z2.HIERARCHY, '|"+currentDcOwnerId+'|'+"') > 0 OR Z2.UNIT_ID = "+currentDcOwnerId+")");
				}else{//全部权限时
					condition.append("Z2.UNIT_ID = "+currentDcOwnerId);
				}
			
				condition.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ " +
						                             "$NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%')");
			}  
			condition.append(")");

			VariantHolder<String[]> brandArr = new VariantHolder<String[]>();
			UserBrandHome userBrandHome = WaiterFactory.getWaiter(UserBrandHome.class);
			// listValidated overwrites allFlag, so from here on it means full brand rights rather
			// than warehouse rights.
			if(!userBrandHome.listValidated(null,allFlag, (VariantHolder) brandArr, error)){
				throw new Exception(error.value);
			}
			// The brand clause is ANDed onto the entire condition. Unbranded products are always
			// visible, an empty brand list shows only unbranded products, and quotes in brand ids
			// are doubled.
			if(!allFlag.value){		//有部分权限的情况下，增加品牌权限 当品牌为空时，认为此商品任何人均有权查看
				String[] brands = brandArr.value;
				if(brands.length>0){
					condition.append(" AND (E.BRAND_ID IS NULL OR E.BRAND_ID IN (");
					for (int i = 0; i < brands.length; i++) {
						if(i>0){
							condition.append(",");
						}
						condition.append("'"+brands[i].replace("'", "''")+"'");
					}
					condition.append("))");
				} else {
					condition.append(" AND (E.BRAND_ID IS NULL)");
				}
			}
 			
			((HashMap)queryParams).put("maxRows", maxRows);
			// The outer query receives no qMap, so caller filters apply only inside the two
			// subqueries, while view still maps its columns.
			ProvideHelper.composeSql(ns, totalSql, condition.toString(), groupCondition, "", null, null, view);
		 	
			// Results go into the RecordSet passed in through prodCondition; prodCondition itself
			// is not replaced.
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), prodRs);

			ns.close();
			
			return true;
  		}catch (Exception e) {
  			// ExceptionFormat writes the failure into error for the caller, matching the false
  			// return.
  			ExceptionFormat.format(e, error);
			return false;
		}
	}
}
