/*
 * Builds a combined list of business types. For each DocType.map entry that names a home, it loads
 * the home interface by reflection, gets its waiter from WaiterFactory and calls list with no
 * filter. Each returned row is copied into the caller's RecordSet as a DOC_TYPE value plus the
 * row's <doc>_TYPE field as BIZ_TYPE. list covers every document type and also copies DESCRIPTION,
 * while listByDocType handles only the requested type and takes its column layout from
 * UNIT_BIZ_TYPE.
 */
package com.jalratro.crosslink.config.waiter;

import com.jalratro.crosslink.config.homeintf.BusinessTypeHome;
import com.jalratro.crosslink.types.DocType;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

/**
 * 单据和所对应的业务类型的操作类。
 * 本waiter通过调用各个单据对应的Home的list方法，读取每个业务类型的主键和描述资料；
 * DocType中没有Home接口名的单据被忽略。
 */
public class BusinessTypeWaiter implements BusinessTypeHome {
    /**
     * 回传定义在DocType中的所有的业务类型的列表
     * @param arecords 返回的资料集
     * @param err 若有异常返回异常信息
     * @return 执行结果 
     */
    public boolean list(VariantHolder<Object> arecords, VariantHolder<String> err) 
    											   throws RemoteException {
        try {
            // records must be supplied by the caller. It is cleared and given the BIZ_TYPE layout
            // from the DataModel format table before any rows are appended.
            RecordSet records = (RecordSet) arecords.value;
        	
        	//通过反射获取每个单据对应的Home，调用其list方法读取业务类型，写入资料集
        	records.clear(DataModel.getDefault().getFormatTable()
        									.getRecord("BIZ_TYPE"));
            
        	// The DocType.map rows are read by index: column 0 is the document type, column 3 the
        	// module and column 4 the home name. The home interface name is built as
        	// com.jalratro.crosslink.<module>.homeintf.<home>Home.
        	String[][] docType = DocType.map;
        	int iHomeSrc = 4;
        	int iModuleSrc = 3;
        	int iDocSrc = 0;
  	        String module = null;
  	        String doc = null;
  	        String home = null;
  	        // One holder is reused for every home. vsrec.value is replaced by a fresh RecordSet
  	        // before each call, so rows from one home are not read again for the next.
  	        VariantHolder<Object> vsrec = new VariantHolder<Object>();

        	for (int i = 0; i < docType.length; i++) {
        		home = docType[i][iHomeSrc];
                
        		//没有Home接口名的单据不应该列出，忽略之
        		if (home != null && home.trim().length() > 0) {
        		
        			boolean blnRet = false;
        			doc = docType[i][iDocSrc];
        			// For example, module m and home X give
        			// com.jalratro.crosslink.m.homeintf.XHome. A missing class, or a waiter that
        			// is not EntityReadable, throws into the inner catch.
        			String sHome = "com.jalratro.crosslink." + docType[i][iModuleSrc] + ".homeintf." + home + "Home";
        			
        			try {
        				EntityReadable er = (EntityReadable) WaiterFactory
      	            							.getWaiter(Class.forName(sHome));
        		
        				vsrec.value = new RecordSet();
        				RecordSet srecords = null;
        		
        				//不带过滤条件调用list，获取全部记录
        				blnRet = er.list(null, vsrec, err);
        		
        				// A false result from a home adds no rows and is not treated as a failure
        				// of this method.
        				if (blnRet) {
        					srecords = (RecordSet)vsrec.value;
        					for (int j=0; j<srecords.recordCount(); j++) {
        						//写入最终的资料集
        						Record record = records.append();
	        					record.getField("DOC_TYPE").setString(doc);
	        					// The business type is read from the field named after the
	        					// document type; for example, doc "X" reads field "X_TYPE".
	        					record.getField("BIZ_TYPE").setString(
	        													srecords.getRecord(j).getField(
	        														doc + "_TYPE").getString());
	        					record.getField("DESCRIPTION").setString(
	        													srecords.getRecord(j).getField(
	        														"DESCRIPTION").getString());
        					}	        					
        				}
        		
        			} catch (Exception exp) {
        				// A failing home is only printed to standard output; the loop goes on with
        				// the next entry, and list still returns true.
        				System.out.println(exp.getMessage());
        			}
      			}
    		}
    		
    		return true;
        } catch (Exception exp) {
            ExceptionFormat.format(exp, err);
    		
            return false;
        }
    }

    /**
     * 回传定义在DocType中的指定类型单据的所有的业务类型列表
     * @param _docType 单据类型
     * @param arecords 返回的资料集
     * @param err 若有异常返回异常信息
     * @return 执行结果 
     */
    public boolean listByDocType(String _docType, VariantHolder<Object> arecords, VariantHolder<String> err) 
    											   throws RemoteException {
		try {
			RecordSet records = (RecordSet) arecords.value;
        	NamedStatement nstat = new NamedStatement(TxUnit.getConnection());
        	// The condition 1 = 2 returns no rows, so this only gives records the DOC_TYPE and
        	// BIZ_TYPE columns of UNIT_BIZ_TYPE; unlike list, no DESCRIPTION is copied.
        	nstat.prepare("SELECT DOC_TYPE, BIZ_TYPE FROM UNIT_BIZ_TYPE WHERE 1 = 2");
        	RecordSetHelper.loadFromResultSet(nstat.executeQuery(), records);
        
        	String[][] docType = DocType.map;
        	int iHomeSrc = 4;
        	int iModuleSrc = 3;
        	int iDocSrc = 0;
  	        String module = null;
  	        String doc = null;
  	        String home = null;
  	        VariantHolder<Object> vsrec = new VariantHolder<Object>();

        	for (int i = 0; i < docType.length; i++) {
        		// Only map rows whose document type equals _docType are used. An unknown type
        		// leaves records empty and still returns true.
        		if (docType[i][iDocSrc].equals(_docType)) {
        			home = docType[i][iHomeSrc];
        		
        			//没有Home接口名的单据不应该列出，忽略之
        			if (home != null && home.trim().length() > 0) {
        		
        				boolean blnRet;
        				doc = docType[i][iDocSrc];
        				String sHome = "com.jalratro.crosslink." + docType[i][iModuleSrc] + ".homeintf." + home + "Home";
        			
        				try {
        					EntityReadable er = (EntityReadable) WaiterFactory
	            						.getWaiter(Class.forName(sHome));
        			
        					vsrec.value = new RecordSet();
        					RecordSet srecords = null;
        			
        					blnRet = er.list(null, vsrec, err);
        			
        					if (blnRet) {
							srecords = (RecordSet)vsrec.value;
	        					for (int j=0; j<srecords.recordCount(); j++) {
	        						Record record = records.append();
		        					record.getField("DOC_TYPE").setString(doc);
		        					record.getField("BIZ_TYPE").setString(
		        													srecords.getRecord(j).getField(
		        														doc + "_TYPE").getString());
		        				}
        					}
        			
        				} catch (Exception exp) {
        					// Here a failing home aborts the whole call: the RuntimeException
        					// reaches the outer catch, which formats err and returns false.
        					throw new RuntimeException(exp.getMessage());
        				}
        			}
        		}
    		}
    		
    		return true;
        } catch (Exception exp) {
            ExceptionFormat.format(exp, err);
    		
            return false;
        }
    }
}
