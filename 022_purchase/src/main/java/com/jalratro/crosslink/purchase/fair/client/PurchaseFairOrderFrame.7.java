package com.jalratro.crosslink.purchase.fair.client;
import com.borland.dbswing.DBTableModel;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFair;
import com.jalratro.crosslink.purchase.intent.intf.PurchaseIntent;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PurchaseFairOrderFrame extends FunctionFrame {
  private JLabel fairLabel;
  private JdbTextField warehNumField;
  private JComboBox fairCombo;
  private JdbComboBox puiNumCombo;
  private JdbTable detailTable;
  private JButton bxiDittoButton;
  private JdbTable bxiTable;
  private JPanel inputPanel;
  private JTextField inputField;
  private JLabel qtyLabel;
  private JTextField qtyField;
  private JLabel inputHintLabel;
  private JCheckBox spreadCheckBox;
  private JCheckBox focusQtyCheckBox;
  private StorageDataSet masterDataSet;
  private StorageDataSet detailDataSet2;
  private TdDataSet detailDataSet;
  private StorageDataSet puiSet;
  private RecordSet rtoRecordSet = null;
  private boolean bxiEnabled = false;
  private boolean editLocked = false;
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private boolean autoRefresh = true;

  class PuiTypeControl {
    String puiType;
    String psiType;
    boolean delivWarehReqd;
    boolean rcvWarehReqd;
    boolean sliAutoGen;
    boolean sliAutoChk;
    boolean tfReqd;
    String rqdCtrl;
    boolean bxiEnabled;
    boolean bxiEnabledAlt;
    boolean rqdCtrlAlt;

    PuiTypeControl() {
      this.reset();
    }

    void reset() {
      this.puiType = null;
      this.psiType = null;
      this.delivWarehReqd = false;
      this.rcvWarehReqd = false;
      this.sliAutoGen = false;
      this.sliAutoChk = false;
      this.tfReqd = false;
      this.rqdCtrl = null;
      this.bxiEnabled = false;
      this.rqdCtrlAlt = false;
      this.bxiEnabledAlt = false;
    }

    /**
     * Resets all fields, then copies the flags of the PUI_TYPE row; if no row matches, every flag
     * stays false and every string stays null.
     */
    void loadPuiType(String puiType, DataSet dataSet) {
      this.puiType = puiType;
      // reset() runs after the assignment, so puiType is null again by the time this method
      // returns; only the looked-up fields survive.
      this.reset();
      DataRow row = new DataRow(dataSet, new String[]{"PUI_TYPE"});
      row.setString("PUI_TYPE", puiType);
      // The locate option 32 is passed straight to the data set; on failure the cursor stays where
      // it was and nothing is read from it.
      if(dataSet.locate(row, 32)) {
        this.psiType = dataSet.getString("PSI_TYPE");
        this.delivWarehReqd = BoolStr.getBoolean(dataSet.getString("DELIV_WAREH_REQD"));
        this.rcvWarehReqd = BoolStr.getBoolean(dataSet.getString("RCV_WAREH_REQD"));
        this.sliAutoGen = BoolStr.getBoolean(dataSet.getString("SLI_AUTO_GEN"));
        this.sliAutoChk = BoolStr.getBoolean(dataSet.getString("SLI_AUTO_CHK"));
        this.tfReqd = BoolStr.getBoolean(dataSet.getString("TF_REQD"));
        this.rqdCtrl = dataSet.getString("RQD_CTRL");
        this.rqdCtrlAlt = BoolStr.getBoolean(dataSet.getString("RQD_CTRL_ALT"));
        this.bxiEnabled = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"));
        this.bxiEnabledAlt = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED_ALT"));
      }

    }
  }

  private class QtyFieldKeyListener extends KeyAdapter {
    public void keyPressed(KeyEvent e) {
      String tmpQty = PurchaseFairOrderFrame.this.qtyField.getText().trim();
      // Enter: apply the typed quantity to the current cell
      if(e.getKeyCode() == 10) {
        // Pressing Enter on an empty quantity sends focus back to the code input field without
        // writing anything.
        if(tmpQty.length() == 0) {
          PurchaseFairOrderFrame.this.inputField.requestFocusInWindow();
          return;
        }

        BigDecimal qty;
        try {
          int scale = 0;
          if(PurchaseFairOrderFrame.this.detailTable.getDataSet().getRow() >= 0) {
            scale = PurchaseFairOrderFrame.this.detailTable.getDataSet().getBigDecimal("QTY_DIGIT").intValue();
          }

          // Rounds to the QTY_DIGIT scale of the current detail row with rounding mode 4 (half
          // up), so with QTY_DIGIT 0, "2.5" becomes 3 and "2.4" becomes 2. With no current row the
          // scale stays 0.
          qty = (new BigDecimal(tmpQty)).setScale(scale, 4);
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(PurchaseFairOrderFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"), DataModel.getDefault().getCaption("PSI_DTL.QTY")), PurchaseFairOrderFrame.this.getTitle(), 0);
          PurchaseFairOrderFrame.this.qtyField.requestFocusInWindow();
          return;
        }

        // In box-input mode the value goes into the selected QTY$ column or BOX; the aggregate
        // QTY$SUM never takes input. Any other selected column falls back to BOX.
        if(PurchaseFairOrderFrame.this.bxiEnabled) {
          if(PurchaseFairOrderFrame.this.bxiTable.getDataSet().getRow() < 0) {
            return;
          }

          boolean useSelCol = false;
          String colName = null;
          if(PurchaseFairOrderFrame.this.bxiTable.getSelectedColumn() >= 0) {
            colName = ((DBTableModel)PurchaseFairOrderFrame.this.bxiTable.getModel()).getColumn(PurchaseFairOrderFrame.this.bxiTable.getColumnModel().getColumn(PurchaseFairOrderFrame.this.bxiTable.getSelectedColumn()).getModelIndex()).getColumnName();
            // Only per-spec QTY$ columns other than QTY$SUM, or BOX, are writable targets in the
            // box table.
            if(colName.startsWith("QTY$") && !colName.equals("QTY$SUM") || colName.equals("BOX")) {
              useSelCol = true;
            }
          }

          if(!useSelCol) {
            colName = "BOX";
          }

          // The write goes to detailDataSet, not to bxiTable's data set, even though the row check
          // above used bxiTable.
          PurchaseFairOrderFrame.this.detailDataSet.setBigDecimal(colName, qty);
        } else if(PurchaseFairOrderFrame.this.detailTable.getDataSet().getRow() < 0) {
          return;
        } else if(PurchaseFairOrderFrame.this.spreadCheckBox.isSelected()) {
          boolean useSelCol = false;
          String colName = null;
          if(PurchaseFairOrderFrame.this.detailTable.getSelectedColumn() >= 0) {
            colName = ((DBTableModel)PurchaseFairOrderFrame.this.detailTable.getModel()).getColumn(PurchaseFairOrderFrame.this.detailTable.getColumnModel().getColumn(PurchaseFairOrderFrame.this.detailTable.getSelectedColumn()).getModelIndex()).getColumnName();
            if(colName.startsWith("QTY$") && !colName.equals("QTY$SUM")) {
              useSelCol = true;
            }
          }

          if(!useSelCol) {
            colName = "QTY$0";
          }

          PurchaseFairOrderFrame.this.detailDataSet.setBigDecimal(colName, qty);
        } else {
          // Without box input or spreading, the single QTY field of detailDataSet2 holds the
          // quantity.
          PurchaseFairOrderFrame.this.detailDataSet2.setBigDecimal("QTY", qty);
        }

        // Cleared only after a successful write, or after a fallthrough with no early return, so
        // the next entry starts empty.
        PurchaseFairOrderFrame.this.qtyField.setText("");
      } else if(e.getKeyCode() == 38) {
        if(PurchaseFairOrderFrame.this.bxiEnabled) {
          if(PurchaseFairOrderFrame.this.bxiTable.getDataSet().getRow() > 0) {
            PurchaseFairOrderFrame.this.bxiTable.getDataSet().prior();
          }
        } else if(PurchaseFairOrderFrame.this.detailTable.getDataSet().getRow() > 0) {
          PurchaseFairOrderFrame.this.detailTable.getDataSet().prior();
        }
      } else if(e.getKeyCode() == 40) {
        if(PurchaseFairOrderFrame.this.bxiEnabled) {
          if(PurchaseFairOrderFrame.this.bxiTable.getDataSet().getRow() < PurchaseFairOrderFrame.this.bxiTable.getDataSet().getRowCount() - 1) {
            PurchaseFairOrderFrame.this.bxiTable.getDataSet().next();
          }
        } else if(PurchaseFairOrderFrame.this.detailTable.getDataSet().getRow() < PurchaseFairOrderFrame.this.detailTable.getDataSet().getRowCount() - 1) {
          PurchaseFairOrderFrame.this.detailTable.getDataSet().next();
        }
      } else {
        int c;
        String colName;
        int i;
        // Left arrow: move to the previous editable quantity column
        if(e.getKeyCode() == 37) {
          if(PurchaseFairOrderFrame.this.bxiEnabled) {
            c = -1;
            int selColIdx = PurchaseFairOrderFrame.this.bxiTable.getSelectedColumn();
            // With no column selected, the left-arrow search starts from the last column, so the
            // rightmost writable column is chosen.
            if(selColIdx < 0) {
              selColIdx = PurchaseFairOrderFrame.this.bxiTable.getColumnCount() - 1;
            }

            i = -1;

            for(i = selColIdx - 1; i >= 0; --i) {
              colName = ((DBTableModel)PurchaseFairOrderFrame.this.bxiTable.getModel()).getColumn(PurchaseFairOrderFrame.this.bxiTable.getColumnModel().getColumn(i).getModelIndex()).getColumnName();
              if(colName.startsWith("QTY$") && !colName.equals("QTY$SUM") || colName.equals("BOX")) {
                c = i;
                break;
              }
            }

            if(c >= 0) {
              PurchaseFairOrderFrame.this.bxiTable.changeSelection(PurchaseFairOrderFrame.this.bxiTable.getDataSet().getRow(), c, false, false);
            }

            return;
          }

          c = -1;
          int selColIdx = PurchaseFairOrderFrame.this.detailTable.getSelectedColumn();
          if(selColIdx < 0) {
            selColIdx = PurchaseFairOrderFrame.this.detailTable.getColumnCount() - 1;
          }

          i = -1;
          if(PurchaseFairOrderFrame.this.spreadCheckBox.isSelected()) {
            for(i = selColIdx - 1; i >= 0; --i) {
              colName = ((DBTableModel)PurchaseFairOrderFrame.this.detailTable.getModel()).getColumn(PurchaseFairOrderFrame.this.detailTable.getColumnModel().getColumn(i).getModelIndex()).getColumnName();
              if(colName.startsWith("QTY$") && !colName.equals("QTY$SUM")) {
                c = i;
                break;
              }
            }
          } else {
            for(i = 0; i < PurchaseFairOrderFrame.this.detailTable.getColumnCount(); ++i) {
              colName = ((DBTableModel)PurchaseFairOrderFrame.this.detailTable.getModel()).getColumn(PurchaseFairOrderFrame.this.detailTable.getColumnModel().getColumn(i).getModelIndex()).getColumnName();
              if(colName.equals("QTY")) {
                c = i;
                break;
              }
            }
          }

          if(c >= 0) {
            PurchaseFairOrderFrame.this.detailTable.changeSelection(PurchaseFairOrderFrame.this.detailTable.getDataSet().getRow(), c, false, false);
          }
        // Right arrow: move to the next editable quantity column
        } else if(e.getKeyCode() == 39) {
          int selColIdx;
          if(PurchaseFairOrderFrame.this.bxiEnabled) {
            c = -1;
            selColIdx = PurchaseFairOrderFrame.this.bxiTable.getSelectedColumn();
            // With no column selected, the right-arrow search starts after column 0, so column 0
            // itself is never picked.
            if(selColIdx < 0) {
              selColIdx = 0;
            }

            for(i = selColIdx + 1; i < PurchaseFairOrderFrame.this.bxiTable.getColumnCount(); ++i) {
              colName = ((DBTableModel)PurchaseFairOrderFrame.this.bxiTable.getModel()).getColumn(PurchaseFairOrderFrame.this.bxiTable.getColumnModel().getColumn(i).getModelIndex()).getColumnName();
              if(colName.startsWith("QTY$") && !colName.equals("QTY$SUM") || colName.equals("BOX")) {
                c = i;
                break;
              }
            }

            if(c >= 0) {
              PurchaseFairOrderFrame.this.bxiTable.changeSelection(PurchaseFairOrderFrame.this.bxiTable.getDataSet().getRow(), c, false, false);
            }

            return;
          }

          c = -1;
          selColIdx = PurchaseFairOrderFrame.this.detailTable.getSelectedColumn();
          if(selColIdx < 0) {
            selColIdx = 0;
          }

          i = -1;
          if(PurchaseFairOrderFrame.this.spreadCheckBox.isSelected()) {
            for(i = selColIdx + 1; i < PurchaseFairOrderFrame.this.detailTable.getColumnCount(); ++i) {
              colName = ((DBTableModel)PurchaseFairOrderFrame.this.detailTable.getModel()).getColumn(PurchaseFairOrderFrame.this.detailTable.getColumnModel().getColumn(i).getModelIndex()).getColumnName();
              if(colName.startsWith("QTY$") && !colName.equals("QTY$SUM")) {
                c = i;
                break;
              }
            }
          } else {
            for(i = 0; i < PurchaseFairOrderFrame.this.detailTable.getColumnCount(); ++i) {
              colName = ((DBTableModel)PurchaseFairOrderFrame.this.detailTable.getModel()).getColumn(PurchaseFairOrderFrame.this.detailTable.getColumnModel().getColumn(i).getModelIndex()).getColumnName();
              if(colName.equals("QTY")) {
                c = i;
                break;
              }
            }
          }

          if(c >= 0) {
            PurchaseFairOrderFrame.this.detailTable.changeSelection(PurchaseFairOrderFrame.this.detailTable.getDataSet().getRow(), c, false, false);
          }
        } else if(e.getKeyCode() == 107 && PurchaseFairOrderFrame.this.bxiEnabled) {
          PurchaseFairOrderFrame.this.bxiDittoButton.doClick();
        }
      }

    }
  }

  /**
   * The two column-width arrays match the panel's column count with and without the quantity field
   * group. The extra widths belong to the label, the field and the hint.
   */
  private class QtyInputFieldCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      if(PurchaseFairOrderFrame.this.focusQtyCheckBox.isSelected()) {
        GridBagLayout gbl = (GridBagLayout)PurchaseFairOrderFrame.this.inputPanel.getLayout();
        gbl.columnWidths = new int[]{5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
        PurchaseFairOrderFrame.this.qtyLabel.setVisible(true);
        PurchaseFairOrderFrame.this.qtyField.setVisible(true);
        PurchaseFairOrderFrame.this.inputHintLabel.setVisible(true);
      } else {
        GridBagLayout gbl = (GridBagLayout)PurchaseFairOrderFrame.this.inputPanel.getLayout();
        gbl.columnWidths = new int[]{5, 0, 0, 5, 0, 5};
        PurchaseFairOrderFrame.this.qtyLabel.setVisible(false);
        PurchaseFairOrderFrame.this.qtyField.setVisible(false);
        PurchaseFairOrderFrame.this.inputHintLabel.setVisible(false);
      }

    }
  }

  private class RefreshAction extends AbstractAction {
    public RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if(!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent actionevent) {
      // A warehouse is required first, since the intent query filters by receiving warehouse.
      if(PurchaseFairOrderFrame.this.masterDataSet.isNull("WAREH_ID")) {
        JOptionPane.showMessageDialog(PurchaseFairOrderFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), new Object[]{DataModel.getDefault().getCaption("WAREH.WAREH_NUM")}), PurchaseFairOrderFrame.this.getTitle(), 0);
        PurchaseFairOrderFrame.this.warehNumField.requestFocusInWindow();
      } else if(PurchaseFairOrderFrame.this.fairCombo.getSelectedItem() != null && ((CodeValue)PurchaseFairOrderFrame.this.fairCombo.getSelectedItem()).code.toString().length() != 0) {
        class RefreshWorker implements WireWorker.Worker {
          /**
           * Runs off the event thread. It loads intents in progress (PG) that are neither
           * suspended nor cancelled for this warehouse and fair into puiSet, then fetches the spec
           * percentages for the same fair.
           */
          public Object work() throws Throwable {
            PurchaseIntent trb = (PurchaseIntent)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(PurchaseIntent.class);
            ConditionTree ct = new ConditionTree();
            ct.setRoot(new ConditionJointNode("AND"));
            ConditionLeafNode cln = new ConditionLeafNode("RCV_WAREH_ID", 1, "=");
            cln.setNumber(PurchaseFairOrderFrame.this.masterDataSet.getBigDecimal("WAREH_ID"));
            ct.addChildLast(ct.getRoot(), cln);
            cln = new ConditionLeafNode("TFR_NUM", 22, "=");
            cln.setString(((CodeValue)PurchaseFairOrderFrame.this.fairCombo.getSelectedItem()).code.toString());
            ct.addChildLast(ct.getRoot(), cln);
            cln = new ConditionLeafNode("PROGRESS", 22, "=");
            cln.setString("PG");
            ct.addChildLast(ct.getRoot(), cln);
            cln = new ConditionLeafNode("SUSPENDED", 22, "=");
            cln.setString("F");
            ct.addChildLast(ct.getRoot(), cln);
            cln = new ConditionLeafNode("CANCELLED", 22, "=");
            cln.setString("F");
            ct.addChildLast(ct.getRoot(), cln);
            HashMap parameters = new HashMap();
            parameters.put("filter", ct);
            VariantHolder recordSet = new VariantHolder();
            recordSet.value = new TransientRecordSet();
            VariantHolder message = new VariantHolder();
            if(!trb.list(parameters, recordSet, message)) {
              // A false return from the remote call becomes an exception that carries the server's
              // message, so the hook is not run with a partial result.
              throw new Exception((String)message.value);
            } else {
              RecordSet recordSet1 = (RecordSet)recordSet.value;
              DataSetHelper.loadFromRecordSet(PurchaseFairOrderFrame.this.puiSet, recordSet1);
              // The edit lock is cleared once the intent list has loaded, before the percentage
              // call, so a failure there still leaves editing unlocked.
              PurchaseFairOrderFrame.this.editLocked = false;
              PurchaseFair trf = (PurchaseFair)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(PurchaseFair.class);
              VariantHolder rtoRecordSetH = new VariantHolder();
              rtoRecordSetH.value = new TransientRecordSet();
              if(!trf.listSpecPercentage(((CodeValue)PurchaseFairOrderFrame.this.fairCombo.getSelectedItem()).code.toString(), (String)null, rtoRecordSetH, message)) {
                throw new Exception((String)message.value);
              } else {
                // rtoRecordSet is replaced only when both remote calls succeed.
                PurchaseFairOrderFrame.this.rtoRecordSet = (RecordSet)rtoRecordSetH.value;
                return recordSet1;
              }
            }
          }
        }

        class RefreshHook implements WireWorker.Hook {
          public void hook(Object result) {
            // The hook unregisters itself, so a later start of the shared worker does not rerun
            // this refresh hook.
            PurchaseFairOrderFrame.this.wireWorker.setHook(null);
            String prevPuiNum = "";
            // The previous number is captured before the combo is cleared and PUI_NUM is nulled,
            // because clearing loses it.
            if(PurchaseFairOrderFrame.this.masterDataSet.getString("PUI_NUM").length() != 0) {
              prevPuiNum = PurchaseFairOrderFrame.this.masterDataSet.getString("PUI_NUM");
            }

            PurchaseFairOrderFrame.this.puiNumCombo.removeAllItems();
            PurchaseFairOrderFrame.this.masterDataSet.setAssignedNull("PUI_NUM");
            RecordSet resultSet = (RecordSet)result;

            int r;
            for(r = 0; r < resultSet.recordCount(); ++r) {
              PurchaseFairOrderFrame.this.puiNumCombo.addItem(resultSet.getRecord(r).getField("PUI_NUM").getString());
            }

            // Keep the previously chosen number selected if it is still listed
            if(prevPuiNum != null && prevPuiNum.length() != 0) {
              boolean b = false;
              for(r = 0; r < resultSet.recordCount(); ++r) {
                if(prevPuiNum.equals(resultSet.getRecord(r).getField("PUI_NUM").getString())) {
                  b = true;
                  break;
                }
              }

              // After the search loop, r is the index of the match, which equals its combo index
              // because items were added in record order. If the old number is gone, the first
              // entry is chosen. With no records nothing is selected and PUI_NUM stays null.
              if(b) {
                PurchaseFairOrderFrame.this.puiNumCombo.setSelectedIndex(r);
              } else if(resultSet.recordCount() > 0) {
                PurchaseFairOrderFrame.this.puiNumCombo.setSelectedIndex(0);
              }
            } else if(resultSet.recordCount() > 0) {
              PurchaseFairOrderFrame.this.puiNumCombo.setSelectedIndex(0);
            }

            PurchaseFairOrderFrame.this.inputField.requestFocusInWindow();
            // Control states are recomputed after the selection change so they reflect the newly
            // chosen intent.
            PurchaseFairOrderFrame.this.refreshControlStates();
          }
        }

        PurchaseFairOrderFrame.this.wireWorker.setWorker(new RefreshWorker());
        PurchaseFairOrderFrame.this.wireWorker.setHook(new RefreshHook());
        PurchaseFairOrderFrame.this.wireWorker.start();
      } else {
        JOptionPane.showMessageDialog(PurchaseFairOrderFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), new Object[]{DataModel.getDefault().getCaption("TFR.TFR_NAME")}), PurchaseFairOrderFrame.this.getTitle(), 0);
        PurchaseFairOrderFrame.this.fairCombo.requestFocusInWindow();
      }

    }
  }
}
