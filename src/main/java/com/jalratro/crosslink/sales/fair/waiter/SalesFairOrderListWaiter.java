/*
 * Pushes edited fair-order rows back into their source documents and builds the fair-order listing
 * query. flush groups the incoming change set by DOC_TYPE, DOC_UNIT_ID and DOC_NUM, turns QTY
 * edits into row adds or deletes, and for each document calls get and then modify on an intent
 * waiter while OWNER_ID is switched to the document's unit. list turns the filter and option maps
 * into nested SQL over transfer details joined to IBI or SLI documents, limited by the fair's unit
 * hierarchy and by warehouse and brand permissions, and loads the rows into the caller's record
 * set. Both methods share the session's OWNER_ID topic, and on failure they format the error, flag
 * the transaction for rollback and return false.
 */
package com.jalratro.crosslink.sales.fair.waiter;

import com.jalratro.crosslink.internalbusiness.intent.homeintf.InternalIntentHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.crosslink.sales.fair.homeintf.SalesFairHome;
import com.jalratro.crosslink.sales.fair.homeintf.SalesFairOrderListHome;
import com.jalratro.crosslink.sales.intent.homeintf.SalesIntentHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Holds no fields; the only state it uses is the session context topic OWNER_ID and the
 * transaction in TxUnit, so each call depends on the session it runs in.
 */
