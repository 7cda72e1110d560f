/*
 * Shows a modal dialog for handling a difference: the user picks a method from the TDF_STL_MTHD
 * system code list and types remarks, and the choice goes back through a map the caller supplies.
 * The static judge method builds the dialog under the nearest Dialog or Frame owner and installs
 * the caller's map. It then blocks on setVisible, because buildLayout made the dialog modal. When
 * the window opens, a VisibleWireWorker is given fetchMethods as its work and populateMethods as
 * its hook, and these fill the method combo. ConfirmAction writes TDF_STL_MTHD and REMARKS into
 * the map and sets confirmed. Cancelling or closing the dialog leaves the map empty and confirmed
 * false.
 */
package com.jalratro.crosslink.logistics.monitor.client;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

/**
 * 差异处理弹出对话框
 */
public class TdfEventProcessDialog extends JDialog {
   /**
    * Both actions must exist before createDialog runs, because buildLayout binds them to the
    * buttons; each constructor therefore creates them first.
    */
   private TdfEventProcessDialog.ConfirmAction confirmAction;
   private TdfEventProcessDialog.CancelAction cancelAction;
   private JPanel mainPanel;
   private JPanel remarksPanel;
   private JPanel buttonPanel;
   private JTextArea remarksArea;
   private JScrollPane remarksScroll;
   private JButton confirmButton;
   private JButton cancelButton;
   /**
    * judge replaces the map created in the constructor with the caller's own map, so the two
    * entries ConfirmAction puts here are what the caller reads after the dialog closes.
    */
   private HashMap<String,Object> result;
   /**
    * Only ConfirmAction sets this to true, and judge returns it once the modal dialog has closed.
    */
   boolean confirmed;
   private JPanel infoPanel;
   private JLabel methodLabel;
   private JPanel extraPanel;
   /**
    * ThisWindowListener configures and starts this worker each time the window is opened.
    */
   private VisibleWireWorker worker;
   private StorageDataSet dataSet;
   private JComboBox methodCombo;
   
   /**
    * Returns the TDF_STL_MTHD code record set typed as Object, so it can serve as the worker's
    * work result; populateMethods casts it back to RecordSet.
    */
   private Object fetchMethods() throws Exception {
      RecordSet result=new RecordSet(); 
      result=SysCodeHelper.getRecordSet("TDF_STL_MTHD");
      return result;
   }
   /**
    * Expects the RecordSet from fetchMethods and loads it into dataSet. It builds one CodeValue
    * per record from the CODE and DESCRIPTION fields, in record order, so three records give a
    * three-item combo. ConfirmAction later reads the code of the selected CodeValue.
    */
   private void populateMethods(Object data) throws Exception {
      DataSetHelper.loadFromRecordSet(dataSet,(RecordSet) data);
      Vector data2=new Vector();
      int selectedIndex=0;
      for(int i=0;i<((RecordSet) data).recordCount();i++){
         data2.add(new CodeValue(((RecordSet) data).getRecord(i).getField("CODE").getString(),
               ((RecordSet) data).getRecord(i).getField("DESCRIPTION").getString()));
      }
      methodCombo.setModel(new DefaultComboBoxModel(data2));
      methodCombo.setSelectedItem(selectedIndex);
      
   }
   /**
    * Every constructor repeats the same setup before createDialog; an unowned dialog is built only
    * when judge finds no Dialog or Frame ancestor.
    */
   public TdfEventProcessDialog() {
      this.confirmAction=new TdfEventProcessDialog.ConfirmAction();
      this.cancelAction=new TdfEventProcessDialog.CancelAction();
      this.result = new HashMap<String, Object>();
      this.confirmed = false;
      this.worker = new VisibleWireWorker();
      createDialog();
   }
   
   public TdfEventProcessDialog(Dialog owner) {
      super(owner);
      this.confirmAction=new TdfEventProcessDialog.ConfirmAction();
      this.cancelAction=new TdfEventProcessDialog.CancelAction();
      this.result = new HashMap<String, Object>();
      this.confirmed = false;
      this.worker = new VisibleWireWorker();
      createDialog();
   }

   public TdfEventProcessDialog(Frame owner) {
      super(owner);
      this.confirmAction=new TdfEventProcessDialog.ConfirmAction();
      this.cancelAction=new TdfEventProcessDialog.CancelAction();
      this.result = new HashMap<String, Object>();
      this.confirmed = false;
      this.worker = new VisibleWireWorker();
      createDialog();
   }
   
   /**
    * Picks the owner: the requestor itself if it is a Dialog or Frame, otherwise the first such
    * ancestor found through getParent, otherwise no owner. The caller's map is cleared before
    * showing, so after return it holds entries only if Confirm was pressed with a method selected,
    * which is also when true is returned.
    */
   public static boolean judge(Component requestor,HashMap<String, Object> result){
      TdfEventProcessDialog changeDialog = null;
      if (requestor instanceof Dialog) {
         changeDialog = new TdfEventProcessDialog((Dialog) requestor);
      }
      else if (requestor instanceof Frame) {
         changeDialog = new TdfEventProcessDialog((Frame) requestor);
      }
      else {
         Container parent = requestor.getParent();
         
         while (parent != null
               && !(parent instanceof Dialog || parent instanceof Frame)) {
            parent = parent.getParent();
         }
         
         if (parent != null) {
            if (parent instanceof Dialog) {
               changeDialog = new TdfEventProcessDialog((Dialog) parent);
            }
            else {
               changeDialog = new TdfEventProcessDialog((Frame) parent);
            }
         }
         else {
            changeDialog = new TdfEventProcessDialog();
         }
      }
      changeDialog.setLocationRelativeTo(requestor);
      changeDialog.result=result;
      changeDialog.result.clear();
      // Because the dialog is modal, this call blocks until dispose or hide, so confirmed is read
      // only after the user has finished.
      changeDialog.setVisible(true);
      return changeDialog.confirmed;
   }
   
