package com.jalratro.crosslink.customer.document.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.config.intf.CustomerGrade;
import com.jalratro.crosslink.customer.config.intf.ExternalCustomerBrandMap;
import com.jalratro.crosslink.customer.config.intf.ExternalCustomerDefinition;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.intf.SysPersonnel;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.security.intf.SysDomain;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Customer Frame
 */
public class CustomerFrame extends MasterDetailFrame {
  private JdbTextField itdrNumField;

  private StorageDataSet brandDataSet;
  private StorageDataSet itemDataSet;
  
  private StorageDataSet auxDataSet;
  
  private StorageDataSet unitHierDataSet;
  
  private JdbComboBox bhdyCombo;
  private JdbTextField custCodeField;
  
  private PropertyListPanel propertyPanel;
  
  // Set while fields are filled programmatically, so the column listeners skip their work
  private boolean suppressListeners = false;
  
  private boolean brandControlEnabled = false;
  private String defaultUnitHierId = null;
  
  private boolean autoNumbering = false;
  private HashMap<BigDecimal, Record> ownerTemplateCache = new HashMap<BigDecimal, Record>();
    
  private String defaultGrade = "";
  
  private String custCodeRegex = "";
  private Pattern compiledCustCodePattern;
  private Record shopRecord = null;
  
