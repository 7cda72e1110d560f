package com.jalratro.crosslink.customer.document.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.card.client.CardOpenFrame;
import com.jalratro.crosslink.customer.document.intf.CustomerRating;
import com.jalratro.crosslink.retail.document.client.ShopEmployeeSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.swing.ExtensionFileFilter;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelAddressDialog;
import com.jalratro.workbench.document.intf.SysPersonnelOfType;
import com.jalratro.workbench.document.intf.SysUnitOfType;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.sms.client.SmsGenerateFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Pattern;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

public class CustomerFrame extends MasterDetailFrame {
  private StorageDataSet portraitDataSet;

  private StorageDataSet auxDataSet;

  private StorageDataSet unitHierDataSet;

  /**
   * Flag indicating the current state of the validators. Only if this flag is
   * set to false will the validators be enabled, and vice versa.
   */
  private boolean buildingTree = false;

  private JdbTextField waiterCodeField;

  private JdbTextField svUnitCodeField;

  private JdbTextField custCodeField;

  private String filterText = "";

  private String mobileNumPattern = "";

  private boolean addressManualEditingDisabled = false;

  private boolean allowAddressEdit;

  private JLabel eaLabel;

  private class MasterDataSetItdrNumColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {
    public com.borland.dx.dataset.Variant customEdit(com.borland.dx.dataset.DataSet dataSet,
            com.borland.dx.dataset.Column column) {
      BigDecimal ownerId;
      ownerId = ((BigDecimal) dataSet.getBigDecimal("OWNER_ID"));
      // Set the query ConditionTree
      ConditionTree conditionTree = new ConditionTree();
      conditionTree.clear();
      conditionTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode node;
      node = new ConditionLeafNode("OWNER_ID", 1, "=");
      node.setNumber((BigDecimal) ownerId);
      conditionTree.addChildLast(conditionTree.getRoot(), node);
      RecordSet recordSet;
      // The customer picker is limited to the current row's OWNER_ID. A cancelled dialog returns
      // null, which leaves the column unchanged.
      if ((recordSet = CustomerSelectDialog.select(CustomerFrame.this, conditionTree, false, false)) != null) {
        Variant variant = new Variant(16);
        variant.setString(recordSet.getRecord(0).getField("CUST_NUM").getString());
        return variant;
      } else
        return null;
    }
  }

