package com.jalratro.crosslink.generalaffairs.article.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class ArticleLendingOrderFrame extends MasterDetailFrame {
  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private CheckAction checkAction = new CheckAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private AbolishAction abolishAction = new AbolishAction();
  
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  
  private AloTypeControl aloTypeControl = new AloTypeControl();
  private Record selectedRecord = null;
  private Record pendingRecord = null;
  private Record outputRecord = null;
  private Record prodRecord = null;
  private Record bxiRecord = null;
  private Record statusRecord = null;
  private Record headerRecord = null;

  private boolean updating = false;
  private String aloNo;
  private String aloName;
  private boolean readOnly; 
  private boolean saved;
  
  private BigDecimal totalAmount = null;
  
  private BigDecimal totalQty = null;
  private PriceValue priceValue = null;
private JdbLabel jdbLabel1;
private JdbLabel jdbLabel2;
private JdbTextField jdbTextField1;
private JLabel label1;
private JdbTextField jdbTextField2;
private JLabel label2;
private JPanel panel1;
private JPanel panel2;
private JPanel panel3;
private JdbLabel jdbLabel3;
private JLabel label3;
private JLabel label4;
private JMenuItem menuItem1;
private JMenuItem menuItem2;
private JMenuItem menuItem3;
private JMenuItem menuItem4;
private JMenuItem menuItem5;
private JMenuItem menuItem6;
private JMenuItem menuItem7;
private ProductInputPanel productInputPanel;
private PssInfoPanel pssInfoPanel;
private JPanel panel4;
private JPanel panel5;
private JdbTextArea jdbTextArea1;
private JScrollPane scrollPane1;
private JPanel panel6;
private JCheckBox checkBox1;
private JCheckBox checkBox2;
private JCheckBox checkBox3;
private JCheckBox checkBox4;
private JLabel label5;
private JLabel label6;
private JPanel panel7;
private JPanel panel8;
private JPanel panel9;
private JdbTable bxiTable;
private TableScrollPane tableScrollPane1;

private JButton button1;
private JButton button2;
private JButton button3;
private JButton button4;

private JToolBar toolBar1;
private JPanel panel10;
private JLabel label7;
private JdbLabel jdbLabel4;
private JLabel label8;
private JdbLabel jdbLabel5;
private JLabel label9;
private JdbLabel jdbLabel6;
private JLabel label10;
private JdbLabel jdbLabel7;
private JLabel label11;
private JdbComboBox jdbComboBox1;
private JLabel label12;
private JdbTextField jdbTextField3;
private JLabel label13;
private JdbButton jdbButton1;
private JdbTextField jdbTextField4;
private JPanel panel11;
private JLabel label14;
private JdbTextField jdbTextField5;
private JLabel label15;
private JdbButton jdbButton2;
private JdbTextField jdbTextField6;
private JPanel panel12;
private JLabel label16;
private JdbComboBox jdbComboBox2;
private JLabel label17;
private JdbTextField jdbTextField7;
private JLabel label18;
private JdbTextField jdbTextField8;
private JLabel label19;
private JPanel panel13;
private JPanel panel14;
private JdbTextField jdbTextField9;
private JdbTextField jdbTextField10;
private JdbTextField jdbTextField11;
private JLabel label20;
private JLabel label21;
private JLabel label22;
private JdbTextField jdbTextField12;
private JdbTextField jdbTextField13;
private JdbTextField jdbTextField14;
private JLabel label23;
private JLabel label24;
private JLabel label25;
private JLabel label26;
private JdbLabel jdbLabel8;
private JLabel label27;
private JdbLabel jdbLabel9;
private StorageDataSet storageDataSet1;
private StorageDataSet storageDataSet2;
private StorageDataSet storageDataSet3;
private StorageDataSet storageDataSet4;
private StorageDataSet storageDataSet5;
private StorageDataSet aloTypeDataSet;
private StorageDataSet storageDataSet7;
private StorageDataSet storageDataSet8;
private TdDataSet bxiDataSet;
private TdDataSet prodDataSet;
private JLabel label28;
private JPanel panel15;
private JdbTextField jdbTextField16;
private JdbButton jdbButton3;
private JLabel label29;
private JdbTextField jdbTextField17;
private JLabel label30;
private JdbTextField jdbTextField18;
private JLabel label31;
private JdbTextField jdbTextField19;
private JLabel label32;
private JdbTextField jdbTextField20;
private StorageDataSet storageDataSet9;
private JPanel panel16;
private JdbLabel jdbLabel10;
private JLabel label33;
private JdbLabel jdbLabel11;
private JLabel label34;
private JPanel panel17;
private JPanel panel18;
private ProductBxiInputPanel productBxiInputPanel;

private String text1=null;
  
  private int selectedIndex =-1;
  private JdbComboBox jdbComboBox3;
  private JLabel label35;
  private String text2 = "";
  private String text3 = "";
  private boolean flag1 = false;
  private boolean flag2 = false;
  private boolean flag3 = false;
  
  private boolean flag4 = false;
  private boolean flag5 = true;
  private boolean flag6 = true;
  private String text4 = "";
  private String text5;
  private String text6;
  private String text7;
  /**
   * Builds the form, then wires the master insert defaults and both product input panels; the
   * listeners depend on the components created by initComponents.
   */
  public ArticleLendingOrderFrame() {
    setBounds(0, 0, 730, 660);
    try {
      initComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();

    masterDataSet.addEditListener(new MasterDataSetEditListener());
    // The quantity loader reads existing quantities from the detail dataset so the input panel can
    // show what is already on the order.
    productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet ,
        null, null);

    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet prodRSet) {
        // Input is ignored while the detail table is read-only.
        if (!detailTable.isEditable()) {
          return;
        }
        // Posting any pending edit first keeps locate and insertRow from running over a
        // half-edited row.
        detailDataSet.post();
        DataRow searchRow = new DataRow(detailDataSet, "PROD_CODE");
        boolean accumulative = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();
        String prodCode; 
        BigDecimal prodQty;
        BigDecimal[] priceVals = null;
        boolean rowExisted = false;
        for (int i = 0; i < prodRSet.recordCount(); i++) {
        	prodRecord = prodRSet.getRecord(i);
          prodCode = prodRecord.getField("PROD_CODE").getString();
          prodQty = prodRecord.getField("QTY").getNumber();
          rowExisted = false;
          searchRow.setString("PROD_CODE", prodCode);
          // 32: locate the first matching row
          if (detailDataSet.locate(searchRow, 32)) {
            if (!accumulative && !overwrite) {
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
                  "MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                  prodCode));
            } else {
              rowExisted = true;
              detailDataSet.editRow();
              // Accumulate adds the incoming quantity to the existing one, otherwise it replaces
              // it: existing 3 plus incoming 2 gives 5 when accumulating, 2 when overwriting.
              detailDataSet.setBigDecimal("QTY", (accumulative ? detailDataSet
                  .getBigDecimal("QTY").add(prodQty) : prodQty));
              detailDataSet.post();
              // Clearing prodRecord here means a later field fill in this pass cannot reuse the
              // record of a row that was only updated.
              prodRecord = null;
              detailDataSet.goToRow(detailDataSet.getRow());
            }
          }
          if (!rowExisted) {
            priceVals = null;
            // Prices are copied only when the table is showing prodDataSet and its current row has
            // the same product class as the incoming record, so a new size or colour of the same
            // class keeps the price already shown.
            if (detailTable.getDataSet() == prodDataSet &&
                prodDataSet.getBigDecimal("PROD_CLS_ID").equals(
                prodRecord.getField("PROD_CLS_ID").getNumber())) {
              // 记下单价等相关数据
              priceVals = new BigDecimal[] {
                  prodDataSet.getBigDecimal("UNIT_PRICE"),
                  prodDataSet.getBigDecimal("DISC_RATE"),
                  prodDataSet.getBigDecimal("FNL_PRICE")
              };
            }
            // The insert moves the cursor, so the prices must be read from prodDataSet before this
            // call.
            detailDataSet.insertRow(false);
            // prodRecord is set again because the match branch may have cleared it; fillDetailRow
            // reads it.
            prodRecord = prodRSet.getRecord(i);
           
            detailDataSet.setString("PROD_CODE", prodCode);
            if (priceVals != null) {
              detailDataSet.setBigDecimal("UNIT_PRICE", priceVals[0]);
              detailDataSet.setBigDecimal("DISC_RATE", priceVals[1]);
              detailDataSet.setBigDecimal("FNL_PRICE", priceVals[2]);
            }else if (detailTable.getDataSet() == prodDataSet) {
              try {
                prodRecord = prodRSet.getRecord(i);
                fillDetailRow(detailDataSet);
              } catch (Exception ex) {
                // Any failure while filling the row is rethrown as a DataSetException so the input
                // panel reports it the same way as a duplicate.
                throw new DataSetException(ex.getMessage());
              }
            }
            // Quantity is set last so it is not overwritten by values filled in above.
            detailDataSet.setBigDecimal("QTY", prodQty);
            detailDataSet.post();
          }
        }
      }
    };
    // The box loader works on bxiDataSet, the box lines, not the detail lines.
    productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(bxiDataSet,
    	        null, null, null, null, null);

        productBxiInputPanel.listener = new ProductBxiInputListener() {
          public void input(RecordSet prodRSet) {
            if (!bxiTable.isEditable()) {
              return;
            }
            // As with the detail listener, a pending edit is posted before searching so the lookup
            // sees committed values.
            bxiDataSet.post();
            // A box line is identified by product class, colour, edition and eigen string
            // together; a second entry with the same four values is merged or rejected, not added.
            DataRow searchRow = new DataRow(bxiDataSet, new String[] {
              "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"
            });
            boolean accumulative = productBxiInputPanel.isAccumulative();
            boolean overwrite = productBxiInputPanel.isOverwrite();
            String prodClsCode;
            String colorCode;
            String edition;
            String eigenString;
            String satNum;
            String boxSpecNum;
            
            BigDecimal colorId;
            BigDecimal box;
            boolean rowExisted = false;
            for (int i = 0; i < prodRSet.recordCount(); i++) {
            	bxiRecord = prodRSet.getRecord(i);
              prodClsCode = bxiRecord.getField("PROD_CLS_CODE").getString();
              colorId = bxiRecord.getField("COLOR_ID").getNumber();
              colorCode = bxiRecord.getField("COLOR_CODE").getString();

              edition = bxiRecord.getField("EDITION").getString();
              eigenString = bxiRecord.getField("EGN_STR").getString();
              
              satNum = bxiRecord.getField("SAT_NUM").getString();
              boxSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();
              
              box = bxiRecord.getField("BOX").getNumber();

              rowExisted = false;
              searchRow.setString("PROD_CLS_CODE", prodClsCode);
              searchRow.setBigDecimal("COLOR_ID", colorId);
              searchRow.setString("EDITION", edition);
              searchRow.setString("EGN_STR", eigenString);
              
              // 32: locate the first matching row
              if (bxiDataSet.locate(searchRow, 32)) {
                if (!accumulative && !overwrite) {
                  throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
                      "MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption("BXI"),
                      prodClsCode+colorCode+edition+eigenString));
                } else {
                  rowExisted = true;
                  bxiDataSet.editRow();
                  // BOX accumulates or is replaced in the same way as QTY in the detail listener.
                  bxiDataSet.setBigDecimal("BOX", (accumulative ? bxiDataSet
                      .getBigDecimal("BOX").add(box) : box));
                  bxiDataSet.post();
                  bxiDataSet.goToRow(bxiDataSet.getRow());
                }
              }
              if (!rowExisted) {
                bxiDataSet.insertRow(false);
                bxiRecord = prodRSet.getRecord(i);
               
                bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                bxiDataSet.setString("EDITION", edition);
                bxiDataSet.setString("EGN_STR", eigenString);
                // Assortment number takes precedence over block spec number; only when both are
                // empty are the quantities filled from the eigen string. The length checks throw
                // if either field is null.
                if((satNum.length())>0){
                	bxiDataSet.setString("SAT_NUM", satNum);
                }else if((boxSpecNum.length())>0){
                	bxiDataSet.setString("BLK_SPEC_NUM", boxSpecNum);
                }else{
                	SpecHelper.fillInEigenString(eigenString, bxiDataSet,"QTY",true);
                }
                bxiDataSet.setBigDecimal("BOX", box);
               
               bxiDataSet.post();
              }
            }
          }
        }; 
  }
 
  /**
   * Asks for confirmation before abolishing; any answer other than Yes leaves the order unchanged.
   */
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(ArticleLendingOrderFrame.this, MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
          DataModel.getDefault().getCaption("ALO")), ArticleLendingOrderFrame.this.getTitle(),
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }
      runAction(abolishAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(checkAction);
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(confirmAction);
    }
  }

  /**
   * Fills the owning unit of every new master row from the client environment.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(final DataSet dataSet) {
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_NAME"));

      // When exactly one lending type is available it is chosen automatically.
      if (aloTypeDataSet.rowCount() == 1) {
        // Setting the type is deferred to the event queue, so it runs after the insert
        // notification finishes instead of editing the row while it is still being inserted.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            dataSet.setString("ALO_TYPE", aloTypeDataSet.getString("ALO_TYPE"));
          }
        });
      }
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(resumeAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(suspendAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(uncheckAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  private class BxiClearAction extends AbstractAction {
		BxiClearAction() {
		      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
		      // The icon is loaded only at run time, since the resource lookup is not wanted
		      // inside a GUI designer.
		      if (!Beans.isDesignTime()) {
		        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource(
		            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
		      }
		      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		    }
		public void actionPerformed(ActionEvent e) {
			// Removes every box line at once, with no confirmation.
			bxiDataSet.deleteAllRows();
		}
	}

  private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
		      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
		      if (!Beans.isDesignTime()) {
		        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource(
		            "com/jalratro/workbench/resources/buttons/addDetail.png")));
		      }
		      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		    }

		/**
		 * Appends an empty box line at the current position.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
		      bxiDataSet.insertRow(false);
		    } catch (DataSetException ex) {
		      // Insert failures go to the registered dataset exception listeners so they are shown
		      // in the table; without listeners the exception is rethrown to the caller.
		      if (DataSetException.getExceptionListeners() != null) {
		    	  DataSetException.getExceptionListeners().
		    	  dispatch(new ExceptionEvent(bxiDataSet, bxiTable, ex));
		      } else {
		        throw ex;
		      }
		    }

		}
	}
}
