/*
 * Serves an external store platform's member requests (binding query, bind or unbind,
 * registration, lookup) against local customer tables, taking a JSON string in and returning a
 * JSON string out from each public method. Every method reads the CUSTOMER_BRAND_CONTROL parameter
 * and runs the same customer lookup by mobile number on the TxUnit connection, so the brand
 * setting changes both the SQL and which points and grade are reported. Links to the external
 * system are rows in EX_SYS_CUST under the system id ALISTORE, with bind details kept as CUST_ATTR
 * rows. Registration builds static default caches on first use and shares them across all later
 * calls. Each method catches every exception and turns it into its own error code instead of
 * throwing.
 */
package com.jalratro.crosslink.alistore.es.waiter;

import com.alibaba.fastjson.JSON;
import com.jalratro.crosslink.alistore.es.homeintf.CustHome;
import com.jalratro.crosslink.alistore.webservice.domain.Member;
import com.jalratro.crosslink.alistore.webservice.domain.MemberExtend2;
import com.jalratro.crosslink.alistore.webservice.request.ReqBind;
import com.jalratro.crosslink.alistore.webservice.request.ReqBindQuery;
import com.jalratro.crosslink.alistore.webservice.request.ReqQuery;
import com.jalratro.crosslink.alistore.webservice.request.ReqRegister;
import com.jalratro.crosslink.alistore.webservice.response.ResBind;
import com.jalratro.crosslink.alistore.webservice.response.ResBindQuery;
import com.jalratro.crosslink.alistore.webservice.response.ResQuery;
import com.jalratro.crosslink.alistore.webservice.response.ResRegister;
import com.jalratro.crosslink.customer.config.homeintf.CustomerGradeHome;
import com.jalratro.crosslink.customer.document.homeintf.CustomerHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each public method follows the same pattern: parse the request, run the mobile lookup, fill a
 * Member from the first row, and set a result code; failures are logged together with the raw
 * request and mapped to a method-specific code.
 */
public class CustWaiter implements CustHome {
  private static Logger logger = LoggerFactory.getLogger(CustWaiter.class);

  /**
   * Default customer values parsed from the ALISTORE_CUST_DFLT_SETTING parameter, plus the
   * resolved REG_UNIT_ID and SV_UNIT_ID; built on the first register call and reused afterwards,
   * so a later parameter change takes effect only once this field is null again.
   */
  private static volatile HashMap<String, Object> defaultCustSettingMap = null;
  /**
   * Initial grade code given to new customers; computed on the first register call and recomputed
   * on later calls only while it is still null or empty.
   */
  private static String dfltCustGrd = null;
  /**
   * Cached customer grade list, used only when no initial grade comes from the formula parameter;
   * loaded once and then reused.
   */
  private static RecordSet custGradRs = null;
  
