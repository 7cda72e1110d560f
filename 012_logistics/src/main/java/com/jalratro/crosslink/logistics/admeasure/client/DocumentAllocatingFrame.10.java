package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasureUnit;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class DocumentAllocatingFrame extends FunctionFrame {
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
      DocumentAllocatingFrame.class.getPackage().getName() + ".Res");
  private JdbLabel allocValLabel;
  private JLabel allocValCaption;
  private JLabel captionLabel;
  private JdbTable detailTable;
  private JdbTable masterTable;
  private JSplitPane innerSplitPane;
  private JCheckBox groupingCheckBox;
  private JPanel subPanel;
  private JCheckBox extraCheckBox;
  private JButton toolButton;
  private JButton commandButton;
  private JPanel contentPanel;
  private JSplitPane mainSplitPane;
  private JdbLabel cntrLabel;
  private JLabel cntrValCaption;
  private JdbLabel taskLabel;
  private JLabel taskValCaption;
  private JCheckBox acblOnlyCheckBox;
  private JComboBox groupCombo;
  private StorageDataSet masterDataSet;
  private StorageDataSet allocDataSet;
  private TdDataSet dtlAllocTdDataSet;
  private TdDataSet allocTdDataSet;
  private StorageDataSet sourceDataSet;
  private StorageDataSet dtlAllocViewDataSet;
  private TdDataSet allocTdDataSet2;
  private SaveAction saveAction = new SaveAction();
  private CancelAction cancelAction = new CancelAction();
  private RefreshAction refreshAction = new RefreshAction();
  private UnShieldAction unShieldAction = new UnShieldAction();
  private HashMap<JToolBar, Container> toolBarParents = new HashMap<JToolBar, Container>();
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private ArrayList<JInternalFrame> openFrames;
  private HashMap<String, ArrayList<String>> frameRegistry;
  private String[][] allocKeys;
  private boolean assorted = false;
  private boolean autoLoad = false;

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    public void internalFrameClosed(InternalFrameEvent e) {
      // dispose the windows of tool bars that were dragged out of their original container
      for (JToolBar bar : toolBarParents.keySet()) {
        if (bar.getParent() != toolBarParents.get(bar)) {
          Container topLevelAncestor = bar.getTopLevelAncestor();
          if (topLevelAncestor instanceof Window) {
            ((Window) topLevelAncestor).dispose();
          }
        }
      }
      openFrames.remove(DocumentAllocatingFrame.this);
      // Every allocation key this frame held is removed from the registry, which lets another
      // frame open the same documents.
      for (int i = 0; i < allocKeys.length; i++) {
        frameRegistry.get(allocKeys[i][0]).remove(allocKeys[i][1]);
      }
    }

    public void internalFrameClosing(InternalFrameEvent e) {
      // A closing event with no source is ignored.
      if (e.getSource() == null) {
        return;
      }
      if (isLoaded()) {
        // 1 = yes/no/cancel options, 3 = question message
        switch (JOptionPane.showConfirmDialog(DocumentAllocatingFrame.this,
            DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
            DocumentAllocatingFrame.this.getTitle(), 1, 3)) {
          // Yes saves, No drops changes and closes, Cancel keeps the frame open; any other result,
          // such as closing the dialog, acts like No.
          case 0:
            saveAction.actionPerformed(new ActionEvent(saveAction, 0,
                (String) saveAction.getValue(Action.ACTION_COMMAND_KEY)));
            break;
          case 1:
            wireWorker.interrupt();
            DocumentAllocatingFrame.this.dispose();
            break;
          case 2:
            break;
          default:
            wireWorker.interrupt();
            DocumentAllocatingFrame.this.dispose();
            break;
        }
      } else {
        wireWorker.interrupt();
        DocumentAllocatingFrame.this.dispose();
      }
    }

    public void internalFrameOpened(InternalFrameEvent e) {
      wireWorker.attachDesktop(DocumentAllocatingFrame.this.getTitle(), 3, contentPanel,
          new Component[] {mainSplitPane});
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return loadInitialData();
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook, corrector and resumer are cleared first so later tasks on this shared worker
          // do not run the start-up callbacks again.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          boolean succeeded = true;
          try {
            applyInitialData(result);
          } catch (Exception ex) {
            succeeded = false;
            // 0 = error message
            JOptionPane.showMessageDialog(DocumentAllocatingFrame.this, ExceptionFormat.format(ex),
                DocumentAllocatingFrame.this.getTitle(), 0);
          }
          // If the initial data cannot be applied, the frame closes itself through the normal
          // closing path.
          if (!succeeded) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            return;
          }
          // The refresh is queued so it starts after this hook has returned and the worker is
          // free.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
                  (String) refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
            }
          });
          updateControls();
        }
      });
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable ex) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          // A failed or abandoned start-up load also closes the frame.
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.start();
    }
  }

  private class UnShieldAction extends AbstractAction {
    UnShieldAction() {
      super(DataModel.getDefault().getPopUp("RESUME"), null);
      if(!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new javax.swing.ImageIcon(getClass().getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/undo.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, java.text.MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
    		  DataModel.getDefault().getCaption("HIDE")));
    }

    public void actionPerformed(ActionEvent e) {
      // In assorted mode rows come back to the tree dataset, otherwise to the plain allocation
      // dataset.
      StorageDataSet set = (assorted ? allocTdDataSet : allocDataSet);
      // Nothing is restored from a closed dataset, or from an empty one when no data has been
      // loaded.
      if(!set.isOpen() || !isLoaded() && set.isEmpty()) {
        return;
      }

      DataSetView dsView = new DataSetView();
      // The view holds rows deleted since the last save, which are the rows hidden by the user.
      set.getDeletedRows(dsView);

      DataRow row = new DataRow(dsView);

      dsView.first();
      for(int i = 0; i < dsView.rowCount(); i++) {
        dsView.getDataRow(row);
        // 32 = locate first
        if(!set.locate(row, 32)) {
          set.addRow(row);
        }
        dsView.next();
      }
      // After restore there is nothing left to undo until more rows are hidden.
      unShieldAction.setEnabled(false);
      updateControls();
    }
  }

  private class ValidateCaAction extends AbstractAction {

	    public ValidateCaAction() {
	    	super(resourceBundle.getString("BALANCE_CHECK"), null);
	        if(!Beans.isDesignTime()) {
	          putValue(Action.SMALL_ICON, new javax.swing.ImageIcon(getClass().getClassLoader().
	              getResource("com/jalratro/workbench/resources/buttons/validate.png")));
	        }

	        putValue(Action.SHORT_DESCRIPTION, resourceBundle.getString("BALANCE_CHECK"));
	    }

	    public void actionPerformed(ActionEvent e) {
	      // Nothing starts while another remote task is running or when the master table has no
	      // rows.
	      if (!wireWorker.isIdle() || masterTable.getDataSet().getRowCount() == 0) {
	        return;
	      }
	      
	      int[] rows = null;

	      // With no selection the current row alone is checked.
	      if (masterTable.getSelectedRowCount() > 0) {
	        rows = masterTable.getSelectedRows();
	      } else {
	        rows = new int[] {masterTable.getDataSet().getRow()};
	      }
	      // Dataset events stay off while the cursor is moved to collect keys, so the table and
	      // its listeners are not refreshed for every row visited; the finally block turns them
	      // back on even if a lookup throws.
	      masterTable.getDataSet().enableDataSetEvents(false);
	      // Internal row ids are gathered here rather than view row numbers, because the worker
	      // below runs later and the view order may change by then.
	      final ArrayList<Long> keys = new ArrayList<Long>();
	      try {
	        if (autoLoad) {
	          // When data is auto-loaded, every master row sharing the selected grouping value and
	          // document type is checked, not only the rows picked in the table.
	          String field = ((CodeValue) groupCombo.getSelectedItem()).code.toString();
	          DataRow keyRow = null;
	          // A receiving unit key needs no extra column; any other grouping field is keyed
	          // together with RCV_UNIT_ID.
	          if (field.equals("RCV_UNIT_ID")) {
	            keyRow = new DataRow(masterDataSet, new String[] {field, "DOC_TYPE"});
	          } else {
	            keyRow = new DataRow(masterDataSet, new String[] {field, "DOC_TYPE", "RCV_UNIT_ID"});
	          }
	          for (int i = 0; i < rows.length; i++) {
	            // The selected row numbers are read from sourceDataSet, while the matching rows
	            // are looked up in masterDataSet.
	            sourceDataSet.goToRow(rows[i]);
	            // For a warehouse grouping the unit is copied as well, so a warehouse is matched
	            // only within its own receiving unit.
	            if (field.equals("RCV_WAREH_ID")) {
	              keyRow.setBigDecimal("RCV_UNIT_ID", sourceDataSet.getBigDecimal("RCV_UNIT_ID"));
	            }
	            keyRow.setBigDecimal(field, sourceDataSet.isNull(field) ? null : sourceDataSet.getBigDecimal(field));
	            keyRow.setString("DOC_TYPE", sourceDataSet.getString("DOC_TYPE"));
	            // 32 = locate first, 2 = locate next
	            if(masterDataSet.locate(keyRow, 32)) {
	              keys.add(masterDataSet.getInternalRow());
	              // Each further match is collected until locate fails, so duplicates of one key
	              // are all included.
	              while(masterDataSet.locate(keyRow, 2)) {
	                keys.add(masterDataSet.getInternalRow());
	              }
	            }
	          }
	        } else {
	          for (int i = 0; i < rows.length; i++) {
	            masterDataSet.goToRow(rows[i]);
	            keys.add(masterDataSet.getInternalRow());
	          }
	        }
	      } finally {
	        masterTable.getDataSet().enableDataSetEvents(true);
	      }

	      wireWorker.setWorker(new WireWorker.Worker() {
	        public Object work() throws Throwable {
	          // The worker moves the master cursor too, so events are again switched off while
	          // document type and number pairs are read from the stored internal rows.
	          masterTable.getDataSet().enableDataSetEvents(false);
	          Object[][] beans = new Object[keys.size()][2];
	          try {
	            int i = 0;
	            for (Long key : keys) {
	              masterDataSet.goToInternalRow(key);
	              beans[i][0] = masterDataSet.getString("JOB_DOC_TYPE");
	              beans[i][1] = masterDataSet.getString("JOB_DOC_NUM");
	              i++;
	            }
	          } finally {
	            masterTable.getDataSet().enableDataSetEvents(true);
	          }

	          AdmeasureUnit admeasureUnit = (AdmeasureUnit)new RMIProxy(Consumer.
	          getDefaultConsumer().getSession()).newStub(AdmeasureUnit.class);
	          com.jalratro.econnect.dataformat.VariantHolder status = new com.jalratro.econnect.dataformat.VariantHolder();
	          com.jalratro.econnect.dataformat.VariantHolder reason = new com.jalratro.econnect.dataformat.VariantHolder();
	          
	          // A false result ends the work with an exception carrying the server's reason, so
	          // the wire worker reports it as a failure.
	          if(!admeasureUnit.validateCa(beans, status, reason)) {  
	             throw new Exception((String) reason.value);
	          }
	          return null;
	        }
	      });
	      wireWorker.start();
	    }
	  }

  private class ValueCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // The dataset whose value and price columns are toggled depends on the mode: the tree
      // dataset when assorted, else the view dataset when auto-loaded, else the plain allocation
      // dataset.
      DataSet set = (assorted ? allocTdDataSet :
          (autoLoad ? dtlAllocViewDataSet : allocDataSet));
      set.getColumn("ALLOC_VAL").setVisible(extraCheckBox.isSelected() ? 1 : 0);
      set.getColumn("FNL_PRICE").setVisible(extraCheckBox.isSelected() ? 1 : 0);
      set.getColumn("LST_PRICE").setVisible(extraCheckBox.isSelected() ? 1 : 0);
      set.getColumn("CNTR_VAL").setVisible(extraCheckBox.isSelected() ? 1 : 0);
      set.getColumn("TASK_VAL").setVisible(extraCheckBox.isSelected() ? 1 : 0);

      // The grouping box only swaps the detail table's source outside assorted mode.
      if(!assorted) {
        if(groupingCheckBox.isSelected()) {
          if(autoLoad) {
            allocTdDataSet2.setDataSet(dtlAllocViewDataSet);
            // The table is cleared first so that setting a dataset rebuilds its columns, even when
            // the same dataset object is set again.
            detailTable.setDataSet(null);
            detailTable.setDataSet(allocTdDataSet2);
          } else {
            dtlAllocTdDataSet.setDataSet(allocDataSet);
            detailTable.setDataSet(null);
            detailTable.setDataSet(dtlAllocTdDataSet);            
          }
        } else {
          if(autoLoad) {
            // Detaching the tree dataset from its source when grouping is off stops it from
            // following later changes.
            allocTdDataSet2.setDataSet(null);
            detailTable.setDataSet(null);
            detailTable.setDataSet(dtlAllocViewDataSet);
          } else {
            dtlAllocTdDataSet.setDataSet(null);
            detailTable.setDataSet(null);
            detailTable.setDataSet(allocDataSet);
          }
        }
      }
      // Going to the current row again re-syncs the cursor after the table's dataset was replaced.
      if(detailTable.getDataSet().getRow() >= 0) {
        detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
      }
      allocValLabel.setVisible(extraCheckBox.isSelected());
      allocValCaption.setVisible(extraCheckBox.isSelected());
      cntrLabel.setVisible(extraCheckBox.isSelected());
      cntrValCaption.setVisible(extraCheckBox.isSelected());
      taskLabel.setVisible(extraCheckBox.isSelected());
      taskValCaption.setVisible(extraCheckBox.isSelected());
    }
  }


}
