/*
 * Supplies the client's code tables: for each table name it returns a two-column lookup set of
 * CODE and DESCRIPTION that the inherited workbench code-table machinery can use. Most names are
 * served by reading a local helper's record set or a remote list service, then copying one id
 * column into CODE and one text column into DESCRIPTION. Results are kept in the inherited
 * recordSetBuffer under the exact table name, so later calls skip the rebuild. Names not matched
 * here fall through to the superclass, as do default keys and spread options for every name except
 * the spec layout tables.
 */
package com.jalratro.crosslink.clientutil;

import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.customer.config.client.CustomerGradeHelper;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.finance.document.client.CostGroupHelper;
import com.jalratro.crosslink.humanresource.config.intf.SalaryItem;
import com.jalratro.crosslink.humanresource.config.intf.Shift;
import com.jalratro.crosslink.humanresource.config.intf.WorkTimetable;
import com.jalratro.crosslink.manufacture.config.intf.SubWorkProcedure;
import com.jalratro.crosslink.manufacture.config.intf.WorkProcedure;
import com.jalratro.crosslink.manufacture.document.intf.WorkGroup;
import com.jalratro.crosslink.manufacture.document.intf.Workshop;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecGroupHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Subclass of the workbench code table that adds the table names handled below and defers
 * everything else to the superclass.
 */
public class CodeTable extends com.jalratro.workbench.clientutil.CodeTable {
  static {
    // Runs once when the class is initialized and assigns the inherited defaultCodeTable field an
    // instance of this subclass, so whatever uses that field gets these overrides.
    defaultCodeTable = new CodeTable();
  }

  /**
   * Gives spec layout tables their own default key and leaves every other table to the superclass.
   */
  public Object getDefaultKey(String codeTableName) {
    // indexOf(...) == 0 is a prefix test, so "SPEC_TD_TBL", "SPEC_TD_TBL.F" and "SPEC_TD_TBL.M"
    // all take the SpecHelper default.
    if (codeTableName.indexOf("SPEC_TD_TBL") == 0)
      return SpecHelper.getDefaultSpecNumber();
    else
      return super.getDefaultKey(codeTableName);
  }

  /**
   * Returns the display options for a spread (multi-column header) view of a code table; a new map
   * is built on each call.
   */
  public HashMap<String, Object> getSpreadedOptions(String codeTableName) {
    // This is an exact match, unlike the prefix test in getDefaultKey, so "SPEC_TD_TBL.F" and
    // "SPEC_TD_TBL.M" get the superclass options, not these.
    if (codeTableName.equals("SPEC_TD_TBL")) {
      HashMap<String, Object> options = new HashMap<String, Object>();
      options.put("multiLineHeaderMode", SpecHelper.getSpecHeaderMode());
      options.put("headerFixedLineCount",
                   SpecHelper.getSpecHeaderFixedLineCount());
      options.put("headerGroupMap", SpecHelper.getSpecGroupMap());
      // Names the column whose values index into headerGroupMap; it matches the SPEC_GRP_ID column
      // used by the SPEC_GRP_NAME table.
      options.put("headerGroupColumnName", "SPEC_GRP_ID");

      return options;
    }
    else
      return super.getSpreadedOptions(codeTableName);
  }

