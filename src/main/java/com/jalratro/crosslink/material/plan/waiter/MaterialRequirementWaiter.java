/*
 * Builds material requirement listings for PUC, SLC and MFO documents and turns them into material
 * requisitions through MaterialRequisitionHome. list expands each document line through the
 * matching PROD_BOM and BOM_CALC rows and drops rows whose FLTR_COND fails. It then subtracts
 * quantities already moved against the document and adds warehouse stock, leaving the outstanding
 * amount in TD_QTY or TR_QTY. generateMrq and recalculateMrqByRelDoc call list back through
 * WaiterFactory for one document and write one requisition per document from its positive lines.
 * The methods that change requisitions grant a passkey they revoke only if the caller lacked one,
 * and mark the transaction for rollback on failure.
 */
package com.jalratro.crosslink.material.plan.waiter;

import com.borland.dx.dataset.Locate;
import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.material.config.homeintf.MrqTypeHome;
import com.jalratro.crosslink.material.plan.homeintf.MaterialRequirementHome;
import com.jalratro.crosslink.material.selfsupply.homeintf.MaterialRequisitionHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ConditionExpression;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 需求接口类
 * 
 * 1、需求单、需求BRACKET仅实现了LIST，没有编辑功能；
 * 2、查询需求数量需要考虑：生效、未作废、需求来源(S，V)
 *    SLC：只考虑外购件
 *    --已转自采需求的不考虑
 *    MFO：考虑自制件/外购件
 *    --已转自采需求的不考虑
 *    
 */
public class MaterialRequirementWaiter implements MaterialRequirementHome {

