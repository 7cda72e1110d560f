package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 表示销售发货单界面。
 */
public class GoodsDeliveryNoteFrame
    extends MasterDetailFrame {
  /**
   * 表示到货单位编号控件。
   */
  private JdbTextField endUnitCodeField;
  /**
   * 表示到货单位仓库编号控件。
   */
  private JdbTextField endWarehNumField;
  /**
   * 表示 CSB 单据编号控件。
   */
  private JdbTextField csbDocNumField;
  /**
   * 表示 VWC 单据编号控件。
   */
  private JdbTextField vwcDocNumField;
  private JLabel statusLabel2;
  private JdbTextField boxCodeField;
  private JLabel infoLabel;
  /**
   * 表示来源单据编号控件。
   */
  private JdbTextField srcDocNumField;
  /**
   * 表示选定的物流仓库记录。
   */
  private Record lgcWarehRecord = null;
  /**
   * 表示选定的到货单位仓库记录。
   */
  private Record endWarehRecord = null;
  /**
   * 表示选定的到货单位记录。
   */
  private Record endUnitRecord = null;
  /**
   * 表示装箱信息页签。
   */
  private JPanel bxiPanel;
  private PriceValue priceValue = new PriceValue();
  private StorageDataSet boxDataSet;
  private StorageDataSet delivModeDataSet;
  private StorageDataSet uidDataSet;
  /**
   * 表示物流仓库编号控件。
   */
  private JdbTextField lgcWarehNumField;
  private PropertyListPanel propertyListPanel;
  private GdnControl gdnControl = new GdnControl();
  private TdDataSet bxiDataSet;
  private boolean cnsnReqd = false;
  private boolean vehReqd = false;
  private PatternedCodeTable unitMultiAddressTable = null;
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
      getEnv("OWNER_ID");

  /**
   * 表示单据编号控件的鼠标事件监听器，双击时打开对应单据。
   */
  private class GdnDocNumMouseListener
      extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // Only a double-click on a loaded document opens anything; single clicks and an empty master
      // set are ignored.
      if (e.getClickCount() < 2 || masterDataSet.getRowCount() <= 0) {
        return;
      }
      JdbTextField t = (JdbTextField) e.getSource();
      String docNum = t.getText().trim();
      String docType = null;
      BigDecimal docUnitId = null;
      // An empty or "*" number has no document behind it, so nothing is opened for it.
      if (docNum.length() > 0 && !docNum.equals("*")) {
        if (t == vwcDocNumField) {
          docType = "VWC";
          docUnitId = masterDataSet.getBigDecimal("UNIT_ID");
        }
        else if (t == srcDocNumField) {
          docType = masterDataSet.getString("SRC_DOC_TYPE");
          docUnitId = masterDataSet.getBigDecimal("SRC_DOC_UNIT_ID");
        }
        else if (t == csbDocNumField) {
          docType = "CSB";
          docUnitId = masterDataSet.getBigDecimal("UNIT_ID");
        }
        // A null unit id ends the action silently. This covers a field other than the three known
        // ones, and a source document with no unit.
        if (docUnitId != null) {
          DocHelper.showByKey(GoodsDeliveryNoteFrame.this, docType,
                              new Object[] {docUnitId, docNum});
        }
      }
    }
  }

  /**
   * 表示编辑区"装箱要求"栏位的改变事件监听器。
   */
  private class MasterDataSetBoxReqdColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      showRowStatus();
    }
  }

  private class MasterDataSetBoxSchdColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      // Turning BOX_SCHD on discards the box info, detail and UID rows and forces BOX_REQD to "T".
      // The box schedule and line-level rows are mutually exclusive. Turning it off discards the
      // box rows instead.
      if (BoolStr.getBoolean(value.getString())) {
        bxiDataSet.deleteAllRows();
        detailDataSet.deleteAllRows();
        uidDataSet.deleteAllRows();
        dataSet.setString("BOX_REQD", "T");
      }
      else {
        boxDataSet.deleteAllRows();
      }
      showRowStatus();
    }
  }

  /**
   * 表示编辑区"装箱信息"栏位的改变事件监听器。
   */
  private class MasterDataSetBxiEnabledColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      // Enabling box info drops the detail and UID rows, and disabling it drops the box info rows.
      // Only one kind of line data can exist at a time. The visible tab follows so the user is not
      // left on a tab whose data was just cleared.
      if (BoolStr.getBoolean(value.getString())) {
        detailDataSet.deleteAllRows();
        uidDataSet.deleteAllRows();
        if (detailPane.getSelectedComponent() == detailPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
      }
      else {
        bxiDataSet.deleteAllRows();
        if (detailPane.getSelectedComponent() == bxiPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
      }
      showRowStatus();
    }
  }

  /**
   * 表示编辑区"送货地址"栏位的自定义编辑事件监听器。
   */
  private class MasterDataSetDelivAddrColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      String unitType = null;
      BigDecimal unitId = null;
      // The address owner is taken in this order: destination warehouse, then receiving warehouse,
      // then receiving unit. If none is set, unitType stays null and the free-form address editor
      // is used.
      if (!dataSet.isNull("END_WAREH_ID")) {
        unitType = "WH";
        unitId = dataSet.getBigDecimal("END_WAREH_ID");
      }
      else if (!dataSet.isNull("RCV_WAREH_ID")) {
        unitType = "WH";
        unitId = dataSet.getBigDecimal("RCV_WAREH_ID");
      }
      else if (!dataSet.isNull("RCV_UNIT_ID")) {
        unitType = "PT";
        unitId = dataSet.getBigDecimal("RCV_UNIT_ID");
      }
      // The per-unit-type setting decides whether addresses are picked from the unit's stored
      // address list or typed in freely.
      boolean useAddress = unitType == null ? false :
          BoolStr.getBoolean(unitMultiAddressTable.get(new String[] {unitType},
          null));
      // Maps each GDN column to its address key as "column:key" pairs separated by ";". The dialog
      // fills all of these columns at once, not only the edited one.
      String fields =
          "DELIV_PSTD:POSTCODE;" +
          "DELIV_PVN:PROVINCE;" +
          "DELIV_CTY:CITY;" +
          "DELIV_DIST:DISTRICT;" +
          "DELIV_ADDR:ADDRESS;" +
          "RCVR_NAME:LM_NAME;" +
          "RCVR_TEL_NUM:TEL_NUM";
      Variant vt = new Variant();
      if (useAddress) {
        HashMap address = SysUnitAddressDialog.select(GoodsDeliveryNoteFrame.this, "GDN.DELIV_ADDR", unitId);
        // A null result means the user cancelled. Returning null leaves the column and the other
        // address columns unchanged.
        if (address == null) {
          return null;
        }
        SysUnitAddressDialog.setAddress(dataSet, fields, address);
      }
      else {
        HashMap address = AddressEditor.defaultEditor.edit(
            GoodsDeliveryNoteFrame.this, "GDN.DELIV_ADDR",
            AddressEditor.getAddress(dataSet, fields));
        if (address == null) {
          return null;
        }
        AddressEditor.setAddress(dataSet, fields, address);
      }
      // setAddress has already written this column along with the others, so its new value is read
      // back from the data set and returned as the edit result.
      vt.setString(dataSet.getString(column.getColumnName()));
      return vt;
    }
  }

  /**
   * 表示编辑区"发货方式"栏位的改变事件监听器。
   */
  private class MasterDataSetDelivModeColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      showRowStatus();
    }

    @Override
    public void validate(DataSet dataSet, Column column, Variant value) throws
        Exception {
      String newDelivMode = value.toString();
      // Changing the delivery mode may clear the detail rows. If the user declines, the old mode
      // is written back into value, which aborts the change without raising an error.
      if (!clearDetailIfChanged(DataModel.getDefault().getCaption(
          "GDN.DELIV_MODE"))) {
        //用户取消修改
        value.setString(dataSet.getString("DELIV_MODE"));
        return;
      }if (newDelivMode.equals("ADJS") || newDelivMode.equals("ASMB") ||
          newDelivMode.equals("DSAM") || newDelivMode.equals("RETL")) {
        //不能选择上述值
        DataRow deliveryModeRow = new DataRow(delivModeDataSet, new String[] {"CODE"});
        deliveryModeRow.setString("CODE", newDelivMode);
        String deliveryModeStr = "";
        if (delivModeDataSet.locate(deliveryModeRow, 32)) {
          deliveryModeStr = delivModeDataSet.getString("DESCRIPTION");
        }
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
            DataModel.getDefault().getCaption("GDN.DELIV_MODE"),
            deliveryModeStr));
      }
      //清除来源单据类型和收货单位编号
      dataSet.setAssignedNull("SRC_DOC_TYPE");
      dataSet.setAssignedNull("RCV_UNIT_CODE");
      // The GDN control is only set up once a warehouse exists. Without WAREH_ID the control state
      // stays as it was.
      if (!dataSet.isNull("WAREH_ID")) {
        gdnControl.setup(dataSet.getBigDecimal("WAREH_ID"), newDelivMode);
        refreshGdnState();
      }
      PatternedCodeTable defaultTable = null;
      // The default consignment and vehicle flags are looked up per delivery mode from system
      // parameters. A mode missing from the table yields the default from BoolStr for null.
      defaultTable = new PatternedCodeTable(SysParameterHelper.getValue(
          "GOODS_DELIVERY_NOTE_DEFAULT_CNSN_REQD"));
      cnsnReqd = BoolStr.getBoolean(defaultTable.get(new String[] {
                                    newDelivMode}, null));
      defaultTable = new PatternedCodeTable(SysParameterHelper.getValue(
          "GOODS_DELIVERY_NOTE_DEFAULT_VEH_REQD"));
      vehReqd = BoolStr.getBoolean(defaultTable.get(new String[] {
                                    newDelivMode}, null));
      // The defaults are written into the row even when the user set these flags earlier, so a
      // mode change overwrites them.
      dataSet.setString("VEH_REQD", BoolStr.getString(vehReqd));
      dataSet.setString("CNSN_REQD", BoolStr.getString(cnsnReqd));
    }
  }

  /**
   * 表示主数据集监听器
   * 。
   */
  private class MasterDataSetEditListener
      extends EditAdapter {
    /**
     * 新增记录时设置所属单位及各标志栏位的缺省值。
     */
    public void inserted(DataSet dataSet) {
      // The owner comes from the consumer environment. ownerId is read once when the frame is
      // created, while code and name are read on every insert.
      dataSet.setBigDecimal("UNIT_ID", ownerId);
      dataSet.setString("UNIT_CODE",
                        (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_CODE"));
      dataSet.setString("UNIT_NAME",
                        (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_NAME"));
      dataSet.setString("BXI_ENABLED", "F");
      dataSet.setString("BOX_REQD", "F");
      dataSet.setString("BOX_SCHD", "F");
      dataSet.setString("PICK_REQD", "F");
      dataSet.setString("RCK_REQD", "F");
       dataSet.setString("VEH_REQD", BoolStr.getString(false));
       dataSet.setString("CNSN_REQD", BoolStr.getString(false));
      dataSet.setString("FSCL_DATE_APTD", "F");
      dataSet.setString("INST_STL", "F");
      dataSet.setString("BRDG_MODE", "D");
      // Failures while resetting the property panel are swallowed so that inserting a row never
      // fails because of it.
      try {
        propertyListPanel.load(null);
      }
      catch (Exception ex) {
      }
      // Clearing delivModeDataSet and the product class means no state from the previous row
      // carries over into the new one.
      delivModeDataSet.empty();
      priceValue.prodClsId = null;
    }
  }

  /**
   * 表示编辑区"到货单位编号"栏位的改变事件监听器。
   */
  private class MasterDataSetEndUnitCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) {
      String origEndUnitCode = value.getString();
      if (origEndUnitCode.length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("END_UNIT_ID");
        dataSet.setAssignedNull("END_UNIT_NAME");
        dataSet.setAssignedNull("END_WAREH_ID");
        dataSet.setAssignedNull("END_WAREH_NUM");
        dataSet.setAssignedNull("END_WAREH_NAME");
      }
      else {
        // 如果输入的代码改变
        if (endUnitRecord == null ||
            !endUnitRecord.getField("UNIT_CODE").getString().equals(origEndUnitCode)) {
          VariantHolder rs = new VariantHolder();
          rs.value = new TransientRecordSet();
          VariantHolder errormsg = new VariantHolder();
          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("RCV_UNIT_ID"),
                                   value.toString(), "PT",
                                   true, GoodsDeliveryNoteFrame.this, rs,
                                   errormsg)) {
              throw new Exception( (String) errormsg.value);
            }
            endUnitRecord = ( (RecordSet) rs.value).getRecord(0);
            value.setString(endUnitRecord.getField("UNIT_CODE").getString());
          }
          catch (Exception ex) {
            // Any lookup failure is rethrown bound to this column and endUnitCodeField, so the
            // error is reported against the field being edited.
            throw new DataAwareException(1004,
                                         ex.getMessage(), column,
                                         endUnitCodeField);
          }
        }
        dataSet.setBigDecimal("END_UNIT_ID",
                              endUnitRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("END_UNIT_NAME",
                          endUnitRecord.getField("UNIT_NAME").getString());
        // The destination warehouse belongs to the destination unit, so choosing a unit clears any
        // previously chosen warehouse.
        dataSet.setAssignedNull("END_WAREH_ID");
        dataSet.setAssignedNull("END_WAREH_NUM");
        dataSet.setAssignedNull("END_WAREH_NAME");
        // The cached record is cleared after use so that a later typed value is always looked up
        // again and never matched against a stale pick.
        endUnitRecord = null;
      }
      showRowStatus();
    }
  }

  /**
   * 表示编辑区"到货单位编号"栏位的自定义编辑事件监听器。
   */
  private class MasterDataSetEndUnitCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // The picker is limited to units under RCV_UNIT_ID, and the pick is cached for validate.
      RecordSet rs = SysOwnerUnitSelectDialog.select(GoodsDeliveryNoteFrame.this,
          dataSet.getBigDecimal("RCV_UNIT_ID"),
          "PT", null, false, true);
      if (rs != null) {
        endUnitRecord = rs.getRecord(0);
        Variant vt = new Variant(16);
        vt.setString(endUnitRecord.getField("UNIT_CODE").getString());
        return vt;
      }
      else {
        return null;
      }
    }
  }

  /**
   * 表示编辑区"到货单位仓库编号"栏位的改变事件监听器。
   */
  private class MasterDataSetEndWarehNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) {
      String origEndWarehNum = value.getString();
      if (origEndWarehNum.length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("END_WAREH_ID");
        dataSet.setAssignedNull("END_WAREH_NAME");
      }
      else {
        BigDecimal endUnitId = dataSet.getBigDecimal("END_UNIT_ID");
        // A null or zero destination unit counts as missing. The user is sent to the unit field,
        // and the warehouse id is left unresolved while the typed number stays in place.
        if (endUnitId == null || endUnitId.intValue() == 0) {
          JOptionPane.showMessageDialog(GoodsDeliveryNoteFrame.this,
                                        MessageFormat.
                                        format(DataModel.getDefault().
              getSentence("MSG_FIELD_IS_REQUIRED"),
                                               DataModel.getDefault().
                                               getCaption("END_UNIT.END_UNIT_CODE")),
                                        getTitle(), 0);
          endUnitCodeField.requestFocusInWindow();
        }
        else {
          // 如果输入的代码改变
          if (endWarehRecord == null ||
              !endWarehRecord.getField("UNIT_NUM").getString().equals(origEndWarehNum)) {
            VariantHolder rs = new VariantHolder();
            rs.value = new TransientRecordSet();
            VariantHolder errormsg = new VariantHolder();
            try {
              if (!SysUnitHelper.get(endUnitId, value.toString(),
                                     "WH", true,
                                     GoodsDeliveryNoteFrame.this, rs,
                                     errormsg)) {
                throw new Exception( (String) errormsg.value);
              }
              endWarehRecord = ( (RecordSet) rs.value).getRecord(0);
              value.setString(endWarehRecord.getField("UNIT_NUM").getString());
            }
            catch (Exception ex) {
              throw new DataAwareException(1004,
                                           ex.getMessage(), column,
                                           endWarehNumField);
            }
          }
          dataSet.setBigDecimal("END_WAREH_ID",
                                endWarehRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("END_WAREH_NAME",
                            endWarehRecord.getField("UNIT_NAME").getString());
          endWarehRecord = null;
        }
      }
    }
  }

  /**
   * 表示编辑区"到货单位仓库编号"栏位的自定义编辑事件监听器。
   */
  private class MasterDataSetEndWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal endUnitId = dataSet.getBigDecimal("END_UNIT_ID");
      // Without a destination unit there is nothing to select from. The dependent columns are
      // cleared and the user is sent to the unit code field.
      if (endUnitId == null || endUnitId.intValue() == 0) {
        dataSet.setAssignedNull("END_UNIT_ID");
        dataSet.setAssignedNull("END_WAREH_NAME");
        JOptionPane.showMessageDialog(GoodsDeliveryNoteFrame.this,
                                      MessageFormat.
                                      format(DataModel.getDefault().
            getSentence("MSG_FIELD_IS_REQUIRED"),
                                             DataModel.getDefault().
                                             getCaption("END_UNIT.END_UNIT_CODE")),
                                      getTitle(), 0);
        endUnitCodeField.requestFocusInWindow();
        return null;
      }
      RecordSet rs = SysOwnerUnitSelectDialog.select(GoodsDeliveryNoteFrame.this,
          endUnitId,
          "WH", null, false, true);
      if (rs != null) {
        endWarehRecord = rs.getRecord(0);
        Variant vt = new Variant(16);
        vt.setString(endWarehRecord.getField("UNIT_NUM").getString());
        return vt;
      }
      else {
        return null;
      }
    }
  }

  /**
   * 表示编辑区 FSCL_DATE_APTD 栏位的改变事件监听器。
   */
  private class MasterDataSetFsclDateAptdColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      showRowStatus();
    }
  }

  /**
   * 表示编辑区"物流仓库编号"栏位的改变事件监听器。
   */
  private class MasterDataSetLgcWarehNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) throws
        DataException, RemoteException, Exception {
      String origLgcWarehNum = value.getString();
      if (origLgcWarehNum.length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("LGC_WAREH_ID");
        dataSet.setAssignedNull("LGC_WAREH_NAME");
      }
      else {
        // 如果输入的代码改变
        if (lgcWarehRecord == null ||
            !lgcWarehRecord.getField("UNIT_NUM").getString().equals(origLgcWarehNum)) {

          VariantHolder rs = new VariantHolder();
          rs.value = new TransientRecordSet();
          VariantHolder errormsg = new VariantHolder();
          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                   value.toString(), "WH",
                                   true, GoodsDeliveryNoteFrame.this, rs,
                                   errormsg)) {
              throw new Exception( (String) errormsg.value);
            }
            lgcWarehRecord = ( (RecordSet) rs.value).getRecord(0);
            value.setString(lgcWarehRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception ex) {
            throw new DataAwareException(1004,
                                         ex.getMessage(), column,
                                         lgcWarehNumField);
          }
        }
        dataSet.setBigDecimal("LGC_WAREH_ID",
                              lgcWarehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("LGC_WAREH_NAME",
                          lgcWarehRecord.getField("UNIT_NAME").getString());
        lgcWarehRecord = null;
      }
    }
  }

  /**
   * 表示编辑区"物流仓库编号"栏位的自定义编辑事件监听器。
   */
  private class MasterDataSetLgcWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // The picker is limited to warehouses of the owner unit. The chosen record is kept so that
      // validate can skip a second lookup.
      RecordSet rs = SysOwnerUnitSelectDialog.select(GoodsDeliveryNoteFrame.this,
          dataSet.getBigDecimal("UNIT_ID"),
          "WH", null, false, true);
      if (rs != null) {
        lgcWarehRecord = rs.getRecord(0);
        Variant vt = new Variant(16);
        vt.setString(lgcWarehRecord.getField("UNIT_NUM").getString());
        return vt;
      }
      else {
        return null;
      }
    }
  }
}