public class SalesFairOrderListWaiter implements SalesFairOrderListHome{
	/**
	 * Returns true with result.value set to a delta copy of the whole incoming change set; any
	 * failure from a waiter call is rethrown as an Exception and turned into false by the catch at
	 * the end.
	 */
	@Override
	public boolean flush(String key, Object option, Object changeSet,
			VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {
		
		// Saved so the caller's owner can be restored after each document is written under its own
		// unit.
		BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
		SysUserPaHome home = null;
		boolean passkeyExists = false;
		
		try{
			home = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Whether the passkey was already held is recorded before granting, so the finally
			// block revokes it only when this call granted it and a caller that already held it
			// keeps it.
			passkeyExists = home.hasPasskey();
			home.grantPasskey();

			InternalIntentHome internalIntentWaiter = WaiterFactory.getWaiter(InternalIntentHome.class);
			SalesIntentHome salesIntentWaiter = WaiterFactory.getWaiter(SalesIntentHome.class);
			
			// Reused for every document; holder.value is reset to a fresh RecordSet array before
			// each get.
			VariantHolder<Object> holder = new VariantHolder<Object>();
			DeltaRecordSet dset = (DeltaRecordSet)changeSet;
			//按DOC分组
			Index idx = null;
			Record[] records = null;
			if (dset != null){
				idx = new Index(new String[]{"DOC_TYPE","DOC_UNIT_ID","DOC_NUM"});
				// The index keys are DOC_TYPE, DOC_UNIT_ID and DOC_NUM, so the listed records
				// stand for the documents that the change set touches.
				idx.build(dset.getNewRecordSet());//增加记录也要更新，作为一种状态标识
				records = idx.list();									
			}
			
			// A null change set leaves records null, so the method returns true with result
			// untouched and no document written; the finally block still runs.
			if (records == null) return true;
			
			ArrayList<String> docList = new ArrayList<String>();
			for (int i = 0; i < records.length; i++){
				
				Record record = records[i];
				// The key is built as type;number;unit, for example "IBI;A001;1001". The
				// docList.contains check keeps each key only once, even if several listed records
				// share it.
				String docKey = record.getField("DOC_TYPE").getString().concat(";")
								.concat(record.getField("DOC_NUM").getString()).concat(";")
								.concat(record.getField("DOC_UNIT_ID").getNumber().toString());
				
				//形成DOC型的Key,并将之保存在一新表中
				if (!docList.contains(docKey)){
					docList.add(docKey);
				}
			}          
			
			DeltaRecordSet resultDelta;
			
			//按单据取出明细记录
			for (int i = 0; i < docList.size(); i++){
				
				//创建一个临时表，用于追加同一个单据内的明细变化
				DeltaRecordSet docChanges = new DeltaRecordSet(dset.getFormat());
				// Splitting "IBI;A001;1001" gives docType IBI, docNum A001 and companyId 1001.
				// This needs DOC_TYPE and DOC_NUM to contain no ';', or the parts shift.
				String[] keyParts = docList.get(i).split(";");
			    String docType = keyParts[0];
			    String docNum = keyParts[1];
			    BigDecimal companyId = new BigDecimal(keyParts[2]);
			    
			    //对应的所有修改过行
			    for (int j = 0; j < dset.recordCount(); j++){
			    	Record rec = dset.getNewRecord(j);
			    	if (!rec.getField("DOC_TYPE").getString().equals(docType)){
			    		continue;
			    	}
			    	if (!rec.getField("DOC_NUM").getString().equals(docNum)){
			    		continue;
			    	}
			    	// compareTo is used instead of equals so that unit ids with different scales,
			    	// such as 1001 and 1001.0, still match.
			    	if (rec.getField("DOC_UNIT_ID").getNumber().compareTo(companyId) != 0){
			    		continue; 
			    	}
			    	int state = dset.getState(j);
			    	Record newRec = new Record(dset.getFormat());
			    	newRec.copyFrom(dset.getNewRecord(j), null);
			    	Record oldRec = null;
			    	
			    	//修改
			    	if (dset.getState(j) == 2){
			    		oldRec = new Record(dset.getFormat());
			    		oldRec.copyFrom(dset.getOldRecord(j), null);
			    		
			    		boolean opIsNull = oldRec.getField("QTY").isNull();
			    		boolean npIsNull = newRec.getField("QTY").isNull();
			    		//原值为非空
			    		if (!opIsNull && npIsNull){
			    			state = 3;//变为删除
			    		}
			    		else if (opIsNull && !npIsNull){
			    			state = 1;//变为增加
			    		}		    		
			    	}
			    	
			    	// Rows other than adds and deletes pass both the new and the old image. Adds
			    	// and deletes pass one image and a null old record; a row that arrived already
			    	// deleted has no oldRec, so its new image is passed.
			    	if ((state != 3) && (state != 1)){
			    		docChanges.append(0, state, newRec, oldRec);
			    	}
			    	else{
			    		docChanges.append(0, state, ((state == 3 && oldRec != null) ? oldRec : newRec), null);
			    	}
			    }
			    
			    if (docChanges.recordCount() > 0){
			    	DeltaRecordSet deltaSet = new DeltaRecordSet();    	    	
			    	DeltaRecordSet oldSet = new DeltaRecordSet();
			    	try{
			    		//以单据所属单位的身份处理
			    		WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", companyId);
			    		
			    		RecordSet finalSet;
						
			    		// get reads and fills holder.value as a RecordSet array. Only slot 0 is
			    		// prepared here, and slot 0 of the returned array is taken as the document
			    		// header.
			    		RecordSet[] recordSets = new RecordSet[3];
			    		recordSets[0] = new RecordSet();
			    		holder.value = recordSets;
			    		
			    		EntityWaiter eWaiter;
			    		// Only the type "IBI" goes to the internal intent waiter; every other
			    		// document type goes to the sales intent waiter. Both are used through the
			    		// EntityWaiter get and modify calls.
			    		if (docType.equals("IBI")){
			    			eWaiter = (EntityWaiter)internalIntentWaiter;
			    		}
			    		else{
			    			eWaiter = (EntityWaiter)salesIntentWaiter;
			    		}
			    		
			    		if (eWaiter.get(new Object[]{companyId, docNum}, holder, error)){
			    			recordSets = (RecordSet[])holder.value;
			    			finalSet = recordSets[0]; 
			    			// The header is converted to a delta set so that it can be passed to
			    			// modify alongside the detail changes.
			    			RecordSetHelper.saveToDeltaRecordSet(finalSet, deltaSet);    		    			
			    		}
			    		else{
			    			throw new Exception(error.value);
			    		}
			    		
			    		// When the conversion yields no rows, header row 0 is added as a modify
			    		// whose new and old images are identical clones, so modify always receives
			    		// a header entry. This relies on finalSet holding at least one record.
			    		if ((deltaSet.recordCount() == 0) && ((docChanges.recordCount() > 0) || (oldSet.recordCount() > 0))){
			    			deltaSet.clear(finalSet.getFormat());
			    			deltaSet.append(
			    					0, 
			    					2, 
			    					(Record)finalSet.getRecord(0).clone(), 
			    					(Record)finalSet.getRecord(0).clone());
			    		}
			    		
						VariantHolder newKey = new VariantHolder();
						VariantHolder beforImage = new VariantHolder();
						
						// The three delta sets go in a fixed order: header, this document's detail
						// changes, then oldSet, which nothing here fills. On success nothing more
						// is done; on failure the waiter's error text is thrown.
						if (eWaiter.modify(
								new Object[]{companyId, docNum}, 
								new DeltaRecordSet[]{deltaSet, docChanges, oldSet}, 
								newKey, 
								beforImage, 
								error)){
							
						}
						else{
							throw new Exception(error.value);
						}
			    		
			    	}finally{
			    		WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
			    	}
			    }
			    
			}
			
			// The result reflects the incoming change set, not anything that modify wrote back to
			// the documents.
			resultDelta = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(dset, resultDelta); 
			result.value = resultDelta;
			
		}
		catch(Exception e){
			// Every exception, including those thrown for waiter failures, ends here, so a failure
			// on any document rolls back the documents written before it in this call.
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
		finally{
			// Revokes only a passkey granted by this call.
			if (!passkeyExists) {
				home.revokePasskey();
			}
		}

		return true;
	}

	/**
	 * Fills the RecordSet passed in through result.value instead of creating one. It can return
	 * true without filling it when the fair has no unit hierarchy and SLI was not requested.
	 */
	@Override
	public boolean list(String key, Object filter, Object option,
			Object otherOption, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try{
			// Runs before any map is read or SQL is built.
			AttributeJudger.checkEnabled("SALES.FAIR");
			RecordSet recordSet = (RecordSet)result.value;
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
			// filter must be a HashMap. DOC_TYPE in it must not be null because it is split
			// directly, and BXI_ENABLED, CANCELLED_PRODUCT_INCLUDED and ABSENT_PRODUCT_INCLUDED
			// are read from it as strings.
			HashMap<String,Object> filterMap = (HashMap<String,Object>)filter;
			//取得过滤条件
			String filter1 = (String)filterMap.get("BXI_ENABLED");
			boolean bxiEnabled = BoolStr.getBoolean(filter1);
			
			//下面的SQL语句中，会加"cancelled in('T','F')"的行句
			String cancelled = (String)filterMap.get("CANCELLED_PRODUCT_INCLUDED");
			boolean cancelledIncluded = BoolStr.getBoolean(cancelled);
			// Three cases: a null or empty value gives "'T','F'" and keeps both; otherwise the
			// parsed flag gives "'T'" or "'F'". The result is placed directly inside the IN list
			// of both detail sub-queries.
			cancelled = (cancelled != null && cancelled.length() > 0)?(cancelledIncluded?"'T'":"'F'"):"'T','F'";
			
			String absent =  (String)filterMap.get("ABSENT_PRODUCT_INCLUDED");
			boolean absentIncluded = BoolStr.getBoolean(absent);
			// Same three-way rule, but the result picks a query shape below: empty unions ordered
			// rows with absent rows, "T" keeps only absent rows (B1.QTY IS NULL), and "F" keeps
			// only rows with an order line.
			absent = (absent != null && absent.length() > 0)?(absentIncluded?"T":"F"):"";
			
			String docStr = (String)filterMap.get("DOC_TYPE"); 
			// For example "IBI;SLI" gives [IBI, SLI]. A string with neither type still yields a
			// one-element list.
			String[] docTypes = docStr.split(";");
			//取哪些单据
			ArrayList<String> docTypeList = new ArrayList(Arrays.asList(docTypes));
			
			//查询级别，按品类或汇总
			HashMap<String,Object> rankingMap = (HashMap<String,Object>)option;
			// DOC picks how far document columns go (COMPANY, RCV_WAREH or DOC). PRODUCT picks the
			// product grouping level.
			String docGroup = (String)rankingMap.get("DOC");
			String prodGroup = (String)rankingMap.get("PRODUCT");
			
			// Maps output column names to source expressions and is handed to
			// ProvideHelper.composeSql together with otherOption. The PROD_CLS loop below adds
			// entries, so the map is complete only after product parsing.
			HashMap<String,Object> columnMap = new HashMap<String,Object>();
			//字段默认为空
			String sql = "";
			String companyCol = "";
			String outOrderBy = "";
			String prodOrderBy = "";
			String prodSql = "";
			String attrSql = "";
			
			//取单据基本信息
			columnMap.put("DOC_TYPE", "A1.DOC_TYPE");
			columnMap.put("DOC_UNIT_ID", "A1.DOC_UNIT_ID");
			columnMap.put("DOC_UNIT_CODE", "V1.UNIT_CODE");
			columnMap.put("DOC_UNIT_NAME", "V1.UNIT_NAME");
			columnMap.put("DOC_NUM", "A1.DOC_NUM");
			
			columnMap.put("PROGRESS", "A1.PROGRESS");
			
			columnMap.put("COMPANY_ID", "A1.COMPANY_ID");
			columnMap.put("COMPANY_CODE", "V1.UNIT_CODE");
			columnMap.put("COMPANY_NAME", "V1.UNIT_NAME");
			columnMap.put("VENDEE_ID", "A1.VENDEE_ID");
			columnMap.put("VENDER_ID", "A1.VENDER_ID");
				
			columnMap.put("DELIV_WAREH_ID", "A1.DELIV_WAREH_ID");
			
			columnMap.put("RCV_WAREH_ID", "A1.RCV_WAREH_ID");
			columnMap.put("RCV_WAREH_NUM", "V4.UNIT_NUM");
			columnMap.put("RCV_WAREH_NAME", "V3.UNIT_NAME");
			
			//取商品属性
			columnMap.put("PROD_ID", "A1.PROD_ID");
			columnMap.put("PROD_CODE", "E.PROD_CODE");
			columnMap.put("PROD_NAME", "F.PROD_NAME");
			columnMap.put("PROD_CLS_ID", "E.PROD_CLS_ID");
			columnMap.put("PROD_CLS_CODE", "F.PROD_CLS_CODE");
			columnMap.put("PROD_CAT_ID", "F.PROD_CAT_ID");
			columnMap.put("BRAND_ID", "F.BRAND_ID");
			columnMap.put("COLOR_ID", "A1.COLOR_ID");
			columnMap.put("SPEC_ID", "E.SPEC_ID");
			columnMap.put("EDITION", "A1.EDITION");
			columnMap.put("EGN_STR", "A1.EGN_STR");
							
			// Stays 0 unless PRODUCT is "PROD_CAT@n". When above 0, it also switches the PROD_CAT
			// join to a prefix match.
			int prodCatSecLevel = 0;
			
			if (!bxiEnabled) {
				
				if (prodGroup.startsWith("PROD_CAT@")) {
				//如果按商品品类的某一级汇总
					int secPos = (prodGroup.contains("{") && prodGroup.contains("}")) ? prodGroup.indexOf("{") : prodGroup.length();
					prodCatSecLevel = Integer.parseInt(prodGroup.substring(prodGroup.indexOf("@") + 1, secPos));
					if (prodCatSecLevel <= 0) {
						throw new IllegalArgumentException();
					}
				}
								
				SysParameterHome sysParamHome = WaiterFactory.getWaiter(SysParameterHome.class);
				// The parameter is read as "KEY=VALUE" pairs separated by ';'. Pairs without '='
				// are skipped, and a later PROD_CLS pair overwrites an earlier one. The value must
				// not be null because it is split directly.
				String paramVal = sysParamHome.getValue("TRADE_FAIR_ORDER_PROPERTY_FIELDS");
				String[] paramVals = paramVal.split(";");
				String prodClsStr = "";
				String prodClsGroupStr = "";
				for (String fieldVal: paramVals) {
					String[] fields = fieldVal.split("=");
					if (fields.length >= 2) {
						if (fields[0].equalsIgnoreCase("PROD_CLS")) {
							prodClsStr = fields[1];
						}
					}
				}
				//取商品分类字段
				if (prodClsStr.length() > 0) {
					// The PROD_CLS value is split on '+'. For example "PROD_CAT_ID@2+STYLE" adds
					// ", $SUBSTR$(F.PROD_CAT_ID, 1, 2) AS PROD_CAT_ID_2, F.STYLE" to the select,
					// adds the same expressions without the alias to the group list, and registers
					// both names in columnMap. The leading ", " lets the text follow a column
					// list.
					paramVals = prodClsStr.split("\\+");
					prodClsStr = "";
					for (String val: paramVals) {
						if (val.startsWith("PROD_CAT_ID@")) {
							int secPos = (val.contains("{") && val.contains("}")) ? val.indexOf("{") : val.length();
							int catSecLevel = Integer.parseInt(val.substring(val.indexOf("@") + 1, secPos));
							if (catSecLevel <= 0) {
								throw new IllegalArgumentException();
							}
							prodClsStr += (", $SUBSTR$(F.PROD_CAT_ID, 1, " + catSecLevel + ") AS PROD_CAT_ID_" + catSecLevel);
							prodClsGroupStr += (", $SUBSTR$(F.PROD_CAT_ID, 1, " + catSecLevel + ") ");
							columnMap.put("PROD_CAT_ID_" + catSecLevel, "$SUBSTR$(F.PROD_CAT_ID, 1, " + catSecLevel + ") ");
						}
						else {
							prodClsStr += (", F." + val);
							prodClsGroupStr += (", F." + val);
							columnMap.put(val, "F." + val);
						}
					}
				}
				
				//选取商品属性字段
				if (prodGroup.equals("PRODUCT")) {
					//如果按商品汇总
					//取商品属性字段
					prodSql = "A1.PROD_ID, E.PROD_CODE, F.PROD_NAME, E.PROD_CLS_ID, F.PROD_CLS_CODE, " +
							"F.PROD_CAT_ID, F.BRAND_ID, F.SPEC_GRP_ID, F.QTY_DIGIT, E.COLOR_ID, " +
							"E.SPEC_ID, E.EDITION " + prodClsStr;
					attrSql = "A1.PROD_ID, E.PROD_CODE, F.PROD_NAME, E.PROD_CLS_ID, F.PROD_CLS_CODE, " +
							"F.PROD_CAT_ID, F.BRAND_ID, F.SPEC_GRP_ID, F.QTY_DIGIT, E.COLOR_ID, " +
							"E.SPEC_ID, E.EDITION " + prodClsGroupStr;
					prodOrderBy = "E.PROD_CODE";
				}
				else if (prodGroup.equals("PROD_CLS")) {
					//如果按商品分类汇总
					prodSql = "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.EDITION, F.PROD_CAT_ID, F.BRAND_ID, F.SPEC_GRP_ID " + prodClsStr;
					attrSql = "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.EDITION, F.PROD_CAT_ID, F.BRAND_ID, F.SPEC_GRP_ID " + prodClsGroupStr;
					prodOrderBy = "F.PROD_CLS_CODE";
				}
				else if (prodGroup.equals("PROD_CAT")) {
					//如果按商品品类汇总
					prodSql = "F.PROD_CAT_ID, COUNT(DISTINCT F.PROD_CLS_CODE) AS CLS_QTY, COUNT(DISTINCT F.PROD_CLS_CODE " + 
											"$+$ ($SUBSTR$(J.COLOR_CODE, 1, 3))) AS CLS_COLOR_QTY, " +
											"SUM(A1.VAL)/SUM($IIF$(A1.QTY = 0, 1, A1.QTY)) AS AVG_UNIT_PRICE ";
					attrSql = "F.PROD_CAT_ID";
					prodOrderBy = "F.PROD_CAT_ID";
				}
				else if (prodGroup.startsWith("PROD_CAT@")) {
					//如果按商品品类的某一级汇总
					prodSql = "$SUBSTR$(F.PROD_CAT_ID, 1, " + prodCatSecLevel + ") AS PROD_CAT_ID_" + prodCatSecLevel;
					attrSql = "$SUBSTR$(F.PROD_CAT_ID, 1, " + prodCatSecLevel + ")";
					prodOrderBy = "$SUBSTR$(F.PROD_CAT_ID, 1, " + prodCatSecLevel + ")";
				}
				else if (prodGroup.equals("PROD_COLOR")) {
					//如果按颜色汇总
					prodSql = "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, F.BRAND_ID, " +
												"F.SPEC_GRP_ID, F.QTY_DIGIT, E.COLOR_ID " + prodClsStr;
					attrSql = "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, F.BRAND_ID, " +
							"F.SPEC_GRP_ID, F.QTY_DIGIT, E.COLOR_ID " + prodClsGroupStr;
					prodOrderBy = "F.PROD_CLS_CODE, E.COLOR_ID";
				}
				else if (prodGroup.equals("PROD_SPEC")) {
					//如果按规格汇总
					prodSql = "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, F.BRAND_ID, " +
							"F.SPEC_GRP_ID, F.QTY_DIGIT, E.SPEC_ID " + prodClsStr;
					attrSql = "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, F.BRAND_ID, " +
							"F.SPEC_GRP_ID, F.QTY_DIGIT, E.SPEC_ID " + prodClsGroupStr;
					prodOrderBy = "F.PROD_CLS_CODE, E.SPEC_ID";
				}
				else if (prodGroup.equals("BRAND")) {
					//如果按品牌汇总
					prodSql = "F.BRAND_ID";
					attrSql = prodSql;
					prodOrderBy = "F.BRAND_ID";
				}
				else {
					// Any other PRODUCT value adds no product columns, so rows are grouped by
					// document columns only.
					prodSql = "";
					attrSql = "";
					prodOrderBy = "";
				}
			}
			else {
				// When BXI_ENABLED is set, PRODUCT is ignored and this fixed column set is used
				// for both the select and the group by.
				prodSql = "A1.PROD_CLS_ID, A1.COLOR_ID, A1.EDITION, B1.EGN_STR, F.PROD_CLS_CODE, " +
						"F.PROD_CAT_ID, F.PROD_NAME, F.BRAND_ID,  F.SPEC_GRP_ID, F.QTY_DIGIT, B1.UNIT_QTY, " +
						"B1.SAT_ID, S.SAT_NUM ";
				attrSql = "A1.PROD_CLS_ID, A1.COLOR_ID, A1.EDITION, B1.EGN_STR, F.PROD_CLS_CODE, " +
						"F.PROD_CAT_ID, F.PROD_NAME, F.BRAND_ID,  F.SPEC_GRP_ID, F.QTY_DIGIT, B1.UNIT_QTY, " +
						"B1.SAT_ID, S.SAT_NUM ";
			}
			
			boolean copyAble = true;
			
			String attrCol = "";
						
			//按COMPANY、RCV_WAREH、DOC的顺序追加单据列，直到所选的单据级别为止
			String[] docCopyAble = new String[]{"COMPANY","RCV_WAREH","DOC"};
			for (String doc: docCopyAble) {
				if (copyAble || docGroup.equals(doc)) {
					if (docGroup.equals(doc)) {
						copyAble = false;
					}
					if (doc.equals("COMPANY")) {
						companyCol = "A1.COMPANY_ID, V1.UNIT_CODE AS COMPANY_CODE, V1.UNIT_NAME AS COMPANY_NAME, " +
									 "A1.VENDEE_ID, A1.VENDER_ID";
						attrCol = "A1.COMPANY_ID, V1.UNIT_CODE, V1.UNIT_NAME, " +
								  "A1.VENDEE_ID, A1.VENDER_ID";
						outOrderBy = "V1.UNIT_CODE";
					}
					else if (doc.equals("RCV_WAREH")) {
						companyCol += (companyCol.length() > 0 ? "," : "") + 
							"A1.RCV_WAREH_ID, V4.UNIT_NUM AS RCV_WAREH_NUM, V3.UNIT_NAME AS RCV_WAREH_NAME";
						attrCol += (attrCol.length() > 0 ? "," : "") + 
							"A1.RCV_WAREH_ID, V4.UNIT_NUM, V3.UNIT_NAME";
						outOrderBy += (outOrderBy.length() > 0 ? "," : "") + 
							"V4.UNIT_NUM";
					}
					else if (doc.equals("DOC")) {
						companyCol += (companyCol.length() > 0 ? "," : "") + 
							"A1.DOC_TYPE, A1.DOC_UNIT_ID, V1.UNIT_CODE AS DOC_UNIT_CODE, V1.UNIT_NAME AS DOC_UNIT_NAME, A1.DOC_NUM, " + 
							"A1.PROGRESS, A1.DELIV_WAREH_ID";
						attrCol += (attrCol.length() > 0 ? "," : "") + 
							"A1.DOC_TYPE, A1.DOC_UNIT_ID, V1.UNIT_CODE, V1.UNIT_NAME, A1.DOC_NUM, " + 
							"A1.PROGRESS, A1.DELIV_WAREH_ID";
						outOrderBy += (outOrderBy.length() > 0 ? "," : "") + 
							"A1.DOC_TYPE, V1.UNIT_NAME, A1.DOC_NUM";
					}
				}
			}
						
			// Ends with ", " when there are document or product columns, so the price and amount
			// list below can follow directly.
			String attrSelect = 
									companyCol + (companyCol.length() == 0?"":", ") + 
									prodSql + (prodSql.length() == 0?"":", ");
			
			String outGroupBy = attrCol;
			if (attrSql.length() > 0) {
				outGroupBy += (outGroupBy.length() == 0?"":", ") + attrSql;
			}
			
			if (prodOrderBy.length() > 0) {
				outOrderBy += (outOrderBy.length() == 0?"":", ") + prodOrderBy;
			}

			// DOC with PRODUCT is detail level: plain line columns are selected and outGroupBy is
			// cleared, so nothing is grouped. At every other level, prices and dates take MAX and
			// amounts and quantities take SUM.
			if (docGroup.equals("DOC") && prodGroup.equals("PRODUCT")){
				attrSelect += (bxiEnabled ? "D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE, " +
												"D.TAX, D.MKV, B1.BOX " :
										"A1.UNIT_PRICE, A1.DISC_RATE, A1.FNL_PRICE, A1.TAX_RATE, A1.MK_UNIT_PRICE, " +
										"A1.VAL, A1.TAX, A1.MKV, A1.ROW_NUM, A1.QTY ") +
									", A1.WAVE_NUM, A1.WAVE_PGP_NUM, A1.PGP_NAME AS WAVE_PGP_NAME, " +
									"I.FROM_DATE, I.TO_DATE, A1.CANCELLED, A1.LINE_NUM, A1.REQD_DATE, A1.REMARKS ";
				
				outGroupBy = "";
			}
			else{
				attrSelect += (bxiEnabled ? "MAX(D.UNIT_PRICE) AS UNIT_PRICE, MAX(D.DISC_RATE) AS DISC_RATE, " +
												"MAX(D.FNL_PRICE) AS FNL_PRICE, MAX(D.TAX_RATE) AS TAX_RATE, " +
												 "MAX(D.MK_UNIT_PRICE) AS MK_UNIT_PRICE, " +
												"SUM(D.TAX) AS TAX, SUM(D.MKV) AS MKV, SUM(B1.BOX) AS BOX " :
										"MAX(A1.WAVE_NUM) AS WAVE_NUM, " +
										 "MAX(A1.WAVE_PGP_NUM) AS WAVE_PGP_NUM, MAX(A1.PGP_NAME) AS WAVE_PGP_NAME, " +
										  "MAX(I.FROM_DATE) AS FROM_DATE, " +
										  "MAX(I.TO_DATE) AS TO_DATE, " + 
									      "MAX(A1.CANCELLED) AS CANCELLED, " +
										  "MAX(A1.UNIT_PRICE) AS UNIT_PRICE, " +
				                 			"MAX(A1.DISC_RATE) AS DISC_RATE, " +
										  "MAX(A1.FNL_PRICE) AS FNL_PRICE, " +
										  "MAX(A1.TAX_RATE) AS TAX_RATE, " +										  										  
										  "MAX(A1.MK_UNIT_PRICE) AS MK_UNIT_PRICE, " +				                   
			                    "SUM(A1.TAX) AS TAX, " +										  
								"SUM(A1.MKV) AS MKV, " +
								"SUM(A1.VAL) AS VAL, " +
								"SUM(A1.QTY) AS QTY ");
			}

			//数据源
			if (!bxiEnabled) {
			
				// Transfer detail rows are joined to their transfer and to IBI documents by
				// TFR_NUM, then expanded to PRODUCT rows. When a MULTI_ flag is 'T', the product's
				// own color, edition or spec must match; otherwise the detail must hold
				// Global.UNKNOWN_ID or '#'. For IBI, VENDER_ID and VENDEE_ID are both the
				// document's UNIT_ID.
				String dtlObjects = "(SELECT A1.TFR_NUM, A1.UNIT_ID, A1.IBI_NUM, A1.DELIV_WAREH_ID, A1.RCV_WAREH_ID, A1.VENDER_ID, A1.VENDEE_ID, " +											
											"A1.WAVE_NUM, A1.CANCELLED, A1.BXI_ENABLED, A1.PROGRESS, A1.DOC_CANCELLED, A1.SUSPENDED, " +
											"B1.PROD_CLS_ID, B1.PROD_ID, B1.COLOR_ID " +
										"FROM " +
										"(SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.TFR_NUM, A.WAVE_NUM, A.CANCELLED, " +
											"B.MULTI_COLOR, " +
											"B.MULTI_EDITION, " +
											"B.MULTI_SPEC, " +
											"C.UNIT_ID, C.IBI_NUM, C.DELIV_WAREH_ID, C.RCV_WAREH_ID, C.UNIT_ID AS VENDER_ID, C.UNIT_ID AS VENDEE_ID, " +
											"C.BXI_ENABLED, C.PROGRESS, C.CANCELLED AS DOC_CANCELLED, C.SUSPENDED " +																						
										"FROM " +
										"((TFR_DTL A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) " +										
										"INNER JOIN IBI C ON (A.TFR_NUM = C.TFR_NUM))) A1 " +
										"INNER JOIN PRODUCT B1 ON " +
										"(A1.PROD_CLS_ID = B1.PROD_CLS_ID AND " +
										"A1.COLOR_ID = $IIF$(A1.MULTI_COLOR = 'T', B1.COLOR_ID, " + Global.UNKNOWN_ID + ") " +
										"AND " +
										"A1.EDITION = $IIF$(A1.MULTI_EDITION = 'T', B1.EDITION, '#') " +
										"AND " +
										"A1.SPEC_ID = $IIF$(A1.MULTI_SPEC = 'T', B1.SPEC_ID, " + Global.UNKNOWN_ID + ")" + 
										") " +
										"WHERE A1.CANCELLED IN (" + cancelled + ")" +										
										") A1 ";
				
				// Order lines of each IBI, with prices and quantities, keyed by unit and document
				// number.
				String psSql = "(SELECT A1.TFR_NUM, A1.UNIT_ID, A1.IBI_NUM, B1.PROD_ID, B1.LINE_NUM, B1.ROW_NUM, B1.REQD_DATE, " + 
								  "B1.UNIT_PRICE, B1.TAX_RATE, B1.FNL_PRICE, B1.DISC_RATE, B1.MK_UNIT_PRICE, " + 
								  "B1.QTY, B1.VAL, B1.TAX, B1.MKV, B1.REMARKS " + 
								"FROM (IBI A1 INNER JOIN IBI_DTL B1 ON (A1.UNIT_ID = B1.UNIT_ID AND A1.IBI_NUM = B1.IBI_NUM))) B1 ";
				
				String sqlSelect = "SELECT A1.TFR_NUM, 'IBI' AS DOC_TYPE, A1.UNIT_ID AS DOC_UNIT_ID, A1.IBI_NUM AS DOC_NUM, A1.DELIV_WAREH_ID, A1.RCV_WAREH_ID, " +
								  "A1.VENDER_ID, " + 
								  "A1.VENDEE_ID, " +
								  "A1.WAVE_NUM, A1.CANCELLED, A1.BXI_ENABLED, A1.PROGRESS, A1.DOC_CANCELLED, A1.SUSPENDED, " +
								  "A1.PROD_CLS_ID, A1.PROD_ID, A1.COLOR_ID, " + 
								  "B1.LINE_NUM, B1.ROW_NUM, B1.REQD_DATE, " + 
								  "B1.UNIT_PRICE, B1.TAX_RATE, B1.FNL_PRICE, B1.DISC_RATE, B1.MK_UNIT_PRICE, " +
								  "B1.QTY, " +
								  "B1.VAL, B1.TAX, B1.MKV, B1.REMARKS, " + 
								  "D1.WAVE_PGP_NUM, D1.PGP_NUM, D1.PGP_NAME ";
				
				String sqlOn = "ON (A1.PROD_ID = B1.PROD_ID AND " +
								  "A1.TFR_NUM = B1.TFR_NUM AND " + 
								  "A1.UNIT_ID = B1.UNIT_ID AND " + 
								  "A1.IBI_NUM = B1.IBI_NUM)) ";
			
				// Package-group data is attached where the receiving warehouse is the transfer's
				// 'SH' participant. The SLI version further down matches the vendee as 'VE'
				// instead.
				String ptpSql = "LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PTP_ID, A.PTP_TYPE, A.WAVE_PGP_NUM, B.PGP_NUM, B.PGP_NAME " + 
											"FROM (TFR_PTP A LEFT OUTER JOIN TFR_PGP B ON (A.TFR_NUM = B.TFR_NUM AND A.WAVE_PGP_NUM = B.PGP_NUM))) D1 " + 
											"ON (A1.TFR_NUM = D1.TFR_NUM AND A1.RCV_WAREH_ID = D1.PTP_ID AND D1.PTP_TYPE = 'SH') ";				
			
				String progressIbiCond = "AND A1.PROGRESS IN ('PG','CN','CK')";
				
				// The inner join keeps only transfer products that have an order line in the
				// document.
				String sqlFrom = sqlSelect + 
								 "FROM " + 
								 "((" +	
								 	dtlObjects + 
									" INNER JOIN " +
									psSql + 
									sqlOn +
									ptpSql + 
									")" ;
				
				// The left join combined with the QTY IS NULL filter below keeps transfer products
				// that have no order line. These rows take the class list price as unit, final and
				// market price, with literals 0.0000 as tax rate and 1.0000 as discount rate
				// (setScale(4, 4) gives four decimals).
				String sqlCndFrom = "SELECT A1.TFR_NUM, 'IBI' AS DOC_TYPE, A1.UNIT_ID AS DOC_UNIT_ID, A1.IBI_NUM AS DOC_NUM, A1.DELIV_WAREH_ID, A1.RCV_WAREH_ID, " +
			  "A1.VENDER_ID, " + 
			  "A1.VENDEE_ID, " +
			  "A1.WAVE_NUM, A1.CANCELLED, A1.BXI_ENABLED, A1.PROGRESS, A1.DOC_CANCELLED, A1.SUSPENDED, " +
			  "A1.PROD_CLS_ID, A1.PROD_ID, A1.COLOR_ID, " + 
			  "B1.LINE_NUM, B1.ROW_NUM, B1.REQD_DATE, " + 
			  "C1.LST_PRICE AS UNIT_PRICE, " +
			  BigDecimal.ZERO.setScale(4, 4) + " AS TAX_RATE, C1.LST_PRICE AS FNL_PRICE, " +
			  BigDecimal.ONE.setScale(4, 4) + " AS DISC_RATE, C1.LST_PRICE AS MK_UNIT_PRICE, " +
			  "B1.QTY, " +
			  "B1.VAL, B1.TAX, B1.MKV, B1.REMARKS, " + 
			  "D1.WAVE_PGP_NUM, D1.PGP_NUM, D1.PGP_NAME " +
			"FROM (((" + 	
				dtlObjects +  
				" LEFT OUTER JOIN " +
				psSql + 
				sqlOn + 
				ptpSql + 
				") " + 
			"LEFT OUTER JOIN PROD_CLS C1 " +
			"ON (A1.PROD_CLS_ID = C1.PROD_CLS_ID) " +
			") ";
			
			String cndFrom = sqlCndFrom + 
							 " WHERE B1.QTY IS NULL ";
			
			String ibiSql;
			// absent "T" keeps only rows without a line, "F" keeps only rows with one, and an
			// empty value uses UNION ALL of both. This relies on both parts selecting the same
			// columns in the same order.
			if (absent != null && absent.length() > 0) {
				if (absentIncluded) {
					ibiSql = "SELECT * FROM (" +
							cndFrom + 
							") A1 ";
				}
				else {
					ibiSql = "SELECT * FROM (" +
							sqlFrom + 
							") A1 ";
				}				
			}
			else {
				ibiSql = "SELECT * FROM (" +
						sqlFrom +
						" UNION ALL " +
						cndFrom + 
						") A1 ";
			}
			
			// The same variables are reassigned for SLI. Documents are reached through PSI by
			// TFR_NUM, and VENDER_ID and VENDEE_ID come from the PSI rather than from the unit.
			dtlObjects = "(SELECT A1.TFR_NUM, A1.UNIT_ID, A1.SLI_NUM, A1.DELIV_WAREH_ID, A1.RCV_WAREH_ID, A1.VENDER_ID, A1.VENDEE_ID, " +												
					"A1.WAVE_NUM, A1.CANCELLED, A1.BXI_ENABLED, A1.PROGRESS, A1.DOC_CANCELLED, A1.SUSPENDED, " +
					"B1.PROD_CLS_ID, B1.PROD_ID, B1.COLOR_ID " +
				"FROM " +
				"(SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.TFR_NUM, A.WAVE_NUM, A.CANCELLED, " +
					"B.MULTI_COLOR, " +
					"B.MULTI_EDITION, " +
					"B.MULTI_SPEC, " +
					"C.UNIT_ID, C.SLI_NUM, C.DELIV_WAREH_ID, C.RCV_WAREH_ID, C.VENDER_ID, C.VENDEE_ID, " +
					"C.BXI_ENABLED, C.PROGRESS, C.CANCELLED AS DOC_CANCELLED, C.SUSPENDED " +																						
				"FROM " +
				"((TFR_DTL A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) " +										
				"INNER JOIN " +
											"(SELECT A.UNIT_ID, A.SLI_NUM, A.SUSPENDED, B.TFR_NUM, B.DELIV_WAREH_ID, B.RCV_WAREH_ID, " +
												"B.VENDER_ID, B.VENDEE_ID, B.BXI_ENABLED, B.CANCELLED, B.PROGRESS " +									
											"FROM (SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))) C ON (C.TFR_NUM = A.TFR_NUM))) A1 " +																						
				"INNER JOIN PRODUCT B1 ON " +
				"(A1.PROD_CLS_ID = B1.PROD_CLS_ID AND " +
				"A1.COLOR_ID = $IIF$(A1.MULTI_COLOR = 'T', B1.COLOR_ID, " + Global.UNKNOWN_ID + ") " +
				"AND " +
				"A1.EDITION = $IIF$(A1.MULTI_EDITION = 'T', B1.EDITION, '#') " +
				"AND " +
				"A1.SPEC_ID = $IIF$(A1.MULTI_SPEC = 'T', B1.SPEC_ID, " + Global.UNKNOWN_ID + ")" + 
				") " +
				"WHERE A1.CANCELLED IN (" + cancelled + ")" +										
				") A1 ";
										
										
			// SLI lines come from PSI_DTL through the SLI's PSI_NUM.
			psSql = "(SELECT B1.TFR_NUM, A1.UNIT_ID, A1.SLI_NUM, C1.PROD_ID, C1.LINE_NUM, C1.ROW_NUM, C1.REQD_DATE, " +
												 "C1.UNIT_PRICE, C1.TAX_RATE, C1.FNL_PRICE, C1.DISC_RATE, C1.MK_UNIT_PRICE, " + 
												 "C1.QTY, C1.VAL, C1.TAX, C1.MKV, C1.REMARKS " + 
										      "FROM ((SLI A1 INNER JOIN PSI B1 ON (A1.PSI_NUM = B1.PSI_NUM)) " +
										      	     "INNER JOIN PSI_DTL C1 ON(B1.PSI_NUM = C1.PSI_NUM))) B1 ";
										
			sqlSelect = "SELECT A1.TFR_NUM, 'SLI' AS DOC_TYPE, A1.UNIT_ID AS DOC_UNIT_ID, A1.SLI_NUM AS DOC_NUM, A1.DELIV_WAREH_ID, A1.RCV_WAREH_ID, " +
					  "A1.VENDER_ID, " + 
					  "A1.VENDEE_ID, " +
					  "A1.WAVE_NUM, A1.CANCELLED, A1.BXI_ENABLED, A1.PROGRESS, A1.DOC_CANCELLED, A1.SUSPENDED, " +
					  "A1.PROD_CLS_ID, A1.PROD_ID, A1.COLOR_ID, " + 
					  "B1.LINE_NUM, B1.ROW_NUM, B1.REQD_DATE, " + 
					  "B1.UNIT_PRICE, B1.TAX_RATE, B1.FNL_PRICE, B1.DISC_RATE, B1.MK_UNIT_PRICE, " + 
					  "B1.QTY, " +
					  "B1.VAL, B1.TAX, B1.MKV, B1.REMARKS, " + 
					  "D1.WAVE_PGP_NUM, D1.PGP_NUM, D1.PGP_NAME ";
			
			sqlOn = "ON (A1.PROD_ID = B1.PROD_ID AND " +
				    "A1.TFR_NUM = B1.TFR_NUM AND " + 
				    "A1.UNIT_ID = B1.UNIT_ID AND " + 
				    "A1.SLI_NUM = B1.SLI_NUM)) ";
			
			ptpSql = "LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PTP_ID, A.PTP_TYPE, A.WAVE_PGP_NUM, B.PGP_NUM, B.PGP_NAME " + 
								 "FROM (TFR_PTP A LEFT OUTER JOIN TFR_PGP B ON (A.TFR_NUM = B.TFR_NUM AND A.WAVE_PGP_NUM = B.PGP_NUM))) D1 " + 
						 "ON (A1.TFR_NUM = D1.TFR_NUM AND A1.VENDEE_ID = D1.PTP_ID AND D1.PTP_TYPE = 'VE') ";				
			
			String progressSliCond = "AND A1.PROGRESS IN ('PG','CN','CK','EK','RK')";  
			
			sqlFrom = sqlSelect + 
					 "FROM " + 
					 "((" +	
					 	dtlObjects + 
					 			" INNER JOIN " +
								 		psSql + 
									 sqlOn +
						 		ptpSql + 
						 ")" ;	
			
			 sqlCndFrom = "SELECT A1.TFR_NUM, 'SLI' AS DOC_TYPE, A1.UNIT_ID AS DOC_UNIT_ID, A1.SLI_NUM AS DOC_NUM, A1.DELIV_WAREH_ID, A1.RCV_WAREH_ID, " +
										  "A1.VENDER_ID, " + 
										  "A1.VENDEE_ID, " +
										  "A1.WAVE_NUM, A1.CANCELLED, A1.BXI_ENABLED, A1.PROGRESS, A1.DOC_CANCELLED, A1.SUSPENDED, " +
										  "A1.PROD_CLS_ID, A1.PROD_ID, A1.COLOR_ID, " + 
										  "B1.LINE_NUM, B1.ROW_NUM, B1.REQD_DATE, " + 
										  "C1.LST_PRICE AS UNIT_PRICE, " +
										  BigDecimal.ZERO.setScale(4, 4) + " AS TAX_RATE, C1.LST_PRICE AS FNL_PRICE, " +
										  BigDecimal.ONE.setScale(4, 4) + " AS DISC_RATE, C1.LST_PRICE AS MK_UNIT_PRICE, " +
										  "B1.QTY, " +
										  "B1.VAL, B1.TAX, B1.MKV, B1.REMARKS, " + 
										  "D1.WAVE_PGP_NUM, D1.PGP_NUM, D1.PGP_NAME " +
									"FROM (((" + 	
								      dtlObjects +  
									" LEFT OUTER JOIN " +
								 	  		psSql + 
									  sqlOn + 
									  ptpSql + 
									  ") " + 
					"LEFT OUTER JOIN PROD_CLS C1 " +
					"ON (A1.PROD_CLS_ID = C1.PROD_CLS_ID) " +
					") ";
				
					 cndFrom = sqlCndFrom + 
							   " WHERE B1.QTY IS NULL ";
																
			String sliSql;
			if (absent != null && absent.length() > 0) {
				if (absentIncluded) {
					sliSql = "SELECT * FROM (" + 								
										cndFrom + 
										") A1 ";
				}
				else {
					sliSql = "SELECT * FROM (" + 								
										sqlFrom + 
										") A1 ";
				}				
			}
			else {
				sliSql = "SELECT * FROM (" + 
							sqlFrom + 
							" UNION ALL " +
						 cndFrom +
						 ") A1 ";
			}
												
				//取交易会所属的单位层级
				VariantHolder<Object> holderSet = new VariantHolder();
				// The fair is read by key, and the UNIT_HIER_ID of its first record chooses the
				// scope. If no record is found, attrList stays empty.
				RecordSet recSet1 = new TransientRecordSet();
				holderSet.value = recSet1;
				SalesFairHome salesFairHome = WaiterFactory.getWaiter(SalesFairHome.class);
				
				if (!salesFairHome.get(key, holderSet, error)) {
					throw new Exception(error.value);
				}
				recSet1 = (RecordSet)holderSet.value;
				String attrList = "";
				if (recSet1.recordCount() > 0){
					attrList = recSet1.getRecord(0).getField("UNIT_HIER_ID").getString();
				}

				String docSql;
				// With no hierarchy, only the current owner's SLI documents are listed. If SLI was
				// not requested, the method returns true and leaves the record set as passed in.
				if ((attrList.equals("")) && (attrList.trim().length() == 0)) {
					//未设单位层级时只取本单位的SLI单据
					if (!docTypeList.contains("SLI")) {
						return true;
					}
					else {
						docSql = sliSql + " WHERE (A1.DOC_UNIT_ID = " + ownerId + ") " +
							progressSliCond;
					}
				}
				else {
					//取单位层级下的交易伙伴
					SysUnitHierarchyHome unitHierarchyHome = WaiterFactory.getWaiter(SysUnitHierarchyHome.class);
					VariantHolder<Object> listHolder = new VariantHolder();
					RecordSet recSet = new TransientRecordSet();
					listHolder.value = recSet;
					// Branch units with roles VE and SH are joined with commas, for example
					// "11,12". If there are none, the owner id alone is used, so the IN list is
					// never empty.
					if (unitHierarchyHome.getBranch(
							attrList, ownerId, new String[]{
									"VE",
									"SH"}, 
							listHolder, error)){						
						recSet = (RecordSet)listHolder.value;
						String unitIds = "";
						for (int i = 0; i < recSet.recordCount(); i++){
							unitIds += recSet.getRecord(i).getField("UNIT_ID").getNumber() + ",";
						}
						if (unitIds.length() > 0){
							unitIds =  unitIds.substring(0,unitIds.length() - 1);
						}
						else {
							unitIds = String.valueOf(ownerId);
						}

						String cndIbiSql = ibiSql + " WHERE ((A1.DOC_UNIT_ID = " + ownerId + ") OR (A1.DOC_UNIT_ID IN (" + unitIds + "))) " +
								progressIbiCond;
						
						String cndSliSql = sliSql + " WHERE ((A1.DOC_UNIT_ID = " + ownerId + ") OR (A1.DOC_UNIT_ID IN (" + unitIds + "))) " +
							progressSliCond; 
								
						// Both types give SLI UNION ALL IBI, IBI alone gives IBI, and any other
						// list, including one with neither type, gives SLI.
						if (docTypeList.size() == 0) {
							docSql = cndSliSql;
						}
						else if (docTypeList.contains("IBI") && docTypeList.contains("SLI")) {
							docSql = cndSliSql + 
									" UNION ALL " + 
									cndIbiSql;
						}
						else if (docTypeList.contains("IBI")) {
							docSql = cndIbiSql;
						}
						else {
							docSql = cndSliSql;
						}					
					}
					else{
						throw new Exception(error.value);
					}								
				}
				
				// Both union branches are brought to one column list, and DOC_UNIT_ID doubles as
				// COMPANY_ID for the outer query.
				sql = "SELECT TFR_NUM, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, DOC_UNIT_ID AS COMPANY_ID, DELIV_WAREH_ID, RCV_WAREH_ID, " +
						"VENDER_ID, VENDEE_ID, WAVE_NUM, CANCELLED, BXI_ENABLED, PROGRESS, DOC_CANCELLED, SUSPENDED, " +
						"PROD_CLS_ID, PROD_ID, COLOR_ID, LINE_NUM, ROW_NUM, REQD_DATE, UNIT_PRICE, TAX_RATE, FNL_PRICE, " +
						"DISC_RATE, MK_UNIT_PRICE, QTY, VAL, TAX, MKV, REMARKS, WAVE_PGP_NUM, PGP_NUM, PGP_NAME " +
						"FROM (" + docSql + ") A1";
			}
														
			// There are ten opening parentheses, one for each ") A1" or join that follows, so
			// adding a join needs another one. COMPANY_CODE and DOC_UNIT_CODE both read V1, which
			// is joined on VENDER_ID. TFR_WAVE rows are matched on Global.GLOBAL_ID.
			sql = "SELECT " + attrSelect +
					"FROM " +
					"((((((((((" + sql +
						") A1 " +
						"LEFT OUTER JOIN PRODUCT E ON (A1.PROD_ID = E.PROD_ID)) " +
						"LEFT OUTER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
						"LEFT OUTER JOIN PROD_CAT G ON (" +
								(prodCatSecLevel > 0 ? "$SUBSTR$(F.PROD_CAT_ID, 1, " + prodCatSecLevel + ")" : "F.PROD_CAT_ID") + 
								" = G.PROD_CAT_ID)) " +
						"LEFT OUTER JOIN TFR_WAVE I ON(A1.TFR_NUM = I.TFR_NUM AND A1.WAVE_NUM = I.WAVE_NUM " + 
								"AND A1.WAVE_PGP_NUM = I.WAVE_PGP_NUM AND I.SW_NUM = " + Global.GLOBAL_ID + ")) " + 
						"LEFT OUTER JOIN COLOR J ON (E.COLOR_ID = J.COLOR_ID)) " +						
						"LEFT OUTER JOIN SYS_UNIT V1 ON (A1.VENDER_ID = V1.UNIT_ID)) " +
						"LEFT OUTER JOIN SYS_UNIT_OWNER V2 ON (A1.DOC_UNIT_ID = V2.OWNER_ID AND A1.VENDER_ID = V2.UNIT_ID)) " + 
						"LEFT OUTER JOIN SYS_UNIT V3 ON (A1.RCV_WAREH_ID = V3.UNIT_ID)) " +
						"LEFT OUTER JOIN SYS_UNIT_OWNER V4 ON (A1.VENDEE_ID = V4.OWNER_ID AND A1.RCV_WAREH_ID = V4.UNIT_ID)) ";
				
				// Named parameters bound after composing: TFR_NUM is the fair key, DOC_CANCELLED
				// and SUSPENDED are 'F', and BXI_ENABLED follows the filter flag. Every name used
				// here must be set below.
				StringBuffer warehCondition = new StringBuffer("A1.TFR_NUM = :TFR_NUM AND " + "A1.DOC_CANCELLED = :CANCELLED AND A1.SUSPENDED = :SUSPENDED AND A1.BXI_ENABLED = :BXI_ENABLED");
				//是否含权限仓
				boolean be = false;

				VariantHolder<Object> warehResult = new VariantHolder();
				VariantHolder<Object> warehInfo = new VariantHolder();

				if (WaiterFactory.getWaiter(SysUserPaHome.class).examine(
						null,
						"SALES_FAIR_ORDER_LIST",
						(VariantHolder) warehResult,
						(VariantHolder) warehInfo,
						error) == true){
					// A true result means all warehouses are allowed; otherwise warehInfo holds
					// the allowed ids, and they are added as an IN list on RCV_WAREH_ID.
					be = (Boolean)warehResult.value;
					if (!be){
						BigDecimal[] ids =(BigDecimal[])(warehInfo.value); 
						if (warehCondition.length() > 0){
							warehCondition.append(" AND ");
						}
						StringBuffer idsString = new StringBuffer();
						for (int i = 0; i < ids.length; i++){
							if (i > 0){
								idsString.append(",");
							}
							idsString.append(ids[i]);
						}
						warehCondition.append("(A1.RCV_WAREH_ID IN (");
						warehCondition.append(idsString);
						warehCondition.append(")) ");
					}
				}
				else{
					throw new Exception(error.value);
				}
				
				//品牌权限
				VariantHolder<Object> brandInfo = new VariantHolder();
				
				if (WaiterFactory.getWaiter(UserBrandHome.class).listValidated(
						null, 
						(VariantHolder) warehResult, 
						brandInfo, 
						error) == true){
					// warehResult is reused here for the brand answer. When it is not true, rows
					// must have no brand or one of the listed brands, with single quotes doubled
					// in each id; with no listed brands, only rows without a brand remain.
					be = (Boolean)warehResult.value;
					if (!be){								
						String[] ids =(String[])(brandInfo.value); 
						if (ids.length > 0) {
							warehCondition.append(" AND (F.BRAND_ID IS NULL OR F.BRAND_ID IN (");
							for (int i = 0; i < ids.length; i++){
								if (i > 0){
									warehCondition.append(",");
								}
								warehCondition.append("'" + ids[i].replace("'", "''") + "'");
							}
							warehCondition.append("))");
						}
						else {
							warehCondition.append(" AND (F.BRAND_ID IS NULL)");
						}
					}
				}
				else{
					throw new Exception(error.value);
				}
				

				NamedStatement cs = new NamedStatement(TxUnit.getConnection());
								
				// The select, the permission condition, the grouping, the ordering, otherOption
				// and columnMap are combined into cs. Parameters are set only after this, once the
				// final text exists.
				ProvideHelper.composeSql(cs, 
						sql, 
						warehCondition.toString(),
						outGroupBy, 
						"",
						outOrderBy,
						otherOption,
						columnMap);
				
				 cs.setString("TFR_NUM", key);
				 cs.setString("CANCELLED", "F");
				 cs.setString("SUSPENDED", "F");
				 cs.setString("BXI_ENABLED", BoolStr.getString(bxiEnabled));
				                                                         
				 // Rows are appended to the caller's record set from result.value, and the
				 // statement is closed after loading.
				 RecordSetHelper.loadFromResultSet(cs.executeQuery(), recordSet);
				 cs.close();
				
				return true;		

			
	}catch (Exception e) {
			// Same failure handling as flush: the error is formatted into error, rollback is
			// flagged, and false is returned.
			ExceptionFormat.format(e, error);
            TxUnit.setRollback();			
			return false;
		}
	}

}