  /**
   * Builds or fetches the CODE/DESCRIPTION set for a name; the name picks both the data source
   * and, in most branches, the source column copied into DESCRIPTION.
   */
  public RecordSet getRecordSet(String codeTableName) {
    RecordSet result=null;
    // Cache lookup by exact name comes first, so a table built once is reused. Any later change in
    // the source data is not seen until the buffer entry is replaced.
    result=recordSetBuffer.get(codeTableName);
    if(result!=null)
        return result;
    // For most branches the source rows are copied into a fresh set in source order, one output
    // record per input record.
    if(codeTableName.equals("PROD_CAT_NAME")){
        //获取原始结果集
        RecordSet rslt= ProductCategoryHelper.getRecordSet();
        //构建RecordSet的格式
        RecordFormat recordformat = new RecordFormat("@");
        // The CODE field takes its format from a qualified table.column name and is then renamed,
        // so the id column's type carries over while the field is exposed as CODE.
        RecordFieldFormat recordfieldformat = new RecordFieldFormat("PROD_CAT.PROD_CAT_ID");
        recordfieldformat.setName("CODE");
        recordformat.appendField(recordfieldformat);
        // DESCRIPTION is declared directly with its name and format arguments; the same arguments
        // recur in every branch.
        recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
                "DESCRIPTION", 22, 250, 0));
        result = new RecordSet(recordformat);
        //利用原始结果集来填充它
         for (int i = 0; i < rslt.recordCount(); i++) {
                Record record = result.append();
                // The category id is copied as a string here, while other branches such as COLOR
                // and SPEC copy their ids with setNumber.
                record.getField("CODE").setString(rslt.getRecord(i).getField("PROD_CAT_ID").getString());
                // DESCRIPTION reads the column whose name is the table name itself, so
                // "PROD_CAT_NAME" copies each row's PROD_CAT_NAME value.
                record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField(codeTableName).getString());
                // Each appended record is posted before the next append, so every source row
                // becomes one committed record.
                result.post();
          }
    }
    else if (codeTableName.equals("COLOR_CODE") || codeTableName.equals("COLOR_NAME")) {
        //获取原始结果集
        RecordSet rslt= ColorHelper.getRecordSet();
        //构建RecordSet的格式
        RecordFormat recordformat = new RecordFormat("@");
        RecordFieldFormat recordfieldformat = new RecordFieldFormat("COLOR.COLOR_ID");
        recordfieldformat.setName("CODE");
        recordformat.appendField(recordfieldformat);
        recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
                "DESCRIPTION", 22, 250, 0));
        result = new RecordSet(recordformat);
        //利用原始结果集来填充它
         for (int i = 0; i < rslt.recordCount(); i++) {
                Record record = result.append();
                // One source set serves two names: for "COLOR_NAME" DESCRIPTION gets the
                // COLOR_NAME column and for "COLOR_CODE" it gets COLOR_CODE, while CODE is
                // COLOR_ID in both.
                record.getField("CODE").setNumber(rslt.getRecord(i).getField("COLOR_ID").getNumber());
                record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField(codeTableName).getString());
                result.post();
          }
    }

    else if (codeTableName.equals("SPEC_GRP_NAME")) {
      //获取原始结果集
      RecordSet rslt = SpecGroupHelper.getRecordSet();
      //构建RecordSet的格式
      RecordFormat recordformat = new RecordFormat("@");
      RecordFieldFormat recordfieldformat = new RecordFieldFormat(
          "SPEC_GRP.SPEC_GRP_ID");
      recordfieldformat.setName("CODE");
      recordformat.appendField(recordfieldformat);
      recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
          "DESCRIPTION", 22, 250, 0));
      result = new RecordSet(recordformat);
      //利用原始结果集来填充它
      for (int i = 0; i < rslt.recordCount(); i++) {
        Record record = result.append();
        // Group ids are copied as strings; these are the values that headerGroupColumnName refers
        // to in the spread options.
        record.getField("CODE").setString(rslt.getRecord(i).
                                          getField("SPEC_GRP_ID").getString());
        record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField(
            codeTableName).getString());
        result.post();
      }
    }

    else if (codeTableName.equals("SPEC_CODE") || codeTableName.equals("SPEC_NUM") || codeTableName.equals("SPEC_NAME")) {
      //获取原始结果集
      RecordSet rslt = SpecHelper.getRecordSet();
      //构建RecordSet的格式 
      RecordFormat recordformat = new RecordFormat("@");
      RecordFieldFormat recordfieldformat = new RecordFieldFormat(
          "SPEC.SPEC_ID");
      recordfieldformat.setName("CODE");
      recordformat.appendField(recordfieldformat);
      recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
          "DESCRIPTION", 22, 250, 0));
      result = new RecordSet(recordformat);
      //利用原始结果集来填充它
       for (int i = 0; i < rslt.recordCount(); i++) {
              Record record = result.append();
              // Three names share SpecHelper's set and CODE = SPEC_ID; only the DESCRIPTION column
              // differs, for example SPEC_NUM for "SPEC_NUM".
              record.getField("CODE").setNumber(rslt.getRecord(i).getField("SPEC_ID").getNumber());
              record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField(codeTableName).getString());
              result.post();
        }
    }
    else if (codeTableName.equals("BRAND_NAME")) {
        //获取原始结果集
        RecordSet rslt= BrandHelper.getRecordSet();
        //构建RecordSet的格式
        RecordFormat recordformat = new RecordFormat("@");
        RecordFieldFormat recordfieldformat = new RecordFieldFormat("BRAND.BRAND_ID");
        recordfieldformat.setName("CODE");
        recordformat.appendField(recordfieldformat);
        recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
                "DESCRIPTION", 22, 250, 0));
        // This branch fills a local set rather than result, so it skips the buffer step at the end
        // of the method.
        RecordSet retVal = new RecordSet(recordformat);
        //利用原始结果集来填充它
         for (int i = 0; i < rslt.recordCount(); i++) {
                Record record = retVal.append();
                record.getField("CODE").setString(rslt.getRecord(i).getField("BRAND_ID").getString());
                record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField(codeTableName).getString());
                retVal.post();
          }
        // Returning here means BRAND_NAME is never stored in recordSetBuffer, and every call
        // re-reads BrandHelper's set and rebuilds this copy.
        return retVal;    
    }
    else if(codeTableName.equals("CUST_GRD_NAME")){
        //获取原始结果集
        RecordSet rslt= CustomerGradeHelper.getRecordSet();

        //构建RecordSet的格式
        RecordFormat recordformat = new RecordFormat("@");
        // The grade's own CUST_GRD column serves as the id, and it is copied as a string.
        RecordFieldFormat recordfieldformat = new RecordFieldFormat("CUST_GRD.CUST_GRD");
        recordfieldformat.setName("CODE");
        recordformat.appendField(recordfieldformat);
        recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
                "DESCRIPTION", 22, 250, 0));
        result = new RecordSet(recordformat);
        //利用原始结果集来填充它
         for (int i = 0; i < rslt.recordCount(); i++) {
                Record record = result.append();
                record.getField("CODE").setString(rslt.getRecord(i).getField("CUST_GRD").getString());
                record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField(codeTableName).getString());
                result.post();
        } 
    }
    else if (codeTableName.equals("SAT_NUM") || codeTableName.equals("SAT_NAME")) {
        //获取原始结果集
        RecordSet rslt= SatHelper.getRecordSet();

        //构建RecordSet的格式
        RecordFormat recordformat = new RecordFormat("@");
        RecordFieldFormat recordfieldformat = new RecordFieldFormat("SAT.SAT_ID");
        recordfieldformat.setName("CODE");
        recordformat.appendField(recordfieldformat);
        recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
                "DESCRIPTION", 22, 250, 0));
        result = new RecordSet(recordformat);
        //利用原始结果集来填充它
         for (int i = 0; i < rslt.recordCount(); i++) {
                Record record = result.append();
                // SAT_NUM and SAT_NAME share the SAT_ID code column and differ only in the
                // DESCRIPTION column.
                record.getField("CODE").setNumber(rslt.getRecord(i).getField("SAT_ID").getNumber());
                record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField(codeTableName).getString());
                result.post();
          }
    }else if(codeTableName.indexOf("SPEC_TD_TBL")==0){
        // SpecHelper.listLayout fills this list with spec numbers in layout order, and the output
        // rows follow that order.
        ArrayList<Variant> specIds=new ArrayList<Variant>();
        // Filled alongside specIds with the text for each spec number; it is looked up by the same
        // Variant objects held in the list. The ".F" suffix passes false to listLayout and ".M"
        // passes true; any other name uses the two-argument overload. Each suffix is cached under
        // its own full name.
        HashMap<Variant,String> specId2DescriptionEntry=new HashMap<Variant,String>();
        //获取原始结果集
        if(codeTableName.endsWith(".F")||codeTableName.endsWith(".M"))
            SpecHelper.listLayout(specIds,specId2DescriptionEntry,!codeTableName.endsWith(".F"));
        else
            SpecHelper.listLayout(specIds,specId2DescriptionEntry);
        //构建RecordSet的格式
        RecordFormat recordformat = new RecordFormat("@");
        // CODE is formatted from SPEC.SPEC_NUM rather than SPEC_ID, so the layout tables are keyed
        // by spec number, matching the default key that getDefaultKey returns for these names.
        RecordFieldFormat recordfieldformat = new RecordFieldFormat("SPEC.SPEC_NUM");
        recordfieldformat.setName("CODE");
        recordformat.appendField(recordfieldformat);
        recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
                "DESCRIPTION", 22, 250, 0));
        result = new RecordSet(recordformat);
        //利用原始结果集来填充它
         for (int i = 0; i < specIds.size(); i++) {
                Record record = result.append();
                // Each spec number is stored as its string form.
                record.getField("CODE").setString(specIds.get(i).getString());
                // DESCRIPTION is taken from the map filled by listLayout, not from a record
                // column.
                record.getField("DESCRIPTION").setString(specId2DescriptionEntry.get(specIds.get(i)));
                result.post();
          }     
    }
    else if(codeTableName.equals("RCC_NAME")){
        //获取原始结果集
        RecordSet rslt= RetailCircleHelper.getJoinedRecordSet();

        //构建RecordSet的格式
        RecordFormat recordformat = new RecordFormat("@");
        // The joined set from RetailCircleHelper must carry an RCC_NAME column, because
        // DESCRIPTION reads the column named by the table name.
        RecordFieldFormat recordfieldformat = new RecordFieldFormat("RCC.RCC_ID");
        recordfieldformat.setName("CODE");
        recordformat.appendField(recordfieldformat);
        recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
                "DESCRIPTION", 22, 250, 0));
        result = new RecordSet(recordformat);
        //利用原始结果集来填充它
         for (int i = 0; i < rslt.recordCount(); i++) {
                Record record = result.append();
                record.getField("CODE").setString(rslt.getRecord(i).getField("RCC_ID").getString());
                record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField(codeTableName).getString());
                result.post();
          }    
    }
    else if (codeTableName.equals("PAY_MODE_CODE") || codeTableName.equals("PAY_MODE_NAME")) {
        //获取原始结果集
        RecordSet rslt= PaymentModeHelper.getRecordSet();
        //构建RecordSet的格式
        RecordFormat recordformat = new RecordFormat("@");
        RecordFieldFormat recordfieldformat = new RecordFieldFormat("PAY_MODE.PAY_MODE_ID");
        recordfieldformat.setName("CODE");
        recordformat.appendField(recordfieldformat);
        recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
                "DESCRIPTION", 22, 250, 0));
        result = new RecordSet(recordformat);
        //利用原始结果集来填充它
         for (int i = 0; i < rslt.recordCount(); i++) {
                Record record = result.append();
                // Payment mode ids are numeric; PAY_MODE_CODE and PAY_MODE_NAME share this set
                // shape and differ only in the DESCRIPTION column.
                record.getField("CODE").setNumber(rslt.getRecord(i).getField("PAY_MODE_ID").getNumber());
                record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField(codeTableName).getString());
                result.post();
          }
    }
    else if(codeTableName.equals("WPC_NUM") || codeTableName.equals("WPC_NAME"))
    {
      //构建RecordSet的格式
      RecordFormat recordformat = new RecordFormat("@");
      RecordFieldFormat recordfieldformat = new RecordFieldFormat(
          "WPC.WPC_ID");
      recordfieldformat.setName("CODE");
      recordformat.appendField(recordfieldformat);
      recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
          "DESCRIPTION", 22, 250, 0));

      //获取原始结果集
      result = new RecordSet(recordformat);

      // A fresh RMI stub is made on each uncached call from the default consumer's session; this
      // branch has no local helper.
      WorkProcedure wpcService = (new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                     newStub(WorkProcedure.class));

      // The second holder is preset to an empty TransientRecordSet, and the rows are read back
      // from it after list returns.
      VariantHolder newSpec = new VariantHolder();
      newSpec.value = new TransientRecordSet();
      VariantHolder specFilter = new VariantHolder();

      try
      {
          // list reports success as a boolean. On false the loop is skipped, and the empty result
          // is still stored in the buffer at the end, so that empty table is reused until
          // replaced.
          if (wpcService.list(null, newSpec, specFilter))
          {
             // The cast assumes the service left a RecordSet in the holder.
             RecordSet rslt = (RecordSet) newSpec.value;
             for (int i = 0; i < rslt.recordCount(); i++) 
             {
                Record record = result.append();
                record.getField("CODE").setNumber(rslt.getRecord(i).getField("WPC_ID").getNumber());
                record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField(codeTableName).getString());
                result.post();
             }
          }
      }
      catch (RemoteException ex)
      {
        // On a remote failure the stack trace is printed and the empty set is returned early,
        // before the buffer step. A later call therefore tries the service again.
        ex.printStackTrace();
        return result;
      }
    }
    else if(codeTableName.equals("SWP_NUM") || codeTableName.equals("SWP_NAME"))
    {
      //构建RecordSet的格式
      RecordFormat recordformat = new RecordFormat("@");
      RecordFieldFormat recordfieldformat = new RecordFieldFormat(
          "SWP.SWP_ID");
      recordfieldformat.setName("CODE");
      recordformat.appendField(recordfieldformat);
      recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
          "DESCRIPTION", 22, 250, 0));

      //获取原始结果集
      result = new RecordSet(recordformat);

      // This follows the same pattern as the WPC branch: a per-call stub, a preset holder, and an
      // empty but cached set on false, or an empty uncached set on a remote failure.
      SubWorkProcedure swpService = (new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                     newStub(SubWorkProcedure.class));

      VariantHolder newSpec = new VariantHolder();
      newSpec.value = new TransientRecordSet();
      VariantHolder specFilter = new VariantHolder();

      try
      {
          if (swpService.list(null, newSpec, specFilter))
          {
             RecordSet rslt = (RecordSet) newSpec.value;
             for (int i = 0; i < rslt.recordCount(); i++) 
             {
                Record record = result.append();
                // Sub-procedure ids are numeric; DESCRIPTION is SWP_NUM or SWP_NAME according to
                // the requested name.
                record.getField("CODE").setNumber(rslt.getRecord(i).getField("SWP_ID").getNumber());
                record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField(codeTableName).getString());
                result.post();
             }
          }
      }
      catch (RemoteException ex)
      {
        ex.printStackTrace();
        return result;
      }
    }
    else if(codeTableName.equals("WS_NUM") || codeTableName.equals("WS_NAME"))
    {
      //构建RecordSet的格式
      RecordFormat recordformat = new RecordFormat("@");
      RecordFieldFormat recordfieldformat = new RecordFieldFormat(
          "WORKSHOP.WS_ID");
      recordfieldformat.setName("CODE");
      recordformat.appendField(recordfieldformat);
      recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
          "DESCRIPTION", 22, 250, 0));

      //获取原始结果集
      result = new RecordSet(recordformat);

      // Workshops come from the Workshop service, with the same stub, holder and caching pattern
      // as the WPC branch.
      Workshop wsService = (new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                     newStub(Workshop.class));

      VariantHolder newSpec = new VariantHolder();
      newSpec.value = new TransientRecordSet();
      VariantHolder specFilter = new VariantHolder();

      try
      {
          // A false return leaves an empty WS table that is still cached; a RemoteException below
          // returns it without caching.
          if (wsService.list(null, newSpec, specFilter))
          {
             RecordSet rslt = (RecordSet) newSpec.value;
             for (int i = 0; i < rslt.recordCount(); i++) 
             {
                Record record = result.append();
                record.getField("CODE").setNumber(rslt.getRecord(i).getField("WS_ID").getNumber());
                record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField(codeTableName).getString());
                result.post();
             }
          }
      }
      catch (RemoteException ex)
      {
        ex.printStackTrace();
        return result;
      }
    }
    else if(codeTableName.equals("WG_NUM") || codeTableName.equals("WG_NAME"))
    {
      //构建RecordSet的格式
      RecordFormat recordformat = new RecordFormat("@");
      RecordFieldFormat recordfieldformat = new RecordFieldFormat(
          "WRK_GRP.WG_ID");
      recordfieldformat.setName("CODE");
      recordformat.appendField(recordfieldformat);
      recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
          "DESCRIPTION", 22, 250, 0));

      //获取原始结果集
      result = new RecordSet(recordformat);

      // Work groups follow the same remote pattern, with CODE formatted from WRK_GRP.WG_ID.
      WorkGroup wgService = (new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                     newStub(WorkGroup.class));

      VariantHolder newSpec = new VariantHolder();
      newSpec.value = new TransientRecordSet();
      VariantHolder specFilter = new VariantHolder();

      try
      {
          if (wgService.list(null, newSpec, specFilter))
          {
             RecordSet rslt = (RecordSet) newSpec.value;
             for (int i = 0; i < rslt.recordCount(); i++) 
             {
                Record record = result.append();
                // WG_ID is copied numerically; DESCRIPTION takes WG_NUM or WG_NAME.
                record.getField("CODE").setNumber(rslt.getRecord(i).getField("WG_ID").getNumber());
                record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField(codeTableName).getString());
                result.post();
             }
          }
      }
      catch (RemoteException ex)
      {
        ex.printStackTrace();
        return result;
      }
    }
    else if (codeTableName.equals("CURR_CODE") || codeTableName.equals("CURR_NAME")) {
        //获取原始结果集
        RecordSet rslt= CurrencyHelper.getRecordSet();

        //构建RecordSet的格式
        RecordFormat recordformat = new RecordFormat("@");
        // Currency rows come from CurrencyHelper; CURR_CODE and CURR_NAME share the numeric
        // CURR_ID code.
        RecordFieldFormat recordfieldformat = new RecordFieldFormat("CURR_TYPE.CURR_ID");
        recordfieldformat.setName("CODE");
        recordformat.appendField(recordfieldformat);
        recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
                "DESCRIPTION", 22, 250, 0));
        result = new RecordSet(recordformat);
        //利用原始结果集来填充它
         for (int i = 0; i < rslt.recordCount(); i++) {
                Record record = result.append();
                record.getField("CODE").setNumber(rslt.getRecord(i).getField("CURR_ID").getNumber());
                record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField(codeTableName).getString());
                result.post();
          }
    }
    else if (codeTableName.equals("COST_GRP_NAME")) {
        //获取原始结果集
        RecordSet rslt = CostGroupHelper.getRecordSet();

        //构建RecordSet的格式
        RecordFormat recordformat = new RecordFormat("@");
        // Only the name COST_GRP_NAME maps here, and DESCRIPTION is read from that column.
        RecordFieldFormat recordfieldformat = new RecordFieldFormat("COST_GRP.COST_GRP_ID");
        recordfieldformat.setName("CODE");
        recordformat.appendField(recordfieldformat);
        recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
            "DESCRIPTION", 22, 250, 0));
        result = new RecordSet(recordformat);
        //利用原始结果集来填充它
        for (int i = 0; i < rslt.recordCount(); i++) {
          Record record = result.append();
          record.getField("CODE").setNumber( rslt.getRecord(i).
                                            getField("COST_GRP_ID").getNumber());
          record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField(
              codeTableName).getString());
          result.post();
        }
    }
    else if(codeTableName.equals("WTT_NAME"))
    {
        RecordFormat recordformat = new RecordFormat("@");
        // Unlike the manufacturing branches, timetable ids are copied as strings below.
        RecordFieldFormat recordfieldformat = new RecordFieldFormat("WTT.WTT_ID");
        recordfieldformat.setName("CODE");
        recordformat.appendField(recordfieldformat);
        recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
                "DESCRIPTION", 22, 250, 0));
        result = new RecordSet(recordformat);

        // A fresh WorkTimetable stub is made from the default consumer session on each uncached
        // call.
        WorkTimetable timetable = (new RMIProxy(Consumer.getDefaultConsumer().getSession()).
              newStub(WorkTimetable.class));

        // Despite its name, this holder is the one that receives the rows; it is preset to an
        // empty TransientRecordSet.
        VariantHolder filter = new VariantHolder();
        filter.value = new TransientRecordSet();
        // The third argument's holder starts with no value and is not read afterwards.
        VariantHolder wtts = new VariantHolder();

        try {
            if (timetable.list(null, filter, wtts)) {
                // Rows are read from the second holder, the one passed in the filter position.
                RecordSet rslt = (RecordSet) filter.value;
                for (int i = 0; i < rslt.recordCount(); i++) {
                    Record record = result.append();
                    record.getField("CODE").setString(rslt.getRecord(i).getField("WTT_ID").getString());
                    record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField(codeTableName).getString());
                    result.post();
                }
            }
        } catch (RemoteException ex) {
            // As in the other remote branches, the empty set is returned here without being
            // cached.
            ex.printStackTrace();
            return result;
        }
    }
    else if(codeTableName.equals("SHF_NAME"))
    {
        RecordFormat recordformat = new RecordFormat("@");
        // CODE takes its format from WTT_SHF.SHF_ID, the shift id column under the timetable shift
        // table name.
        RecordFieldFormat recordfieldformat = new RecordFieldFormat("WTT_SHF.SHF_ID");
        recordfieldformat.setName("CODE");
        recordformat.appendField(recordfieldformat);
        recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
                "DESCRIPTION", 22, 250, 0));
        result = new RecordSet(recordformat);

    Shift shift = (new RMIProxy(Consumer.getDefaultConsumer().getSession()).
          newStub(Shift.class));

    // As in the timetable branch, rows are read from the second holder. A false result leaves
    // an empty set that is still cached; a RemoteException leaves it uncached.
    VariantHolder filter = new VariantHolder();
    filter.value = new TransientRecordSet();
    VariantHolder shifts = new VariantHolder();

    try {
        if (shift.list(null, filter, shifts)) {
            RecordSet rslt = (RecordSet) filter.value;
            for (int i = 0; i < rslt.recordCount(); i++) {
                Record record = result.append();
                // Shift ids are copied as strings; only SHF_NAME is handled, and it supplies
                // DESCRIPTION.
                record.getField("CODE").setString(rslt.getRecord(i).getField("SHF_ID").getString());
                record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField(codeTableName).getString());
                result.post();
            }
        }
    } catch (RemoteException ex) {
        ex.printStackTrace();
        return result;
    }
    } else if (codeTableName.equals("SAL_ITEM_NUM") || codeTableName.equals("SAL_ITEM_NAME")) {
    // Salary items follow the same three-holder remote pattern, with CODE formatted from
    // SAL_ITEM.SAL_ITEM_ID.
    RecordFormat recordformat = new RecordFormat("@");
    RecordFieldFormat recordfieldformat = new RecordFieldFormat(
        "SAL_ITEM.SAL_ITEM_ID");
    recordfieldformat.setName("CODE");
    recordformat.appendField(recordfieldformat);
    recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
        "DESCRIPTION", 22, 250, 0));
    result = new RecordSet(recordformat);

    SalaryItem salitem = (new RMIProxy(Consumer.getDefaultConsumer().getSession()).
        newStub(SalaryItem.class));

    VariantHolder filter = new VariantHolder();
    filter.value = new TransientRecordSet();
    VariantHolder salitems = new VariantHolder();

    try {
        if (salitem.list(null, filter, salitems)) {
        // Rows again come from the preset second holder; the salitems holder is not read.
        RecordSet rslt = (RecordSet) filter.value;
        for (int i = 0; i < rslt.recordCount(); i++) {
            Record record = result.append();
            // Salary item ids are numeric; DESCRIPTION is SAL_ITEM_NUM or SAL_ITEM_NAME.
            record.getField("CODE").setNumber(rslt.getRecord(i).getField("SAL_ITEM_ID").getNumber());
            record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField(codeTableName).getString());
            result.post();
        }
        }
    } catch (RemoteException ex) {
        ex.printStackTrace();
        // An uncached early return, so a failed call does not leave an empty salary table in the
        // buffer.
        return result;
    }
    }else if(codeTableName.endsWith("_TYPE") && DocHelper.isDocType(codeTableName.substring(0,codeTableName.length()-5))){
        //获取原始结果集
        RecordSet rslt= BusinessTypeHelper.getByDocType(codeTableName.substring(0,codeTableName.length()-5));
        //构建RecordSet的格式
        RecordFormat recordformat = new RecordFormat("@");
        // Handles names formed as a document type plus "_TYPE": the last five characters are cut
        // off, so "ABC_TYPE" (length 8) gives substring(0, 3) = "ABC", and the branch applies only
        // if DocHelper accepts that prefix. This test runs after every exact-name branch.
        RecordFieldFormat recordfieldformat = new RecordFieldFormat("BIZ_TYPE.BIZ_TYPE");
        recordfieldformat.setName("CODE");
        recordformat.appendField(recordfieldformat);
        recordformat.appendField(new RecordFieldFormat("DESCRIPTION",
                "DESCRIPTION", 22, 250, 0));
        result = new RecordSet(recordformat);
        //利用原始结果集来填充它
         for (int i = 0; i < rslt.recordCount(); i++) {
                Record record = result.append();
                // Business type codes are copied as strings from BIZ_TYPE.
                record.getField("CODE").setString(rslt.getRecord(i).getField("BIZ_TYPE").getString());
                // Here DESCRIPTION always comes from the DESCRIPTION column, because the table
                // name is not a column of the business type set.
                record.getField("DESCRIPTION").setString(rslt.getRecord(i).getField("DESCRIPTION").getString());
                result.post();
          }
    }
    // result is still null only when no branch above matched, including a "_TYPE" name whose
    // prefix is not a document type. Every other branch that reaches here stores its set under the
    // exact name.
    if (result != null) {
      recordSetBuffer.put(codeTableName, result);
      return result;
    }
    // Unmatched names are left entirely to the superclass, and this class does not put that result
    // in recordSetBuffer.
    return super.getRecordSet(codeTableName);
  }

}
