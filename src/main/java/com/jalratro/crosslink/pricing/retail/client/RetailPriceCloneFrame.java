/*
 * Lets a user copy a source shop's retail price list to other shops with chosen options, and sends
 * that request to the server's RetailPriceExpert. buildLayout creates the in-memory datasets and
 * then the widgets bound to them. On the first open, the background worker fetches the lookup code
 * lists and checks permission; its hook loads the lists or closes the frame. Changing the source
 * shop number or the unit hierarchy reloads the candidate shops from the Shop service, leaving out
 * the source shop. The select actions move rows between the candidate and selected lists, and
 * refreshControls recomputes button states and counts after each change. Execute collects the shop
 * ids and options, calls clonePriceList on the worker, and then clears both lists and the source
 * shop.
 */
package com.jalratro.crosslink.pricing.retail.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.pricing.retail.intf.RetailPriceExpert;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class RetailPriceCloneFrame extends FunctionFrame {
  private JToolBar toolBar;
  private JButton closeButton;
  private JButton executeButton;
  private JPanel centerPanel;
  private JPanel northPanel;
  private JPanel selectionPanel;
  private JPanel westPanel;
  private JPanel sourcePanel;
  private JPanel optionPanel;
  private JLabel shopNumLabel;
  private JPanel shopNumPanel;
  private JdbTextField shopNumField;
  private JdbButton shopFindButton;
  private JLabel shopNameLabel;
  private JdbTextField shopNameField;
  private JLabel tpTypeLabel;
  private JdbComboBox tpTypeCombo;
  private JLabel effDateLabel;
  private JdbDatePicker effDatePicker;
  private JLabel expdDateLabel;
  private JdbDatePicker expdDatePicker;
  private JLabel rsvUnitLabel;
  private JdbComboBox rsvUnitCombo;
  private JLabel unitHierLabel;
  private JdbComboBox unitHierCombo;
  private JLabel handOnLabel;
  private JdbComboBox handOnCombo;
  private JLabel prcRsnLabel;
  private JdbComboBox prcRsnCombo;
  private JLabel progressLabel;
  private JdbComboBox progressCombo;
  private JPanel southPanel;
  private JPanel selectedListPanel;
  private JPanel selectedFooterPanel;
  private JPanel candidateListPanel;
  private JPanel selectButtonsPanel;
  private JPanel candidateFooterPanel;
  private TableScrollPane selectedScrollPane;
  private JdbTable selectedTable;
  private JPanel candidateFooterSpacer;
  private JPanel candidateCountPanel;
  private JPanel selectedCountPanel;
  private JLabel candidateLineCountLabel;
  private JLabel candidateCountLabel;
  private JdbTable candidateTable;
  private JPanel selectedFooterSpacer;
  private JPanel statusPanel;
  private JLabel selectedLineCountLabel;
  private JLabel selectedCountLabel;
  private JButton selectButton;
  private JButton selectAllButton;
  private JButton deSelectButton;
  private JButton deSelectAllButton;
  private TableScrollPane candidateScrollPane;
  /**
   * One worker runs both the first-open lookup load and every execute. ExecuteAction and both
   * double-click listeners check isIdle, so a new run is not started while one is still going.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  /**
   * Set to false by the first-open hook, so reopening the frame does not load the lookup lists or
   * check permission again.
   */
  boolean firstOpen = true;
  /**
   * Written by validateAccess inside the worker's work method and read by the first-open hook;
   * false makes the hook close the frame.
   */
  private boolean permitted = true;
  /**
   * Destination shops. Rows arrive only through moveOneRow, and the ids of all rows are sent to
   * clonePriceList.
   */
  private StorageDataSet selectedDataSet;
  /**
   * Shops that can be picked, filled from Shop.list or Shop.listSubordinate with the source shop
   * left out.
   */
  private StorageDataSet candidateDataSet;
  /**
   * A single row holding the source shop: hidden SHOP_ID, the typed SHOP_NUM and a read-only
   * SHOP_NAME, which the SHOP_NUM validate step fills.
   */
  private StorageDataSet shopDataSet;
  /**
   * A single row of copy options. Each option has a hidden code column and a description column
   * that a combo box shows through a pick list.
   */
  private StorageDataSet optionDataSet;
  private StorageDataSet tpTypeDataSet;
  private StorageDataSet rsvUnitDataSet;
  private StorageDataSet handOnDataSet;
  private StorageDataSet prcRsnDataSet;
  private StorageDataSet unitHierDataSet;
  /**
   * Carries a record from the find dialog (customEdit) to the SHOP_NUM validate step. Validate
   * reuses it when its UNIT_NUM matches the value, which avoids a second server lookup, and then
   * sets it back to null.
   */
  private Record lookedUpShop;
  /**
   * The actions are created with the fields so buildLayout can bind buttons to them;
   * refreshControls turns them on and off.
   */
  private CloseAction closeAction = new CloseAction();
  private ExecuteAction executeAction = new ExecuteAction();
  private SelectOneAction selectOneAction = new SelectOneAction();
  private SelectAllAction selectAllAction = new SelectAllAction();
  private DeSelectOneAction deSelectOneAction = new DeSelectOneAction();
  private DeSelectAllAction deSelectAllAction = new DeSelectAllAction();


  /**
   * Exceptions from buildLayout are only printed, so the constructor still finishes and registers
   * the frame listener.
   */
  public RetailPriceCloneFrame() {
    try {
      this.buildLayout();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    this
        .addInternalFrameListener(new InternalFrameAdapter() {
          public void internalFrameOpened(InternalFrameEvent e) {
            // Later open events for the same frame object do nothing once the first load has
            // finished.
            if (!RetailPriceCloneFrame.this.firstOpen) {
              return;
            }
            // The worker gets the title, westPanel and centerPanel before its callbacks are set
            // and it is started; how it uses them is inside VisibleWireWorker.
            RetailPriceCloneFrame.this.worker
                .attachDesktop(RetailPriceCloneFrame.this.getTitle(), 3,
                    RetailPriceCloneFrame.this.westPanel,
                    new Component[] {RetailPriceCloneFrame.this.centerPanel});
            RetailPriceCloneFrame.this.worker
                .setWorker(new WireWorker.Worker() {
                  // Lookups are fetched first and the permission check runs second; the fetched
                  // array goes to the hook unchanged, and the hook reads permitted.
                  public Object work() throws java.lang.Throwable {
                    Object result = RetailPriceCloneFrame.this.fetchLookupData(); // Fetch data here

                    RetailPriceCloneFrame.this.validateAccess();

                    return result;
                  }
                });
            RetailPriceCloneFrame.this.worker.setHook(new WireWorker.Hook() {
              // Clears all three first-open callbacks before anything else. ExecuteAction later
              // sets only a worker and a hook, so a corrector or resumer left over from here would
              // close the frame after an execute run.
              public void hook(Object data) {
                RetailPriceCloneFrame.this.worker.setHook(null);
                RetailPriceCloneFrame.this.worker.setCorrector(null);
                RetailPriceCloneFrame.this.worker.setResumer(null);
                // Cleared before applyLookupData, so a failed apply does not lead to another load;
                // the frame closes in that case anyway.
                RetailPriceCloneFrame.this.firstOpen = false;
                boolean cont = true;
                try {
                  RetailPriceCloneFrame.this.applyLookupData(data); // Just apply the fetched data
                } catch (java.lang.Throwable z) {
                  cont = false;
                  JOptionPane
                      .showMessageDialog(
                          RetailPriceCloneFrame.this,
                          ExceptionFormat.format(z),
                          RetailPriceCloneFrame.this.getTitle(),
                          JOptionPane.ERROR_MESSAGE);
                }
                // A denied permission or a failed apply closes the frame through the normal
                // closing path. Otherwise refreshControls sets the first enabled states; both
                // lists are still empty, so every move action and execute start disabled.
                if (!RetailPriceCloneFrame.this.permitted || !cont) {
                  RetailPriceCloneFrame.this
                      .fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                } else {
                  RetailPriceCloneFrame.this.refreshControls();
                }
              }
            });
            RetailPriceCloneFrame.this.worker
                .setCorrector(new WireWorker.Corrector() {
                  // If the background fetch or permission check fails, the callbacks are cleared
                  // and the frame closes without applying anything.
                  public void correct(Throwable z) {
                    RetailPriceCloneFrame.this.worker.setHook(null);
                    RetailPriceCloneFrame.this.worker.setCorrector(null);
                    RetailPriceCloneFrame.this.worker.setResumer(null);
                    RetailPriceCloneFrame.this
                        .fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                  }
                });
            RetailPriceCloneFrame.this.worker
                .setResumer(new WireWorker.Resumer() {
                  // The resumer also clears the callbacks and closes the frame, so only a
                  // successful hook leaves the frame open after the first load.
                  public void resume() {
                    RetailPriceCloneFrame.this.worker.setHook(null);
                    RetailPriceCloneFrame.this.worker.setCorrector(null);
                    RetailPriceCloneFrame.this.worker.setResumer(null);
                    RetailPriceCloneFrame.this
                        .fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                  }
                });
            RetailPriceCloneFrame.this.worker.start();
          }

          // The default close operation is DO_NOTHING_ON_CLOSE, so this interrupt-and-dispose is
          // the only way the frame actually closes. The title-bar close, CloseAction and the
          // first-open failure paths all come here.
          public void internalFrameClosing(InternalFrameEvent e) {
            if (e.getSource() == null) {
              return;
            }
            RetailPriceCloneFrame.this.worker.interrupt();
            RetailPriceCloneFrame.this.dispose();
          }

          // Each toolbar in the array has its top-level ancestor checked at this point, and if
          // that ancestor is a Window it is disposed as well; a toolbar dragged out to float sits
          // in such a window.
          public void internalFrameClosed(InternalFrameEvent e) {
            JToolBar[] toolBars = new JToolBar[] {RetailPriceCloneFrame.this.toolBar,};
            for (int i = 0, j = toolBars.length; i < j; i++) {
              Container container = toolBars[i].getTopLevelAncestor();
              if (container instanceof Window) {
                ((Window) container).dispose();
              }
            }
          }
        });
    // Sizes the frame from the preferred sizes, such as the two table scroll panes at 14 by 13 row
    // heights each.
    this.pack();
  }
  /**
   * Handles the custom edit on SHOP_NUM. It opens the owner-unit dialog for the session's OWNER_ID
   * with unit type "SH", keeps the first chosen record in lookedUpShop, and returns its UNIT_NUM
   * as the new value; it returns null when the dialog gives back no record set.
   */
  private class SourceShopDataSetShopNumColumnCustomEditListener implements
    ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = null;
      if ((rs = SysOwnerUnitSelectDialog
          .select(
              RetailPriceCloneFrame.this,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "SH", null, false, true)) != null) {
        // Only record 0 is used, even if the dialog returns more than one.
        lookedUpShop = rs.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(lookedUpShop.getField("UNIT_NUM").getString());
        return v;
      }
      return null;
    }
  }
  /**
   * After SHOP_NUM changes, both lists are emptied, because earlier selections belonged to the
   * previous source shop. A non-blank value then loads fresh candidates.
   */
  private class SourceShopDataSetShopNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // A null or empty number leaves both lists empty and only updates the counts and buttons.
      if (variant.isNull() || variant.getString().length() == 0) {
        candidateDataSet.empty();
        candidateDataSet.reset();
        selectedDataSet.empty();
        selectedDataSet.reset();
        refreshControls();
        return;
      } else {
        candidateDataSet.empty();
        candidateDataSet.reset();
        selectedDataSet.empty();
        selectedDataSet.reset();
        Shop proxy = (new RMIProxy(Consumer.getDefaultConsumer()
            .getSession())).newStub(Shop.class);
        VariantHolder rsHolder = new VariantHolder();
        rsHolder.value = new TransientRecordSet();
        VariantHolder desp = new VariantHolder();
        RecordSet rs = null;
        try {
          // With a unit hierarchy chosen in the options, only shops under that hierarchy are
          // listed; otherwise all shops are listed. A false return carries its message in desp,
          // which is then thrown.
          if (optionDataSet.getString("UNIT_HIER_ID").length() != 0) {
            if (!proxy.listSubordinate(optionDataSet
                .getString("UNIT_HIER_ID"), null, rsHolder, desp)) {
              throw new Exception((String) desp.value);
            }
          } else {
            if (!proxy.list(null, rsHolder, desp)) {
              throw new Exception((String) desp.value);
            }
          }
          rs = (RecordSet) rsHolder.value;
        } catch (Exception ex) {
          // Rethrown as a DataAwareException tied to this column and shopNumField.
          throw new DataAwareException(1004,
              ex.getMessage(), column, shopNumField);
        }
        // Takes out the source shop so it cannot also be a destination. The loop runs backwards so
        // delete(i) shifts only records that were already checked: with 5 records and a match at
        // index 2, indexes 3 and 4 have been visited before the delete.
        if (rs.recordCount() > 0) {
          for (int i = rs.recordCount() - 1; i >= 0; i--) {
            if (!rs.getRecord(i).getField("SHOP_NUM").getString().equals(
                variant.getString())) {
              continue;
            } else {
              rs.delete(i);
            }
          }
          // Loads only when records remain; otherwise candidateDataSet stays empty from the
          // emptying above.
          DataSetHelper.loadFromRecordSet(candidateDataSet, rs);
        }
        refreshControls();
      }
    }

    /**
     * Checks the typed number and fills SHOP_ID and SHOP_NAME in the same row from the chosen unit
     * record.
     */
    public void validate(DataSet dataSet, Column column, Variant variant) {
      // A blank entry clears the number, id and name together, so SHOP_ID never stays behind
      // without a number.
      if (variant.getString().length() == 0) {
        variant.setNull(1);
        dataSet.setAssignedNull("SHOP_ID");
        dataSet.setAssignedNull("SHOP_NAME");
      } else {
        // Example: if the dialog picked "S01" and the field still holds "S01", the stored record
        // is reused; if the user then types "S02", SysUnitHelper.get looks up that number for type
        // "SH".
        if (lookedUpShop == null
            || !lookedUpShop.getField("UNIT_NUM").getString().equals(
                variant.getString())) {
          VariantHolder rsHolder = new VariantHolder();
          rsHolder.value = new TransientRecordSet();
          VariantHolder desp = new VariantHolder();
          try {
            if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer()
                .getEnv("OWNER_ID"), variant.toString(), "SH", true,
                RetailPriceCloneFrame.this, rsHolder, desp)) {
              throw new Exception((String) desp.value);
            }
            lookedUpShop = ((RecordSet) rsHolder.value).getRecord(0);
            // The value is replaced by the server's UNIT_NUM, so the stored number is the one the
            // server returned for the record.
            variant.setString(lookedUpShop.getField("UNIT_NUM").getString());
          } catch (Exception ex) {
            throw new DataAwareException(1004,
                ex.getMessage(), column, shopNumField);
          }
        }
        dataSet.setBigDecimal("SHOP_ID", lookedUpShop.getField("UNIT_ID")
            .getNumber());
        dataSet.setString("SHOP_NAME", lookedUpShop.getField("UNIT_NAME")
            .getString());
        // Cleared so that a later typed number cannot match an old dialog choice.
        lookedUpShop = null;
      }
      refreshControls();
    }
  }
  /**
   * Every add or delete on the candidate list, both before and after it happens, recomputes the
   * counts and button states.
   */
  private class CandidateShopDataSetEditListener extends EditAdapter {
    public void deleted(DataSet dataSet) {
      refreshControls();
    }

    public void added(DataSet dataSet) {
      refreshControls();
    }

    public void adding(DataSet dataSet, ReadWriteRow readWriteRow)
      throws Exception {
      refreshControls();
    }

    public void deleting(DataSet dataSet) throws Exception {
      refreshControls();
    }
  }
  /**
   * A double-click moves the candidate's current row to the selected list, but only when there is
   * a row and no run is in progress.
   */
  private class CandidateShopTableMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2 && candidateDataSet.getRowCount() > 0
          && worker.isIdle()) {
        moveOneRow(candidateDataSet, selectedDataSet);
      }
    }
  }
  /**
   * Same as the candidate listener: counts and enabled states follow each add or delete on the
   * selected list.
   */
  private class SelectedShopDataSetEditListener extends EditAdapter {
    public void added(DataSet dataSet) {
      refreshControls();
    }

    public void deleted(DataSet dataSet) {
      refreshControls();
    }

    public void adding(DataSet dataSet, ReadWriteRow readWriteRow)
      throws Exception {
      refreshControls();
    }

    public void deleting(DataSet dataSet) throws Exception {
      refreshControls();
    }
  }
  /**
   * A double-click on the selected table sends its current row back to the candidates, under the
   * same idle and non-empty checks.
   */
  private class SelectedShopTableMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2 && selectedDataSet.getRowCount() > 0
          && worker.isIdle()) {
        moveOneRow(selectedDataSet, candidateDataSet);
      }
    }
  }
  /**
   * The candidate set depends on the unit hierarchy, so changing it always empties both lists and,
   * when a source shop is set, queries the shops again.
   */
  private class OptionDataSetUnitHierIdColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      candidateDataSet.empty();
      candidateDataSet.reset();
      selectedDataSet.empty();
      selectedDataSet.reset();
      if (variant.isNull() || variant.getString().length() == 0) {
        // With no hierarchy, HAND_ON goes back to "F"; refreshControls then disables handOnCombo,
        // so the value stays fixed until a hierarchy is chosen.
        dataSet.setString("HAND_ON", "F");
      }
      // Without a source shop nothing is queried, because the list must leave out the source shop.
      if (shopDataSet.isNull("SHOP_NUM")
          || shopDataSet.getString("SHOP_NUM").length() == 0) {
        refreshControls();
        return;
      }
      Shop proxy = (new RMIProxy(Consumer.getDefaultConsumer()
          .getSession())).newStub(Shop.class);
      VariantHolder rsHolder = new VariantHolder();
      rsHolder.value = new TransientRecordSet();
      VariantHolder desp = new VariantHolder();
      RecordSet rs = null;
      try {
        if (optionDataSet.getString("UNIT_HIER_ID").length() != 0) {
          if (!proxy.listSubordinate(optionDataSet.getString("UNIT_HIER_ID"),
              null, rsHolder, desp)) {
            throw new Exception((String) desp.value);
          }
        } else {
          if (!proxy.list(null, rsHolder, desp)) {
            throw new Exception((String) desp.value);
          }
        }
        rs = (RecordSet) rsHolder.value;
      } catch (Exception ex) {
        throw new DataAwareException(1004, ex
            .getMessage(), column, shopNumField);
      }
      // Backward delete of the source shop, as in the SHOP_NUM listener, but the number is read
      // from shopDataSet instead of from the changed value.
      if (rs.recordCount() > 0) {
        for (int i = rs.recordCount() - 1; i >= 0; i--) {
          if (!rs.getRecord(i).getField("SHOP_NUM").getString().equals(
              shopDataSet.getString("SHOP_NUM"))) {
            continue;
          } else {
            rs.delete(i);
          }
        }
        DataSetHelper.loadFromRecordSet(candidateDataSet, rs);
      }
      refreshControls();
    }
  }
  private class CloseAction extends AbstractAction {
    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // No icon resource is loaded while a GUI builder is running in design mode.
      if (!Beans.isDesignTime()) {
        this
            .putValue(
                Action.SMALL_ICON,
                new ImageIcon(
                    RetailPriceCloneFrame.class.getClassLoader()
                        .getResource(
                            "com/jalratro/workbench/resources/buttons/close.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLOSE"));
    }

    /**
     * Fires the closing event, so closing from the toolbar goes through the same
     * interrupt-and-dispose path as the title bar.
     */
    public void actionPerformed(ActionEvent e) {
      RetailPriceCloneFrame.this
          .fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }
  private class ExecuteAction extends AbstractAction {
    public ExecuteAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);
      if (!Beans.isDesignTime()) {
        this
            .putValue(
                Action.SMALL_ICON,
                new ImageIcon(
                    RetailPriceCloneFrame.class.getClassLoader()
                        .getResource(
                            "com/jalratro/workbench/resources/buttons/run.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("RUN"));
    }

    public void actionPerformed(ActionEvent e) {
      // A second click while a run is in progress is ignored.
      if (!worker.isIdle()) {
        return;
      }
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // A source shop is required. The field gets focus and the thrown message is built from
          // MSG_FIELD_IS_REQUIRED with the SHOP.SHOP_NUM caption.
          if (shopDataSet.isNull("SHOP_NUM")
              || shopDataSet.getString("SHOP_NUM").length() == 0) {
            shopNumField.requestFocusInWindow();
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
                .getCaption("SHOP.SHOP_NUM")));
          }
          BigDecimal sourceShopId = shopDataSet.getBigDecimal("SHOP_ID");
          // The array is sized from the row count and filled by moving the cursor of
          // selectedDataSet, which ends on its last row. With 3 selected shops, indexes 0 to 2 get
          // their SHOP_ID values in table order.
          BigDecimal[] destinationShopIds = new BigDecimal[selectedDataSet
              .getRowCount()];
          for (int i = 0; i < selectedDataSet.rowCount(); i++) {
            selectedDataSet.goToRow(i);
            destinationShopIds[i] = selectedDataSet.getBigDecimal("SHOP_ID");
          }
          // The option keys are passed by name to clonePriceList. The dates come from the pickers,
          // while the other options are codes read from the hidden code columns.
          Map optionParam = new HashMap();
          optionParam.put("TP_TYPE", optionDataSet.getString("TP_TYPE"));
          optionParam.put("RSV_UNIT", optionDataSet.getString("RSV_UNIT"));
          optionParam.put("UNIT_HIER_ID", optionDataSet
              .getString("UNIT_HIER_ID"));
          optionParam.put("HAND_ON", optionDataSet.getString("HAND_ON"));
          optionParam.put("PRC_RSN", optionDataSet.getString("PRC_RSN"));
          optionParam.put("EFF_DATE", effDatePicker.getDate());
          optionParam.put("EXPD_DATE", expdDatePicker.getDate());
          optionParam.put("PROGRESS", optionDataSet.getString("PROGRESS"));

          RetailPriceExpert proxy = (new RMIProxy(
              Consumer.getDefaultConsumer().getSession()))
              .newStub(RetailPriceExpert.class);
          VariantHolder result = new VariantHolder();
          VariantHolder desp = new VariantHolder();
          // The session's OWNER_ID, the source id and the destination ids go to the server; the
          // result holder is not read, and a false return throws desp's message.
          if (!proxy.clonePriceList((BigDecimal) Consumer
              .getDefaultConsumer().getEnv("OWNER_ID"), sourceShopId,
              destinationShopIds, (HashMap) optionParam, result, desp)) {
            throw new Exception((String) desp.value);
          }
          return null;
        }
      });
      // After a successful run, the source shop and both lists are cleared and refreshControls
      // disables execute again before MSG_DONE is shown.
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object obj) {
          shopDataSet.empty();
          shopDataSet.reset();
          candidateDataSet.empty();
          candidateDataSet.reset();
          selectedDataSet.empty();
          selectedDataSet.reset();
          refreshControls();

          JOptionPane.showMessageDialog(RetailPriceCloneFrame.this,
              DataModel.getDefault().getSentence("MSG_DONE"));
          return;
        }
      });
      worker.start();
    }
  }
  /**
   * "<" moves a candidate into the selected list, because the selected list sits in grid column 1
   * on the left and the candidates sit in column 3 on the right.
   */
  private class SelectOneAction extends AbstractAction {
    SelectOneAction() {
      super("<", null);
    }

    public void actionPerformed(ActionEvent e) {
      moveOneRow(candidateDataSet, selectedDataSet);
    }
  }
  /**
   * "<<" sends every candidate to the left-hand selected list.
   */
  private class SelectAllAction extends AbstractAction {
    SelectAllAction() {
      super("<<", null);
    }

    public void actionPerformed(ActionEvent e) {
      moveAllRows(candidateDataSet, selectedDataSet);
    }
  }
  /**
   * ">" returns the current selected row to the candidates on the right.
   */
  private class DeSelectOneAction extends AbstractAction {
    DeSelectOneAction() {
      super(">", null);
    }

    public void actionPerformed(ActionEvent e) {
      moveOneRow(selectedDataSet, candidateDataSet);
    }
  }
  /**
   * ">>" returns all selected rows to the candidates.
   */
  private class DeSelectAllAction extends AbstractAction {
    DeSelectAllAction() {
      super(">>", null);
    }

    public void actionPerformed(ActionEvent e) {
      moveAllRows(selectedDataSet, candidateDataSet);
    }
  }

  /**
   * The order of this array must match the indexes in applyLookupData: 0 BOOLEAN, 1 TPN_PROG, 2
   * PRC_RSN, 3 TP_TYPE, 4 the joined unit hierarchy list.
   */
  private Object fetchLookupData() throws Exception {
    RecordSet[] rsAry = new RecordSet[5];
    rsAry[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    rsAry[1] = SysCodeHelper.getRecordSet("TPN_PROG");
    rsAry[2] = SysCodeHelper.getRecordSet("PRC_RSN");
    rsAry[3] = SysCodeHelper.getRecordSet("TP_TYPE");
    rsAry[4] = SysUnitHierarchyHelper.getJoinedRecordSet();
    return rsAry;
  }

  /**
   * Runs in the first-open hook; any exception here makes the hook show an error and close the
   * frame.
   */
  private void applyLookupData(Object data) {
    RecordSet[] rsAry = (RecordSet[]) data;
    // The TPN_PROG list goes into rsvUnitDataSet, which the PROGRESS pick list uses, and the
    // BOOLEAN list goes into handOnDataSet, which both the HAND_ON and RSV_UNIT pick lists use.
    DataSetHelper.loadFromRecordSet(handOnDataSet, rsAry[0]);
    DataSetHelper.loadFromRecordSet(rsvUnitDataSet, rsAry[1]);
    DataSetHelper.loadFromRecordSet(prcRsnDataSet, rsAry[2]);
    DataSetHelper.loadFromRecordSet(tpTypeDataSet, rsAry[3]);
    DataSetHelper.loadFromRecordSet(unitHierDataSet, rsAry[4]);
    // Inserts a row before the first one with a null id and an empty name, so the hierarchy combo
    // offers a blank entry meaning no hierarchy.
    unitHierDataSet.first();
    unitHierDataSet.insertRow(true);
    unitHierDataSet.setAssignedNull("UNIT_HIER_ID");
    unitHierDataSet.setString("UNIT_HIER_NAME", "");
    unitHierDataSet.post();
    // Adds the same kind of blank first entry, with a null CODE, to the TP_TYPE choices.
    tpTypeDataSet.first();
    tpTypeDataSet.insertRow(true);
    tpTypeDataSet.setAssignedNull("CODE");
    tpTypeDataSet.setString("DESCRIPTION", "");
    tpTypeDataSet.post();
    // Sets the starting HAND_ON code and posts the single option row.
    optionDataSet.setString("HAND_ON", "F");
    optionDataSet.post();
    // Picks the first progress entry when the TPN_PROG list has rows.
    if (rsvUnitDataSet != null && rsvUnitDataSet.rowCount() > 0) {
      progressCombo.setSelectedIndex(0);
    }
  }

  /**
   * Derives every enabled state and count from the current row counts and options; each list or
   * option change calls it.
   */
  private void refreshControls() {
    executeAction.setEnabled(selectedDataSet.getRowCount() > 0);
    selectOneAction.setEnabled(candidateDataSet.getRowCount() > 0);
    selectAllAction.setEnabled(candidateDataSet.getRowCount() > 0);
    deSelectOneAction.setEnabled(selectedDataSet.getRowCount() > 0);
    deSelectAllAction.setEnabled(selectedDataSet.getRowCount() > 0);
    // HAND_ON can only be edited while a unit hierarchy is chosen.
    this.handOnCombo.setEnabled(!this.optionDataSet.isNull("UNIT_HIER_ID")
        && this.optionDataSet.getString("UNIT_HIER_ID").length() != 0);
    this.candidateCountLabel.setText(Integer.toString(candidateDataSet
        .getRowCount()));
    this.selectedCountLabel.setText(Integer.toString(selectedDataSet
        .getRowCount()));
  }

  /**
   * Runs inside the first-open worker. It checks the RETAIL_PRICE_CLONE right with
   * Global.UNKNOWN_ID and stores the answer; the message in desp is not used.
   */
  private void validateAccess() throws Exception {
    VariantHolder desp = new VariantHolder();
    permitted = SysUserPaHelper.validate(null, "RETAIL_PRICE_CLONE",
        Global.UNKNOWN_ID, desp);
  }

  /**
   * Copies the source's current row into a new destination row, moves the destination cursor to
   * its last row, then deletes the source row. With an empty source it only posts both datasets.
   */
  private void moveOneRow(DataSet source, DataSet destination) {
    DataRow sourceRow = new DataRow(source);
    DataRow destinationRow = new DataRow(destination);
    if (source.getRowCount() > 0) {
      source.getDataRow(sourceRow);
      sourceRow.copyTo(destinationRow);
      destination.addRow(destinationRow);
      destination.last();
      source.deleteRow();
    }
    source.post();
    destination.post();
  }

  /**
   * Reads the row count once before the loop and calls moveOneRow that many times, with next
   * called between calls. An empty source returns at once.
   */
  private void moveAllRows(DataSet source, DataSet destination) {
    int rowCount = source.getRowCount();
    if (rowCount > 0) {
      source.first();
      for (int i = 0; i < rowCount; i++) {
        moveOneRow(source, destination);
        source.next();
      }
    } else {
      return;
    }
  }

  /**
   * The datasets are built before the widgets, because each data-aware control is bound to a
   * dataset and column name when it is created.
   */
  private void buildLayout() throws Exception {
    shopDataSet = new StorageDataSet();
    Column shopId = new Column();
    shopId.setModel("SHOP.SHOP_ID");
    shopId.setVisible(0);
    Column shopNum = new Column();
    // SHOP_NUM gets both the find-dialog editor and the change listener that reloads candidates.
    shopNum
        .addColumnCustomEditListener(new SourceShopDataSetShopNumColumnCustomEditListener());
    shopNum
        .addColumnChangeListener(new SourceShopDataSetShopNumColumnChangeListener());
    shopNum.setModel("SHOP.SHOP_NUM");
    Column shopName = new Column();
    shopName.setModel("SHOP.SHOP_NAME");
    shopName.setEditable(false);
    shopDataSet.setColumns(new Column[] {shopId, shopNum, shopName});
    shopDataSet.open();

    optionDataSet = new StorageDataSet();
    handOnDataSet = new StorageDataSet();
    tpTypeDataSet = new StorageDataSet();
    rsvUnitDataSet = new StorageDataSet();
    prcRsnDataSet = new StorageDataSet();
    unitHierDataSet = new StorageDataSet();
    // Each option pairs a hidden code column with a description column. Its pick list copies the
    // lookup row's CODE into the hidden column and shows DESCRIPTION, so choosing a TP_TYPE
    // description stores its code in TP_TYPE.
    Column optTpType = new Column();
    optTpType.setVisible(0);
    optTpType.setModel("TPN.TP_TYPE");
    Column optTpTypeDesc = new Column();
    optTpTypeDesc.setPickList(new PickListDescriptor(tpTypeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"TP_TYPE"}, "DESCRIPTION", true));
    optTpTypeDesc.setModel("SYS_CODE_DESC.TP_TYPE_DESC");
    Column optRsvUnit = new Column();
    optRsvUnit.setVisible(0);
    optRsvUnit.setModel("TPN.RSV_UNIT");
    Column optRsvUnitDesc = new Column();
    // The RSV_UNIT choices come from handOnDataSet, the same BOOLEAN code list that HAND_ON uses.
    optRsvUnitDesc.setPickList(new PickListDescriptor(handOnDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"RSV_UNIT"}, "DESCRIPTION", true));
    optRsvUnitDesc.setModel("SYS_CODE_DESC.RSV_UNIT_DESC");
    Column optUnitHierId = new Column();
    // The listener is on the hidden id, so choosing a hierarchy name in the combo, which writes
    // UNIT_HIER_ID through the pick list, reloads the candidates.
    optUnitHierId
        .addColumnChangeListener(new OptionDataSetUnitHierIdColumnChangeListener());
    optUnitHierId.setVisible(0);
    optUnitHierId.setModel("TPN.UNIT_HIER_ID");
    Column optUnitHierIdDesc = new Column();
    optUnitHierIdDesc.setPickList(new PickListDescriptor(unitHierDataSet,
        new String[] {"UNIT_HIER_ID"}, new String[] {"UNIT_HIER_NAME"},
        new String[] {"UNIT_HIER_ID"}, "UNIT_HIER_NAME",
        true));
    optUnitHierIdDesc.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
    Column optHandOn = new Column();
    optHandOn.setVisible(0);
    optHandOn.setModel("TPN.HAND_ON");
    Column optHandOnDesc = new Column();
    optHandOnDesc.setPickList(new PickListDescriptor(handOnDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"HAND_ON"}, "DESCRIPTION", true));
    optHandOnDesc.setModel("SYS_CODE_DESC.HAND_ON_DESC");
    Column optPrcRsn = new Column();
    optPrcRsn.setVisible(0);
    optPrcRsn.setModel("TPN.PRC_RSN");
    Column optPrcRsnDesc = new Column();
    optPrcRsnDesc.setPickList(new PickListDescriptor(prcRsnDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"PRC_RSN"}, "DESCRIPTION", true));
    optPrcRsnDesc.setModel("SYS_CODE_DESC.PRC_RSN_DESC");
    Column optEffDate = new Column();
    optEffDate.setModel("TPN.EFF_DATE");
    Column optExpdDate = new Column();
    optExpdDate.setModel("TPN.EXPD_DATE");
    Column optProgress = new Column();
    optProgress.setVisible(0);
    optProgress.setModel("TPN.PROGRESS");
    Column optProgressDesc = new Column();
    // The PROGRESS choices come from rsvUnitDataSet, which applyLookupData fills with the TPN_PROG
    // codes.
    optProgressDesc.setPickList(new PickListDescriptor(rsvUnitDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"PROGRESS"}, "DESCRIPTION", true));
    optProgressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    optionDataSet.setColumns(new Column[] {optTpType, optTpTypeDesc,
        optRsvUnit, optRsvUnitDesc, optUnitHierId, optUnitHierIdDesc,
        optHandOn, optHandOnDesc, optPrcRsn, optPrcRsnDesc, optEffDate,
        optExpdDate, optProgress, optProgressDesc});
    optionDataSet.open();

    selectedDataSet = new StorageDataSet();
    selectedDataSet
        .addEditListener(new SelectedShopDataSetEditListener());
    // Users cannot edit the lists directly; rows enter and leave only through moveOneRow.
    selectedDataSet.setEditable(false);
    Column selShopId = new Column();
    selShopId.setModel("SHOP.SHOP_ID");
    selShopId.setVisible(0);
    Column selShopNum = new Column();
    selShopNum.setModel("SHOP.SHOP_NUM");
    selShopNum.setEditable(false);
    Column selShopName = new Column();
    selShopName.setModel("SHOP.SHOP_NAME");
    selShopName.setEditable(false);
    selectedDataSet.setColumns(new Column[] {selShopId, selShopNum,
        selShopName});
    selectedDataSet.open();

    candidateDataSet = new StorageDataSet();
    candidateDataSet
        .addEditListener(new CandidateShopDataSetEditListener());
    candidateDataSet.setEditable(false);
    Column candShopId = new Column();
    candShopId.setModel("SHOP.SHOP_ID");
    candShopId.setVisible(0);
    Column candShopNum = new Column();
    candShopNum.setModel("SHOP.SHOP_NUM");
    Column candShopName = new Column();
    candShopName.setModel("SHOP.SHOP_NAME");
    candidateDataSet.setColumns(new Column[] {candShopId, candShopNum,
        candShopName});
    candidateDataSet.open();

    // The title is the REPLICATOR_OF caption with the TPN caption filled in.
    this
        .setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
            "REPLICATOR_OF"), DataModel.getDefault().getCaption("TPN")));
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    this.setClosable(true);
    this.setResizable(true);
    this.setIconifiable(true);
    this.setMaximizable(true);
    this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(this.toolBar, BorderLayout.NORTH);
    this.closeButton = new JButton();
    this.closeButton.setAction(this.closeAction);
    // The text is cleared after setAction, so the toolbar shows only the icon and the caption
    // stays as the tooltip.
    this.closeButton.setText("");
    this.toolBar.add(this.closeButton);
    this.toolBar.addSeparator();
    this.executeButton = new JButton();
    this.executeButton.setAction(this.executeAction);
    this.executeButton.setText("");
    this.toolBar.add(this.executeButton);
    this.centerPanel = new JPanel();
    this.centerPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.centerPanel, BorderLayout.CENTER);
    this.northPanel = new JPanel();
    this.northPanel.setLayout(new BorderLayout());
    this.centerPanel.add(this.northPanel, BorderLayout.NORTH);
    this.sourcePanel = new JPanel();
    this.sourcePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("SOURCE"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout sourcePanelLayout = new GridBagLayout();
    // Width-5 spacer columns at 0, 3 and 6 separate the number pair in columns 1 and 2 from the
    // name pair in columns 4 and 5.
    sourcePanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    sourcePanelLayout.rowHeights = new int[] {0, 5};
    this.sourcePanel.setLayout(sourcePanelLayout);
    this.northPanel.add(this.sourcePanel, BorderLayout.NORTH);
    this.shopNumLabel = new JLabel();
    this.shopNumLabel
        .setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
    this.sourcePanel.add(this.shopNumLabel, new GridBagConstraints(1, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.shopNumPanel = new JPanel();
    this.shopNumPanel.setLayout(new BorderLayout());
    this.sourcePanel.add(this.shopNumPanel, new GridBagConstraints(2, 0, 1,
        1, 0.5, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.shopNumField = new JdbTextField();
    this.shopNumField.setDataSet(shopDataSet);
    this.shopNumField.setColumnName("SHOP_NUM");
    this.shopNumPanel.add(this.shopNumField, BorderLayout.CENTER);
    this.shopFindButton = new JdbButton();
    this.shopFindButton.setDataSet(shopDataSet);
    this.shopFindButton.setColumnName("SHOP_NUM");
    this.shopFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.shopFindButton
        .setIcon(new ImageIcon(
            RetailPriceCloneFrame.this
                .getClass()
                .getClassLoader()
                .getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
    this.shopNumPanel.add(this.shopFindButton, BorderLayout.EAST);
    this.shopNameLabel = new JLabel();
    this.shopNameLabel.setText(DataModel.getDefault().getLabel(
        "SHOP.SHOP_NAME"));
    this.sourcePanel.add(this.shopNameLabel, new GridBagConstraints(4, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.shopNameField = new JdbTextField();
    this.shopNameField.setDataSet(shopDataSet);
    this.shopNameField.setColumnName("SHOP_NAME");
    this.shopNameField.setEditable(false);
    // Horizontal weights of 0.5 for the number and 2.0 for the name split extra width 20% to 80%.
    this.sourcePanel.add(this.shopNameField, new GridBagConstraints(5, 0, 1,
        1, 2.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.optionPanel = new JPanel();
    this.optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout optionPanelLayout = new GridBagLayout();
    // Labels go in columns 1, 4 and 7 and fields in columns 2, 5 and 8, on rows 0, 2 and 4; the
    // odd columns and rows are gaps of 5 pixels.
    optionPanelLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    optionPanelLayout.rowHeights = new int[] {5, 5, 5, 5, 5, 5};
    this.optionPanel.setLayout(optionPanelLayout);
    this.northPanel.add(this.optionPanel, BorderLayout.CENTER);
    this.tpTypeLabel = new JLabel();
    this.tpTypeLabel.setForeground(SystemColor.activeCaption);
    this.tpTypeLabel.setText(DataModel.getDefault().getLabel("TPN.TP_TYPE"));
    this.optionPanel.add(this.tpTypeLabel, new GridBagConstraints(1, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.tpTypeCombo = new JdbComboBox();
    this.tpTypeCombo.setDataSet(optionDataSet);
    this.tpTypeCombo.setColumnName("TP_TYPE_DESC");
    // The prototype value of eight 'A' characters fixes the combo's preferred width whatever the
    // descriptions are.
    this.tpTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 8));
    this.optionPanel.add(this.tpTypeCombo, new GridBagConstraints(2, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.effDateLabel = new JLabel();
    this.effDateLabel
        .setText(DataModel.getDefault().getLabel("TPN.EFF_DATE"));
    this.optionPanel.add(this.effDateLabel, new GridBagConstraints(4, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.effDatePicker = new JdbDatePicker();
    this.effDatePicker.setDataSet(optionDataSet);
    this.effDatePicker.setColumnName("EFF_DATE");
    this.optionPanel.add(this.effDatePicker, new GridBagConstraints(5, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.expdDateLabel = new JLabel();
    this.expdDateLabel.setText(DataModel.getDefault().getLabel(
        "TPN.EXPD_DATE"));
    this.optionPanel.add(this.expdDateLabel, new GridBagConstraints(7, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.expdDatePicker = new JdbDatePicker();
    this.expdDatePicker.setDataSet(optionDataSet);
    this.expdDatePicker.setColumnName("EXPD_DATE");
    this.optionPanel.add(this.expdDatePicker, new GridBagConstraints(8, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.rsvUnitLabel = new JLabel();
    this.rsvUnitLabel.setForeground(SystemColor.activeCaption);
    this.rsvUnitLabel.setText(DataModel.getDefault()
        .getLabel("TPN.RSV_UNIT"));
    this.optionPanel.add(this.rsvUnitLabel, new GridBagConstraints(1, 2, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.rsvUnitCombo = new JdbComboBox();
    this.rsvUnitCombo.setDataSet(optionDataSet);
    this.rsvUnitCombo.setColumnName("RSV_UNIT_DESC");
    this.rsvUnitCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 4));
    this.optionPanel.add(this.rsvUnitCombo, new GridBagConstraints(2, 2, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.unitHierLabel = new JLabel();
    this.unitHierLabel.setText(DataModel.getDefault().getLabel(
        "SYS_UNIT_HIER"));
    this.optionPanel.add(this.unitHierLabel, new GridBagConstraints(4, 2, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.unitHierCombo = new JdbComboBox();
    this.unitHierCombo.setDataSet(optionDataSet);
    this.unitHierCombo.setColumnName("UNIT_HIER_NAME");
    this.unitHierCombo.setPrototypeDisplayValue(StringUtilities
        .stringOfChar('A', 10));
    this.optionPanel.add(this.unitHierCombo, new GridBagConstraints(5, 2, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.handOnLabel = new JLabel();
    this.handOnLabel.setForeground(SystemColor.activeCaption);
    this.handOnLabel.setText(DataModel.getDefault()
        .getLabel("TPN.HAND_ON"));
    this.optionPanel.add(this.handOnLabel, new GridBagConstraints(7, 2, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.handOnCombo = new JdbComboBox();
    this.handOnCombo.setDataSet(optionDataSet);
    this.handOnCombo.setColumnName("HAND_ON_DESC");
    this.handOnCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 4));
    this.optionPanel.add(this.handOnCombo, new GridBagConstraints(8, 2, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.prcRsnLabel = new JLabel();
    this.prcRsnLabel.setText(DataModel.getDefault()
        .getLabel("TPN.PRC_RSN"));
    this.optionPanel.add(this.prcRsnLabel, new GridBagConstraints(1, 4, 1, 1,
        1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.prcRsnCombo = new JdbComboBox();
    this.prcRsnCombo.setDataSet(optionDataSet);
    this.prcRsnCombo.setColumnName("PRC_RSN_DESC");
    this.optionPanel.add(this.prcRsnCombo, new GridBagConstraints(2, 4, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.progressLabel = new JLabel();
    this.progressLabel.setText(DataModel.getDefault().getLabel(
        "TPN.PROGRESS"));
    this.optionPanel.add(this.progressLabel, new GridBagConstraints(4, 4, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.progressCombo = new JdbComboBox();
    this.progressCombo.setDataSet(optionDataSet);
    this.progressCombo.setColumnName("PROGRESS_DESC");
    this.optionPanel.add(this.progressCombo, new GridBagConstraints(5, 4, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.selectionPanel = new JPanel();
    this.centerPanel.add(this.selectionPanel, BorderLayout.CENTER);
    GridBagLayout selectionPanelLayout = new GridBagLayout();
    // The selected list is in column 1, the move buttons in column 2 and the candidate list in
    // column 3, with spacer columns in between.
    selectionPanelLayout.columnWidths = new int[] {5, 5, 5, 5};
    this.selectionPanel.setLayout(selectionPanelLayout);
    this.selectedListPanel = new JPanel();
    this.selectedListPanel.setBorder(new TitledBorder(null, MessageFormat
        .format(DataModel.getDefault().getCaption("SELECTED_LIST_OF"),
            DataModel.getDefault().getCaption("SHOP")),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    this.selectionPanel.add(this.selectedListPanel, new GridBagConstraints(
        1, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    this.selectedListPanel.setLayout(new BorderLayout());
    this.selectedScrollPane = new TableScrollPane();
    this.selectedListPanel.add(this.selectedScrollPane, BorderLayout.CENTER);
    this.selectedTable = new JdbTable();
    this.selectedTable.setName("selectedShopTable");
    this.selectedTable.setDataSet(selectedDataSet);
    this.selectedTable
        .addMouseListener(new SelectedShopTableMouseListener());
    // The preferred size is measured in table rows: with 16-pixel rows, 14 by 13 gives 224 by 208
    // pixels.
    this.selectedScrollPane.setPreferredSize(new Dimension(this.selectedTable
        .getRowHeight() * 14, this.selectedTable.getRowHeight() * 13));
    this.selectedScrollPane.setViewportView(this.selectedTable);
    this.selectedFooterPanel = new JPanel();
    this.selectedListPanel.add(this.selectedFooterPanel, BorderLayout.SOUTH);
    this.selectedFooterSpacer = new JPanel();
    this.selectedFooterPanel.setLayout(new BorderLayout());
    this.selectedFooterPanel.add(this.selectedFooterSpacer);
    this.selectedCountPanel = new JPanel();
    this.selectedFooterPanel.add(this.selectedCountPanel, BorderLayout.EAST);
    this.selectedLineCountLabel = new JLabel();
    this.selectedCountPanel.add(this.selectedLineCountLabel);
    this.selectedLineCountLabel.setText(DataModel.getDefault().getLabel(
        "LINE_COUNT"));
    this.selectedCountLabel = new JLabel();
    this.selectedCountPanel.add(this.selectedCountLabel);
    this.selectedCountLabel.setText("0");
    this.selectButtonsPanel = new JPanel();
    GridBagLayout panel2Layout = new GridBagLayout();
    panel2Layout.columnWidths = new int[] {5, 0, 5};
    // The four move buttons go in rows 0, 2, 4 and 6 with 5-pixel gaps.
    panel2Layout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0};
    this.selectButtonsPanel.setLayout(panel2Layout);
    this.selectionPanel.add(this.selectButtonsPanel, new GridBagConstraints(
        2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    this.selectButton = new JButton();
    this.selectButtonsPanel.add(this.selectButton, new GridBagConstraints(1,
        0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    this.selectButton.setAction(this.selectOneAction);
    this.selectAllButton = new JButton();
    this.selectButtonsPanel.add(this.selectAllButton, new GridBagConstraints(
        1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.selectAllButton.setAction(this.selectAllAction);
    this.deSelectButton = new JButton();
    this.selectButtonsPanel.add(this.deSelectButton, new GridBagConstraints(1,
        4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.deSelectButton.setAction(this.deSelectOneAction);
    this.deSelectAllButton = new JButton();
    this.selectButtonsPanel.add(this.deSelectAllButton, new GridBagConstraints(
        1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.deSelectAllButton.setAction(this.deSelectAllAction);
    this.candidateListPanel = new JPanel();
    this.candidateListPanel.setBorder(new TitledBorder(null, MessageFormat
        .format(DataModel.getDefault().getCaption("SELECTABLE_LIST_OF"),
            DataModel.getDefault().getCaption("SHOP")),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    this.selectionPanel.add(this.candidateListPanel, new GridBagConstraints(
        3, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    this.candidateListPanel.setLayout(new BorderLayout());
    this.candidateScrollPane = new TableScrollPane();
    this.candidateListPanel.add(this.candidateScrollPane, BorderLayout.CENTER);
    this.candidateTable = new JdbTable();
    this.candidateTable.setEditable(false);
    this.candidateTable.setName("candidateShopTable");
    this.candidateTable.setDataSet(candidateDataSet);
    this.candidateTable
        .addMouseListener(new CandidateShopTableMouseListener());
    this.candidateScrollPane.setViewportView(this.candidateTable);
    this.candidateScrollPane.setPreferredSize(new Dimension(
        this.candidateTable.getRowHeight() * 14, this.candidateTable
            .getRowHeight() * 13));
    this.candidateFooterPanel = new JPanel();
    this.candidateFooterPanel.setLayout(new BorderLayout());
    this.candidateListPanel.add(this.candidateFooterPanel, BorderLayout.SOUTH);
    this.candidateFooterSpacer = new JPanel();
    this.candidateFooterPanel.add(this.candidateFooterSpacer);
    this.candidateCountPanel = new JPanel();
    this.candidateFooterPanel.add(this.candidateCountPanel, BorderLayout.EAST);
    this.candidateLineCountLabel = new JLabel();
    this.candidateLineCountLabel.setText(DataModel.getDefault().getLabel(
        "LINE_COUNT"));
    this.candidateCountPanel.add(this.candidateLineCountLabel);
    this.candidateCountLabel = new JLabel();
    this.candidateCountPanel.add(this.candidateCountLabel);
    this.candidateCountLabel.setText("0");
    this.southPanel = new JPanel();
    this.southPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.southPanel, BorderLayout.SOUTH);
    // westPanel is passed to the worker in attachDesktop together with centerPanel.
    this.westPanel = new JPanel();
    this.westPanel.setLayout(new BorderLayout());
    this.southPanel.add(this.westPanel, BorderLayout.WEST);
    this.statusPanel = new JPanel();
    this.statusPanel.setLayout(new BorderLayout());
    this.southPanel.add(this.statusPanel, BorderLayout.CENTER);
  }
}