  private class MasterDataSetCustCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value) throws Exception {
      if (suppressListeners) {
        return;
      }
      
      // The pattern check runs only when a regex is configured and the entered code differs from
      // the current CUST_CODE, so an unchanged code is never rejected by a rule added later.
      if (custCodeRegex != null && custCodeRegex.length() > 0 && !masterDataSet.getString("CUST_CODE").equals(value.getString().trim())) {
        compiledCustCodePattern = Pattern.compile(custCodeRegex);
        if (!compiledCustCodePattern.matcher(value.getString().trim()).matches()) {
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"),
              DataModel.getDefault().getCaption("CUST.CUST_CODE")
          ));
        }
      }

      // An empty code is stored as null and the linked CUST_ID is cleared, so no stale personnel
      // link remains.
      if (value.getString().length() == 0) {
        value.setNull(1);
        ds.setAssignedNull("CUST_ID");
      } else {
        try {
          SysPersonnel personnelBroker = (SysPersonnel)
              (new com.jalratro.econnect.rmi.RMIProxy(Consumer.
              getDefaultConsumer().getSession())).newStub(SysPersonnel.class);

          VariantHolder holder = new VariantHolder();
          TransientRecordSet tempListRS;

          tempListRS = new TransientRecordSet();
          holder.value = tempListRS;

          VariantHolder message = new VariantHolder();

          RecordSet listRS;
          if (personnelBroker.get(value.getString(), holder, message)) {
            listRS = (RecordSet) holder.value;
            Record personnelRec = ( ( (RecordSet) holder.value).getRecord(0));

            // Listeners are suppressed while the personnel fields are copied, so writing CUST_NAME
            // or the copied columns does not trigger their own validation and remote lookups; the
            // finally block clears the flag even if an assignment fails.
            suppressListeners = true;
            try {
              ds.setBigDecimal("CUST_ID", listRS.getRecord(0).getField("PRSNL_ID").getNumber());
              ds.setString("CUST_NAME", listRS.getRecord(0).getField("FULL_NAME").getString());
              if (!autoNumbering) {
                ds.setString("CUST_NUM", value.getString());
              }
              for (int i = 0; i < personnelRec.fieldCount(); i++) {
                String fieldName = ((RecordFieldFormat) personnelRec.getFormat().getFields().get(i)).getName();
                // Key, code, name, operator and update time fields are excluded so the personnel
                // record's identity and audit values do not overwrite the customer's own.
                if (!fieldName.equals("PRSNL_ID") && !fieldName.equals("PRSNL_CODE") && !fieldName.equals("FULL_NAME") &&
                    !fieldName.equals("OPR_ID") && !fieldName.equals("OPR_CODE") && !fieldName.equals("OPR_NAME") &&
                    !fieldName.equals("UPD_TIME") && ds.hasColumn(fieldName) != null) {
                  ds.setVariant(fieldName, DataSetHelper.getValueFromField(
                      ds.getColumn(fieldName).getDataType(),
                      personnelRec.getField(fieldName)));
                }
              }
            } finally {
              suppressListeners = false;
            }
          } else {
            // With auto numbering the code must match an existing personnel record, so a failed
            // lookup rejects the value; otherwise the entered code is kept as CUST_NUM and the
            // customer is left unlinked.
            if (autoNumbering) {
              throw new Exception((String) message.value);
            } else {
              ds.setAssignedNull("CUST_ID");
              ds.setString("CUST_NUM", value.getString());
              ds.setAssignedNull("CUST_NAME");
            }
          }
        }
        catch (Exception ex) {
          // Any failure, including the lookup message above, is rewrapped so the error is tied to
          // this column and focus returns to the code field.
          throw new DataAwareException(1004,
                                       ex.getMessage(), column, custCodeField);
        }
      }
      showRowStatus();
    }
  }
  
  private class MasterDataSetCustCodeColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(DataSet ds, Column column) {
      RecordSet personnelRS;
      if ( (personnelRS = SysPersonnelSelectDialog.select(CustomerFrame.this, null,
          false, false)) != null) {
        Variant value = new Variant(Variant.STRING);
        // The personnel code is returned as the new value, which then goes through the code
        // listener's validation like typed input.
        value.setString(personnelRS.getRecord(0).getField("PRSNL_CODE").getString());
        return value;
      } else {
        return null;
      }
    }
    
  }
  
  private class MasterDataSetCustGrdColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column column, Variant value) {
      if (suppressListeners) {
        return;
      }
      
      CustomerGrade broker = (CustomerGrade) (new RMIProxy(Consumer.
          getDefaultConsumer().getSession())).newStub(CustomerGrade.class);

      VariantHolder holder = new VariantHolder();
      TransientRecordSet tempListRS = new TransientRecordSet();
      holder.value = tempListRS;

      VariantHolder message = new VariantHolder();
      try {
        RecordSet listRS;
        if (broker.get(value.getString(), holder, message)) {
          listRS = (RecordSet) holder.value;
          // The discount rate follows the chosen grade; if the grade is not found the old rate is
          // kept.
          ds.setBigDecimal("DISC_RATE", listRS.getRecord(0).getField("DISC_RATE").getNumber());
        }
      }
      catch (Exception ex) {
        throw new DataAwareException(1004, ex.getMessage(), column, bhdyCombo);
      }
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet ds) {
      // The hierarchy is set only when hierarchies exist; a configured default wins, otherwise the
      // first hierarchy is used.
      if (!unitHierDataSet.isEmpty()) {
        // Get default hierachy id
        if (defaultUnitHierId != null && defaultUnitHierId.trim().length() > 0) {
          ds.setString("UNIT_HIER_ID", defaultUnitHierId);
        } else {
          unitHierDataSet.first();
          ds.setString("UNIT_HIER_ID", unitHierDataSet.getString("UNIT_HIER_ID"));
        }
      }
      
      // Set default customer grade id
      if ((defaultGrade == null || defaultGrade.length() == 0) && bhdyCombo.getItemCount() >
          0) {
        bhdyCombo.setSelectedIndex(0);
      } else {
        if (defaultGrade != null && defaultGrade.length() > 0) {
          ds.setString("CUST_GRD", defaultGrade);
        }
      }

      // Every item is unchecked and the changes merged, so the new row starts with no items
      // selected and the resets do not count as pending edits.
      itemDataSet.first();
      while (itemDataSet.inBounds()) {
        itemDataSet.setBoolean("CHECKED", false);
        itemDataSet.next();
      }
      itemDataSet.mergeChanges(true);
      itemDataSet.first();
      
      // Clear property value
      try {
        // The property panel is cleared for the new row; a failure here does not stop the insert.
        propertyPanel.load(null);
      } catch (Exception ex) {
        // Ignore
      }
      
      // Load template customer record for field values
      BigDecimal ownerId = masterDataSet.getBigDecimal("OWNER_ID");
      Record record = null;
      
      // 1. Find template record from cache
      if (!ownerTemplateCache.containsKey(ownerId)) {
        // 2. If the above step is not succeeded, find from database
        String templetCustomerCode;
        String templetDomainId;
        // The current owner reads the template codes from its own parameters; any other owner
        // reads them by environment with OWNER_ID passed in, so each owner can have its own
        // template.
        if (ownerId.compareTo(
            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")) == 0) {
          templetCustomerCode = SysParameterHelper.getValue("TEMPLET_CUSTOMER_CODE");
          templetDomainId = SysParameterHelper.getValue("TEMPLET_DOMAIN_ID");
        } else {
          HashMap constParams = new HashMap();
          constParams.put("OWNER_ID", ownerId);
          templetCustomerCode = SysParameterHelper.getValueByEnv("TEMPLET_CUSTOMER_CODE", constParams);
          templetDomainId = SysParameterHelper.getValueByEnv("TEMPLET_DOMAIN_ID", constParams);
        }
        
        try {
          if (templetCustomerCode.length() > 0) {
            VariantHolder holder = new VariantHolder();
            VariantHolder message = new VariantHolder();
            RecordSet recordSet;
            
            // The template's unit defaults to the current owner and is replaced by the domain's
            // UNIT_ID only when a template domain is set and found.
            BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
            
            if (templetDomainId.length() > 0) {
              SysDomain domainBroker = (SysDomain)
                  (new com.jalratro.econnect.rmi.RMIProxy(Consumer.
                  getDefaultConsumer().getSession())).newStub(SysDomain.class);
              
              holder.value = new TransientRecordSet();
              if (domainBroker.get(templetDomainId, holder, message)) {
                recordSet = (RecordSet) holder.value;
                unitId = recordSet.getRecord(0).getField("UNIT_ID").getNumber();
              }
            }
            
            holder.value = new TransientRecordSet();
            SysPersonnel personnelBroker = (SysPersonnel)
                (new com.jalratro.econnect.rmi.RMIProxy(Consumer.
                getDefaultConsumer().getSession())).newStub(SysPersonnel.class);
            if (personnelBroker.get(templetCustomerCode, holder, message)) {
              recordSet = (RecordSet) holder.value;
              BigDecimal customerId = recordSet.getRecord(0).getField("PRSNL_ID").getNumber();

              Customer customerBroker = (Customer)
                  (new com.jalratro.econnect.rmi.RMIProxy(Consumer.
                  getDefaultConsumer().getSession())).newStub(Customer.class);
              // The customer get fills a pack of record sets; only the first, the master record,
              // is used as the template.
              TransientRecordSet[] rsPack = new TransientRecordSet[3];
              rsPack[0] = new TransientRecordSet();
              holder.value = rsPack;
              if (customerBroker.get(new Object[] {customerId, unitId}, holder, message)) {
                recordSet = ((RecordSet[]) holder.value)[0];
                record = recordSet.getRecord(0);
              }
            }
          }
          // A null record is cached too, so an owner whose template lookup found nothing is not
          // queried again on later inserts; an exception skips this put, so a failed lookup is
          // retried on the next insert.
          ownerTemplateCache.put(ownerId, record);
        } catch (Exception ex) {
          // Ignore
        }
      } else {
        // 3. If template exists in cache, grab it
        record = (Record) ownerTemplateCache.get(ownerId);
      }
      
      if (record != null) {
        // Assign value from template record to fields
        for (int i = 0; i < record.fieldCount(); i++) {
          String fieldName = ((RecordFieldFormat) record.getFormat().getFields().get(i)).getName();
          // Identity, registration, booker, service unit, operator and accumulated totals are
          // excluded, so a new customer copies only descriptive defaults from the template and
          // never its keys, history, points or card number.
          if (!fieldName.equals("CUST_ID") && !fieldName.equals("CUST_CODE") &&
              !fieldName.equals("CUST_NUM") && !fieldName.equals("CUST_NAME") &&
              !fieldName.equals("UNIT_HIER_ID") && !fieldName.equals("PORTRAIT") &&
              !fieldName.equals("BIRTHDAY") && !fieldName.equals("LNR_BHDT") &&
              !fieldName.equals("REG_UNIT_ID") && !fieldName.equals("REG_UNIT_CODE") &&
              !fieldName.equals("REG_UNIT_NAME") && !fieldName.equals("BOOKER_ID") &&
              !fieldName.equals("BOOKER_CODE") && !fieldName.equals("BOOKER_NAME") &&
              !fieldName.equals("SV_UNIT_ID") && !fieldName.equals("SV_UNIT_CODE") &&
              !fieldName.equals("SV_UNIT_NAME") && !fieldName.equals("WAITER_ID") &&
              !fieldName.equals("WAITER_CODE") && !fieldName.equals("WAITER_NAME") &&
              !fieldName.equals("OPR_ID") && !fieldName.equals("OPR_CODE") &&
              !fieldName.equals("OPR_NAME") && !fieldName.equals("UPD_TIME") &&
              !fieldName.equals("CST_ADD_UP") && !fieldName.equals("PNT_ADD_UP") &&
              !fieldName.equals("PNT_AVL") && !fieldName.equals("BS_DA_ID") &&
              !fieldName.equals("LAST_TX_DATE") && !fieldName.equals("LAST_TX_VAL") &&
              !fieldName.equals("TX_FREQ") && !fieldName.equals("RATING_DATE") &&
              !fieldName.equals("RATING_PNT") && !fieldName.equals("CARD_NUM")){
            Column col = ds.hasColumn(fieldName);
            // Calculated columns (calc type other than 0) are skipped because their values are
            // derived by the dataset and cannot be assigned.
            if (col != null &&
                col.getCalcType() == 0) {
              ds.setVariant(fieldName, DataSetHelper.getValueFromField(
                  ds.getColumn(fieldName).getDataType(),
                  record.getField(fieldName)));
            }
          }
        }
      }
      
      // The previous flag value is restored rather than cleared, because this handler can run
      // while a caller already holds suppression on; forcing it to false would reenable the column
      // listeners for that caller.
      boolean oldSuppressStatus = suppressListeners;
      suppressListeners = true;
      try {
        ds.setBigDecimal("BOOKER_ID", ((BigDecimal) Consumer.getDefaultConsumer().getEnv("USER_ID")));
        ds.setString("BOOKER_CODE", ((String) Consumer.getDefaultConsumer().getEnv("USER_CODE")));
        ds.setString("BOOKER_NAME", ((String) Consumer.getDefaultConsumer().getEnv("USER_NAME")));
        
        // The service unit is filled only when a shop record is present.
        if (shopRecord != null) {
          ds.setBigDecimal("SV_UNIT_ID", shopRecord.getField("SHOP_ID").getNumber());
          ds.setString("SV_UNIT_CODE", shopRecord.getField("SHOP_NUM").getString());
          ds.setString("SV_UNIT_NAME", shopRecord.getField("SHOP_NAME").getString());
        }
      } finally {
        suppressListeners = oldSuppressStatus;
      }
    }
  }

  private class MasterDataSetExCustTypeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value) {
      if (suppressListeners) {
        return;
      }
      
      // Delete is enabled only for the clear and then restored, so the brand detail's normal
      // delete permission is unchanged for the user.
      boolean oldBrDsEnDlSt = brandDataSet.isEnableDelete();
      brandDataSet.setEnableDelete(true);
      try {
        // Brand rows are cleared before every type change, including a change to empty, so rows
        // from the previous type never remain.
        brandDataSet.deleteAllRows();
      } finally {
        brandDataSet.setEnableDelete(oldBrDsEnDlSt);
      }
      
      if (value.getString().length() == 0) {
        value.setNull(1);
        ds.setAssignedNull("CUST_GRD");
      } else {
        // The type only sets grade and brand defaults while both accumulated amount and points are
        // zero; once a customer has history a type change keeps the existing grade.
        if (ds.getBigDecimal("CST_ADD_UP").compareTo(BigDecimal.ZERO) == 0 &&
            ds.getBigDecimal("PNT_ADD_UP").compareTo(BigDecimal.ZERO) == 0) {
          try {
            ExternalCustomerDefinition custType = (ExternalCustomerDefinition) (
                new RMIProxy(Consumer.getDefaultConsumer().getSession())).
                newStub(ExternalCustomerDefinition.class);
            VariantHolder holder = new VariantHolder();
            TransientRecordSet tempListRS = new TransientRecordSet();
            holder.value = tempListRS;
            VariantHolder message = new VariantHolder();
            RecordSet listRS;
            if (custType.get(value.getString(), holder, message)) {
              listRS = (RecordSet) holder.value;
              ds.setString("CUST_GRD", listRS.getRecord(0).getField("CUST_GRD").getString());
              
              if (brandControlEnabled) {
                ExternalCustomerBrandMap brand = (ExternalCustomerBrandMap) (
                    new RMIProxy(Consumer.getDefaultConsumer().getSession())).
                    newStub(ExternalCustomerBrandMap.class);
                holder = new VariantHolder();
                tempListRS = new TransientRecordSet();
                holder.value = tempListRS;
                HashMap listConst = new HashMap();
                ConditionTree listFilter = new ConditionTree();
                ConditionJointNode root = new ConditionJointNode("AND");
                listFilter.setRoot(root);
                // A single equality condition on EX_CUST_TYPE under an AND root limits the brand
                // map list to the entered type.
                ConditionLeafNode filter = new ConditionLeafNode("EX_CUST_TYPE", 22,
                    "=");
                filter.setString(value.getString());
                listFilter.addChildLast(listFilter.getRoot(), filter);
                listConst.put("filter", listFilter);
                if (brand.list(listConst, holder, message)) {
                  listRS = (RecordSet) holder.value;
                  String brandId;
                  DataRow lookupRow = new DataRow(brandDataSet, "BRAND_ID");
                  for (int i = 0; i < listRS.recordCount(); i++) {
                    brandId = listRS.getRecord(i).getField("BRAND_ID").getString();

                    lookupRow.setString("BRAND_ID", brandId);
                    // A brand already present is not inserted again, so duplicate BRAND_ID entries
                    // from the list are collapsed to the first one.
                    if (!brandDataSet.locate(lookupRow, 32)) {
                      brandDataSet.insertRow(false);
                      brandDataSet.setString("BRAND_ID",
                                               listRS.getRecord(i).getField(
                          "BRAND_ID").getString());
                      brandDataSet.setString("CUST_GRD",
                                               listRS.getRecord(i).getField(
                          "CUST_GRD").getString());
                    }
                  }
                  brandDataSet.post();
                }
              }
            }
          }
          catch (Exception ex) {
            // Ignore
          }
        }
      }
      showDetailStatus();
    }
  }

  private class MasterDataSetExCustTypeCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(DataSet ds, Column column) {
      RecordSet codeRS;
      if ( (codeRS = SysCodeHelper.select(CustomerFrame.this,
          "EX_CUST_TYPE", false)) != null) {
        Variant value = new Variant(Variant.STRING);
        // The chosen code's CODE field is returned, so it is validated by the type listener like
        // typed input.
        value.setString(codeRS.getRecord(0).getField("CODE").getString());
        return value;
      } else {
        return null;
      }
    }
  }

  private class MasterDataSetFaxNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value) throws Exception {
      // Fax numbers are validated by the same listener as OFFICE_NUM, so all phone columns follow
      // one rule.
      ds.getColumn("OFFICE_NUM").getColumnChangeListener().validate(ds, column, value);
    }
  }

  private class MasterDataSetHomeNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value) throws Exception {
      // Home numbers reuse the OFFICE_NUM validation as well.
      ds.getColumn("OFFICE_NUM").getColumnChangeListener().validate(ds, column, value);
    }
  }

  private class MasterDataSetItdrNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value) {
      if (suppressListeners) {
        return;
      }
      // A blank introducer number, even one of only spaces, clears the introducer id and name
      // instead of querying.
      if (value.getString().trim().equals("")) {
        value.setNull(1);
        ds.setAssignedNull("ITDR_ID");
        ds.setAssignedNull("ITDR_NAME");
      } else {
        Customer customerBroker = (Customer)
            (new com.jalratro.econnect.rmi.RMIProxy(Consumer.
            getDefaultConsumer().getSession())).newStub(Customer.class);

        VariantHolder holder = new VariantHolder();
        TransientRecordSet[] rsPack = new TransientRecordSet[3];
        rsPack[0] = new TransientRecordSet();
        holder.value = rsPack;
        VariantHolder message = new VariantHolder();

        try {
          RecordSet itdrRecSet;
          // The introducer is looked up by number within the row's own owner, so a number from
          // another owner is not accepted.
          if (customerBroker.get(new Object[] {value.getString(), ds.
                                 getBigDecimal("OWNER_ID")}, holder, message)) {
            itdrRecSet = ((RecordSet[]) holder.value)[0];
            ds.setBigDecimal("ITDR_ID", itdrRecSet.getRecord(0).getField("CUST_ID").getNumber());
            ds.setString("ITDR_NAME", itdrRecSet.getRecord(0).getField("CUST_NAME").
                         getString());
          } else {
            // An unknown introducer rejects the value with the server's message and returns focus
            // to the introducer field.
            throw new Exception((String) message.value);
          }
        }
        catch (Exception ex) {
          throw new DataAwareException(1004,
                                       ex.getMessage(), column, itdrNumField);
        }
      }
    }
  }
}