	   /**
	    * Fills resultSet.value with one row per material, or one per document and material when
	    * BY_DOC is T. Any failure returns false with message set, because every exception ends in
	    * the catch at the bottom. Three queries feed it: rs holds BOM-expanded requirement rows,
	    * rs0 holds quantities already issued or returned against the documents, and rs1 holds
	    * warehouse stock for the materials that survive filtering.
	    */
	   public boolean list(Object params, Object keys, Object options, VariantHolder<Object> resultSet, VariantHolder<String> message) throws RemoteException {
		      try {
		    	  // Runs before anything else, so a disabled module fails the call before any key
		    	  // is read; whatever it throws becomes the returned message through the catch.
		    	  AttributeJudger.checkEnabled("MATERIAL");
		    	  
			      HashMap _keys      = (HashMap)keys;
			      // DOC_UNIT_ID is optional; without it the session's OWNER_ID topic is used, and
			      // this unit both gates the permission check and restricts every query below.
			      BigDecimal docUnitId = _keys.get("DOC_UNIT_ID") == null ? (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID") : (BigDecimal)_keys.get("DOC_UNIT_ID");
			      // DOC_TYPE is required: a missing key throws here and the call returns false.
			      // Its value also names the document number column, so PUC gives PUC_NUM.
			      String docType      = _keys.get("DOC_TYPE").toString();
			      // The caller supplies the record set that receives the rows; it is filled by
			      // aggregation and then edited in place, never reassigned.
			      RecordSet result    = (RecordSet)resultSet.value;
			      
			      //权限校验
			      SysUserPaHome home = WaiterFactory.getWaiter(SysUserPaHome.class);
					
				  // A false result leaves the reason in message, which is rethrown so the catch
				  // reports it unchanged.
				  if (!home.validate(null,"MATERIAL_REQUIREMENT_VIEW",docUnitId,message))
					   throw new Exception(message.value);
				  
			      // BY_DOC must be present in params; T keeps one row per document and material,
			      // anything BoolStr reads as false merges all documents per material.
			      boolean byDoc           = BoolStr.getBoolean(((HashMap)params).get("BY_DOC").toString());
			   	  String docNumColumn    = docType + "_NUM";
			      
			      ((HashMap)options).remove("maxRows");
			      
			      // Maps client-facing column names to the SQL expressions composeSql should use
			      // for them; entries mapped to null, such as MTRL_ID and every quantity column,
			      // give no expression.
			      HashMap parsename = new HashMap();
			      parsename.put(docNumColumn, "A."+docNumColumn);
			      parsename.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
			      parsename.put("MTRL_ID", null);
			      parsename.put("MTRL_CODE", "F.PROD_CODE");
			      parsename.put("MTRL_NAME", "G.PROD_NAME");
			      parsename.put("REQD_QTY", null);
			      parsename.put("DR_QTY", null);
			      parsename.put("RTN_QTY", null);
			      parsename.put("STK_ON_HAND", null);
			      parsename.put("QTY_EXPD", null);
			      parsename.put("QTY_IN_TRAN", null);
			      parsename.put("TD_QTY", null);
			      parsename.put("SHT_QTY", null);
			      parsename.put("ARV_QTY", null);
			      parsename.put("GB_QTY", null);
			      parsename.put("TR_QTY", null);
			      
			      // One statement object is reused: composeSql renders each query part into it,
			      // getJdbcSql reads the text out, and the joined text is prepared later, so each
			      // part must be read out before the next composeSql call overwrites it.
			      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			      StringBuffer condition = new StringBuffer();
			      
			      // listValidated fills authVH with a Boolean telling whether the user may see all
			      // brands, and brandVH with the permitted brand ids when not.
			      VariantHolder authVH = new VariantHolder();
				  VariantHolder brandVH = new VariantHolder();
				  UserBrandHome userBrandHome = WaiterFactory.getWaiter(UserBrandHome.class);
				  
				  if(!userBrandHome.listValidated(null,authVH,brandVH,message)) {
					  throw new Exception (message.value);
				  }
				  
			      // The brand filter uses the G alias, which in every composed query is the
			      // PROD_CLS row of the material joined through E.MTRL_ID, so it limits materials
			      // rather than the document's products.
			      if(!(Boolean)authVH.value){
			    	  String[] brands = (String[])brandVH.value;
			    	  
			    	  // With brands, rows pass when the material has no brand or one of the listed
			    	  // ones, e.g. brands X1 and X2 give (G.BRAND_ID IS NULL OR G.BRAND_ID IN
			    	  // ('X1','X2')); with an empty list only unbranded materials pass.
			    	  if(brands.length >0){	    		  
				    	  condition.append("(");
				    	  
				    	  condition.append("G.BRAND_ID IS NULL OR G.BRAND_ID IN (");
					    	  
				    	  for(int i=0;i<brands.length;i++){
				    		  if(i > 0){
				    			  condition.append(",");
				    		  }
				    		  
				    		  // Single quotes inside a brand id are doubled so each id stays one
				    		  // SQL string literal.
				    		  condition.append("'"+brands[i].replace("'", "''")+"'");
				    	  }
				    	  
				    	  condition.append(")");
				    	  
				    	  condition.append(")");
			    	  }else{
			    		  condition.append("(G.BRAND_ID IS NULL)");
			    	  }//end if
			    	  
			      }//end if
			      			      
			      
			      // Entries are separated by ';' and each entry's field name is the text before
			      // its first ':'; blank entries are skipped. The named columns are added to every
			      // requirement query so they appear in rs, which is what the FLTR_COND
			      // expressions are evaluated against later.
			      String[] fields = WaiterFactory.getWaiter(SysParameterHome.class).getValue("BOM_FILTER_CONDITION_FIELDS").split(";");
			      String parsell0 = "";
			      String parsell1 = "";
			      // indexOf is a substring test on this comma string, so any field name occurring
			      // inside it is left out of parsell0; these columns are already selected
			      // explicitly in the inner queries.
			      String excludeFields = "PROD_NAME,PROD_CLS_ID,PROD_CAT_ID";
			      
			      for (String str : fields) {
					if (str.trim().length() != 0) {
						String fieldName = str.split(":")[0];
						
						// A PROD_CLS. prefix is stripped so the bare column name can be used with
						// the G and A aliases.
						if (fieldName.startsWith("PROD_CLS.")) {
							fieldName = fieldName.substring("PROD_CLS.".length());
						}
						
						if (excludeFields.indexOf(fieldName) < 0) {							
							// parsell0 reads the column from the product class inside the
							// innermost subquery; parsell1 re-selects it from that subquery's
							// alias A in the outer query.
							parsell0 += "G."+fieldName+", ";
						}
						
						parsell1 += "A."+fieldName+", ";
					}
			      }
			      			      
			      String sql = "";
			      String sql0 = "";
			      
			      // rs receives requirement rows, rs0 the moved quantities per document and
			      // product, rs1 the stock per material.
			      RecordSet rs = new RecordSet();
			      RecordSet rs0 = new RecordSet();
			      RecordSet rs1 = new RecordSet();
			      			
			      // Each document type builds its requirement text as a UNION ALL of parts that
			      // differ in how BOM_CALC.BOM_QTY_BASE turns the document quantity into a
			      // material quantity; the shared condition is copied into each part, so brand and
			      // unit limits hold for all of them.
			      if(docType.equals("PUC")){
			    	  // PUC rows are limited to the document unit, effective and not cancelled
			    	  // documents, and BOM lines with MTRL_SRC 'S'.
			    	  condition.append((condition.length()>0 ? " AND " : "")+
			    			  			"A.UNIT_ID = "+docUnitId+" AND A.EFFECTIVE = 'T' AND A.CANCELLED = 'F' AND E.MTRL_SRC = 'S'");
			    	  
			    	  // BOM_QTY_BASE 'S' part: the material quantity is the line quantity times
			    	  // E.REQD_QTY, e.g. 40 pieces at 2.5 give 100. PROD_BOM is matched by
			    	  // concatenating class, category and product id, with any part equal to
			    	  // Global.GLOBAL_ID (or '*' for the category) blanked on both sides, so a BOM
			    	  // row only has to match the parts it specifies.
			    	  ProvideHelper.composeSql(ns, "SELECT A.UNIT_ID, A.PUC_NUM, A.VENDER_ID AS RCV_UNIT_ID, A.VDR_WAREH_ID AS RCV_WAREH_ID, E.MTRL_ID, E.FLTR_COND, F.PROD_ID, F.PROD_CODE AS MTRL_CODE, G.PROD_NAME AS MTRL_NAME, A.PROD_CLS_ID, "+parsell1+"A.QTY * E.REQD_QTY AS REQD_QTY, 0 AS DR_QTY, 0 AS RTN_QTY, 0 AS STK_ON_HAND, 0 AS QTY_EXPD, 0 AS QTY_IN_TRAN, 0 AS TD_QTY, 0 AS SHT_QTY FROM $@ACCESS@(((($" +
			    	  																								"(SELECT A.UNIT_ID, A.PUC_NUM, B.VENDER_ID, B.VDR_WAREH_ID, C.QTY, C.PROD_ID, F.PROD_CODE, G.PROD_NAME, F.PROD_CLS_ID, "+parsell0+"G.PROD_CLS_CODE, G.PROD_CAT_ID, B.BXI_ENABLED, B.EFFECTIVE, B.CANCELLED "+
			    	  																										 "FROM ((((PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "+
			    	  																										         "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) "+
			    	  																												 "INNER JOIN PRODUCT F ON (C.PROD_ID = F.PROD_ID)) "+		    	  																												      
			    	  																												 "INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID))) A "+
			    	  																								"INNER JOIN PROD_BOM D ON (D.UNIT_ID = A.UNIT_ID AND ($IIF$(D.PROD_CLS_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(D.PROD_CLS_ID)) $+$ $IIF$(D.PROD_CAT_ID ='"+"*"+"','', D.PROD_CAT_ID) $+$ $IIF$(D.PROD_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(D.PROD_ID))) = ($IIF$(D.PROD_CLS_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(A.PROD_CLS_ID)) $+$ $IIF$(D.PROD_CAT_ID = '"+"*"+"','', A.PROD_CAT_ID) $+$ $IIF$(D.PROD_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(A.PROD_ID))))$@ACCESS@)$ "+
			    	  																								"INNER JOIN BOM_CALC E ON (D.UNIT_ID = E.UNIT_ID AND D.BOM_ID = E.BOM_ID)$@ACCESS@)$ "+
			    	  																								"INNER JOIN PRODUCT F ON (E.MTRL_ID = F.PROD_ID)$@ACCESS@)$ "+
			    	  																								"INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID)$@ACCESS@)$ ", 
			    	  																								condition.toString()+" AND E.BOM_QTY_BASE = 'S'", 
			    	  																								"", "", "", options, parsename);
			    			    			  					
			    	  // The first part is assigned and later parts are appended with UNION ALL, so
			    	  // all parts must return the same columns in the same order.
			    	  sql =  ns.getJdbcSql();
			    	  
			    	  // BOM_QTY_BASE 'H', or 'T' when the contract has BXI_ENABLED 'F': REQD_QTY
			    	  // is E.REQD_QTY times the number of whole MAX_BASE batches, plus 1 when the
			    	  // remainder reaches MIN_BASE. Example: QTY 25, MAX_BASE 10, MIN_BASE 3,
			    	  // REQD_QTY 2 gives 2*2 + 1 = 5. A null or zero MAX_BASE divides by 1 and
			    	  // takes the remainder as 0, so the extra 1 then depends only on whether 0
			    	  // reaches MIN_BASE.
			    	  ProvideHelper.composeSql(ns, "SELECT A.UNIT_ID, A.PUC_NUM, A.VENDER_ID AS RCV_UNIT_ID, A.VDR_WAREH_ID AS RCV_WAREH_ID, E.MTRL_ID, E.FLTR_COND, F.PROD_ID, F.PROD_CODE AS MTRL_CODE, G.PROD_NAME AS MTRL_NAME, A.PROD_CLS_ID, "+parsell1+"(E.REQD_QTY*($FLOOR$(A.QTY / $IIF$(E.MAX_BASE IS NULL OR E.MAX_BASE = 0, 1, E.MAX_BASE)))+"+
			    	  																				 "$IIF$($IIF$(A.QTY = 0 OR E.MAX_BASE IS NULL OR E.MAX_BASE = 0, 0, A.QTY - $FLOOR$(A.QTY / E.MAX_BASE) * E.MAX_BASE) >= E.MIN_BASE, 1, 0)) "+
			    	  																				 "AS REQD_QTY, 0 AS DR_QTY, 0 AS RTN_QTY, 0 AS STK_ON_HAND, 0 AS QTY_EXPD, 0 AS QTY_IN_TRAN, 0 AS TD_QTY, 0 AS SHT_QTY FROM $@ACCESS@(((($" +
			    	  																				 "(SELECT A.UNIT_ID, A.PUC_NUM, B.VENDER_ID, B.VDR_WAREH_ID, C.QTY, C.PROD_ID, F.PROD_CODE, G.PROD_NAME, F.PROD_CLS_ID, "+parsell0+"G.PROD_CLS_CODE, G.PROD_CAT_ID, B.BXI_ENABLED, B.EFFECTIVE, B.CANCELLED "+
			    	  																					 "FROM ((((PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "+
			    	  																					         "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) "+
			    	  																							 "INNER JOIN PRODUCT F ON (C.PROD_ID = F.PROD_ID)) "+
			    	  																							 "INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID))) A "+
			    	  																					 "INNER JOIN PROD_BOM D ON (D.UNIT_ID = A.UNIT_ID AND ($IIF$(D.PROD_CLS_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(D.PROD_CLS_ID)) $+$ $IIF$(D.PROD_CAT_ID ='"+"*"+"','', D.PROD_CAT_ID) $+$ $IIF$(D.PROD_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(D.PROD_ID))) = ($IIF$(D.PROD_CLS_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(A.PROD_CLS_ID)) $+$ $IIF$(D.PROD_CAT_ID = '"+"*"+"','', A.PROD_CAT_ID) $+$ $IIF$(D.PROD_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(A.PROD_ID))))$@ACCESS@)$ "+
			    	  																				 "INNER JOIN BOM_CALC E ON (D.UNIT_ID = E.UNIT_ID AND D.BOM_ID = E.BOM_ID)$@ACCESS@)$ "+
			    	  																				 "INNER JOIN PRODUCT F ON (E.MTRL_ID = F.PROD_ID)$@ACCESS@)$ "+
			    	  																				 "INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID)$@ACCESS@)$ ",
			    	  																				 condition.toString()+" AND (E.BOM_QTY_BASE = 'H' OR A.BXI_ENABLED = 'F' AND E.BOM_QTY_BASE = 'T' )", 
			    	  																				 "", "", "", options, parsename);
			    	  
			    	  sql += " UNION ALL "+ns.getJdbcSql();
			    	  
			    	  // BOM_QTY_BASE 'B' with BXI_ENABLED 'T': lines come from PSC_BXI instead of
			    	  // PSC_DTL, products are found by class, colour, edition and the EGN_TBL_DTL
			    	  // spec, and REQD_QTY is E.REQD_QTY times BOX (3 per box over 4 boxes gives
			    	  // 12), kept only when UNIT_QTY lies between MIN_BASE and MAX_BASE. DISTINCT
			    	  // removes repeated line and BOM pairs before BOM_CALC is joined.
			    	  ProvideHelper.composeSql(ns, "SELECT A.UNIT_ID, A.PUC_NUM, A.VENDER_ID AS RCV_UNIT_ID, A.VDR_WAREH_ID AS RCV_WAREH_ID, E.MTRL_ID, E.FLTR_COND, F.PROD_ID, F.PROD_CODE AS MTRL_CODE, G.PROD_NAME AS MTRL_NAME, A.PROD_CLS_ID, "+parsell1+"E.REQD_QTY * A.BOX AS REQD_QTY, 0 AS DR_QTY, 0 AS RTN_QTY, 0 AS STK_ON_HAND, 0 AS QTY_EXPD, 0 AS QTY_IN_TRAN, 0 AS TD_QTY, 0 AS SHT_QTY FROM $@ACCESS@((($" +  
			    	    	  																								 "(SELECT DISTINCT A.UNIT_ID, A.PUC_NUM, A.VENDER_ID, A.VDR_WAREH_ID, A.BOX, A.UNIT_QTY, A.PROD_NAME, "+parsell1+"A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.PROD_CLS_CODE, A.BXI_ENABLED, A.EFFECTIVE, A.CANCELLED, D.BOM_ID "+
		    	  																									  			 "FROM $@ACCESS@($(SELECT A.UNIT_ID, A.PUC_NUM, B.VENDER_ID, B.VDR_WAREH_ID, C.BOX, C.UNIT_QTY, F.PROD_ID, G.PROD_NAME, "+parsell0+"F.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, G.PROD_CLS_CODE, G.PROD_CAT_ID, B.BXI_ENABLED, B.EFFECTIVE, B.CANCELLED "+
		  																											 "FROM ((((PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "+
		  																											 		 "INNER JOIN (SELECT C.UNIT_ID, C.PUC_NUM, A.BOX, A.UNIT_QTY, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, B.SPEC_ID "+
		  																											 					 "FROM ((PSC_BXI A INNER JOIN PUC C ON (A.PSC_NUM = C.PSC_NUM)) "+
		  																											 					 "INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR))) C ON(A.UNIT_ID = C.UNIT_ID AND A.PUC_NUM = C.PUC_NUM)) "+
		  																											 "INNER JOIN PRODUCT F ON (C.PROD_CLS_ID = F.PROD_CLS_ID AND C.COLOR_ID = F.COLOR_ID AND C.EDITION = F.EDITION AND C.SPEC_ID = F.SPEC_ID)) "+
		  																											 "INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID))) A "+
		  																									 "INNER JOIN PROD_BOM D ON (D.UNIT_ID = A.UNIT_ID AND ($IIF$(D.PROD_CLS_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(D.PROD_CLS_ID)) $+$ $IIF$(D.PROD_CAT_ID ='"+"*"+"','', D.PROD_CAT_ID) $+$ $IIF$(D.PROD_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(D.PROD_ID))) = ($IIF$(D.PROD_CLS_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(A.PROD_CLS_ID)) $+$ $IIF$(D.PROD_CAT_ID = '"+"*"+"','', A.PROD_CAT_ID) $+$ $IIF$(D.PROD_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(A.PROD_ID))))$@ACCESS@)$ )A "+
		  																									 "INNER JOIN BOM_CALC E ON (A.UNIT_ID = E.UNIT_ID AND A.BOM_ID = E.BOM_ID)$@ACCESS@)$ "+
		  																									 "INNER JOIN PRODUCT F ON (E.MTRL_ID = F.PROD_ID)$@ACCESS@)$ "+
		  																									 "INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID)$@ACCESS@)$ ",
		  																									 condition.toString()+" AND E.BOM_QTY_BASE = 'B' AND A.BXI_ENABLED= 'T' AND A.UNIT_QTY BETWEEN E.MIN_BASE AND E.MAX_BASE", 
		  																									 "", "", "", options, parsename);
			    	  
			    	  sql += " UNION ALL "+ns.getJdbcSql();
		    	  
			    	  // Issued quantities: MRQ documents tied to a PUC through REL_DOC_TYPE,
			    	  // counted from effective, not cancelled MTU details and summed per document
			    	  // and product as DR_QTY.
			    	  sql0 = "SELECT A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, C.PROD_ID, SUM(C.QTY) AS DR_QTY, 0 AS RTN_QTY FROM ((MRQ A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM)) INNER JOIN MTU_DTL C ON (B.MTU_NUM = C.MTU_NUM)) "+
			    	  		 "WHERE A.UNIT_ID = "+docUnitId+" AND A.REL_DOC_TYPE = 'PUC' AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' "+
			    	  		 "GROUP BY A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, C.PROD_ID";	
			    	  
			    	  // Returned quantities come the same way from MRN through MRM details as
			    	  // RTN_QTY; each branch fills its own column and zeroes the other, so the two
			    	  // can be stacked with UNION ALL.
			    	  sql0 += " UNION ALL "+"SELECT A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, C.PROD_ID, 0 AS DR_QTY, SUM(C.QTY) AS RTN_QTY FROM ((MRN A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM)) INNER JOIN MRM_DTL C ON (B.MRM_NUM = C.MRM_NUM)) "+
			    	  		 				 "WHERE A.UNIT_ID = "+docUnitId+" AND A.REL_DOC_TYPE = 'PUC' AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' "+
			    	  		 				 "GROUP BY A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, C.PROD_ID";
			    	  
			    	  // Summing the union again merges the issue and return rows of one document
			    	  // and product into a single row, counting nulls as 0; e.g. an issue row of
			    	  // 60 and a return row of 5 become one row with DR_QTY 60 and RTN_QTY 5.
			    	  sql0 = "SELECT B.REL_DOC_UNIT_ID, B.REL_DOC_NUM, B.PROD_ID, SUM($IIF$(B.DR_QTY IS NULL, 0, B.DR_QTY)) AS DR_QTY, SUM($IIF$(B.RTN_QTY IS NULL, 0, B.RTN_QTY)) AS RTN_QTY FROM ("+sql0+") B GROUP BY B.REL_DOC_UNIT_ID, B.REL_DOC_NUM, B.PROD_ID";	   
		      }else if(docType.equals("SLC")){
		    	  // SLC uses MTRL_SRC 'V' instead of 'S', and its rows carry ARV_QTY, GB_QTY and
		    	  // TR_QTY in place of DR_QTY, RTN_QTY, TD_QTY and SHT_QTY, with no receiving unit
		    	  // or warehouse columns.
		    	  condition.append((condition.length()>0 ? " AND " : "")+
		    			  			"A.UNIT_ID = "+docUnitId+" AND A.EFFECTIVE = 'T' AND A.CANCELLED = 'F' AND E.MTRL_SRC = 'V'");
		    	  
		    	  // Same 'S' computation as for PUC, with SLC and its PSC contract in place of
		    	  // PUC.
		    	  ProvideHelper.composeSql(ns, "SELECT A.UNIT_ID, A.SLC_NUM, E.MTRL_ID, E.FLTR_COND, F.PROD_ID, F.PROD_CODE AS MTRL_CODE, G.PROD_NAME AS MTRL_NAME, A.PROD_CLS_ID, "+parsell1+"A.QTY * E.REQD_QTY AS REQD_QTY, 0 AS ARV_QTY, 0 AS GB_QTY, 0 AS STK_ON_HAND, 0 AS QTY_EXPD, 0 AS QTY_IN_TRAN, 0 AS TR_QTY "+
		    	  																								"FROM $@ACCESS@(((($" +
		    	  																								    				"(SELECT A.UNIT_ID, A.SLC_NUM, C.QTY, C.PROD_ID, F.PROD_CODE, G.PROD_NAME, F.PROD_CLS_ID, "+parsell0+"G.PROD_CLS_CODE, G.PROD_CAT_ID, B.BXI_ENABLED, B.EFFECTIVE, B.CANCELLED "+
		    	  																							 				 "FROM ((((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "+
		    	  																							 				 		 "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) "+
		    	  																							 						 "INNER JOIN PRODUCT F ON (C.PROD_ID = F.PROD_ID)) "+ 	      	  																							 				 		 
		    	  																							 						 "INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID))) A "+
		    	  																								"INNER JOIN PROD_BOM D ON (D.UNIT_ID = A.UNIT_ID AND ($IIF$(D.PROD_CLS_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(D.PROD_CLS_ID)) $+$ $IIF$(D.PROD_CAT_ID ='"+"*"+"','', D.PROD_CAT_ID) $+$ $IIF$(D.PROD_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(D.PROD_ID))) = ($IIF$(D.PROD_CLS_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(A.PROD_CLS_ID)) $+$ $IIF$(D.PROD_CAT_ID = '"+"*"+"','', A.PROD_CAT_ID) $+$ $IIF$(D.PROD_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(A.PROD_ID))))$@ACCESS@)$ "+
		    	  																								"INNER JOIN BOM_CALC E ON (D.UNIT_ID = E.UNIT_ID AND D.BOM_ID = E.BOM_ID)$@ACCESS@)$ "+
		    	  																								"INNER JOIN PRODUCT F ON (E.MTRL_ID = F.PROD_ID)$@ACCESS@)$ "+
		    	  																								"INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID)$@ACCESS@)$", 
		    	  																								 condition.toString()+" AND E.BOM_QTY_BASE = 'S'",
		    	  																								 "", "", "", options, parsename);
		    			    			  					
		    	  sql =  ns.getJdbcSql();
		    	  
		    	  ProvideHelper.composeSql(ns, "SELECT A.UNIT_ID, A.SLC_NUM, E.MTRL_ID, E.FLTR_COND, F.PROD_ID, F.PROD_CODE AS MTRL_CODE, G.PROD_NAME AS MTRL_NAME, A.PROD_CLS_ID, "+parsell1+"(E.REQD_QTY*($FLOOR$(A.QTY / $IIF$(E.MAX_BASE IS NULL OR E.MAX_BASE = 0, 1, E.MAX_BASE)))+"+
		    	  																				 "$IIF$($IIF$(A.QTY = 0 OR E.MAX_BASE IS NULL OR E.MAX_BASE = 0, 0, A.QTY - $FLOOR$(A.QTY / E.MAX_BASE) * E.MAX_BASE) >= E.MIN_BASE, 1, 0)) "+
		    	  																				 "AS REQD_QTY, 0 AS ARV_QTY, 0 AS GB_QTY, 0 AS STK_ON_HAND, 0 AS QTY_EXPD, 0 AS QTY_IN_TRAN, 0 AS TR_QTY "+
		    	  																				 "FROM $@ACCESS@(((($" +
		    	  																				 	  "(SELECT A.UNIT_ID, A.SLC_NUM, C.QTY, C.PROD_ID, F.PROD_CODE, G.PROD_NAME, F.PROD_CLS_ID, "+parsell0+"G.PROD_CLS_CODE, G.PROD_CAT_ID, B.BXI_ENABLED, B.EFFECTIVE, B.CANCELLED "+
		    	  																					  "FROM ((((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "+
		    	  																					  "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) "+
		    	  																							  "INNER JOIN PRODUCT F ON (C.PROD_ID = F.PROD_ID)) "+
		    	  																							  "INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID))) A "+
		    	  																					  "INNER JOIN PROD_BOM D ON (D.UNIT_ID = A.UNIT_ID AND ($IIF$(D.PROD_CLS_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(D.PROD_CLS_ID)) $+$ $IIF$(D.PROD_CAT_ID ='"+"*"+"','', D.PROD_CAT_ID) $+$ $IIF$(D.PROD_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(D.PROD_ID))) = ($IIF$(D.PROD_CLS_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(A.PROD_CLS_ID)) $+$ $IIF$(D.PROD_CAT_ID = '"+"*"+"','', A.PROD_CAT_ID) $+$ $IIF$(D.PROD_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(A.PROD_ID))))$@ACCESS@)$ "+
		    	  																				  "INNER JOIN BOM_CALC E ON (D.UNIT_ID = E.UNIT_ID AND D.BOM_ID = E.BOM_ID)$@ACCESS@)$ "+
		    	  																				  "INNER JOIN PRODUCT F ON (E.MTRL_ID = F.PROD_ID)$@ACCESS@)$ "+
		    	  																				  "INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID)$@ACCESS@)$",
		    	  																				  condition.toString()+" AND (E.BOM_QTY_BASE = 'H' OR A.BXI_ENABLED = 'F' AND E.BOM_QTY_BASE = 'T' )", 
		    	  																				  "", "", "", options, parsename);
		    	  
		    	  sql += " UNION ALL "+ns.getJdbcSql();
		    	  
		    	  // Box-based part for SLC, built like the PUC one from PSC_BXI lines of the SLC's
		    	  // contract.
		    	  ProvideHelper.composeSql(ns, "SELECT A.UNIT_ID, A.SLC_NUM, E.MTRL_ID, E.FLTR_COND, F.PROD_ID, F.PROD_CODE AS MTRL_CODE, G.PROD_NAME AS MTRL_NAME, A.PROD_CLS_ID, "+parsell1+"E.REQD_QTY * A.BOX AS REQD_QTY, 0 AS ARV_QTY, 0 AS GB_QTY, 0 AS STK_ON_HAND, 0 AS QTY_EXPD, 0 AS QTY_IN_TRAN, 0 AS TR_QTY  "+
		    	    													 "FROM $@ACCESS@((($" +  
		    	    													 "(SELECT DISTINCT A.UNIT_ID, A.SLC_NUM, A.BOX, A.UNIT_QTY, A.PROD_NAME, A.PROD_CLS_ID, "+parsell1+"A.PROD_CLS_CODE, A.COLOR_ID, A.EDITION, A.EGN_STR, A.BXI_ENABLED, A.EFFECTIVE, A.CANCELLED, D.BOM_ID "+
		    	    													 		 "FROM $@ACCESS@($(SELECT A.UNIT_ID, A.SLC_NUM, C.BOX, C.UNIT_QTY, F.PROD_ID, F.PROD_CODE, G.PROD_NAME, F.PROD_CLS_ID, "+parsell0+"G.PROD_CLS_CODE, C.COLOR_ID, C.EDITION, C.EGN_STR, G.PROD_CAT_ID, B.BXI_ENABLED, B.EFFECTIVE, B.CANCELLED "+
		    	    													 		 			 "FROM ((((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "+
		    	    													 		 			 		 "INNER JOIN (SELECT C.UNIT_ID, C.SLC_NUM, A.BOX, A.UNIT_QTY, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, B.SPEC_ID "+
		    	    													 		 			 					 "FROM ((PSC_BXI A INNER JOIN SLC C ON (A.PSC_NUM = C.PSC_NUM)) "+
		    	    													 		 			 					 "INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR))) C ON(A.UNIT_ID = C.UNIT_ID AND A.SLC_NUM = C.SLC_NUM)) "+
		    	    													 		 			 		 "INNER JOIN PRODUCT F ON (C.PROD_CLS_ID = F.PROD_CLS_ID AND C.COLOR_ID = F.COLOR_ID AND C.EDITION = F.EDITION AND C.SPEC_ID = F.SPEC_ID)) "+
		    	    													 		 			 		 "INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID))) A "+
		    	    													 		 			 "INNER JOIN PROD_BOM D ON (D.UNIT_ID = A.UNIT_ID AND ($IIF$(D.PROD_CLS_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(D.PROD_CLS_ID)) $+$ $IIF$(D.PROD_CAT_ID ='"+"*"+"','', D.PROD_CAT_ID) $+$ $IIF$(D.PROD_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(D.PROD_ID))) = ($IIF$(D.PROD_CLS_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(A.PROD_CLS_ID)) $+$ $IIF$(D.PROD_CAT_ID = '"+"*"+"','', A.PROD_CAT_ID) $+$ $IIF$(D.PROD_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(A.PROD_ID))))$@ACCESS@)$ )A "+
		    	    													 		 			 "INNER JOIN BOM_CALC E ON (A.UNIT_ID = E.UNIT_ID AND A.BOM_ID = E.BOM_ID)$@ACCESS@)$ "+
		    	    													 		 			 "INNER JOIN PRODUCT F ON (E.MTRL_ID = F.PROD_ID)$@ACCESS@)$ "+
		    	    													 		 			 "INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID)$@ACCESS@)$",
		    	    													 					 condition.toString()+" AND E.BOM_QTY_BASE = 'B' AND A.BXI_ENABLED= 'T' AND A.UNIT_QTY BETWEEN E.MIN_BASE AND E.MAX_BASE",
		    	    													 					 "", "", "", options, parsename); 
		    	    		    			  
		    	  sql += " UNION ALL "+ns.getJdbcSql();
		    	  
		    	  // For SLC the moved quantities are arrivals from MAV as ARV_QTY and returns from
		    	  // MGB as GB_QTY, again limited to effective, not cancelled movement documents of
		    	  // this unit.
		    	  sql0 = "SELECT A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, C.PROD_ID, SUM(C.QTY) AS ARV_QTY, 0 AS GB_QTY FROM ((MAV A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM)) INNER JOIN MTU_DTL C ON (B.MTU_NUM = C.MTU_NUM)) "+
      		   			 "WHERE A.UNIT_ID = "+docUnitId+" AND A.REL_DOC_TYPE = 'SLC' AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' "+
      		   			 "GROUP BY A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, C.PROD_ID";	
      		   
		    	  sql0 += " UNION ALL "+"SELECT A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, C.PROD_ID, 0 AS ARV_QTY, SUM(C.QTY) AS GB_QTY FROM ((MGB A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM)) INNER JOIN MRM_DTL C ON (B.MRM_NUM = C.MRM_NUM)) "+
		   			 				 				 "WHERE A.UNIT_ID = "+docUnitId+" AND A.REL_DOC_TYPE = 'SLC' AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' "+
		   			 				 				 "GROUP BY A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, C.PROD_ID";
		   			 	  		   
		    	  sql0 = "SELECT B.REL_DOC_UNIT_ID, B.REL_DOC_NUM, B.PROD_ID, SUM($IIF$(B.ARV_QTY IS NULL, 0, B.ARV_QTY)) AS ARV_QTY, SUM($IIF$(B.GB_QTY IS NULL, 0, B.GB_QTY)) AS GB_QTY FROM ("+sql0+") B GROUP BY B.REL_DOC_UNIT_ID, B.REL_DOC_NUM, B.PROD_ID";
		      }else if(docType.equals("MFO")){
		    	  // MFO has no MTRL_SRC limit, takes the receiving unit from the order's own
		    	  // UNIT_ID, and reads lines from MFO_DTL without any PSC contract.
		    	  condition.append((condition.length()>0 ? " AND " : "")+
		    			  			"A.UNIT_ID = "+docUnitId+" AND A.EFFECTIVE = 'T' AND A.CANCELLED = 'F'");
		    	  
		    	  ProvideHelper.composeSql(ns, "SELECT A.UNIT_ID, A.MFO_NUM, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, E.MTRL_ID, E.FLTR_COND, F.PROD_ID, F.PROD_CODE AS MTRL_CODE, G.PROD_NAME AS MTRL_NAME, A.PROD_CLS_ID, "+parsell1+"A.QTY * E.REQD_QTY AS REQD_QTY, 0 AS DR_QTY, 0 AS RTN_QTY, 0 AS STK_ON_HAND, 0 AS QTY_EXPD, 0 AS QTY_IN_TRAN, 0 AS TD_QTY, 0 AS SHT_QTY "+
		    	  																								"FROM $@ACCESS@(((($" +
		    	  																												"(SELECT A.UNIT_ID, A.MFO_NUM, A.RCV_WAREH_ID, C.QTY, C.PROD_ID, F.PROD_CODE, F.PROD_CLS_ID, G.PROD_NAME, "+parsell0+"G.PROD_CLS_CODE, G.PROD_CAT_ID, A.EFFECTIVE, A.CANCELLED "+
		    	  																												 "FROM (((MFO A INNER JOIN MFO_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.MFO_NUM = C.MFO_NUM)) "+
		    	  																														 "INNER JOIN PRODUCT F ON (C.PROD_ID = F.PROD_ID)) "+
		    	  																														 "INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID))) A "+
		    	  																												 "INNER JOIN PROD_BOM D ON (D.UNIT_ID = A.UNIT_ID AND ($IIF$(D.PROD_CLS_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(D.PROD_CLS_ID)) $+$ $IIF$(D.PROD_CAT_ID ='"+"*"+"','', D.PROD_CAT_ID) $+$ $IIF$(D.PROD_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(D.PROD_ID))) = ($IIF$(D.PROD_CLS_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(A.PROD_CLS_ID)) $+$ $IIF$(D.PROD_CAT_ID = '"+"*"+"','', A.PROD_CAT_ID) $+$ $IIF$(D.PROD_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(A.PROD_ID))))$@ACCESS@)$ "+
		    	  																												 "INNER JOIN BOM_CALC E ON (D.UNIT_ID = E.UNIT_ID AND D.BOM_ID = E.BOM_ID)$@ACCESS@)$ "+
		    	  																												 "INNER JOIN PRODUCT F ON (E.MTRL_ID = F.PROD_ID)$@ACCESS@)$ "+
		    	  																												 "INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID)$@ACCESS@)$ ", 
		    	  																												 condition.toString()+" AND E.BOM_QTY_BASE = 'S' ",
		    	  																												 "", "", "", options, parsename);
		    	  								  
		    	  sql =  ns.getJdbcSql();
		    	  
		    	  // MFO applies the batch formula to both 'H' and 'T' without any BXI flag, and
		    	  // has no box-based part.
		    	  ProvideHelper.composeSql(ns, "SELECT A.UNIT_ID, A.MFO_NUM, A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, E.MTRL_ID, E.FLTR_COND, F.PROD_ID, F.PROD_CODE AS MTRL_CODE, G.PROD_NAME AS MTRL_NAME, A.PROD_CLS_ID, "+parsell1+"(E.REQD_QTY*($FLOOR$(A.QTY / $IIF$(E.MAX_BASE IS NULL OR E.MAX_BASE = 0, 1, E.MAX_BASE)))+"+
		    	  																				 "$IIF$($IIF$(A.QTY = 0 OR E.MAX_BASE IS NULL OR E.MAX_BASE = 0, 0, A.QTY - $FLOOR$(A.QTY / E.MAX_BASE) * E.MAX_BASE) >= E.MIN_BASE, 1, 0)) "+
		    	  																				 "AS REQD_QTY, 0 AS DR_QTY, 0 AS RTN_QTY, 0 AS STK_ON_HAND, 0 AS QTY_EXPD, 0 AS QTY_IN_TRAN, 0 AS TD_QTY, 0 AS SHT_QTY "+
		    	  																				 "FROM $@ACCESS@(((($" +	 
		    	  																						"(SELECT A.UNIT_ID, A.MFO_NUM, A.RCV_WAREH_ID, C.QTY, C.PROD_ID, F.PROD_CODE, F.PROD_CLS_ID, G.PROD_NAME, "+parsell0+"G.PROD_CLS_CODE, G.PROD_CAT_ID, A.EFFECTIVE, A.CANCELLED "+
		    	  																						 "FROM (((MFO A INNER JOIN MFO_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.MFO_NUM = C.MFO_NUM)) "+
		    	  																								 "INNER JOIN PRODUCT F ON (C.PROD_ID = F.PROD_ID)) "+
		    	  																								 "INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID))) A "+
		    	  																				 "INNER JOIN PROD_BOM D ON (D.UNIT_ID = A.UNIT_ID AND ($IIF$(D.PROD_CLS_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(D.PROD_CLS_ID)) $+$ $IIF$(D.PROD_CAT_ID ='"+"*"+"','', D.PROD_CAT_ID) $+$ $IIF$(D.PROD_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(D.PROD_ID))) = ($IIF$(D.PROD_CLS_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(A.PROD_CLS_ID)) $+$ $IIF$(D.PROD_CAT_ID = '"+"*"+"','', A.PROD_CAT_ID) $+$ $IIF$(D.PROD_ID ="+Global.GLOBAL_ID+",'',$NUMBERTOSTR$(A.PROD_ID))))$@ACCESS@)$ "+
		    	  																				 "INNER JOIN BOM_CALC E ON (D.UNIT_ID = E.UNIT_ID AND D.BOM_ID = E.BOM_ID)$@ACCESS@)$ "+
		    	  																				 "INNER JOIN PRODUCT F ON (E.MTRL_ID = F.PROD_ID)$@ACCESS@)$ "+
		    	  																				 "INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID)$@ACCESS@)$ ",
		    	  																				 condition.toString()+" AND (E.BOM_QTY_BASE = 'H' OR E.BOM_QTY_BASE = 'T')",
		    	  																				 "", "", "", options, parsename);
		    	  
		    	  sql += " UNION ALL "+ns.getJdbcSql();
		    	  
			      // Issues and returns for MFO come from the same MRQ and MRN sources as for PUC,
			      // keyed by REL_DOC_TYPE 'MFO'.
			      sql0 = "SELECT A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, C.PROD_ID, SUM(C.QTY) AS DR_QTY, 0 AS RTN_QTY FROM ((MRQ A INNER JOIN MTU B ON (A.MTU_NUM = B.MTU_NUM)) INNER JOIN MTU_DTL C ON (B.MTU_NUM = C.MTU_NUM)) "+
			    	  		 "WHERE A.UNIT_ID = "+docUnitId+" AND A.REL_DOC_TYPE = 'MFO' AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' "+
			    	  		 "GROUP BY A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, C.PROD_ID";	
			      
			      sql0 += " UNION ALL "+"SELECT A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, C.PROD_ID, 0 AS DR_QTY, SUM(C.QTY) AS RTN_QTY FROM ((MRN A INNER JOIN MRM B ON (A.MRM_NUM = B.MRM_NUM)) INNER JOIN MRM_DTL C ON (B.MRM_NUM = C.MRM_NUM)) "+
			    	  		 				 "WHERE A.UNIT_ID = "+docUnitId+" AND A.REL_DOC_TYPE = 'MFO' AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' "+
			    	  		 				 "GROUP BY A.REL_DOC_UNIT_ID, A.REL_DOC_NUM, C.PROD_ID";
			      
			      sql0 = "SELECT B.REL_DOC_UNIT_ID, B.REL_DOC_NUM, B.PROD_ID, SUM($IIF$(B.DR_QTY IS NULL, 0, B.DR_QTY)) AS DR_QTY, SUM($IIF$(B.RTN_QTY IS NULL, 0, B.RTN_QTY)) AS RTN_QTY FROM ("+sql0+") B GROUP BY B.REL_DOC_UNIT_ID, B.REL_DOC_NUM, B.PROD_ID";	
			      
		      }
		      
		      // Both queries run on the same statement one after the other; each result is fully
		      // loaded into its record set before the statement is prepared again.
		      ns.prepare(sql);
		      
		      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
		      
		      ns.prepare(sql0);
		      
		      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs0);		            
	    	  		      		      	     
		      // condArg evaluates expressions against rs at whatever row gotoRow last selected,
		      // which is why gotoRow comes before calculate.
		      ConditionExpression.RecordSetArgument condArg = new ConditionExpression.RecordSetArgument(rs);
		      ArrayList filters;
		      ArrayList mtrlIdList = new ArrayList();
		      
		      // Walking from the last row down lets rs.delete(i) remove a row without shifting the
		      // rows still to be visited.
		      for(int i=rs.recordCount()-1;i>=0;i--){		    	  
		    	  // FLTR_COND is parsed per row; an empty filter list means the BOM line has no
		    	  // condition and the row is kept.
		    	  filters = ConditionExpression.parse(rs.getRecord(i).getField("FLTR_COND").getString(),null, condArg);
		    	  
		    	  condArg.gotoRow(i);
		    	  
		    	  // Rows whose condition is false are dropped; every kept row adds its MTRL_ID
		    	  // unless already present, so the list holds each surviving material exactly
		    	  // once.
		    	  if (!filters.isEmpty() && !ConditionExpression.calculate(filters))
		    		  rs.delete(i);		    	  
		    	  else if (!mtrlIdList.contains(rs.getRecord(i).getField("MTRL_ID").getNumber()))		    			  
		    		  mtrlIdList.add(rs.getRecord(i).getField("MTRL_ID").getNumber());
		    	  
		    	  filters.clear();
		      }
		      
		      // With nothing left the caller's record set is left untouched and true is returned;
		      // past this point mtrlIdList always has at least one id.
		      if (rs.recordCount() == 0)
		    	  return true;
		      		      	    		
		      // Stock is summed over all warehouses owned by the document unit, for the surviving
		      // materials only; e.g. ids 11 and 12 give WHERE B.OWNER_ID = u AND A.PROD_ID IN (11
		      // ,12).
		      String sqlCondition = "WHERE B.OWNER_ID = "+docUnitId;
		      
		      for(int i=0;i<mtrlIdList.size();i++){
		    	  if(i==0){
		    		  sqlCondition += " AND A.PROD_ID IN ("+mtrlIdList.get(i);
		    	  }else{
		    		  sqlCondition += " ,"+mtrlIdList.get(i);
		    	  }//end if
		      }//end for
		      
		      // The closing parenthesis of the IN list is appended only when a list was opened.
		      ns.prepare("SELECT A.PROD_ID, SUM(A.STK_ON_HAND) AS STK_ON_HAND, SUM(A.QTY_EXPD) AS QTY_EXPD, SUM(A.QTY_IN_TRAN) AS QTY_IN_TRAN FROM (WAREH_STK A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) "+sqlCondition+(mtrlIdList.size()>0 ? ")" : "")+" GROUP BY A.PROD_ID");
		      
		      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs1);		      
	
		      Record r0, r1;
		      // gb selects the SLC column set for the rest of the method; every other type uses
		      // the DR, RTN, TD and SHT set.
		      boolean gb = docType.equals("SLC");
		      int k;
		      // Columns carried through aggregation into result; the SLC list lacks RCV_UNIT_ID
		      // and RCV_WAREH_ID because its queries do not select them.
		      String fV = "PROD_ID;MTRL_CODE;MTRL_NAME;PROD_CLS_ID;STK_ON_HAND;QTY_EXPD;QTY_IN_TRAN"+(gb ? ";ARV_QTY;GB_QTY;TR_QTY" : ";DR_QTY;RTN_QTY;TD_QTY;SHT_QTY;RCV_UNIT_ID;RCV_WAREH_ID");
		      
		      // Groups rs into result with the document number and MTRL_ID as keys when byDoc is
		      // set, otherwise MTRL_ID alone, passing REQD_QTY as the column to combine and fV as
		      // the columns to carry along.
		      RecordSetHelper.aggregateRecordSet(result, rs, byDoc ? new String[]{docNumColumn, "MTRL_ID"} : new String[]{"MTRL_ID"}, new String[]{"REQD_QTY"}, fV.split(";"));

		      RecordSet doc_material_dr = new RecordSet();
		      
		      // When documents are merged, the moved quantities are also regrouped by PROD_ID
		      // alone, so each material row below finds its total across all documents with one
		      // locate.
		      if (!byDoc)
		    	  RecordSetHelper.aggregateRecordSet(doc_material_dr, rs0, new String[]{"PROD_ID"}, gb ? new String[]{"ARV_QTY", "GB_QTY"}: new String[]{"DR_QTY", "RTN_QTY"}, null);
		      
		      BigDecimal dr_qty = BigDecimal.ZERO;
		      BigDecimal rtn_qty = BigDecimal.ZERO;
		      BigDecimal td_qty = null;		         
		      BigDecimal sht_qty = BigDecimal.ZERO;
		      BigDecimal qty_expd = BigDecimal.ZERO;		      		      
		      BigDecimal qty_in_tran = BigDecimal.ZERO;
		      BigDecimal stk_on_hand = BigDecimal.ZERO;
		      
		      BigDecimal arv_qty = BigDecimal.ZERO;
		      BigDecimal gb_qty = BigDecimal.ZERO;
		      
		      BigDecimal reqd_qty = BigDecimal.ZERO;
		      
		      // doc_mtrl is the lookup table for moved quantities: rs0 keyed by document number
		      // and product when byDoc, otherwise the per-product totals.
		      RecordSet doc_mtrl = byDoc ? rs0 : doc_material_dr;
		      
		      // Loops backwards because rows whose outstanding quantity is zero are deleted from
		      // result inside the loop.
		      for (int i = result.recordCount() - 1; i >= 0; i--) {
		    	  r0 = result.getRecord(i);
		    	  		    	 
		      	  reqd_qty = r0.getField("REQD_QTY").getNumber();		    		 

		      	  // The requirement row's MTRL_ID is matched against the movement rows' PROD_ID,
		      	  // and with byDoc also its document number against REL_DOC_NUM.
		      	  k = byDoc ? doc_mtrl.locate(0, new String[]{"REL_DOC_NUM", "PROD_ID"}, new Object[]{r0.getField(docNumColumn).getString(), r0.getField("MTRL_ID").getNumber()}, Locate.FIRST) : doc_mtrl.locate(0, "PROD_ID", r0.getField("MTRL_ID").getNumber(), Locate.FIRST);
		      	      	  
				  // No movement found means nothing has been issued, returned, received or given
				  // back for this row, so all four counters are reset to 0.
				  if (k < 0){
					  arv_qty = BigDecimal.ZERO;
					  gb_qty = BigDecimal.ZERO;
					  dr_qty = BigDecimal.ZERO;
					  rtn_qty = BigDecimal.ZERO;
				  }else{
					  r1 = doc_mtrl.getRecord(k);
					  
					  if (gb){
						  arv_qty = r1.getField("ARV_QTY").getNumber();
						  gb_qty = r1.getField("GB_QTY").getNumber();			    			  
					  }else{
						  dr_qty = r1.getField("DR_QTY").getNumber();
						  rtn_qty = r1.getField("RTN_QTY").getNumber();			    			    			    		  		    			    			    	
					  }//end if
				  }//end if
				  
				  // Outstanding quantity is required minus moved out plus moved back. Example:
				  // REQD 100, DR 60, RTN 5 gives TD 45; for SLC, REQD 100, ARV 30, GB 0 gives TR
				  // 70. A negative result is kept.
				  if (gb)
	    	    	 td_qty = reqd_qty.subtract(arv_qty).add(gb_qty);
	         	  else
	         		 td_qty = reqd_qty.subtract(dr_qty).add(rtn_qty);
				  
				  // compareTo is used so that 0 and 0.00 both count as zero; only exactly zero is
				  // removed.
				  if (td_qty.compareTo(BigDecimal.ZERO) == 0){//needs to remove all zero_quantity records
					  result.delete(i);
					  continue;
				  }//end if
		    							  
				  // Stock is looked up per material only, so with byDoc every document row of one
				  // material shows the same stock figures.
				  k = rs1.locate(0, "PROD_ID", r0.getField("MTRL_ID").getNumber(), Locate.FIRST);
				 
				  if ( k >=0){
					  r1 = rs1.getRecord(k);					  
					  stk_on_hand = r1.getField("STK_ON_HAND").getNumber();
					  qty_expd = r1.getField("QTY_EXPD").getNumber();
					  qty_in_tran = r1.getField("QTY_IN_TRAN").getNumber();
				  }else{
					  stk_on_hand = BigDecimal.ZERO;
					  qty_expd = BigDecimal.ZERO;
					  qty_in_tran = BigDecimal.ZERO;
				  }//end if
				  
				  r0.getField("STK_ON_HAND").setNumber(stk_on_hand);
				  r0.getField("QTY_EXPD").setNumber(qty_expd);
				  r0.getField("QTY_IN_TRAN").setNumber(qty_in_tran);
				  
				  if (gb){
					  r0.getField("ARV_QTY").setNumber(arv_qty);
					  r0.getField("GB_QTY").setNumber(gb_qty);
					  r0.getField("TR_QTY").setNumber(td_qty);				    	  
				  }else{
					  r0.getField("DR_QTY").setNumber(dr_qty);
					  r0.getField("RTN_QTY").setNumber(rtn_qty);
					  
					  r0.getField("TD_QTY").setNumber(td_qty);				    	  
					  // Shortage is outstanding minus on-hand, expected and in-transit stock.
					  // Continuing the example, TD 45 with stock 10, expected 5 and in transit 3
					  // gives SHT 27; it goes negative when stock exceeds the need. SLC rows get
					  // no shortage column.
					  r0.getField("SHT_QTY").setNumber(td_qty.subtract(stk_on_hand.add(qty_expd).add(qty_in_tran)));				    	  
				  }//end if
				  
				  // Posting commits the field edits to the current record of result.
				  r0.post();
			  }//end for
			      	
		      // Reached only on success; any failure goes straight to the catch.
		      ns.close();
		      
		      return true;
		      }catch(Exception e){
		    	   // ExceptionFormat writes the exception text into message, which is the error
		    	   // channel for callers since the method returns false instead of rethrowing.
		    	   ExceptionFormat.format(e, message);
			      return false;
			   } 
	   }       

 /**
  * 由某一需求单据（PUC/SLC/MFO）生成采购需求
  */
   public boolean generateMrq(Object params, Object sourceResultSet, VariantHolder<String> message) throws RemoteException{
		      // Creates one material requisition per document found in sourceResultSet, or in a
		      // fresh list result when it is null, using the lines' TD_QTY as quantities. Each
		      // requisition is added and confirmed, and also checked when PROGRESS is CK; any
		      // failure rolls back the whole transaction, including requisitions already added for
		      // earlier documents.
		      try {
			      HashMap _params = (HashMap)params;
			      // PROGRESS is compared with equals once a requisition is saved, so it must be
			      // non-null whenever any document has a positive TD_QTY.
			      String progress = (String)_params.get("PROGRESS");
			      String mrq_type = _params.get("MRQ_TYPE") == null ? null : (String)_params.get("MRQ_TYPE");
			      // DELIV_WAREH_ID may be absent; the header then gets a null delivery warehouse.
			      BigDecimal deliv_wareh_id = _params.get("DELIV_WAREH_ID") == null ? null : (BigDecimal)_params.get("DELIV_WAREH_ID");
			      String docType = _params.get("DOC_TYPE").toString();
			      String docNumColumn = docType + "_NUM";
			      
			      BigDecimal docUnitId = _params.get("DOC_UNIT_ID") == null ? (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID") : (BigDecimal)_params.get("DOC_UNIT_ID");

			      SysUserPaHome sysUserPa =  WaiterFactory.getWaiter(
			    		  SysUserPaHome.class);
				  // Records whether the caller already holds a passkey, so the finally block only
				  // revokes a grant made here and a caller that held one keeps it.
				  boolean hasPasskey = sysUserPa.hasPasskey();

				  try {
					  
				      sysUserPa.grantPasskey();
				      
				      // Without a source set, DOC_NUM is required and the lines are fetched by
				      // calling list for this one document with BY_DOC T, so they carry the
				      // document number column and TD_QTY.
				      if (sourceResultSet == null){
				    	  String docNum = _params.get("DOC_NUM").toString();
					      MaterialRequirementHome materialRequirementHome = WaiterFactory.getWaiter(MaterialRequirementHome.class);
					      
					      HashMap p = new HashMap();
					      p.put("BY_DOC", "T");
					      
					      HashMap k = new HashMap();
					      k.put("DOC_TYPE", docType);
					      k.put("DOC_UNIT_ID", docUnitId);
					      
					      VariantHolder rs = new VariantHolder();
						  rs.value = new TransientRecordSet();
						  
						  ConditionTree conditionTree = new ConditionTree();
						  // The filter is an AND tree with a single equality leaf on the document
						  // number column; list forwards it through options into composeSql.
						  conditionTree.setRoot(new ConditionJointNode("AND"));
						  
						  ConditionLeafNode condNode = new ConditionLeafNode(docNumColumn, RecordFieldFormat.STRING, "=");
						  
						  condNode.setString(docNum);
						  
						  conditionTree.addChildLast(conditionTree.getRoot(), condNode);
						  
						  HashMap options = new HashMap();
				          options.put("filter", conditionTree);
				          
				          //获取需求明细
					      if (!materialRequirementHome.list(p, k, options, rs, message))
						      throw new Exception(message.value);   
					      
					      sourceResultSet = rs.value;
				      }//end if
				      
				      Index docIndex = new Index(new String[]{docNumColumn});
				      
				      // The loop below treats each run of consecutive records with the same
				      // document number as one requisition, so it relies on records that share a
				      // number being adjacent.
				      docIndex.build((RecordSet)sourceResultSet);
				      
				      Record[] records = docIndex.list();
				      
				      // A null list means there is nothing to generate; the finally block still
				      // runs.
				      if (records == null)
				    	  return true;
				      
				      //获取采购需求类型
				      MrqTypeHome mrqTypeHome = WaiterFactory.getWaiter(MrqTypeHome.class);

				      VariantHolder mrqType = new VariantHolder();		      
				      mrqType.value = new TransientRecordSet();
				      
				      // A named type is fetched directly; without one every type is listed and the
				      // first record is used.
				      if (mrq_type != null){
				          if (!mrqTypeHome.get(mrq_type, mrqType, message))
					          throw new Exception(message.value);				    
				      }else{
				    	  if (!mrqTypeHome.list(null, mrqType, message))
					          throw new Exception(message.value);
				      }//end if
				      
				      // Having no type at all is an error, reported through the localized
				      // MSG_ITEM_HAS_NOT_BEEN_SET sentence.
				      if (((RecordSet)mrqType.value).recordCount() == 0)
				    	  throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_ITEM_HAS_NOT_BEEN_SET"), DataModel.getDefault().getCaption("MRQ_TYPE")));
				     
				      Record mrqTypeRecord = ((RecordSet)mrqType.value).getRecord(0);
				      Record r0;
				      
				      StockCostHome stockCost = WaiterFactory.getWaiter(StockCostHome.class);
				      
				      // Caches unit prices per PROD_CLS_ID for the whole run, shared across all
				      // documents.
				      HashMap price = new HashMap();
				      
				      MaterialRequisitionHome materialRequisitionHom = WaiterFactory.getWaiter(MaterialRequisitionHome.class);
				      //采购需求
				      VariantHolder _keys = new VariantHolder();
				      VariantHolder _resultSet = new  VariantHolder();
				      VariantHolder fileHolder = new  VariantHolder();		      
				      fileHolder.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet()};
		              
				      // getStructure fills the two empty record sets with the header and detail
				      // layouts; both are reused for every document and cleared after each save.
				      if (!materialRequisitionHom.getStructure(fileHolder, message))
					    	throw new Exception(message.value);

					  RecordSet mrq = ((RecordSet[])fileHolder.value)[0];					  
					  RecordSet mrqDtl = ((RecordSet[])fileHolder.value)[1];
				      
				      // Both start as '#', and the i == 0 test starts the first group, so the
				      // sentinel itself is never compared.
				      String docNum = "#";
				      Object previousDocNum = "#";
				      
				      Record r1 = null;
				      int lineNum = 0;
				      
				      // Runs one step past the last record; that extra pass only saves the final
				      // document. Example with documents A, A, B: i=0 and i=1 add A's lines; at
				      // i=2 the number changes, A is saved and i is stepped back, so i=2 is read
				      // again with previousDocNum now B; i=3 saves B.
				      for (int i = 0; i <= records.length; i++){
			          	//累计当前单据的采购需求明细
			          	if (i < records.length){		                    		
			          		r0 = records[i];
			          	    docNum = r0.getField(docNumColumn).getString();
			          	
			          		 // Only records of the current document add lines; a record of the
			          		 // next document skips this block and triggers the save below.
			          		 if (i == 0 || previousDocNum.equals(docNum)){
			          			if (i == 0)
			          				previousDocNum = docNum;
			          			
			          			// A zero or negative TD_QTY adds no line and does not advance
			          			// lineNum.
			          			if (r0.getField("TD_QTY").getNumber().compareTo(BigDecimal.ZERO) <=0)
			          				continue;

			          			lineNum++;
			          			
			          			// A product already on this requisition is merged: its QTY grows
			          			// by this TD_QTY and VAL is recomputed from the merged QTY and the
			          			// stored UNIT_PRICE, e.g. 30 then 15 at price 2 gives QTY 45 and
			          			// VAL 90.
			          			int k = mrqDtl.locate(0, "PROD_ID", r0.getField("PROD_ID").getNumber(), 0); 
		
			          			if (k >= 0){
			          				Record dtl = mrqDtl.getRecord(k);
			          				dtl.getField("QTY").setNumber(dtl.getField("QTY").getNumber().add(records[i].getField("TD_QTY").getNumber()));
			          				
			          				dtl.getField("VAL").setNumber(dtl.getField("QTY").getNumber().multiply(dtl.getField("UNIT_PRICE").getNumber()));
			          			}else{
							    	r1 = mrqDtl.append();
							    	r1.getField("PROD_ID").setNumber(records[i].getField("PROD_ID").getNumber());
							    	r1.getField("QTY").setNumber(records[i].getField("TD_QTY").getNumber());
							    	// LINE_NUM comes from lineNum, which counts every positive
							    	// record of the document, including ones merged above.
							    	r1.getField("LINE_NUM").setNumber(new BigDecimal(lineNum));
							    	
							    	//获取并设置成本
							    	BigDecimal prod_cls_id = records[i].getField("PROD_CLS_ID").getNumber();
							    	
								    if (price.get(prod_cls_id)==null){
								    	VariantHolder p = new VariantHolder();
								    	
								    	// Price lookup is by document unit and product class, with
								    	// Global.GLOBAL_ID as the second argument; a failed lookup
								    	// is not cached, so the next line of that class tries
								    	// again.
								    	if (stockCost.getByUnit(docUnitId, Global.GLOBAL_ID, prod_cls_id, p, message)){
								    		price.put(prod_cls_id, (BigDecimal)p.value); //放入缓存
								    	}//end if				    	
								    }//end if
								    
								    if (price.get(prod_cls_id) != null){
								    	r1.getField("UNIT_PRICE").setNumber((BigDecimal)price.get(prod_cls_id));
								    	r1.getField("VAL").setNumber(records[i].getField("TD_QTY").getNumber().multiply((BigDecimal)price.get(prod_cls_id)));
								    }else{
								    	// Without a price the line is kept with zero UNIT_PRICE
								    	// and VAL.
								    	r1.getField("UNIT_PRICE").setNumber(BigDecimal.ZERO);
								    	r1.getField("VAL").setNumber(BigDecimal.ZERO);
								    }//end if
			          			}//end if
			          		}//end if
			
			          	  // r1 stays null until the first detail line is appended, so nothing is
			          	  // posted before then.
			          	  if (r1 != null)
			          		  r1.post();
			            }//end if (i<records.length)
			          			          	
			            // Save point: either past the last record or the current record starts a
			            // new document number. An empty detail set, where every line had TD_QTY <=
			            // 0, creates no requisition.
			            if (i == records.length || (i != 0 && !previousDocNum.equals(docNum))){
			              if (mrqDtl.recordCount()>0){
			            	  r0 = mrq.append();	
			            	  
			            	  r0.getField("DELIV_WAREH_ID").setNumber(deliv_wareh_id);
			            	  
			            	  r0.getField("REL_DOC_UNIT_ID").setNumber(docUnitId);
			            	  
			            	  r0.getField("MTU_TYPE").setString(mrqTypeRecord.getField("MTU_TYPE").getString());
			            	  r0.getField("MRQ_TYPE").setString(mrqTypeRecord.getField("MRQ_TYPE").getString());
			            	  
			            	  r0.getField("REL_DOC_TYPE").setString(docType);
			            	  r0.getField("REL_DOC_NUM").setString(previousDocNum.toString());
			            	  // i-1 is the last record of the finished document, since i points
			            	  // either past the end or at the first record of the next one.
			            	  r0.getField("RCV_UNIT_ID").setNumber(records[i-1].getField("RCV_UNIT_ID").getNumber());
			            	  // A null receiving warehouse, or one equal to
			            	  // com.jalratro.crosslink.types.Global.GLOBAL_ID, is stored as null;
			            	  // this is the crosslink Global, not the workbench Global imported at
			            	  // the top.
			            	  r0.getField("RCV_WAREH_ID").setNumber(records[i-1].getField("RCV_WAREH_ID").isNull() ? 
			            			  								null : 
			            		      (records[i-1].getField("RCV_WAREH_ID").getNumber().compareTo(com.jalratro.crosslink.types.Global.GLOBAL_ID) == 0 ? 
			            				  null : records[i-1].getField("RCV_WAREH_ID").getNumber()));
			            	  
			            	  r0.getField("MAV_AUTO_GEN").setString(mrqTypeRecord.getField("MAV_AUTO_GEN").getString());
			            	  r0.getField("MAV_AUTO_CHK").setString(mrqTypeRecord.getField("MAV_AUTO_CHK").getString());
			            	  
			            	  r0.getField("MRQ_AUTO_GEN").setString(mrqTypeRecord.getField("MRQ_AUTO_GEN").getString());
			            	  r0.getField("MRQ_AUTO_CHK").setString(mrqTypeRecord.getField("MRQ_AUTO_CHK").getString());
			            	  
			            	  r0.post();
			            	  
			            	  //保存数据
			            	  Object[] _listKeys = new Object[2];
							  // Header and detail are converted to delta sets and submitted
							  // together; add returns the new requisition key in _keys, which
							  // confirm and check then use.
							  DeltaRecordSet[] del = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet()};					      		
							  RecordSetHelper.saveToDeltaRecordSet(mrq, del[0]);
							  RecordSetHelper.saveToDeltaRecordSet(mrqDtl, del[1]);
								  
						      if (!materialRequisitionHom.add(_listKeys, del, _keys, _resultSet, message)
						    		  || !materialRequisitionHom.confirm(_keys.value, null, message))
							    	throw new Exception(message.value);
						      
						      //审核
					    	  if (progress.equals("CK") && !materialRequisitionHom.check(_keys.value, null, message))
						    	throw new Exception(message.value);
					    	  
			            	  //清空数据
			            	  mrq.clear();
			            	  // Clearing both sets and resetting lineNum lets the next document
			            	  // start a fresh requisition with line numbers from 1.
			            	  mrqDtl.clear();
			            	  lineNum = 0;
			            	  
			              }//end if
			              
			              // Stepping back re-reads the record that started the new document so it
			              // goes into the fresh requisition; on the final pass there is none to
			              // re-read.
			              if (i != records.length)
			            	  i-- ;
			            }// end if
			            	
			            // Updating here makes the re-read record compare equal to previousDocNum
			            // on its next visit.
			            previousDocNum = docNum;
				      }//end for
				  }finally {
					  // Revoked only when the grant was made here, so an outer holder of the
					  // passkey keeps it.
					  if (!hasPasskey) {
						  sysUserPa.revokePasskey();
					  }
				  }//end try
			      
			      return true;
			      }catch(Exception e){
			    	   ExceptionFormat.format(e, message);
			    	   // Marks the shared transaction for rollback, so requisitions already added
			    	   // for earlier documents are undone along with the failed one.
			    	   TxUnit.setRollback();
				       return false;
			      } 
   }
       
   /**
    * 根据采购需求，重新计算对应自采需求数量
    * 无MRQ单据时自动生成，进度及类型取自系统参数“MATERIAL_REQUISITION_AUTO_GENERATE_SITE”中的设定
    */
   public boolean recalculateMrqByRelDoc(String relDocType, BigDecimal relDocUnitId, String relDocNum, VariantHolder<String> message) throws RemoteException{
	     // Brings the requisition linked to one source document in line with its current
	     // requirement: none linked means generate one, exactly one means rewrite its lines and
	     // restore its progress, more than one means leave everything alone. Fails with message
	     // set and the transaction marked for rollback.
	     try {			      
		    NamedStatement ns = new NamedStatement(TxUnit.getConnection());		      
		    
		    //先查询与该需求单关联的采购需求单是否存在
		    ns.prepare("SELECT COUNT(*) AS CNT FROM MTU A INNER JOIN MRQ B ON (A.MTU_NUM = B.MTU_NUM) "+
		     		   "WHERE A.CANCELLED = :CANCELLED AND B.REL_DOC_TYPE = :REL_DOC_TYPE AND B.REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID AND B.REL_DOC_NUM = :REL_DOC_NUM");
			
		    // The count includes linked requisitions at any progress, as long as they are not
		    // cancelled.
		    ns.setString("CANCELLED", "F");
			ns.setString("REL_DOC_TYPE", relDocType);
			ns.setString("REL_DOC_NUM", relDocNum);	
			ns.setBigDecimal("REL_DOC_UNIT_ID", relDocUnitId);
			
			// -1 stays only if the count query returns no row, which then matches none of the
			// branches below.
			int cnt = -1;
			
			ResultSet rs = ns.executeQuery();		
				
			if (rs.next())
				cnt = rs.getInt("CNT");
				
			rs.close();
			
			MaterialRequirementHome materialRequirementHome = WaiterFactory.getWaiter(MaterialRequirementHome.class);
			
			// Several linked requisitions are not touched at all, and the call still reports
			// success.
			if (cnt > 1)
				return true;
			else if (cnt == 0){ //无MRQ单据，自动生成
				// Defaults used when the system parameter has no entry for this document type:
				// progress CN and no type, which makes generateMrq take the first listed
				// requisition type.
				String progress = "CN";
				String mrqType = null;
								
				//从系统参数中获取生成的进度及类型
				String autoGenerate = WaiterFactory.getWaiter(SysParameterHome.class).getValue("MATERIAL_REQUISITION_AUTO_GENERATE_SITE");
				
				if (autoGenerate != null && autoGenerate.length() > 0){
					String[] a = autoGenerate.split(";");
					
					for (String s : a){
						String[] b = s.split("@");
						
						if (b[0].equals(relDocType)){//系统参数存在不同的relDocType
							String[] c = b[1].split(":");
							int k = -1;
							
							for (String s1 : c){
								k = s1.indexOf("=");
								
								if (s1.substring(0, k).equals("PROGRESS"))
									progress = s1.substring(k + 1, s1.length());
								else if (s1.substring(0, k).equals("MRQ_TYPE"))
									mrqType = s1.substring(k + 1, s1.length());
							}//end for
							
							break;
						}//end if	
					}//end for
				}//end if
					
				HashMap p = new HashMap();
				
				if (mrqType != null)
					p.put("MRQ_TYPE", mrqType);
								
				p.put("PROGRESS", progress);
				p.put("DOC_TYPE", relDocType);
				p.put("DOC_NUM", relDocNum);
				p.put("DOC_UNIT_ID", relDocUnitId);
								
				// generateMrq is called through the waiter with no source set, so it lists the
				// requirement itself for this one document and grants and revokes its own passkey.
				if (!materialRequirementHome.generateMrq(p, null, message))
					throw new RemoteException(message.value);
			}else if (cnt == 1){//如果采购需求已执行，重新计算并重新执行， 如未执行，重新计算
				    SysUserPaHome sysUserPa =  WaiterFactory.getWaiter(
		    		  SysUserPaHome.class);
					boolean hasPasskey = sysUserPa.hasPasskey();

					try {
				    	  
				    	 sysUserPa.grantPasskey();
					      
					      // Only a requisition in progress PG, CN, DK, RK or CK is rewritten; if
					      // the one counted above is in another state, the method returns true
					      // without changes.
					      ns.prepare("SELECT B.UNIT_ID, B.MRQ_NUM, A.PROGRESS, B.SUSPENDED FROM MTU A INNER JOIN MRQ B ON (A.MTU_NUM = B.MTU_NUM) "+
									 "WHERE B.REL_DOC_TYPE = :REL_DOC_TYPE AND B.REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID AND B.REL_DOC_NUM = :REL_DOC_NUM AND A.CANCELLED = :CANCELLED AND A.PROGRESS IN ("+
									 ":PROG1, :PROG2, :PROG3, :PROG4, :PROG5)");
						
						 ns.setString("REL_DOC_TYPE", relDocType);
						 ns.setString("REL_DOC_NUM", relDocNum);
						 ns.setBigDecimal("REL_DOC_UNIT_ID", relDocUnitId);
						 ns.setString("CANCELLED", "F");
						 ns.setString("PROG1", "PG");
						 ns.setString("PROG2", "CN");
						 ns.setString("PROG3", "DK");
						 ns.setString("PROG4", "RK");
						 ns.setString("PROG5", "CK");
						
						 ResultSet rs1 = ns.executeQuery();
							
						 if (!rs1.next())
							   return true;
						 
						 BigDecimal unitId = rs1.getBigDecimal("UNIT_ID");
						 String mrqNum = rs1.getString("MRQ_NUM");
						 String progress = rs1.getString("PROGRESS");
						 // Suspension is remembered so it can be applied again after the rewrite.
						 boolean susp = BoolStr.getBoolean(rs1.getString("SUSPENDED"));
						 
						 rs1.close();
	
						 MaterialRequisitionHome materialRequisitionHome = WaiterFactory.getWaiter(MaterialRequisitionHome.class);
								
						 Object[] key = new Object[2];
								
						 key[0] = unitId;
						 key[1] = mrqNum;
						 
						 //如果采购需求单不处于“已建立”状态，采取重新执行功能
						 if (!progress.equals("PG")){
							//如果采购需求单处于“挂起”状态，恢复先
							if (susp){
							   // Resume, then uncheck unless already at CN, then redo: the
							   // requisition's state is undone step by step, and the calls after
							   // modify replay it in reverse.
							   if (!materialRequisitionHome.resume(key, null, message))
							    		throw new Exception(message.value);
							}//end if
							 
							//如果采购需求单未处于“已确认”状态，需要回退到“已确认”状态
							if (!progress.equals("CN")){
								if (!materialRequisitionHome.uncheck(key, null, message))
							    	throw new Exception(message.value);
							}//end if
						
							if (!materialRequisitionHome.redo(key, null, message)) {
								throw new Exception(message.value);
							}//end if
						 }//end if					
	
						// The fresh requirement is listed with BY_DOC T and filtered to this
						// document, the same way generateMrq does it.
						HashMap items = new HashMap();
						items.put("BY_DOC", "T");
						
						//取得最新采购需求
						HashMap k = new HashMap();
					    k.put("DOC_TYPE", relDocType);
					    k.put("DOC_UNIT_ID", relDocUnitId);
					    
					    VariantHolder _rs = new VariantHolder();
						_rs.value = new TransientRecordSet();
						  
						String docNumColumn = relDocType + "_NUM";
						
						ConditionTree conditionTree = new ConditionTree();
						conditionTree.setRoot(new ConditionJointNode("AND"));
						  
						ConditionLeafNode condNode = new ConditionLeafNode(docNumColumn, RecordFieldFormat.STRING, "=");
						  
						condNode.setString(relDocNum);
						
						conditionTree.addChildLast(conditionTree.getRoot(), condNode);
					      
						HashMap options = new HashMap();
				        options.put("filter", conditionTree);
				        
						if (!materialRequirementHome.list(items, k, options, _rs, message))
						    	throw new Exception(message.value);
						      	
						RecordSet bracket = (RecordSet)_rs.value;
						
						VariantHolder _fileHolder = new  VariantHolder();		      
						_fileHolder.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet()};
						
						//取得已有采购需求
						if (!materialRequisitionHome.get(key, _fileHolder, message))
						    	throw new Exception(message.value);
						
						// file[0] is the requisition header and file[1] its detail lines.
						RecordSet[] file = (RecordSet[])_fileHolder.value;
						
						Record r0;
						Record r0needMdy = null;
						
						StockCostHome stockCost = WaiterFactory.getWaiter(StockCostHome.class);
						
						HashMap price = new HashMap();
						BigDecimal prod_cls_id;
						
						// Existing lines are set to the new TD_QTY rather than increased, and VAL
						// is recomputed with the stored UNIT_PRICE; e.g. a line at price 2 going
						// from 40 to 45 gets VAL 90. New products are priced the same way
						// generateMrq prices them.
						for (int i = 0; i < bracket.recordCount(); i++){
							r0 = bracket.getRecord(i);
						
							//排除负数，0
							if (r0.getField("TD_QTY").getNumber().compareTo(BigDecimal.ZERO) <= 0)
								continue;
									
							int k1 = file[1].locate(0, "PROD_ID", r0.getField("PROD_ID").getNumber(), Locate.FIRST); 

							if (k1 >= 0){
								((r0needMdy=file[1].getRecord(k1))).getField("QTY").setNumber(r0.getField("TD_QTY").getNumber());
								
								//重新计算金额
								r0needMdy.getField("VAL").setNumber(r0.getField("TD_QTY").getNumber().multiply(r0needMdy.getField("UNIT_PRICE").getNumber()));
							}else{
						    	r0needMdy = file[1].append();
						    	r0needMdy.getField("PROD_ID").setNumber(r0.getField("PROD_ID").getNumber());
						    	r0needMdy.getField("QTY").setNumber(r0.getField("TD_QTY").getNumber());
						    	
						    	//获取并设置成本
						    	prod_cls_id = r0.getField("PROD_CLS_ID").getNumber();
						    	
						    	if (price.get(prod_cls_id)==null){
						    		VariantHolder p = new VariantHolder();
							    								    	
						    		// Prices are looked up for relDocUnitId and cached per product
						    		// class only for this call.
						    		if (stockCost.getByUnit(relDocUnitId, Global.GLOBAL_ID, prod_cls_id, p, message)){
						    			price.put(prod_cls_id, (BigDecimal)p.value); //放入缓存
							    	}//end if				    	
						    	}//end if

						    	if (price.get(prod_cls_id) != null){
						    		r0needMdy.getField("UNIT_PRICE").setNumber((BigDecimal)price.get(prod_cls_id));
						    		r0needMdy.getField("VAL").setNumber(r0.getField("TD_QTY").getNumber().multiply((BigDecimal)price.get(prod_cls_id)));
						    	}else{
						    		r0needMdy.getField("UNIT_PRICE").setNumber(BigDecimal.ZERO);
						    		r0needMdy.getField("VAL").setNumber(BigDecimal.ZERO);
						    	}//end if
						    							    	
						    	r0needMdy.post();
							}//end if
							
							file[1].post();
						 }//end for	
					     
						 //对于多扣需求，则直接删除
						 for (int i = file[1].recordCount() -1; i >= 0; i--)
							 if (bracket.locate(0, "PROD_ID", file[1].getRecord(i).getField("PROD_ID").getNumber(), Locate.FIRST) < 0)
								 file[1].delete(i);
							 
						 // The header delta is built on the header's own format and filled by hand
						 // below; the detail delta is filled from the edited file[1].
						 DeltaRecordSet[] del = new DeltaRecordSet[]{new DeltaRecordSet(file[0].getFormat()), new DeltaRecordSet()};
						 
					     // Only the first header record is used.
					     r0 = file[0].getRecord(0);
					     
					     // 表头以更新方式提交，原值与新值相同
					     del[0].setTrace(false);
					     del[0].append(0, 2, (Record)r0.clone(), (Record)r0.clone());					     
					     del[0].setTrace(true);
					     					     
					     RecordSetHelper.saveToDeltaRecordSet(file[1], del[1]);
					 
					     // After modify, the old progress is replayed: confirm unless it was PG,
					     // also check unless it was CN, then suspend again if it had been
					     // suspended. Example: CK and suspended runs resume, uncheck, redo,
					     // modify, confirm, check, suspend.
					     if (!materialRequisitionHome.modify(key, del, new VariantHolder(), null, message))
								   throw new Exception(message.value);
					     
					     //如果采购需求单在执行前不为“已建立”，则执行
					     if (!progress.equals("PG")){
		    					//确认
					    	  if (!materialRequisitionHome.confirm(key, null, message))
						    	throw new Exception(message.value);
						      
						      //审核
					    	  if (!progress.equals("CN") && !materialRequisitionHome.check(key, null, message))
						    	throw new Exception(message.value);
					    	  
					    	  //恢复挂起状态
					    	  if (susp && !materialRequisitionHome.suspend(key, null, message))
							      throw new Exception(message.value);	
					     }//end if
					} finally {
						// Revoked only when the grant was made here.
						if (!hasPasskey) {
							sysUserPa.revokePasskey();
						}
					}//end try
			}//end if
			
		    // Closes the statement shared by the count and lookup queries.
		    ns.close();
		    
		    return true;
	     }catch (Exception e) { 
		      ExceptionFormat.format(e, message);
		      // Marks the transaction for rollback, undoing any generation or state changes
		      // already made for this document.
		      TxUnit.setRollback();
		      return false;
	     }
    }
   
   /**
    * 根据采购需求，作废对应的自采需求
    */
   public boolean abolishMrqByRelDoc(String relDocType, BigDecimal relDocUnitId, String relDocNum, VariantHolder<String> message) throws RemoteException{
	     // Abolishes every linked requisition of one source document that is not cancelled and is
	     // in progress PG, CN, DK, RK or CK; the first failure throws, rolls back the transaction
	     // and returns false with message set.
	     try {			      
		    NamedStatement ns = new NamedStatement(TxUnit.getConnection());		      
			
		    SysUserPaHome sysUserPa =  WaiterFactory.getWaiter(
		    		  SysUserPaHome.class);
			// Records whether the caller already holds a passkey so the finally block revokes only
			// a grant made here.
			boolean hasPasskey = sysUserPa.hasPasskey();

			try {
			    sysUserPa.grantPasskey();
						
			    //查询出未作废的自采需求
			    ns.prepare("SELECT B.UNIT_ID, B.MRQ_NUM FROM MTU A INNER JOIN MRQ B ON (A.MTU_NUM = B.MTU_NUM) "+
			     		   "WHERE B.REL_DOC_TYPE = :REL_DOC_TYPE AND B.REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID AND B.REL_DOC_NUM = :REL_DOC_NUM AND A.PROGRESS IN ("+
			     		   ":PROG1, :PROG2, :PROG3, :PROG4, :PROG5) AND A.CANCELLED = :CANCELLED");
			      
			    ns.setString("REL_DOC_TYPE", relDocType);
				ns.setString("REL_DOC_NUM", relDocNum);
				ns.setBigDecimal("REL_DOC_UNIT_ID", relDocUnitId);
				ns.setString("CANCELLED", "F");
				ns.setString("PROG1", "PG");
				ns.setString("PROG2", "CN");
				ns.setString("PROG3", "DK");
				ns.setString("PROG4", "RK");
				ns.setString("PROG5", "CK");
				
				RecordSet rs = new RecordSet();
				
				// All matching keys are loaded first and then abolished one by one; with no match
				// nothing is done and true is returned.
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);	
							
				MaterialRequisitionHome materialRequisitionHome = WaiterFactory.getWaiter(MaterialRequisitionHome.class);
									
				//作废
				Object[] key;
				
				for (int i = 0; i < rs.recordCount(); i++){
					key = new Object[2];
					
					// A requisition key is the unit id followed by the MRQ number.
					key[0] = rs.getRecord(i).getField("UNIT_ID").getNumber();
					key[1] = rs.getRecord(i).getField("MRQ_NUM").getString();
					
					if (!materialRequisitionHome.abolish(key, null, message))
						throw new Exception(message.value);
				}//end for
			}finally {
				// The statement is closed, and a passkey granted here is revoked, whether or not
				// abolishing succeeded.
				ns.close();
				if (!hasPasskey) {
					sysUserPa.revokePasskey();
				}
			}//end try
			
		    return true;
	     }catch (Exception e) { 
		      ExceptionFormat.format(e, message);
		      // Marks the transaction for rollback, so requisitions already abolished in this call
		      // are restored along with the failed one.
		      TxUnit.setRollback();
		      return false;
	     }
   }

	
}