   /**
    * setBounds gives an initial size, but pack then resizes the dialog to the preferred size of
    * the built layout. A layout failure is only printed, and the dialog goes on with whatever was
    * built. The window listener added last is what triggers the code-list load.
    */
   public void createDialog() {
      setBounds(0, 0, 600, 400);
      
      try {
         buildLayout();
      } catch (Exception e) {
         e.printStackTrace();
      }
      pack();
      HelpManager.getDefault().registerHelpKey(getRootPane(),getClass().getName());
      addWindowListener(new ThisWindowListener());
   }
   
   private void buildLayout() throws Exception {
      dataSet=new StorageDataSet();
      // Modality has to be set before judge calls setVisible; otherwise judge would return at once
      // with confirmed still false.
      setModal(true);
      setTitle(MessageFormat.format(DataModel.getDefault().getCaption("PROCESSOR_OF"),
            DataModel.getDefault().getCaption("TRAN_DIFF_EVT")
                  ));
      mainPanel = new JPanel();
      mainPanel.setLayout(new BorderLayout());
      getContentPane().add(mainPanel, "Center");
      infoPanel = new JPanel();
      infoPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INFO"), 0,0, null, null));
      GridBagLayout infoPanelLayout = new GridBagLayout();
      // Columns: a 5-pixel left margin, the label, the combo, and the extra panel with at least 7
      // pixels. The row heights leave a 5-pixel empty row under row 0, which holds every
      // component.
      int[] columnWidthArray={5,0,0,7};  
		infoPanelLayout.columnWidths=columnWidthArray; 
		int[] rowHeightArray={0,5,0}; 
		infoPanelLayout.rowHeights=rowHeightArray;
      infoPanel.setLayout(infoPanelLayout);
      mainPanel.add(infoPanel, "North");
      methodLabel = new JLabel();
      methodLabel.setText(DataModel.getDefault().getLabel("TRAN_DIFF_EVT.TDF_STL_MTHD"));
      infoPanel.add(methodLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,GridBagConstraints.WEST, 
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      methodCombo = new JComboBox();
      // The combo and extraPanel both have weightx 1.0 and split any extra width, but only the
      // combo fills its cell horizontally.
      infoPanel.add(methodCombo, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,GridBagConstraints.CENTER, 
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      extraPanel = new JPanel();
      extraPanel.setLayout(new BorderLayout());
      infoPanel.add(extraPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,GridBagConstraints.CENTER, 
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      
      remarksPanel = new JPanel();
      remarksPanel.setLayout(new BorderLayout());
      remarksPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("TRAN_DIFF_EVT.REMARKS"), 0,0, null, null));
      mainPanel.add(remarksPanel, "Center");
      remarksScroll = new JScrollPane();
      remarksPanel.add(remarksScroll, "Center");
      remarksArea = new JTextArea();
      // Ten rows by fifty columns sets the text area's preferred size, which drives the size pack
      // chooses.
      remarksArea.setRows(10);
      remarksArea.setColumns(50);
      remarksScroll.setViewportView(remarksArea);
      
      buttonPanel = new JPanel();
      FlowLayout buttonPanelLayout = new FlowLayout();
      buttonPanelLayout.setAlignment(FlowLayout.RIGHT);
      buttonPanel.setLayout(buttonPanelLayout);
      mainPanel.add(buttonPanel, "South");
      confirmButton = new JButton();
      confirmButton.setText(DataModel.getDefault().getCaption("CONFIRM"));
      // setAction takes the button's label from the action's name, which is built from the same
      // CONFIRM caption.
      confirmButton.setAction(confirmAction);
      buttonPanel.add(confirmButton);
      cancelButton = new JButton();
      cancelButton.setText(DataModel.getDefault().getCaption("CANCEL"));
      cancelButton.setAction(cancelAction);
      buttonPanel.add(cancelButton);
   }

   private class CancelAction extends AbstractAction {
      CancelAction() {
         super(DataModel.getDefault().getCaption("CANCEL"), null);
      }
      
      public void actionPerformed(ActionEvent e) {
         // Closes without touching result, so judge returns false and the cleared map stays empty.
         dispose();
      }
   }

   private class ConfirmAction extends AbstractAction {
      ConfirmAction() {
         super(DataModel.getDefault().getCaption("CONFIRM"), null);
      }
      
      public void actionPerformed(ActionEvent e) {
         // With no item selected the click is ignored and the dialog stays open.
         if (methodCombo.getSelectedItem() == null) {
            return;
         }
         result.put("TDF_STL_MTHD", 
               ((CodeValue)methodCombo.getSelectedItem()).code.toString());
         result.put("REMARKS", remarksArea.getText());
         confirmed = true;
         dispose();
      }
   }
   private class ThisWindowListener extends WindowAdapter {
      @Override
      public void windowOpened(WindowEvent e) {
         // Errors thrown while populating the combo are shown in an error box titled with the
         // dialog's title rather than propagated; the method list is fetched again on every window
         // opening.
         worker.setHook(new WireWorker.Hook(){
            public void hook(Object data) {
              try {
                  populateMethods(data);
              } catch (Exception e) {
                  JOptionPane.showMessageDialog(
                        TdfEventProcessDialog.this,
                        ExceptionFormat.format(e),
                        TdfEventProcessDialog.this.getTitle(), 
                        JOptionPane.ERROR_MESSAGE);
              }
            }
         });
        
         worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
               return fetchMethods();
            }
         });
        
         worker.start();
      }
   }
}