  /**
   * Reports whether the mobile number in the request can be bound. Codes: E04 when no active
   * customer matches, E02 when the customer already has an ALISTORE link, SUC when it has none,
   * and E05 on any exception. bindable is true only for SUC.
   */
  public String bindQuery(String reqBindQuery) throws RemoteException {
    final ResBindQuery res = new ResBindQuery();
    
    try {
      // Runs before the request is parsed or the database is touched, so if it throws, the catch
      // returns E05 without running any query.
      AttributeJudger.checkEnabled("ALI-MB");
      
      ReqBindQuery req = JSON.parseObject(reqBindQuery, ReqBindQuery.class);
      
      // When brand control is on, points and grade come from the customer's CUST_BRAND row, and
      // the customer must belong to the brand whose IBRAND_MAP description equals the seller name.
      SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
      boolean customerBrandControl = 
        BoolStr.getBoolean(sysParameter.getValue("CUSTOMER_BRAND_CONTROL"));
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      
      // The same lookup appears in all four methods. CUST joins SYS_PRSNL on the shared id; the
      // grade shows the CUST_GRD_MAP description when one exists and otherwise the raw grade code;
      // only the type M card is joined; the external link is limited to EX_SYS_ID. Deleted
      // customers (status D) are excluded. The two extra opening parentheses added under brand
      // control balance the two extra joins, so the flag must switch both places together.
      st.prepare(
          "SELECT A.CUST_ID, A.OWNER_ID, B.PRSNL_CODE AS CUST_CODE, "+
              (customerBrandControl ? "F.PNT_AVL" : "A.PNT_AVL") +", "+ 
              "$IIF$(C.CODE IS NULL, "+ (customerBrandControl ? "F.CUST_GRD" : "A.CUST_GRD") +", C.DESCRIPTION) AS GRD_VAL, "+
            "B.GIVEN_NAME, B.MOBILE_NUM, D.CARD_NUM, E.EX_CUST_CODE "+
          "FROM "+ (customerBrandControl ? "((" : "") +
            "((((CUST A INNER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) "+ (customerBrandControl ? 
                "INNER JOIN CUST_BRAND F ON (A.CUST_ID = F.CUST_ID AND A.OWNER_ID = F.OWNER_ID)) "+
                "INNER JOIN SYS_CODE_DTL G ON (F.BRAND_ID = G.CODE AND G.CODE_TYPE = 'IBRAND_MAP')) " : "") 
              +"LEFT OUTER JOIN SYS_CODE_DTL C ON ("+ (customerBrandControl ? "F.CUST_GRD" : "A.CUST_GRD") +" = C.CODE AND C.CODE_TYPE = 'CUST_GRD_MAP')) "+
              "LEFT OUTER JOIN CARD D ON (A.CUST_ID = D.CUST_ID AND A.OWNER_ID = D.OWNER_ID "
              + "AND D.CARD_TYPE = '" + "M" + "')) "+
            "LEFT OUTER JOIN EX_SYS_CUST E ON (A.CUST_ID = E.CUST_ID AND A.OWNER_ID = E.CUST_OWNER_ID "+
                "AND EX_SYS_ID = :EX_SYS_ID)) "+
          "WHERE B.MOBILE_NUM = :MOBILE_NUM AND A.CUST_STATUS <> :CUST_STATUS"+ 
            (customerBrandControl ? " AND G.DESCRIPTION = :SALES_NAME" : "")
      );
      
      st.setString("EX_SYS_ID", "ALISTORE");
      st.setString("MOBILE_NUM", req.getMobile());
      st.setString("CUST_STATUS", "D");
      // SALES_NAME is bound only when the WHERE clause includes it; binding it in the other mode
      // would name a parameter the statement does not contain.
      if (customerBrandControl) st.setString("SALES_NAME", req.getSeller_name());
      
      RecordSet ds = new RecordSet();
      RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
      String bindCode="F01";
      // Only the first row is used when a mobile number matches several customers, so the result
      // depends on the order in which rows come back.
      if(ds.recordCount() == 0) {
    	  bindCode="E04";
      }else {
    	  Record rc = ds.getRecord(0);
    	  // A non-empty EX_CUST_CODE means the customer is already linked; the left outer join
    	  // yields no code when there is no link row.
    	  if (rc.getField("EX_CUST_CODE").getString().length() > 0) {
    		  bindCode="E02";
          }else {
        	  bindCode="SUC";
          }
    	  Member member  = new Member();
    	  // The pattern "#" rounds points to a whole number with DecimalFormat's default half-even
    	  // rounding, so 123.40 becomes "123" and 12.5 becomes "12".
    	  member.setPoint(new DecimalFormat("#").format(rc.getField("PNT_AVL").getNumber()));
    	  member.setLevel(rc.getField("GRD_VAL").getString());
    	  member.setMobile(rc.getField("MOBILE_NUM").getString());
    	  member.setNick(rc.getField("GIVEN_NAME").getString());
    	  // The extend field is built by concatenation as a small JSON object holding only the
    	  // member card number.
    	  member.setExtend("{\"card_no\":\""+rc.getField("CARD_NUM").getString()+"\"}");
    	  res.setMember(member);
      }
      // bindable and bind_code are set only after the lookup succeeds; the catch sets both again
      // for the failure case.
      res.setBindable(bindCode.equals("SUC"));
      res.setBind_code(bindCode);
      
    } catch (Exception e) {
      logger.info("bindQuery请求包："+reqBindQuery);
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw, true));
      logger.error("bindQuery错误："+sw);
      res.setBindable(false);
      res.setBind_code("E05");
    }
    
    return JSON.toJSONString(res);
  }
  
  /**
   * Links (type "1") or unlinks (other types) a local customer and the ALISTORE account keyed by
   * mobile number. Codes: E02 when no customer matches, E04 when linking an already linked
   * customer, E03 when type "2" targets an unlinked customer, SUC after the writes, E01 on
   * exception with a rollback. The member block is filled whenever a customer row exists, even
   * when the code is an error.
   */
  public String bind(String reqBind) throws RemoteException {
    final ResBind res = new ResBind();
    
    try {
      AttributeJudger.checkEnabled("ALI-MB");
      
      ReqBind req = JSON.parseObject(reqBind, ReqBind.class);
      
      SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
      boolean customerBrandControl = 
        BoolStr.getBoolean(sysParameter.getValue("CUSTOMER_BRAND_CONTROL"));
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      
      st.prepare(
          "SELECT A.CUST_ID, A.OWNER_ID, B.PRSNL_CODE AS CUST_CODE, "+
              (customerBrandControl ? "F.PNT_AVL" : "A.PNT_AVL") +", "+ 
              "$IIF$(C.CODE IS NULL, "+ (customerBrandControl ? "F.CUST_GRD" : "A.CUST_GRD") +", C.DESCRIPTION) AS GRD_VAL, "+
            "B.GIVEN_NAME, B.MOBILE_NUM, D.CARD_NUM, E.EX_CUST_CODE "+
          "FROM "+ (customerBrandControl ? "((" : "") +
            "((((CUST A INNER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) "+ (customerBrandControl ? 
                "INNER JOIN CUST_BRAND F ON (A.CUST_ID = F.CUST_ID AND A.OWNER_ID = F.OWNER_ID)) "+
                "INNER JOIN SYS_CODE_DTL G ON (F.BRAND_ID = G.CODE AND G.CODE_TYPE = 'IBRAND_MAP')) " : "") 
              +"LEFT OUTER JOIN SYS_CODE_DTL C ON ("+ (customerBrandControl ? "F.CUST_GRD" : "A.CUST_GRD") +" = C.CODE AND C.CODE_TYPE = 'CUST_GRD_MAP')) "+
              "LEFT OUTER JOIN CARD D ON (A.CUST_ID = D.CUST_ID AND A.OWNER_ID = D.OWNER_ID "
              + "AND D.CARD_TYPE = '" + "M" + "')) "+
            "LEFT OUTER JOIN EX_SYS_CUST E ON (A.CUST_ID = E.CUST_ID AND A.OWNER_ID = E.CUST_OWNER_ID "+
              "AND EX_SYS_ID = :EX_SYS_ID)) "+
          "WHERE B.MOBILE_NUM = :MOBILE_NUM AND A.CUST_STATUS <> :CUST_STATUS"+
            (customerBrandControl ? " AND G.DESCRIPTION = :SALES_NAME" : "")
      );
      
      st.setString("EX_SYS_ID", "ALISTORE");
      st.setString("MOBILE_NUM", req.getMobile());
      st.setString("CUST_STATUS", "D");
      if (customerBrandControl) st.setString("SALES_NAME", req.getSeller_name());
      
      RecordSet ds = new RecordSet();
      RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
      
      MemberExtend2 extend = new MemberExtend2();
      // The extend JSON carries the store id and employee number recorded as bind attributes; if
      // it is missing, the parse result may be null and the later getStoreId call then lands in
      // the catch with E01.
      extend = JSON.parseObject(req.getExtend(), MemberExtend2.class);
      
      // E02 stays the result unless a customer row is found.
      String bindCode="E02";
      if(ds.recordCount() > 0) {
    	  Record rc = ds.getRecord(0);
    	  Member member  = new Member();
    	  member.setPoint(new DecimalFormat("#").format(rc.getField("PNT_AVL").getNumber()));
    	  member.setLevel(rc.getField("GRD_VAL").getString());
    	  member.setMobile(rc.getField("MOBILE_NUM").getString());
    	  member.setNick(rc.getField("GIVEN_NAME").getString());
    	  member.setExtend("{\"card_no\":\""+rc.getField("CARD_NUM").getString()+"\"}");
    	  res.setMember(member);
    	  
    	  // Type comparisons call equals on the request value, so a missing type raises an
    	  // exception and returns E01. Any type other than "1" that passes these two checks takes
    	  // the unlink branch below.
    	  if(req.getType().equals("1")&&rc.getField("EX_CUST_CODE").getString().length()>0) {
    		  bindCode="E04";
    	  }else if(req.getType().equals("2")&&rc.getField("EX_CUST_CODE").getString().length()==0) {
    		  bindCode="E03";
    	  }else {
    		    // The same three attribute types are written on link and removed on unlink,
    		    // keeping the two branches in step.
    		    String[] attrs = new String[] { "BIND_DATE", "BIND_SHOP_CODE", "WAITER_CODE" };
   			    //插入认证的会员
  		        if(req.getType().equals("1")) {
  		        	// The link row stores the mobile number as the external customer code, which
  		        	// is also the key the unlink DELETE uses.
  		        	st.prepare(
  		                "INSERT INTO EX_SYS_CUST (EX_SYS_ID, EX_CUST_CODE, CUST_ID, CUST_OWNER_ID) "+
  		                  "VALUES (:EX_SYS_ID, :EX_CUST_CODE, :CUST_ID, :CUST_OWNER_ID)"
  		              );
  		        	
  		              st.setString("EX_SYS_ID", "ALISTORE");
  		              st.setString("EX_CUST_CODE", req.getMobile());
  		              st.setBigDecimal("CUST_ID", rc.getField("CUST_ID").getNumber());
  		              st.setBigDecimal("CUST_OWNER_ID", rc.getField("OWNER_ID").getNumber());
  		              st.executeUpdate();
  		              
  		              // The raw store id is mapped through the ISTORE code table to its
  		              // description; when no mapping row exists, the raw id is stored unchanged.
  		              String storeId = extend.getStoreId();
  		              
  		              st.prepare(
  		                  "SELECT A.DESCRIPTION "
  		                    + "FROM SYS_CODE_DTL A "
  		                    + "WHERE A.CODE_TYPE = :CODE_TYPE AND A.CODE = :CODE"
  		                );
  		                st.setString("CODE_TYPE", "ISTORE");
  		                st.setString("CODE", storeId);
  		             ResultSet rs = st.executeQuery();
  		             if (rs.next()) storeId = rs.getString("DESCRIPTION");
  		             rs.close();
  		             st.close();
  		              
  		              SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
  		              java.util.Date now = sysInformation.now();
  		              // Attribute values line up by index with attrs: bind time as yyyyMMddHHmmss
  		              // from the system clock service, store code, then employee number.
  		              String[] attrVals = new String[] { 
  		                  new SimpleDateFormat("yyyyMMddHHmmss").format(now), storeId, extend.getEmployeeNo() };
  		              st.prepare(
  		                  "INSERT INTO CUST_ATTR (CUST_ID, OWNER_ID, ATTR_TYPE, ATTR_VAL) " +
  		                    "VALUES (:CUST_ID, :OWNER_ID, :ATTR_TYPE, :ATTR_VAL)"
  		                );
  		       
  		                st.setBigDecimal("CUST_ID", rc.getField("CUST_ID").getNumber());
  		                st.setBigDecimal("OWNER_ID", rc.getField("OWNER_ID").getNumber());
  		                // Empty or null values are skipped, so a bind without an employee number
  		                // writes only two attribute rows.
  		                for (int i = 0; i < attrs.length; i++) {
  		                  if (attrVals[i] != null && attrVals[i].length() != 0) {
  		                    st.setString("ATTR_TYPE", attrs[i]);
  		                    st.setString("ATTR_VAL", attrVals[i]);
  		                    st.executeUpdate();
  		                  }
  		                }  
  		  //删除认证的会员
  		        }else{
  		        	// Unlinking removes every ALISTORE link row for this mobile number, not only
  		        	// the one tied to the customer found above.
  		        	st.prepare(
  		                "DELETE FROM EX_SYS_CUST "+
  		                  "WHERE EX_SYS_ID = :EX_SYS_ID AND EX_CUST_CODE = :EX_CUST_CODE"
  		              );
  		        	
  		              st.setString("EX_SYS_ID", "ALISTORE");
  		              st.setString("EX_CUST_CODE", req.getMobile());
  		              st.executeUpdate();
  		              
  		            st.prepare(
  			                "DELETE FROM CUST_ATTR " +
  			                  "WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID AND ATTR_TYPE = :ATTR_TYPE"
  			                );
  			       
  			                st.setBigDecimal("CUST_ID", rc.getField("CUST_ID").getNumber());
  			                st.setBigDecimal("OWNER_ID", rc.getField("OWNER_ID").getNumber());
  			                // All three bind attribute types are deleted whether or not they
  			                // exist; deleting a missing row is not an error.
  			                for (int i = 0; i < attrs.length; i++) {
  			                    st.setString("ATTR_TYPE", attrs[i]);
  			                    st.executeUpdate();
  			                } 
  		        }
  		      // Reached after either branch completes, so SUC means the inserts or deletes ran
  		      // without throwing.
  		      bindCode="SUC";
    	  }
      }
      
      res.setBind_code(bindCode);
      st.close();
    } catch (Exception e) {
      // Unlike the read-only methods, a failure here may follow partial writes, so the transaction
      // unit is told to roll back before E01 is returned.
      TxUnit.setRollback();
      logger.info("bind请求包："+reqBind);
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw, true));
      logger.error("bind错误："+sw);
      res.setBind_code("E01");
    }
    
    return JSON.toJSONString(res);
  }

  /**
   * Creates a local customer from the request, then links it to ALISTORE, writes bind attributes
   * and opens a type M member card. The customer is saved through CustomerHome.add using default
   * settings, the initial grade, store-derived units and the brand. The new row is then found
   * again with the shared mobile lookup. Result is SUC when that lookup finds the row, E02 when it
   * does not, and E01 with rollback on any exception.
   */
  public String register(String reqRegister) throws RemoteException {
    final ResRegister res = new ResRegister();
    
    try {
      AttributeJudger.checkEnabled("ALI-MB");
      
      ReqRegister req =  JSON.parseObject(reqRegister, ReqRegister.class);
      
      SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
      boolean customerBrandControl = 
        BoolStr.getBoolean(sysParameter.getValue("CUSTOMER_BRAND_CONTROL"));
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      
      // The map is filled through a local variable of the same name and assigned to the volatile
      // field only at the end, so other calls never see a half-built map.
      if (defaultCustSettingMap == null) {
        HashMap<String, Object> defaultCustSettingMap = new HashMap<String, Object>();
        String defaultCustSetting = sysParameter.getValue("ALISTORE_CUST_DFLT_SETTING");
        // The parameter holds ";"-separated key=value pairs; a key may end in #DT (yyyyMMdd date),
        // #TS (yyyyMMddHHmmss timestamp) or #NU (BigDecimal) to choose the stored value's type,
        // and is otherwise kept as a String.
        String[] setting = defaultCustSetting.split(";");
        for (String s : setting) {
          final String[] pair = s.split("=");
          // Entries without "=" are skipped. Text after a second "=" is dropped, because only
          // pair[1] is kept.
          if (pair.length < 2) continue;
          String key = pair[0];
          Object value = pair[1];
          int idx = key.indexOf("#");
          // The suffix is read only when "#" sits past index 9. For example, "CREDIT_LIMIT#NU=500"
          // has "#" at 12, so it stores BigDecimal 500 under CREDIT_LIMIT, while "LEVEL#NU=500"
          // has "#" at 5 and is stored as the String "500" under the full key "LEVEL#NU".
          if (idx > 9) {
            String DataType = key.substring(idx+1);
            if (DataType.equals("DT")) value = new SimpleDateFormat("yyyyMMdd").parse(pair[1]);
              else if (DataType.equals("TS")) value = new SimpleDateFormat("yyyyMMddHHmmss").parse(pair[1]);
              else if (DataType.equals("NU")) value = new BigDecimal(pair[1]);
            key = key.substring(0, idx);
          }
          defaultCustSettingMap.put(key, value);
        }
        
        // Unit codes from the settings are turned into ids here, once, so each registration can
        // use REG_UNIT_ID and SV_UNIT_ID directly as fallbacks when the request has no usable
        // store.
        SysUnitHome sysUnit = WaiterFactory.getWaiter(SysUnitHome.class);
        BigDecimal dfltRegUnitId = null, dfltSvUnitId = null;
        String dfltRegUnitCode = (String)defaultCustSettingMap.get("REG_UNIT_CODE");
        if (dfltRegUnitCode != null && dfltRegUnitCode.length() > 0) {
          dfltRegUnitId = sysUnit.getId(dfltRegUnitCode);
          defaultCustSettingMap.put("REG_UNIT_ID", dfltRegUnitId);
        }
        String dfltSvUnitCode = (String)defaultCustSettingMap.get("SV_UNIT_CODE");
        if (dfltSvUnitCode != null && dfltSvUnitCode.length() > 0) {
          dfltSvUnitId = sysUnit.getId(dfltSvUnitCode);
          defaultCustSettingMap.put("SV_UNIT_ID", dfltSvUnitId);
        }
        CustWaiter.defaultCustSettingMap = defaultCustSettingMap;
      }
      
      VariantHolder<String> message = new VariantHolder<String>();
      // The grade formula parameter is tried first; the lowest grade from the grade list is used
      // only when the formula yields nothing.
      if ((dfltCustGrd == null) || (dfltCustGrd.length() == 0)) {
        String custInitGrdFml = sysParameter.getValue("CUSTOMER_INITIAL_GRADE");
        dfltCustGrd = new PatternedCodeTable(custInitGrdFml).get(null, null);
      }
      // Chooses the grade with the smallest GRD_VAL. With grades A=3, B=1, C=1 in that order, B
      // wins, because the strict comparison keeps the first of equal values. An empty grade list
      // makes getRecord(0) fail, and the call returns E01.
      if ((dfltCustGrd == null) || (dfltCustGrd.length() == 0)) {
        if (custGradRs == null) {
          CustomerGradeHome customerGrade = WaiterFactory.getWaiter(CustomerGradeHome.class);
          VariantHolder<Object> data = new VariantHolder<Object>();
          data.value = new TransientRecordSet();
          if (!customerGrade.list(null, data, message)) throw new Exception(message.value);
          custGradRs = (RecordSet)data.value;
        }
        BigDecimal defaultGrdVal = custGradRs.getRecord(0).getField("GRD_VAL").getNumber();
        dfltCustGrd = custGradRs.getRecord(0).getField("CUST_GRD").getString();  
        for (int i = 1; i < custGradRs.recordCount(); i++) {
          Record tr = custGradRs.getRecord(i);
          BigDecimal grdVal = tr.getField("GRD_VAL").getNumber();
          if (defaultGrdVal.compareTo(grdVal) > 0) {
            defaultGrdVal = grdVal;
            dfltCustGrd = tr.getField("CUST_GRD").getString();
          }
        }
      }
      
      // brandId stays null when no IBRAND_MAP row has the seller name as description; the brand
      // record is still appended with that null below.
      String brandId = null;
      if (customerBrandControl) {
        st.prepare("SELECT CODE FROM SYS_CODE_DTL WHERE CODE_TYPE = :CODE_TYPE AND DESCRIPTION = :DESCRIPTION");
        st.setString("CODE_TYPE", "IBRAND_MAP");
        st.setString("DESCRIPTION", req.getSeller_name());
        ResultSet rs = st.executeQuery();
        if (rs.next()) brandId = rs.getString("CODE");
        rs.close();
        st.close();
      }
      
      CustomerHome customer = WaiterFactory.getWaiter(CustomerHome.class);
      VariantHolder<Object> data = new VariantHolder<Object>();
      // getStructure fills an array of seven record sets shaped like the customer document; only
      // slots 0 (customer), 3 (brand) and 5 (attributes) get TransientRecordSet instances and are
      // used here, and the delta array below follows the same positions.
      data.value = new RecordSet[] { new TransientRecordSet(), null, null,
          new TransientRecordSet(), null, new TransientRecordSet(), null };
      if (!customer.getStructure(data, message)) throw new Exception(message.value);  
      RecordSet custDs = ((RecordSet[])data.value)[0];
      RecordSet brandDs = ((RecordSet[])data.value)[3];
      RecordSet custAttrDs = ((RecordSet[])data.value)[5];
      
      MemberExtend2 extend = new MemberExtend2();
      extend = JSON.parseObject(req.getExtend(), MemberExtend2.class);
      String storeId = extend.getStoreId();
      
      // Units from the default settings are used unless the store id resolves to a shop, in which
      // case the shop id and its owner replace them.
      BigDecimal svShopId = (BigDecimal)defaultCustSettingMap.get("SV_UNIT_ID");
      BigDecimal regUnitId = (BigDecimal)defaultCustSettingMap.get("REG_UNIT_ID");
      // Store lookup joins the ISTORE code to a unit by code and that unit to a shop; storeId
      // becomes the unit code, and that value is stored later as BIND_SHOP_CODE.
      if (storeId != null && storeId.length() > 0) {
        st.prepare("SELECT A.DESCRIPTION, C.SHOP_ID, C.OWNER_ID FROM ((SYS_CODE_DTL A INNER JOIN "+
          "SYS_UNIT B ON (A.DESCRIPTION = B.UNIT_CODE)) INNER JOIN SHOP C ON (B.UNIT_ID = C.SHOP_ID)) "+
          "WHERE A.CODE_TYPE = :CODE_TYPE AND A.CODE = :CODE");
        st.setString("CODE_TYPE", "ISTORE");
        st.setString("CODE", storeId);
        ResultSet rs = st.executeQuery();
        if (rs.next()) {
          storeId = rs.getString("DESCRIPTION");
          svShopId = rs.getBigDecimal("SHOP_ID");
          regUnitId = rs.getBigDecimal("OWNER_ID");
        }
        rs.close();
        st.close();
      }
      String empNo = extend.getEmployeeNo();
      BigDecimal waiterId = null;
      // An employee number that matches no SYS_PRSNL row leaves waiterId null, and WAITER_ID is
      // then left unset rather than failing the registration.
      if (empNo != null && empNo.length() > 0) {
        st.prepare("SELECT PRSNL_ID FROM SYS_PRSNL WHERE PRSNL_CODE = :PRSNL_CODE");
        st.setString("PRSNL_CODE", empNo);
        ResultSet rs = st.executeQuery();
        if (rs.next()) waiterId = rs.getBigDecimal("PRSNL_ID");
        rs.close();
        st.close();
      }
      // The brand row is added only under brand control, matching the CUST_BRAND join that the
      // re-lookup relies on to find the new customer.
      if (customerBrandControl) {
        Record brandRc = brandDs.append();
        brandRc.getField("BRAND_ID").setString(brandId);
        brandRc.getField("CUST_GRD").setString(dfltCustGrd);
        brandRc.post();
      }
      Record custRc = custDs.append();
      {
        // Default keys prefixed "CUST_ATTR." become attribute rows named by the rest of the key;
        // other keys fill customer fields of the same name and are ignored when no such field
        // exists.
        for (String key : defaultCustSettingMap.keySet()) {
          if (key.startsWith("CUST_ATTR.")) {
            Record custAttrRc = custAttrDs.append();
            custAttrRc.getField("ATTR_TYPE").setString(key.substring("CUST_ATTR.".length()));
            custAttrRc.getField("ATTR_VAL").setAsObject(defaultCustSettingMap.get(key));
            custAttrRc.post();
          } else {
            if (custRc.getField(key) != null) custRc.getField(key).setAsObject(defaultCustSettingMap.get(key));
          }
        }
      }
      // Request values are set after the defaults, so they overwrite any default with the same
      // field name; the mobile number serves as customer number, mobile and card number.
      custRc.getField("CUST_NUM").setString(req.getMobile());
      // A missing name falls back to the mobile number, so CUST_NAME is never taken from a null
      // name.
      custRc.getField("CUST_NAME").setString(extend.getName() == null ? req.getMobile() : extend.getName());
      custRc.getField("GIVEN_NAME").setString(req.getTaobao_nick());
      custRc.getField("MOBILE_NUM").setString(req.getMobile());
      custRc.getField("CARD_NUM").setString(req.getMobile());
      // Sex "1" maps to M and any other non-null value to F; a null sex leaves GENDER at its
      // default.
      if (extend.getSex() != null)
        custRc.getField("GENDER").setString(extend.getSex().equals("1") ? "M" : "F");
      custRc.getField("EMAIL_ADDR").setString(extend.getEmail());
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      // Dates are parsed only when exactly 10 characters, matching yyyy-MM-dd; other lengths are
      // skipped, while a 10-character value that fails to parse throws and returns E01.
      if (extend.getBirthDate() != null && extend.getBirthDate().length() == 10)
        custRc.getField("BIRTHDAY").setDate(format.parse(extend.getBirthDate()));
      if (extend.getBabyBirthday() != null && extend.getBabyBirthday().length() == 10)
        custRc.getField("DAY_1").setDate(format.parse(extend.getBabyBirthday()));
      custRc.getField("REG_UNIT_ID").setNumber(regUnitId);
      custRc.getField("SV_UNIT_ID").setNumber(svShopId);
      if (waiterId != null) custRc.getField("WAITER_ID").setNumber(waiterId);
      custRc.getField("CUST_GRD").setString(dfltCustGrd);
      custRc.getField("SHARED").setString("T");
      custRc.getField("SMS_ENABLED").setString("T");
      custRc.getField("PRSNL_STATUS").setString("A");
      custRc.getField("CUST_STATUS").setString("A");
      custRc.post();
      
      // Only the customer, brand and attribute slots receive changes; the other four deltas stay
      // empty but must be present at their positions.
      final DeltaRecordSet[] delta = new DeltaRecordSet[] { new DeltaRecordSet(), 
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };
      RecordSetHelper.saveToDeltaRecordSet(custDs, delta[0]);
      RecordSetHelper.saveToDeltaRecordSet(brandDs, delta[3]);
      RecordSetHelper.saveToDeltaRecordSet(custAttrDs, delta[5]);

      final SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      // The session OWNER_ID is saved so it can be put back after the add, which runs with the
      // registration unit as owner.
      BigDecimal ownerIdSaved = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      // Records whether a passkey was already held, so the finally block does not revoke one that
      // an outer caller granted.
      boolean hasPasskey = sysUserPa.hasPasskey();
      try {
        sysUserPa.grantPasskey();
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", regUnitId);        
        VariantHolder<Object> newKey = new VariantHolder<Object>();
        if (!customer.add(null, delta, newKey, null, message)) throw new Exception(message.value);
      } finally {
        // Withdraw the passkey only if it was granted here
        if (!hasPasskey) sysUserPa.revokePasskey();
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerIdSaved);
      }
      // The new customer is read back with the same lookup so that its generated ids and
      // PRSNL_CODE are available for the rows written below.
      st.prepare(
          "SELECT A.CUST_ID, A.OWNER_ID, B.PRSNL_CODE AS CUST_CODE, "+
              (customerBrandControl ? "F.PNT_AVL" : "A.PNT_AVL") +", "+ 
              "$IIF$(C.CODE IS NULL, "+ (customerBrandControl ? "F.CUST_GRD" : "A.CUST_GRD") +", C.DESCRIPTION) AS GRD_VAL, "+
            "B.GIVEN_NAME, B.MOBILE_NUM, D.CARD_NUM, E.EX_CUST_CODE "+
          "FROM "+ (customerBrandControl ? "((" : "") +
            "((((CUST A INNER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) "+ (customerBrandControl ? 
                "INNER JOIN CUST_BRAND F ON (A.CUST_ID = F.CUST_ID AND A.OWNER_ID = F.OWNER_ID)) "+
                "INNER JOIN SYS_CODE_DTL G ON (F.BRAND_ID = G.CODE AND G.CODE_TYPE = 'IBRAND_MAP')) " : "") 
              +"LEFT OUTER JOIN SYS_CODE_DTL C ON ("+ (customerBrandControl ? "F.CUST_GRD" : "A.CUST_GRD") +" = C.CODE AND C.CODE_TYPE = 'CUST_GRD_MAP')) "+
              "LEFT OUTER JOIN CARD D ON (A.CUST_ID = D.CUST_ID AND A.OWNER_ID = D.OWNER_ID "
              + "AND D.CARD_TYPE = '" + "M" + "')) "+
            "LEFT OUTER JOIN EX_SYS_CUST E ON (A.CUST_ID = E.CUST_ID AND A.OWNER_ID = E.CUST_OWNER_ID "+
                "AND EX_SYS_ID = :EX_SYS_ID)) "+
          "WHERE B.MOBILE_NUM = :MOBILE_NUM AND A.CUST_STATUS <> :CUST_STATUS"+ 
            (customerBrandControl ? " AND G.DESCRIPTION = :SALES_NAME" : "")
      );
      
      st.setString("EX_SYS_ID", "ALISTORE");
      st.setString("MOBILE_NUM", req.getMobile());
      st.setString("CUST_STATUS", "D");
      if (customerBrandControl) st.setString("SALES_NAME", req.getSeller_name());
      
      RecordSet ds = new RecordSet();
      RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
      
      // E02 here means the customer was saved but not found by the lookup, for example when brand
      // control is on and the seller name matched no brand.
      String bindCode = "E02";
      if (ds.recordCount() > 0) {
    	  
    	  Record rc = ds.getRecord(0);
    	  Member member  = new Member();
    	  member.setPoint(new DecimalFormat("#").format(rc.getField("PNT_AVL").getNumber()));
    	  member.setLevel(rc.getField("GRD_VAL").getString());
    	  member.setMobile(rc.getField("MOBILE_NUM").getString());
    	  member.setNick(rc.getField("GIVEN_NAME").getString());
    	  member.setExtend("{\"card_no\":\""+rc.getField("CARD_NUM").getString()+"\"}");
    	  res.setMember(member);
    	  
        // Registration links the account directly, without checking for an existing link, because
        // the customer was created within this call.
        st.prepare(
          "INSERT INTO EX_SYS_CUST (EX_SYS_ID, EX_CUST_CODE, CUST_ID, CUST_OWNER_ID) "+
          "VALUES (:EX_SYS_ID, :EX_CUST_CODE, :CUST_ID, :CUST_OWNER_ID)"
        );
        st.setString("EX_SYS_ID", "ALISTORE");
        st.setString("EX_CUST_CODE", req.getMobile());
        st.setBigDecimal("CUST_ID", rc.getField("CUST_ID").getNumber());
        st.setBigDecimal("CUST_OWNER_ID", rc.getField("OWNER_ID").getNumber());
        st.executeUpdate();
        
        bindCode = "SUC";
        
        SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
        java.util.Date now = sysInformation.now();
        // Attribute rows are written the same way as in bind, with storeId as resolved from the
        // ISTORE lookup and empty values skipped.
        String[] attrs = new String[] { "BIND_DATE", "BIND_SHOP_CODE", "WAITER_CODE" };
        String[] attrVals = new String[] { 
            new SimpleDateFormat("yyyyMMddHHmmss").format(now), storeId, extend.getEmployeeNo() };
        st.prepare(
            "INSERT INTO CUST_ATTR (CUST_ID, OWNER_ID, ATTR_TYPE, ATTR_VAL) " +
              "VALUES (:CUST_ID, :OWNER_ID, :ATTR_TYPE, :ATTR_VAL)"
          );
        st.setBigDecimal("CUST_ID", rc.getField("CUST_ID").getNumber());
        st.setBigDecimal("OWNER_ID", rc.getField("OWNER_ID").getNumber());
        for (int i = 0; i < attrs.length; i++) {
          if (attrVals[i] != null && attrVals[i].length() != 0) {
            st.setString("ATTR_TYPE", attrs[i]);
            st.setString("ATTR_VAL", attrVals[i]);
            st.executeUpdate();
          }
        }
        
        // Opens a type M card, the only card type the lookup joins, so later queries return its
        // number in the extend field.
        st.prepare(
          "INSERT INTO CARD (CARD_NUM, CUST_ID, OWNER_ID, CARD_TYPE, OPEN_SHOP_ID, OPENER_ID, OPEN_DATE, "+
            "HOLD_UNIT_ID, PAR_VAL, CARD_STATUS) "+
          "VALUES (:CARD_NUM, :CUST_ID, :OWNER_ID, :CARD_TYPE, :OPEN_SHOP_ID, :OPENER_ID, :OPEN_DATE, "+
            ":HOLD_UNIT_ID, :PAR_VAL, :CARD_STATUS)"
        );
        
        // The card number is the new customer's PRSNL_CODE read back from the lookup, not the
        // mobile number that was set on the customer record.
        st.setString("CARD_NUM", rc.getField("CUST_CODE").getString());
        st.setBigDecimal("CUST_ID", rc.getField("CUST_ID").getNumber());
        st.setBigDecimal("OWNER_ID", rc.getField("OWNER_ID").getNumber());
        st.setString("CARD_TYPE", "M");
        // The opening shop and holding unit use the same ids the customer was saved with; the
        // opener is the current session user.
        st.setBigDecimal("OPEN_SHOP_ID", svShopId);
        st.setBigDecimal("OPENER_ID",
          (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
        st.setDate("OPEN_DATE", new java.sql.Date(now.getTime()));
        st.setBigDecimal("HOLD_UNIT_ID", regUnitId);
        st.setBigDecimal("PAR_VAL", BigDecimal.ZERO);
        st.setString("CARD_STATUS", "A");
        st.executeUpdate();
      }
      // The setting is named bindCode but is reported as the register code.
      res.setRegister_code(bindCode);
      
      st.close();
    } catch (Exception e) {
      // Rolls back the customer add and any link, attribute and card rows written before the
      // failure, within this transaction unit.
      TxUnit.setRollback();
      logger.info("register请求包："+reqRegister);
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw, true));
      logger.error("register错误："+sw);
      res.setRegister_code("E01");
    }
    
    return JSON.toJSONString(res);
  }

  /**
   * Looks up a member by mobile number for the external platform. Codes: E01 when no active
   * customer matches, SUC when the customer is linked to ALISTORE, E02 when it is not, and E04 on
   * any exception. The member block is returned whenever a row is found, linked or not.
   */
  public String query(String reqQuery) throws RemoteException {
    final ResQuery res = new ResQuery();
	    
	    try {
	      AttributeJudger.checkEnabled("ALI-MB");
	      
	      ReqQuery req = JSON.parseObject(reqQuery, ReqQuery.class);
	      
	      SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
	      boolean customerBrandControl = 
	        BoolStr.getBoolean(sysParameter.getValue("CUSTOMER_BRAND_CONTROL"));
	      NamedStatement st = new NamedStatement(TxUnit.getConnection());
	      
	      st.prepare(
	          "SELECT A.CUST_ID, A.OWNER_ID, B.PRSNL_CODE AS CUST_CODE, "+
	              (customerBrandControl ? "F.PNT_AVL" : "A.PNT_AVL") +", "+ 
	              "$IIF$(C.CODE IS NULL, "+ (customerBrandControl ? "F.CUST_GRD" : "A.CUST_GRD") +", C.DESCRIPTION) AS GRD_VAL, "+
	            "B.GIVEN_NAME, B.MOBILE_NUM, D.CARD_NUM, E.EX_CUST_CODE "+
	          "FROM "+ (customerBrandControl ? "((" : "") +
	            "((((CUST A INNER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID)) "+ (customerBrandControl ? 
	                "INNER JOIN CUST_BRAND F ON (A.CUST_ID = F.CUST_ID AND A.OWNER_ID = F.OWNER_ID)) "+
	                "INNER JOIN SYS_CODE_DTL G ON (F.BRAND_ID = G.CODE AND G.CODE_TYPE = 'IBRAND_MAP')) " : "") 
	              +"LEFT OUTER JOIN SYS_CODE_DTL C ON ("+ (customerBrandControl ? "F.CUST_GRD" : "A.CUST_GRD") +" = C.CODE AND C.CODE_TYPE = 'CUST_GRD_MAP')) "+
	              "LEFT OUTER JOIN CARD D ON (A.CUST_ID = D.CUST_ID AND A.OWNER_ID = D.OWNER_ID "
	              + "AND D.CARD_TYPE = '" + "M" + "')) "+
	            "LEFT OUTER JOIN EX_SYS_CUST E ON (A.CUST_ID = E.CUST_ID AND A.OWNER_ID = E.CUST_OWNER_ID "+
	                "AND EX_SYS_ID = :EX_SYS_ID)) "+
	          "WHERE B.MOBILE_NUM = :MOBILE_NUM AND A.CUST_STATUS <> :CUST_STATUS"+ 
	            (customerBrandControl ? " AND G.DESCRIPTION = :SALES_NAME" : "")
	      );
	      
	      st.setString("EX_SYS_ID", "ALISTORE");
	      st.setString("MOBILE_NUM", req.getMobile());
	      st.setString("CUST_STATUS", "D");
	      if (customerBrandControl) st.setString("SALES_NAME", req.getSeller_name());
	      
	      RecordSet ds = new RecordSet();
	      RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
	      // The starting value E05 is always replaced, because both branches below assign a code.
	      String bindCode="E05";
	      if(ds.recordCount() == 0) {
	    	  bindCode="E01";
	      }else {
	    	  Record rc = ds.getRecord(0);
	    	  if (rc.getField("EX_CUST_CODE").getString().length() > 0) {
	        	  bindCode="SUC";
	          }else {
	        	  bindCode="E02";
	          }
	    	  Member member  = new Member();
	    	  member.setPoint(new DecimalFormat("#").format(rc.getField("PNT_AVL").getNumber()));
	    	  member.setLevel(rc.getField("GRD_VAL").getString());
	    	  member.setMobile(rc.getField("MOBILE_NUM").getString());
	    	  member.setNick(rc.getField("GIVEN_NAME").getString());
	    	  member.setExtend("{\"card_no\":\""+rc.getField("CARD_NUM").getString()+"\"}");
	    	  res.setMember(member);
	      }
	      res.setQuery_code(bindCode);
	      
	      st.close();
	    } catch (Exception e) {
	      logger.info("query请求包："+reqQuery);
	      StringWriter sw = new StringWriter();
	      e.printStackTrace(new PrintWriter(sw, true));
	      logger.error("query错误："+sw);
	      // No rollback is requested because this method only reads.
	      res.setQuery_code("E04");
	    }
	    
	    return JSON.toJSONString(res);
  }
}
