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
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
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

public class ArticleRequisitionFrame extends MasterDetailFrame {

  private class ConfirmAction extends AbstractAction {
    ConfirmAction(){
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }
    public void actionPerformed(ActionEvent event) {
      M(r);
    }
  }
  private class RedoAction extends AbstractAction {
    RedoAction(){
      super(DataModel.getDefault().getCaption("REDO"), null);
    }
    public void actionPerformed(ActionEvent event) {
      M(H);
    }
  }
  private class CheckAction extends AbstractAction {
    CheckAction(){
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }
    public void actionPerformed(ActionEvent event) {
      M(å);
    }
  }
  private class UncheckAction extends AbstractAction {
    UncheckAction(){
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }
    public void actionPerformed(ActionEvent event) {
      M(đ);
    }
  }
  private class SuspendAction extends AbstractAction {
    SuspendAction(){
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }
    public void actionPerformed(ActionEvent event) {
      M(Ö);
    }
  }
  private class ResumeAction extends AbstractAction {
    ResumeAction(){
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }
    public void actionPerformed(ActionEvent event) {
      M(Ð);
    }
  }
  private class AbolishAction extends AbstractAction {
    AbolishAction(){
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }
    public void actionPerformed(ActionEvent event) {
      // Abolishing needs confirmation: option type 0 is yes/no, and any answer but 0 (yes),
      // including closing the dialog, cancels the action.
      if (JOptionPane.showConfirmDialog(ArticleRequisitionFrame.this,
          MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
              DataModel.getDefault().getCaption("ARQ")),
            ArticleRequisitionFrame.this.getTitle(), 0, 3)
          != 0)
        return;
      M(Ü);
    }
  }
  private class BxiNewAction extends AbstractAction {
    BxiNewAction(){
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }
    public void actionPerformed(ActionEvent event) {
      try{
        // When insertRow fails, the error goes to the registered DataSetException listeners with Ã
        // as the source so that it is shown against the BXI table; it is rethrown only when no
        // listener is registered.
        i.insertRow(false);
      }
      catch(DataSetException e){
        if (DataSetException.getExceptionListeners()  != null){
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(i, Ã, e));
        }else{
          throw e;
        }
      }
    }
  }
  private class BxiClearAction extends AbstractAction {
    BxiClearAction(){
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }
    public void actionPerformed(ActionEvent event) {
      i.deleteAllRows();
    }
  }

  /**
   * Holds the per-type switches for the current requisition type, read from a type lookup data
   * set.
   */
  class ArqTypeControl {
    // requisition type
    String E;
    // delivery warehouse required
    boolean B;
    // BXI input enabled
    boolean D;
    // alternative BXI input enabled
    boolean C;
    
    ArqTypeControl(){
      A();
    }
    
    /**
     * Defaults used when the type is unknown: no delivery warehouse required, BXI input off,
     * alternative BXI input on.
     */
    void A(){
      B = false;
      D = false;
      C = true;
    }
    
    /**
     * The defaults are reset before the lookup, so a type not found in dataSet never keeps the
     * flags of the type chosen before it.
     */
    void A(String theType, DataSet dataSet){
      E = theType;
      
      A();
      
      DataRow lookupRow = new DataRow(dataSet, new String[] {"ARQ_TYPE"});
      lookupRow.setString("ARQ_TYPE", E);
      // Option 32 is passed to locate; when no row matches, the flags stay at the defaults.
      if (dataSet.locate(lookupRow, 32)){
        B = BoolStr.getBoolean(dataSet.getString("DELIV_WAREH_REQD"));
        D = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"));
        C = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED_ALT"));
      }
    }
  }

  private ConfirmAction r = new ConfirmAction();
  private RedoAction H = new RedoAction();
  private CheckAction å = new CheckAction();
  private UncheckAction đ = new UncheckAction();
  private SuspendAction Ö = new SuspendAction();
  private ResumeAction Ð = new ResumeAction();
  private AbolishAction Ü = new AbolishAction();
  private BxiNewAction Ĭ = new BxiNewAction();
  private BxiBatchAction ð = new BxiBatchAction();
  private BxiDeleteAction ę = new BxiDeleteAction();
  private BxiClearAction F = new BxiClearAction();
  private ArqTypeControl ò = new ArqTypeControl();

  private Record G = null;
  private Record ă = null;
  private Record è = null;
  private Record ā = null;
  private Record ë = null;
  private Record û = null;
  private boolean Ĝ = false;
  private String Ç;

  private BigDecimal ċ = null;
  private BigDecimal ¢ = null;
  private PriceValue f = null;

  /**
   * Errors while building the components are only printed, so the frame still opens and is packed
   * even if part of the layout failed.
   */
  public ArticleRequisitionFrame() {
    setBounds(0, 0, 800, 660);
    try {
      M();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();
    // This listener is added after pack so that it does not react to anything done while the frame
    // is being built.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    

    // The single-product panel loads default quantities from detailDataSet, and the BXI panel
    // below loads them from i.
    È.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
    È.listener = new ProductInputListener(){
      public void input(RecordSet theProtoSet) {
        // Input is ignored while the detail table is read-only, so scanned products cannot change
        // a document that can no longer be edited.
        if (!detailTable.isEditable())
          return;
        
        // Any pending edit is posted first so that locate sees committed rows and insertRow does
        // not leave a half-edited row behind.
        detailDataSet.post();
        
        DataRow lookupRow = new DataRow(detailDataSet, "PROD_CODE");
        boolean accumulative = È.isAccumulative();
        boolean overwrite = È.isOverwrite();
        
        for (int i = 0; i < theProtoSet.recordCount(); i++) {
          è = theProtoSet.getRecord(i);
          String prodCode = è.getField("PROD_CODE").getString();
          BigDecimal actualQty = è.getField("QTY").getNumber();
          
          boolean restart = false;
          
          lookupRow.setString("PROD_CODE", prodCode);
          // A product code already in the detail set is merged instead of added: accumulative adds
          // the incoming QTY to the stored one (for example 3 plus 2 gives 5), overwrite replaces
          // it, and with neither flag set the whole input stops with an "object has existed"
          // error.
          if ((!restart) && detailDataSet.locate(lookupRow, 32)){
            if ((!accumulative) && (!overwrite))
              throw new DataSetException(MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                    new Object[] {DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"), prodCode}));
              
            restart = true;
            
            detailDataSet.editRow();
            detailDataSet.setBigDecimal(
                "QTY", accumulative ? detailDataSet.getBigDecimal("QTY").add(actualQty) : actualQty);
            detailDataSet.post();
            
            // Clearing this record marks that no new row is built from it, because its quantity
            // went into an existing row.
            è = null;
            
            // Returning to the current row after the post keeps the cursor on the merged row
            // before the next proto record is handled.
            detailDataSet.goToRow(detailDataSet.getRow());
          }
          
          if (!restart){
            BigDecimal[] prices = null;
            
            // Prices are copied from the current row of ª only when the table is showing ª and the
            // incoming product has the same PROD_CLS_ID, so several sizes or colors of one class
            // share the price already entered.
            if ((detailTable.getDataSet() == ª) && ª.getBigDecimal("PROD_CLS_ID")
                .equals(è.getField("PROD_CLS_ID").getNumber())) {
              prices = new BigDecimal[]{
                  ª.getBigDecimal("UNIT_PRICE"),
                  ª.getBigDecimal("DISC_RATE"),
                  ª.getBigDecimal("FNL_PRICE")
              };
            }
            
            // After insertRow the cursor sits on the new row, so the saved prices have to be read
            // before this call.
            detailDataSet.insertRow(false);
            // The record is read again because the code above may have set it to null, and
            // M(detailDataSet) reads it.
            è = theProtoSet.getRecord(i);
            
            detailDataSet.setString("PROD_CODE", prodCode);

            if (prices != null) {
              detailDataSet.setBigDecimal("UNIT_PRICE", prices[0]);
              detailDataSet.setBigDecimal("DISC_RATE", prices[1]);
              detailDataSet.setBigDecimal("FNL_PRICE", prices[2]);
            }
            else {
              // When no matching row gives prices, M(detailDataSet) fills them in; any failure
              // there is rethrown as a DataSetException so the caller sees one kind of error.
              if (detailTable.getDataSet() == ª)
                try{
                  è = theProtoSet.getRecord(i);
                  M(detailDataSet);
                }
                catch (Exception e) {
                  throw new DataSetException(e.getMessage());
                }
            }

            detailDataSet.setBigDecimal("QTY", actualQty);
            
            detailDataSet.post();
          }
        }
      }
    };

    æ.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(i,
        null, null, null, null, null);
    æ.listener = new ProductBxiInputListener(){
      public void input(RecordSet theProtoSet) {
        // Likewise, BXI input is ignored unless the Ã table is editable.
        if (!Ã.isEditable())
          return;
        
        i.post();

        // A BXI row is identified by class code, color, edition and eigen string together; SAT_NUM
        // and BLK_SPEC_NUM do not take part in matching.
        DataRow lookupRow = new DataRow(i, new String[] {
          "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});
        boolean accumulative = æ.isAccumulative();
        boolean overwrite = æ.isOverwrite();
        
        for (int index = 0; index < theProtoSet.recordCount(); index++) {
          ā = theProtoSet.getRecord(index);
          String prodClsCode = ā.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = ā.getField("COLOR_ID").getNumber();
          String colorCode = ā.getField("COLOR_CODE").getString();
          String edition = ā.getField("EDITION").getString();
          String layout = ā.getField("EGN_STR").getString();
          String satNum = ā.getField("SAT_NUM").getString();
          String blkSpecNum = ā.getField("BLK_SPEC_NUM").getString();

          // In the BXI set the merged and stored quantity is BOX, not QTY.
          BigDecimal actualQty = ā.getField("BOX").getNumber();
          
          boolean restart = false;
          
          lookupRow.setString("PROD_CLS_CODE", prodClsCode);
          lookupRow.setBigDecimal("COLOR_ID", colorId);
          lookupRow.setString("EDITION", edition);
          lookupRow.setString("EGN_STR", layout);
          if ((!restart) && i.locate(lookupRow, 32)){
            // The error text joins class code, color code, edition and layout with no separator so
            // the user can see which BXI entry is already there.
            if ((!accumulative) && (!overwrite))
              throw new DataSetException(MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                    new Object[] {DataModel.getDefault().getCaption("BXI"),
                      new StringBuilder(String.valueOf(prodClsCode)).append(colorCode).append(edition).append(layout).toString()}));
              
              restart = true;
              
              i.editRow();
              i.setBigDecimal(
                  "BOX", accumulative ? i.getBigDecimal("BOX").add(actualQty) : actualQty);
              i.post();
              
              i.goToRow(i.getRow());
          }
          
          if (!restart){
            i.insertRow(false);
            ā = theProtoSet.getRecord(index);
            
            i.setString("PROD_CLS_CODE", prodClsCode);
            i.setBigDecimal("COLOR_ID", colorId);
            i.setString("EDITION", edition);
            i.setString("EGN_STR", layout);

            // SAT_NUM takes precedence over BLK_SPEC_NUM; only when both are empty is QTY derived
            // from the eigen string. These fields must be non-null or length() throws.
            if (satNum.length() > 0)
              i.setString("SAT_NUM", satNum);
            else if (blkSpecNum.length() > 0)
              i.setString("BLK_SPEC_NUM", blkSpecNum);
            else
              SpecHelper.fillInEigenString(layout, i, "QTY", true);
            
            i.setBigDecimal("BOX", actualQty);
            
            i.post();
          }
        }
      }
    };
    
  }

  private JPanel Ô;
  private JPanel Ă;
  private JdbLabel Ò;
  private JdbLabel Į;
  private JdbTextField Ú;
  private JLabel Ą;
  private JdbTextField Ę;
  private JLabel ç;
  private JPanel J;
  private JPanel C;
  private JPanel n;
  private JdbLabel ģ;
  private JLabel Ë;
  private JLabel g;
  private JMenuItem Ï;
  private JMenuItem ć;
  private JMenuItem Ä;
  private JMenuItem b;
  private JMenuItem á;
  private JMenuItem ą;
  private JMenuItem à;
  private ProductInputPanel È;
  private ProductBxiInputPanel æ;
  private PssInfoPanel Ħ;
  private JPanel E;
  private JPanel ē;
  private JdbTextArea Č;
  private JScrollPane ĥ;
  private JPanel ĭ;
  private JCheckBox į;
  private JCheckBox h;
  private JCheckBox Đ;
  private JCheckBox A;
  private JLabel Ê;
  private JLabel ĝ;
  private JPanel ê;
  private JPanel q;
  private JPanel Ğ;

  private JdbTable Ã;
  private TableScrollPane e;
  private JButton ù;
  private JButton Ĩ;
  private JButton î;
  private JButton m;
  private JToolBar ã;
  private JPanel ė;
  private JLabel Ĥ;
  private JdbLabel Ó;
  private JLabel t;
  private JdbLabel I;
  private JLabel č;
  private JdbLabel Õ;
  private JLabel s;
  private JdbLabel ğ;
  private JLabel é;
  private JdbComboBox Ù;
  private JLabel µ;
  private JdbTextField ý;
  private JLabel Æ;
  private JdbButton Ě;
  private JdbTextField ĩ;
  private JPanel Ñ;
  private JLabel õ;
  private JdbTextField Ý;
  private JLabel c;
  private JdbButton Ā;
  private JdbTextField ħ;
  private JPanel Î;
  private JLabel ó;
  private JdbComboBox º;
  private JLabel D;
  private JdbTextField ä;
  private JLabel l;
  private JdbTextField p;
  private JLabel ď;
  private JPanel ì;
  private JPanel w;
  private JdbTextField İ;
  private JdbTextField z;
  private JdbTextField ô;
  private JLabel þ;
  private JLabel Ė;
  private JLabel Â;
  private JdbTextField ï;
  private JdbTextField Ē;
  private JdbTextField ¥;
  private JLabel v;
  private JLabel Þ;
  private JLabel ě;
  private JPanel Ď;
  private JdbLabel £;
  private JLabel ß;
  private JdbLabel Ġ;
  private JLabel ø;
  private JLabel É;
  private JdbComboBox í;
  private JLabel ĕ;
  private JdbLabel Ī;
  private JLabel B;
  private JdbLabel k;

  private StorageDataSet â;
  private StorageDataSet Ċ;
  private StorageDataSet j;
  private StorageDataSet Á;
  private StorageDataSet Å;
  private StorageDataSet o;
  private StorageDataSet ÿ;
  private TdDataSet i;
  private TdDataSet ª;
  private StorageDataSet À;
  private StorageDataSet ī;

  private String Ø = null;
  private int ĉ = -1;
  private String ġ = "";
  private String Ĉ = "";
  private boolean d = false;
  private String Ĕ;
  private String ú;
  private String ö;
  private boolean u;
  private boolean ñ;
  private boolean Ì = false;
  private boolean ¤ = false;
  private boolean ü = false;
  private boolean Ģ = true;
  private boolean Í = true;
  private String Û = "";
  private String Ć;

}