  private class MasterDataSetMobileNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      // The validator is skipped while the tree is being built, for an empty number, and when no
      // pattern is configured. The pattern is compiled on each call and must match the whole
      // string. For example, a pattern of "1\d{10}" accepts "13800000000" but rejects
      // "138-0000-0000".
      if (buildingTree || variant.getString().length() == 0 || mobileNumPattern.length() == 0)
        return;
      Pattern pattern = Pattern.compile(mobileNumPattern);
      if (!pattern.matcher(variant.getString()).matches())
        throw new DataSetException(DataModel.getDefault().getSentence("MSG_INVALID_MOBILE_NUMBER"));
    }
  }

  private class MasterDataSetOfficeNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      // This uses the same rules as the mobile check, with filterText as the pattern for office
      // numbers.
      if (buildingTree || variant.getString().length() == 0 || filterText.length() == 0)
        return;
      Pattern pattern = Pattern.compile(filterText);
      if (!pattern.matcher(variant.getString()).matches())
        throw new DataSetException(DataModel.getDefault().getSentence("MSG_INVALID_PHONE_NUMBER"));
    }
  }

  private class MasterDataSetSvUnitCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      if (buildingTree)
        return;
      // A blank code, including whitespace only, clears the code and both dependent unit fields
      // together, so no stale id stays behind.
      if (variant.getString().trim().length() == 0) {
        variant.setNull(1);
        dataSet.setAssignedNull("SV_UNIT_ID");
        dataSet.setAssignedNull("SV_UNIT_NAME");
      } else {
        SysUnitOfType sysUnit = ((SysUnitOfType) new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(SysUnitOfType.class));
        VariantHolder recordSetVH = new VariantHolder();
        recordSetVH.value = new TransientRecordSet();
        VariantHolder messageVH = new VariantHolder();
        try {
          // The lookup is restricted to units of type "SH". A failed lookup carries the server
          // message into a DataAwareException tied to svUnitCodeField, so the error points the
          // user at that field.
          if (!sysUnit.get(variant.getString(), "SH", recordSetVH, messageVH))
            throw new Exception((String) messageVH.value);
          else {
            RecordSet recordSet = (RecordSet) recordSetVH.value;
            Record recordUnit = recordSet.getRecord(0);
            dataSet.setBigDecimal("SV_UNIT_ID", recordUnit.getField("UNIT_ID").getNumber());
            dataSet.setString("SV_UNIT_NAME", recordUnit.getField("UNIT_NAME").getString());
          }
        } catch (Exception e) {
          throw (new DataAwareException(1004, e.getMessage(), column, svUnitCodeField));
        }
      }
    }
  }

  private class MasterDataSetSvUnitCodeColumnCustomEditListener implements
          com.borland.dx.dataset.ColumnCustomEditListener {
    public com.borland.dx.dataset.Variant customEdit(com.borland.dx.dataset.DataSet dataSet,
            com.borland.dx.dataset.Column column) {
      BigDecimal ownerId;
      ownerId = ((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      RecordSet recordSet;
      // Units offered are those of the session owner with type "SH". A null result leaves the
      // column as it was.
      if ((recordSet = SysOwnerUnitSelectDialog.select(CustomerFrame.this, ownerId, "SH", null, false, true)) != null) {
        Variant variant = new Variant(16);
        variant.setString(recordSet.getRecord(0).getField("UNIT_CODE").getString());
        return variant;
      } else
        return null;
    }
  }

  private class MasterDataSetUnitHierColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      if (buildingTree)
        return;
      // An empty hierarchy id falls back to the session's OWNER_ID. When a non-empty id is not
      // found in unitHierDataSet, OWNER_ID keeps its previous value.
      if (variant.getString().length() == 0) {
        variant.setNull(1);
        dataSet.setBigDecimal("OWNER_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      } else {
        DataRow row = new DataRow(unitHierDataSet, "UNIT_HIER_ID");
        row.setString("UNIT_HIER_ID", variant.getString());
        if (unitHierDataSet.locate(row, 32)) {
          dataSet.setBigDecimal("OWNER_ID", (BigDecimal) unitHierDataSet.getBigDecimal("ROOT_UNIT_ID"));
        }
      }
      showRowStatus();
    }
  }

  private class MasterDataSetWaiterCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      if (buildingTree)
        return;
      // A whitespace-only waiter code is treated as empty, and both WAITER_ID and WAITER_NAME are
      // cleared.
      if (variant.getString().trim().equals("")) {
        variant.setNull(1);
        dataSet.setAssignedNull("WAITER_ID");
        dataSet.setAssignedNull("WAITER_NAME");
      } else {
        SysPersonnelOfType sysWaiter = (SysPersonnelOfType) new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(SysPersonnelOfType.class);
        VariantHolder recordSetVH = new VariantHolder();
        recordSetVH.value = new TransientRecordSet();
        VariantHolder messageVH = new VariantHolder();
        try {
          // The lookup is restricted to personnel of type "EM". Only the first returned record is
          // used.
          if (!sysWaiter.get(variant.getString(), "EM", recordSetVH, messageVH))
            throw new Exception((String) messageVH.value);
          else {
            RecordSet recordSet = (RecordSet) recordSetVH.value;
            dataSet.setBigDecimal("WAITER_ID", recordSet.getRecord(0).getField("PRSNL_ID").getNumber());
            dataSet.setString("WAITER_NAME", recordSet.getRecord(0).getField("FULL_NAME").getString());
          }
        } catch (Exception e) {
          throw new DataAwareException(1004, e.getMessage(), column, waiterCodeField);
        }
      }
    }
  }

  private class MasterDataSetWaiterCodeCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {
    public com.borland.dx.dataset.Variant customEdit(com.borland.dx.dataset.DataSet dataSet,
            com.borland.dx.dataset.Column column) {
      // When a service unit is set, the picker offers that shop's employees and returns EMPL_CODE.
      // Otherwise it offers the owner's personnel and returns PRSNL_CODE. Either code goes through
      // the waiter code validator.
      if (!masterDataSet.isNull("SV_UNIT_ID")) {
        RecordSet recordSet;
        if ((recordSet = ShopEmployeeSelectDialog.select(CustomerFrame.this,
                masterDataSet.getBigDecimal("SV_UNIT_ID"), null, false, true)) != null) {
          Variant variant = new Variant(16);
          variant.setString(recordSet.getRecord(0).getField("EMPL_CODE").getString());
          return variant;
        } else {
          return null;
        }
      } else {
        BigDecimal ownerId;
        ownerId = ((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
        RecordSet recordSet;
        if ((recordSet = SysOwnerPersonnelSelectDialog.select(CustomerFrame.this, ownerId, "EM", null, false, false)) != null) {
          Variant variant = new Variant(16);
          variant.setString(recordSet.getRecord(0).getField("PRSNL_CODE").getString());
          return variant;
        } else {
          return null;
        }
      }
    }
  }

  private class OpenCardAction extends AbstractAction {
    OpenCardAction() {
      super(DataModel.getDefault().getCaption("CREATE"), null);
      if (!Beans.isDesignTime())
        putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/generate.png")));
      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CREATE"));
    }

    public void actionPerformed(ActionEvent e) {
      // The card is opened for the current row's hierarchy id and customer number.
      CardOpenFrame.open(masterDataSet.getString("UNIT_HIER_ID"), masterDataSet.getString("CUST_NUM"));
    }
  }

  private class OpenPortraitAction extends AbstractAction {
    OpenPortraitAction() {
      super(DataModel.getDefault().getCaption("LOAD"), null);
      if (!Beans.isDesignTime())
        putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/load.png")));
      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("LOAD"));
    }

    public void actionPerformed(ActionEvent e) {
      ExtensionFileFilter filter = new ExtensionFileFilter(new String[] { "bmp", "jpg", "jpeg", "gif", "png" }, DataModel
              .getDefault().getCaption("FFD_IMG"));
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.addChoosableFileFilter(filter);
      fileChooser.setFileFilter(filter);
      if (fileChooser.showOpenDialog(CustomerFrame.this) == JFileChooser.APPROVE_OPTION) {
        InputStream is = null;
        File file = fileChooser.getSelectedFile();
        try {
          is = new FileInputStream(file);
          // The buffer is sized from available(), and the portrait is replaced only when a single
          // read filled it completely. An empty file, or a short read, leaves the current portrait
          // untouched.
          int length = is.available();
          if (length > 0) {
            byte[] data = new byte[length];
            length = is.read(data);
            is.close();
            if (length == data.length)
              portraitDataSet.setInputStream("PORTRAIT",
                      new ByteArrayInputStream(data));
          }
        } catch (Exception ex) {
          // I/O failures are rethrown unchecked with only the message, so the stack trace of the
          // cause is not kept.
          throw new RuntimeException(ex.getMessage());
        }
        // The row status is refreshed even when no image was loaded.
        showRowStatus();
      }
    }
  }

  private class PersonnelAddressAction extends AbstractAction {
    PersonnelAddressAction() {
      super(DataModel.getDefault().getPopUp("SYS_PRSNL.ADDRESS"), null);
      if (!Beans.isDesignTime())
        putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/link.png")));
      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getPopUp("SYS_PRSNL.ADDRESS"));
    }

    public void actionPerformed(ActionEvent e) {
      HashMap result = null;
      // Editing is allowed only when the frame can modify and address editing is permitted. A null
      // result means the dialog was left without changes, and nothing is applied.
      result = SysPersonnelAddressDialog.edit(CustomerFrame.this, masterDataSet.getBigDecimal("CUST_ID"),
              canModify && allowAddressEdit, !addressManualEditingDisabled);
      if (result == null)
        return;

      // Raising masterLoading and muting dataset events keeps the column validators and change
      // listeners from reacting to values that the dialog already settled, while they are written
      // with loadValue.
      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);
      try {
        Variant v = new Variant();
        Variant old = new Variant();
        boolean changed = false;
        // Keys with no matching master column are skipped. A value is written only when it differs
        // from the current one after conversion to the column's data type, so an unchanged result
        // never dirties the row.
        for (String key : (Set<String>) result.keySet()) {
          if (masterDataSet.hasColumn(key) == null)
            continue;
          v.setAsObject(result.get(key), masterDataSet.getColumn(key).getDataType());
          masterDataSet.getVariant(key, old);
          if (!v.equals(old)) {
            masterDataSet.loadValue(key, v);
            changed = true;
          }
        }
        if (changed) {
          // Posting and then merging changes leaves the address fields in the current row as the
          // stored state rather than as pending user edits. This runs only when at least one
          // column actually changed.
          masterDataSet.post();
          masterDataSet.mergeChanges(true);
        }
      } finally {
        masterLoading = false;
        masterDataSet.enableDataSetEvents(true);
      }
    }
  }

  private class RateAction extends AbstractAction {
    RateAction() {
      super(DataModel.getDefault().getCaption("RATE"), null);
      if (!Beans.isDesignTime())
        putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/calculate.png")));
      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RATE"));
    }

    public void actionPerformed(ActionEvent e) {
      final String custNum = masterDataSet.getString("CUST_NUM");
      String unitHierId = null;
      // An empty or null UNIT_HIER_ID is sent as null, and the rating runs with GLOBAL set to
      // false for this single customer.
      if ((!masterDataSet.isNull("UNIT_HIER_ID")) && masterDataSet.getString("UNIT_HIER_ID").length() > 0)
        unitHierId = masterDataSet.getString("UNIT_HIER_ID");
      final HashMap params = new HashMap();
      params.put("GLOBAL", false);
      params.put("UNIT_HIER_ID", unitHierId);
      params.put("CUST_NUM", custNum);
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder message = new VariantHolder();
          // A false return from rate is turned into a RemoteException carrying the server message,
          // so the done message is not shown for that run.
          if (!((CustomerRating) new RMIProxy(Consumer.getDefaultConsumer().getSession())
            .newStub(CustomerRating.class)).rate((Object) params, message))
            throw new RemoteException((String) message.value);
          return null;
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook removes itself first, so a later task started on the shared worker does not
          // show this message again.
          worker.setHook(null);
          JOptionPane.showMessageDialog(CustomerFrame.this, DataModel.getDefault().getSentence("MSG_DONE"),
                  getTitle(), 1);
        }
      });
      worker.start();
    }
  }

  private class SaveAsPortraitAction extends AbstractAction {
    SaveAsPortraitAction() {
      super(DataModel.getDefault().getCaption("SAVE_AS"), null);
      if (!Beans.isDesignTime())
        putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/saveAs.png")));
      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE_AS"));
    }

    public void actionPerformed(ActionEvent e) {
      JFileChooser fileChooser = new JFileChooser();
      ExtensionFileFilter filter = new ExtensionFileFilter(new String[] { "bmp", "jpg", "jpeg", "gif", "png" }, DataModel
              .getDefault().getCaption("FFD_IMG"));
      fileChooser.addChoosableFileFilter(filter);
      fileChooser.setFileFilter(filter);
      // Disabling the all-files filter keeps the save dialog limited to the image extensions.
      fileChooser.setAcceptAllFileFilterUsed(false);
      if (fileChooser.showSaveDialog(CustomerFrame.this) == JFileChooser.APPROVE_OPTION) {
        String s = fileChooser.getSelectedFile().getPath();
        File file = new File(s);
        FileOutputStream fo = null;
        try {
          if (!file.exists()) {
            file.createNewFile();
          }
          fo = new FileOutputStream(file);
          // The stored PORTRAIT bytes are written as they are, with no conversion to the chosen
          // extension.
          byte[] data = portraitDataSet.getByteArray("PORTRAIT");
          fo.write(data, 0, data.length);
        } catch (IOException e1) {
          e1.printStackTrace();
        } finally {
          try {
            if (fo != null)
              fo.close();
          } catch (IOException e1) {
            ;
          }
        }
      }

    }
  }

  private class SendSmsAction extends AbstractAction {
    SendSmsAction() {
      super(DataModel.getDefault().getCaption("SMS"), null);
      if (!Beans.isDesignTime())
        putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/sms.png")));
      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SMS"));
    }

    public void actionPerformed(ActionEvent e) {
      // This local auxDataSet hides the field of the same name, so the SMS data never touches the
      // frame's own auxDataSet. Columns that have a model are rebuilt from that model and its
      // visibility. The others are cloned, so the copy has the same layout as masterDataSet.
      StorageDataSet auxDataSet = new StorageDataSet();
      Column[] cols = masterDataSet.getColumns();
      Column[] cs = new Column[cols.length];
      for (int i = 0; i < cols.length; i++) {
        Column col = new Column();
        if (cols[i].getModel() != null) {
          col.setModel(cols[i].getModel());
          col.setVisible(cols[i].getVisible());
        } else {
          col = cols[i].cloneColumn();
        }
        cs[i] = col;
      }
      auxDataSet.setColumns(cs);
      auxDataSet.open();
      DataRow srcDataRow = new DataRow(masterDataSet);
      DataRow targDataRow = new DataRow(auxDataSet);
      // Only the rows selected in the list table are sent, and only those with SMS enabled and a
      // non-empty mobile number. If nothing qualifies, an empty dataset is passed on.
      int[] selected = listTable.getSelectedRows();
      for (int i = 0; i < selected.length; i++) {
        masterDataSet.getDataRow(selected[i], srcDataRow);
        if (BoolStr.getBoolean(srcDataRow.getString("SMS_ENABLED"))
            && srcDataRow.getString("MOBILE_NUM").length() > 0) {
          srcDataRow.copyTo(targDataRow);
          auxDataSet.addRow(targDataRow);
        }
      }
      auxDataSet.post();
      SmsGenerateFrame.send(auxDataSet, "MOBILE_NUM", "CUSTOMER");
    }
  }
}
