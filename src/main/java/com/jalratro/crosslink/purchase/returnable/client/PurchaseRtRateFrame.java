/*
 * Builds a read-only list window over PurchaseRtRate records. initView defines ten columns drawn
 * from vendor, product class and several rate models, sizes the table and hides the edit controls;
 * checkPrivileges grants only viewing. The array that prepareData returns, holding two system code
 * sets, is what prepared casts and unpacks into local data sets, dropping RTNA_RATE from filtering
 * and sorting. listEntity fetches rows through an RMI stub and turns a false return into an
 * exception. prepareConditions attaches one picker so the vendor and product class conditions can
 * be filled from selection dialogs.
 */
package com.jalratro.crosslink.purchase.returnable.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.purchase.returnable.intf.PurchaseRtRate;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.math.BigDecimal;

/**
 * 采购品退货率视图窗体
 */
public class PurchaseRtRateFrame extends SingleDataSetFrame {
  /**
   * Filled in prepared from the "BOOLEAN" system code record set.
   */
  private StorageDataSet booleanCodes; // 逻辑型数据集
  /**
   * Filled in prepared from the "PS_ROLE" system code record set.
   */
  private StorageDataSet roleCodes; // 角色型数据集

  /**
   * Exceptions from initView are only printed, so construction carries on and pack still runs on
   * whatever was set up before the failure.
   */
  public PurchaseRtRateFrame() {
    try {
      initView(); // 初始化组件
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    pack(); // 调整组件尺寸到满足用户设置的合适大小
  }

  /**
   * <p>为视图内各组件赋予初始值。</p>
   *
   * @throws Exception 初始化发生错误时抛出（中断视图构造过程）。
   */

  private void initView() throws Exception {
    booleanCodes = new StorageDataSet();
    roleCodes = new StorageDataSet();

    // Each column is bound to a TABLE.COLUMN model path; the two ID columns get setVisible(0),
    // while the code and name columns keep the default.
    Column column_VENDER_ID = new Column();
    column_VENDER_ID.setVisible(0);
    column_VENDER_ID.setModel("VENDER.VENDER_ID");

    Column column_VENDER_NUM = new Column();
    column_VENDER_NUM.setModel("VENDER.VENDER_NUM");

    Column column_VENDER_NAME = new Column();
    column_VENDER_NAME.setModel("VENDER.VENDER_NAME");

    Column column_PROD_CLS_ID = new Column();
    column_PROD_CLS_ID.setVisible(0);
    column_PROD_CLS_ID.setModel("PROD_CLS.PROD_CLS_ID");

    Column column_PROD_CLS_CODE = new Column();
    column_PROD_CLS_CODE.setModel("PROD_CLS.PROD_CLS_CODE");

    Column column_PROD_NAME = new Column();
    column_PROD_NAME.setModel("PROD_CLS.PROD_NAME");

    // The four rate columns come from three model tables, PSA, PSA_RTR and PROD_RTR; RTNA_RATE is
    // the one later omitted from conditions and sorting.
    Column dfltRtnaRate = new Column();
    dfltRtnaRate.setModel("PSA.DFLT_RTNA_RATE");

    Column psaRtnaRate = new Column();
    psaRtnaRate.setModel("PSA_RTR.PSA_RTNA_RATE");

    Column prodRtnaRate = new Column();
    prodRtnaRate.setModel("PROD_RTR.PROD_RTNA_RATE");

    Column rtnaRate = new Column();
    rtnaRate.setModel("PSA_RTR.RTNA_RATE");

    // The array passes the columns to setColumns in this order: vendor, product class, then the
    // four rates.
    dataSet.setColumns(new Column[] { column_VENDER_ID, column_VENDER_NUM,
                       column_VENDER_NAME, column_PROD_CLS_ID,
                       column_PROD_CLS_CODE, column_PROD_NAME, dfltRtnaRate,
                       psaRtnaRate, prodRtnaRate, rtnaRate });


    // The title comes from the data model's caption for the PU_RTR key, not from a literal string.
    setTitle(DataModel.getDefault().getCaption("PU_RTR"));

    // The width is 30 row heights and the height is 18: at a row height of 20, the pane asks for
    // 600 by 360.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
        listTable.getRowHeight() * 18));
    // Hiding the edit buttons matches checkPrivileges, which grants only viewing.
    newButton.setVisible(false);
    saveButton.setVisible(false);
    deleteButton.setVisible(false);
    cancelButton.setVisible(false);
    // Also hides the toolbar component right after cancelButton. cancelButton must be in
    // mainToolBar and must not be its last component; otherwise a different component is hidden or
    // the lookup throws.
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).
        setVisible(false);

  }

  /**
   * Sets entityClass and clears keyColumns before fetching codes; the returned array's order,
   * BOOLEAN then PS_ROLE, is the order prepared indexes by.
   */
  protected Object prepareData() throws Exception {
    entityClass = PurchaseRtRate.class;

    keyColumns = null;

    return new RecordSet[] {
        SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("PS_ROLE")};
  }

  protected void prepared(Object preparedData) {
    RecordSet[] recordSets = (RecordSet[])preparedData;
    // Indexes 0 and 1 must match prepareData's array order; swapping either side would load role
    // codes into booleanCodes.
    DataSetHelper.loadFromRecordSet(booleanCodes, recordSets[0]);
    DataSetHelper.loadFromRecordSet(roleCodes, recordSets[1]);

    // A single array fills both omit lists, so RTNA_RATE is left out of filtering and sorting
    // together, and a later change to that array affects both.
    String[] omits = new String[] { "RTNA_RATE" };
    omitConditionItems = omits;
    omitSortItems = omits;
  }

  protected void checkPrivileges() throws Exception {
    // Only the view right is checked, against PURCHASE_RT_RATE_VIEW with Global.UNKNOWN_ID;
    // message may receive reason text, but it is not read afterwards.
    VariantHolder message = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "PURCHASE_RT_RATE_VIEW",
                                       Global.UNKNOWN_ID, message);

    // Insert, modify and delete are fixed at false whatever the user's rights.
    canInsert = false;
    canModify = false;
    canDelete = false;
  }

  protected Object listEntity(Object condition) throws Exception {
    VariantHolder message = new VariantHolder();
    VariantHolder entityRecords = new VariantHolder();
    entityRecords.value = new TransientRecordSet();

    // A new stub is built on every call from the default consumer's session.
    PurchaseRtRate purchaseRtRate = new RMIProxy(
        Consumer.getDefaultConsumer().getSession()).newStub(PurchaseRtRate.class);
    // The true branch is empty: on success, the filled holder is returned below. On false, the
    // message text becomes a RemoteException, so the caller never receives a result.
    if (purchaseRtRate.list(condition, entityRecords, message)) {
    }
    else {
      throw new RemoteException( (String)message.value);
    }

    return entityRecords.value;
  }

  protected void validateData(ReadWriteRow row, ReadRow original) throws
      Exception {
  }

  protected void prepareConditions() {
    // One picker is bound to both the VENDER_NUM and PROD_CLS_CODE condition items; pick switches
    // on the item's name to choose which dialog to open.
    ConditionItemsHelper.bindPicker(conditionItems,
                                    new String[] {"VENDER_NUM", "PROD_CLS_CODE"},
                                    new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem,
                          VariantHolder<Object> selectedValue) {
        Object value = null;
        String conditionColumn = conditionItem.name;
        // OWNER_ID must be stored in the consumer environment as a BigDecimal, or this cast throws
        // ClassCastException; only the vendor dialog uses it.
        BigDecimal oidVal = (BigDecimal)Consumer.getDefaultConsumer().getEnv(
            "OWNER_ID");
        if (conditionColumn.equals("VENDER_NUM")) {
          // The vendor dialog receives the owner id and the "VD" code; the rows chosen in it
          // supply UNIT_NUM values.
          RecordSet recordSet = SysOwnerUnitSelectDialog.select(
              PurchaseRtRateFrame.this, oidVal, "VD", null, true, true);
          // A null record set leaves value null, so pick returns false without touching
          // selectedValue.
          if (recordSet != null) {
            int count = recordSet.recordCount();
            // Several rows become a String array and one row becomes a plain String: picking three
            // vendors yields a three-element array, while picking one yields just its UNIT_NUM.
            // The else branch reads record 0, so a non-null set must hold at least one row.
            if (count > 1) {
              String[] values = new String[count];
              for (int i = 0; i < count; i++) {
                values[i] = recordSet.getRecord(i).getField("UNIT_NUM").
                    getString();
              }
              value = values;
            }
            else {
              value = recordSet.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        }
        else if (conditionColumn.equals("PROD_CLS_CODE")) {
          // The rows are shaped into a single string or an array as in the vendor branch, but take
          // PROD_CLS_CODE from the product class dialog.
          RecordSet recordSet = ProductClassSelectDialog.select(
              PurchaseRtRateFrame.this, null, true, false);
          if (recordSet != null) {
            int count = recordSet.recordCount();
            if (count > 1) {
              String[] values = new String[count];
              for (int i = 0; i < count; i++) {
                values[i] = recordSet.getRecord(i).getField("PROD_CLS_CODE").
                    getString();
              }
              value = values;
            }
            else {
              value = recordSet.getRecord(0).getField("PROD_CLS_CODE").
                  getString();
            }
          }
        }
        // A condition name other than the two bound ones also reaches here with value null, and
        // pick returns false.
        if (value != null) {
          selectedValue.value = value;
        }
        if (value != null) {
          return true;
        }
        else {
          return false;
        }
      }
    }
    );

  }
}
