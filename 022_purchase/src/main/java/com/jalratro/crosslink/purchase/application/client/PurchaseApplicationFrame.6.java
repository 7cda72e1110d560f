package com.jalratro.crosslink.purchase.application.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * Frame for purchase application documents, built on MasterDetailFrame. It lays out master
 * (header) columns, detail lines and a separate box-entry table (the "bxi" tab), and it adds the
 * document's state-changing actions to the extended-operation menu.
 */
public class PurchaseApplicationFrame extends MasterDetailFrame {
    private JMenuItem abolishMenuItem;

    private JMenuItem resumeMenuItem;

    private JMenuItem saveMenuItem;

    private JMenuItem exitMenuItem;

    private JMenuItem checkMenuItem;

    private JMenuItem helpMenuItem;

    private JMenuItem closeMenuItem;

    private JMenuItem deleteMenuItem;

    private JMenuItem confirmMenuItem;

    private JdbTextArea remarkTextArea;

    private JScrollPane remarkScrollPane;

    private JdbTextField chkTimeField;

    private JLabel chkTimeLabel;

    private JdbTextField opTimeField;

    private JLabel opTimeLabel;

    private JdbTextField ttlBoxField;

    private JLabel ttlBoxLabel;

    private JdbTextField ttlMkvField;

    private JLabel label4;

    private JdbTextField ttlValField;

    private JLabel ttlValLabel;

    private JdbTextField ttlQtyField;

    private JLabel ttlQtyLabel;

    private JPanel remarkPanel;

    private JPanel basicInfoPanel;

    private JLabel lineCountValLabel;

    private JLabel lineCountLabel;

    private JdbLabel bxiTtlBoxValLabel;

    private JLabel bxiTtlBoxLabel;

    private JPanel bxiLineCountPanel;

    private JPanel bxiTotalPanel;

    private JdbTable bxiTable;

    private JButton button1;

    private JButton button2;

    private JButton button3;

    private JButton button4;

    private JPanel bxiFooterPanel;

    private JToolBar bxiToolBar;

    private TableScrollPane tableScrollPane;

    private JPanel bxiPanel;

    private ProductInputPanel productInputPanel;

    private ProductBxiInputPanel productBxiInputPanel;

    private PssInfoPanel pssInfoPanel;

    private JPanel detailNorthPanel;

    private JLabel chkrLabel;

    private JLabel label11;

    private JdbLabel chkrNameLabel;

    private JdbLabel chkrNumLabel;

    private JdbLabel dbLabel4;

    private JdbLabel dbLabel5;

    private JLabel cancelledLabel;

    private JLabel suspendedLabel;

    private JdbLabel dbLabel6;

    private JPanel footerRightPanel;

    private JPanel footerLeftPanel;

    private JPanel detailSummaryFillPanel;

    private JdbTextField field7;

    private JLabel label14;

    private JdbTextField field8;

    private JLabel label15;

    private JPanel detailFillPanel;

    private JLabel label16;

    private JdbTextField field9;

    private JdbTextField field10;

    private JLabel label17;

    private JdbTextField field11;

    private JLabel label18;

    private JdbTextField field12;

    private JLabel label19;

    private JLabel label20;

    private JdbTextField field13;

    private JdbTextField delivWarehNameField;

    private JLabel delivWarehNameLabel;

    private JdbButton button5;

    private JdbTextField delivWarehNumField;

    private JPanel delivWarehPanel;

    private JLabel delivWarehNumLabel;

    private JdbLabel dbLabel7;

    private JLabel detailTtlMkvLabel;

    private JdbLabel dbLabel8;

    private JLabel detailTtlValLabel;

    private JdbLabel dbLabel9;

    private JLabel detailTtlQtyLabel;

    private JCheckBox spreadCheckBox;

    private JCheckBox productInputCheckBox;

    private JCheckBox assisInfoCheckBox;

    private JdbComboBox bxiEnabledCombo;

    private JLabel bxiEnabledLabel;

    private JdbDatePicker reqdDatePicker;

    private JLabel reqdDateLabel;

    private JLabel rqdCtrlLabel;

    private JdbComboBox comboBox2;

    private JdbTextField field16;

    private JLabel label29;

    private JdbButton button6;

    private JdbTextField rcvWarehNumField;

    private JPanel rcvWarehPanel;

    private JdbComboBox comboBox3;

    private JLabel label30;

    private JdbTextField field18;

    private JLabel label31;

    private JdbButton button7;

    private JdbTextField venderNumField;

    private JPanel venderPanel;

    private JLabel label32;

    private JdbTextField docDateField;

    private JLabel docDateLabel;

    private JdbTextField docNumberField;

    private JLabel label34;

    private JLabel label35;

    private StorageDataSet bulkDataSet;

    private StorageDataSet specDataSet;

    private StorageDataSet colorDataSet;

    private StorageDataSet progressDataSet;

    private StorageDataSet sysCodeDataSet;

    private StorageDataSet puaTypeDataSet;

    private StorageDataSet rqdCtrlDataSet;

    private StorageDataSet editionDataSet;

    private StorageDataSet satDataSet;

    private StorageDataSet ordTypeDataSet;

    private StorageDataSet prodCatDataSet;

    private TdDataSet detailTdDataSet;

    private TdDataSet bxiTdDataSet;

    private JPanel footerExtendedFillPanel;

    private JdbLabel dbLabel10;

    private JLabel label36;

    private JdbLabel dbLabel11;

    private JLabel label37;

    private JPanel otherInfoPanel;

    private JPanel otherFillPanel;

    private JLabel ordTypeLabel;

    private JdbComboBox comboBox4;

    private JdbTextField field22;

    private JLabel label39;

    private JdbButton button8;

    private JdbTextField field23;

    private JPanel panel18;

    private JLabel label40;

    private JLabel bxiTtlQtyLabel;

    private JdbLabel bxiTtlQtyValLabel;

    private JLabel statusLabel;

    private JdbLabel boxValSumLabel;

    private ConfirmAction confirmAction = new ConfirmAction();

    private RedoAction redoAction = new RedoAction();

    private CheckAction checkAction = new CheckAction();

    private UncheckAction uncheckAction = new UncheckAction();

    private ReuseAction reuseAction = new ReuseAction();

    private CloseDocAction closeDocAction = new CloseDocAction();

    private SuspendAction suspendAction = new SuspendAction();

    private ResumeAction resumeAction = new ResumeAction();

    private AbolishAction abolishAction = new AbolishAction();

    private BxiNewAction bxiNewAction = new BxiNewAction();

    private BxiBatchAction bxiBatchAction = new BxiBatchAction();

    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

    private BxiClearAction bxiClearAction = new BxiClearAction();

    private JPanel controlInfoPanel;

    private JPanel controlFillPanel;

	/**
	 * Builds all three data sets and then the Swing layout. The data sets are filled first because
	 * every data-aware control below binds to a column by name, and a name that is not yet defined
	 * on the bound set will not resolve. The lookup sets are created before any column whose pick
	 * list refers to them.
	 */
	private void initComponents() throws Exception {
			// These are lookup sources for the master set's pick lists. Each one must exist before
			// its PickListDescriptor is built, since the descriptor takes the set itself, not its
			// name.
			puaTypeDataSet = new StorageDataSet();
			sysCodeDataSet = new StorageDataSet();
			progressDataSet = new StorageDataSet();
			rqdCtrlDataSet = new StorageDataSet();
			editionDataSet = new StorageDataSet();
			prodCatDataSet = new StorageDataSet();
			ordTypeDataSet = new StorageDataSet();
			satDataSet = new StorageDataSet();

      // Master columns take their names from the last part of the model, so "PUA.UNIT_ID" becomes
      // UNIT_ID. Field bindings further down, such as "PUA_NUM" and "VENDER_NAME", depend on those
      // derived names.
      Column puaId = new Column();
      puaId.setVisible(0);
      puaId.setModel("PUA.UNIT_ID");

      Column deptVisibleNum = new Column();
      deptVisibleNum.setVisible(0);
      deptVisibleNum.setModel("SYS_UNIT.UNIT_CODE");

      Column deptVisibleName = new Column();
      deptVisibleName.setVisible(0);
      deptVisibleName.setModel("SYS_UNIT.UNIT_NAME");

      Column puaNum = new Column();
      puaNum.setModel("PUA.PUA_NUM");

      Column puaDocDate = new Column();
      puaDocDate.setModel("PSX.DOC_DATE");

      Column puaType = new Column();
      puaType.addColumnChangeListener(new MasterDataSetPuaTypeColumnChangeListener());
      puaType.setVisible(0);
      puaType.setModel("PUA.PUA_TYPE");

      Column puaTypeDesc = new Column();

      // The PUA_TYPE value in this row is matched against PUA_TYPE in puaTypeDataSet, and the
      // matching DESCRIPTION is shown. The key name on both sides must stay the same, or the
      // description stays empty.
      puaTypeDesc.setPickList(new PickListDescriptor(puaTypeDataSet,
    		  new String[] { "PUA_TYPE" },
    		  new String[] { "DESCRIPTION" },
    		  new String[] { "PUA_TYPE" }, "DESCRIPTION", true));
      puaTypeDesc.setModel("PUA_TYPE.PUA_TYPE_DESC");

      Column psxType = new Column();
      psxType.setVisible(0);
      psxType.setModel("PSX.PSX_TYPE");

      Column psxNum = new Column();
      psxNum.setModel("PUA.PSX_NUM");

      Column rcvWarehId = new Column();
      rcvWarehId.setVisible(0);
      rcvWarehId.setModel("PSX.RCV_WAREH_ID");

      Column rcvWarehNum = new Column();
      rcvWarehNum.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
      rcvWarehNum.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
      rcvWarehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");

      Column rcvWarehName = new Column();
      rcvWarehName.setModel("RCV_WAREH.RCV_WAREH_NAME");

      Column deptId = new Column();
      deptId.setModel("PUA.DEPT_ID");
      deptId.setVisible(0);

      Column deptNum = new Column();
      deptNum.setModel("DEPARTMENT.DEPT_NUM");
      deptNum.addColumnCustomEditListener(new MasterDataSetDeptNumColumnCustomEditListener());
      deptNum.addColumnChangeListener(new MasterDataSetDeptNumColumnChangeListener());
      
      Column deptName = new Column();
      deptName.setModel("DEPARTMENT.DEPT_NAME");

      Column endUnitId = new Column();
      endUnitId.setVisible(0);
      endUnitId.setModel("PSX.END_UNIT_ID");

      Column endUnitNum = new Column();
      endUnitNum.setCustomEditable(true);
      endUnitNum.addColumnCustomEditListener(new MasterDataSetEndUnitNumColumnCustomEditListener());
      endUnitNum.addColumnChangeListener(new MasterDataSetEndUnitNumColumnChangeListener());
      endUnitNum.setModel("END_UNIT.END_UNIT_NUM");

      Column endUnitName = new Column();
      endUnitName.setModel("END_UNIT.END_UNIT_NAME");

      Column endWarehId = new Column();
      endWarehId.setVisible(0);
      endWarehId.setModel("PSX.END_WAREH_ID");

      Column endWarehNum = new Column();
      endWarehNum.setCustomEditable(true);
      endWarehNum.addColumnCustomEditListener(new MasterDataSetEndWarehNumColumnCustomEditListener());
      endWarehNum.addColumnChangeListener(new MasterDataSetEndWarehNumColumnChangeListener());
      endWarehNum.setModel("END_WAREH.END_WAREH_NUM");

      Column endWarehName = new Column();
      endWarehName.setModel("END_WAREH.END_WAREH_NAME");

      Column puaAutoGen = new Column();
      puaAutoGen.setVisible(0);
      puaAutoGen.setModel("PSX.PUA_AUTO_GEN");

      Column puaAutoGenDesc = new Column();

      // Several description columns share sysCodeDataSet. Each one matches the set's CODE against
      // its own key column (PUA_AUTO_GEN here, PUA_AUTO_CHK, VDR_INVD and so on below), so each
      // key column must be present in the master column list.
      puaAutoGenDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
							     new String[] { "CODE" },
							     new String[] { "DESCRIPTION" },
							     new String[] { "PUA_AUTO_GEN" }, "DESCRIPTION", true));
      puaAutoGenDesc.setModel("SYS_CODE_DESC.PUA_AUTO_GEN_DESC");

      Column puaAutoChk = new Column();
      puaAutoChk.setVisible(0);
      puaAutoChk.setModel("PSX.PUA_AUTO_CHK");

      Column puaAutoChkDesc = new Column();

      puaAutoChkDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
						     new String[] { "CODE" },
						     new String[] { "DESCRIPTION" },
						     new String[] { "PUA_AUTO_CHK" }, "DESCRIPTION", true));
      puaAutoChkDesc.setModel("SYS_CODE_DESC.PUA_AUTO_CHK_DESC");

      Column venderId = new Column();
      venderId.setVisible(0);
      venderId.setModel("PSX.VENDER_ID");

      Column venderNum = new Column();
      venderNum.addColumnCustomEditListener(new MasterDataSetVenderNumColumnCustomEditListener());
      venderNum.addColumnChangeListener(new MasterDataSetVenderNumColumnChangeListener());
      venderNum.setModel("VENDER.VENDER_NUM");

      Column venderName = new Column();
      venderName.setModel("VENDER.VENDER_NAME");

      Column venderInvid = new Column();
      venderInvid.setVisible(0);
      venderInvid.setModel("PSX.VDR_INVD");

      Column venderInvidDesc = new Column();
      venderInvidDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
										     new String[] { "CODE" },
									       new String[] { "DESCRIPTION" },
									 new String[] { "VDR_INVD" }, "DESCRIPTION", true));
      venderInvidDesc.setModel("SYS_CODE_DESC.VDR_INVD_DESC");

      Column delivWarehId = new Column();
      delivWarehId.setVisible(0);
      delivWarehId.setModel("PSX.DELIV_WAREH_ID");

      Column delivWarehNum = new Column();
      delivWarehNum.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
      delivWarehNum.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
      delivWarehNum.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

      Column delivWarehName = new Column();
      delivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
      
      Column stUnitId = new Column();
      stUnitId.setVisible(0);
      stUnitId.setModel("PSX.ST_UNIT_ID");

      Column stUnitNum = new Column();
      stUnitNum.setCustomEditable(true);
      stUnitNum.addColumnChangeListener(new MasterDataSetStUnitNumColumnChangeListener());
      stUnitNum.addColumnCustomEditListener(new MasterDataSetStUnitNumColumnCustomEditListener());
      stUnitNum.setModel("ST_UNIT.ST_UNIT_NUM");
      
      Column stUnitName = new Column();
      stUnitName.setModel("ST_UNIT.ST_UNIT_NAME");

      Column stWarehId = new Column();
      stWarehId.setVisible(0);
      stWarehId.setModel("PSX.ST_WAREH_ID");
      
      Column stWarehNum = new Column();
      stWarehNum.setCustomEditable(true);
      stWarehNum.addColumnCustomEditListener(new MasterDataSetStWarehNumColumnCustomEditListener());
      stWarehNum.addColumnChangeListener(new MasterDataSetStWarehNumColumnChangeListener());
      stWarehNum.setModel("ST_WAREH.ST_WAREH_NUM");
      
      Column stWarehName = new Column();
      stWarehName.setModel("ST_WAREH.ST_WAREH_NAME");
      
      Column slaGen = new Column();
      slaGen.setVisible(0);
      slaGen.setModel("PSX.SLA_GEN");

      Column slaGenDesc = new Column();
      slaGenDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
					       new String[] { "CODE" },
					       new String[] { "DESCRIPTION" },
					       new String[] { "SLA_GEN" }, "DESCRIPTION", true));
      slaGenDesc.setModel("SYS_CODE_DESC.SLA_GEN_DESC");
      
      Column autoGenSla = new Column();
      autoGenSla.setVisible(0);
      autoGenSla.setModel("PSX.SLA_AUTO_GEN");
      
      Column autoGenSlaDesc = new Column();
      autoGenSlaDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
					       new String[] { "CODE" },
					       new String[] { "DESCRIPTION" },
					       new String[] { "SLA_AUTO_GEN" }, "DESCRIPTION", true));
      autoGenSlaDesc.setModel("SYS_CODE_DESC.SLA_AUTO_GEN_DESC");
      
      Column autoChkSla = new Column();
      autoChkSla.setVisible(0);
      autoChkSla.setModel("PSX.SLA_AUTO_CHK");

      Column autoChkSlaDesc = new Column();
      autoChkSlaDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
					       new String[] { "CODE" },
					       new String[] { "DESCRIPTION" },
					       new String[] { "SLA_AUTO_CHK" }, "DESCRIPTION", true));
      autoChkSlaDesc.setModel("SYS_CODE_DESC.SLA_AUTO_CHK_DESC");

      Column rqdCtrl = new Column();
      rqdCtrl.addColumnChangeListener(new MasterDataSetRqdCtrlColumnChangeListener());
      rqdCtrl.setVisible(0);
      rqdCtrl.setModel("PSX.RQD_CTRL");

      Column rqdCtrlDesc = new Column();
      // This pick list draws on rqdCtrlDataSet, not the shared sysCodeDataSet. It uses the same
      // CODE/DESCRIPTION shape.
      rqdCtrlDesc.setPickList(new PickListDescriptor(rqdCtrlDataSet,
					  new String[] { "CODE" },
					  new String[] { "DESCRIPTION" },
					  new String[] { "RQD_CTRL" }, "DESCRIPTION", true));
      rqdCtrlDesc.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");

      Column psxProdCatId = new Column();
      psxProdCatId.addColumnCustomEditListener(new MasterDataSetProdCatIdColumnCustomEditLister());
      psxProdCatId.addColumnChangeListener(new MasterDataSetProdCatIdColumnChangeLister());
      psxProdCatId.setModel("PSC.PROD_CAT_ID");

      Column prodCatName =  new Column();
      prodCatName.setCalcType(3);
      // The category name is looked up by PROD_CAT_ID, the column that the button and text field
      // on the Other tab edit.
      prodCatName.setPickList(new PickListDescriptor(prodCatDataSet,
              new String[] {"PROD_CAT_ID"},
              new String[] {"PROD_CAT_NAME"},
              new String[] {"PROD_CAT_ID"},
              "PROD_CAT_NAME", true));
      prodCatName.setModel("PROD_CAT.PROD_CAT_NAME");
      
      Column psxOrdType = new Column();
      psxOrdType.setModel("PSC.ORD_TYPE");
      psxOrdType.setVisible(0);

      Column psxOrdTypeDesc = new Column();
      psxOrdTypeDesc.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
      psxOrdTypeDesc.setPickList(new PickListDescriptor(ordTypeDataSet,
              new String[] { "CODE" },
              new String[] { "DESCRIPTION" },
              new String[] { "ORD_TYPE" }, "DESCRIPTION", true));

      Column reqdDate = new Column();
      reqdDate.setModel("PSX.REQD_DATE");

      Column bxiEnabled = new Column();
      bxiEnabled.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
      bxiEnabled.setVisible(0);
      bxiEnabled.setModel("PSX.BXI_ENABLED");

      Column bxiEnabledDesc = new Column();

      bxiEnabledDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
							      new String[] { "CODE" },
							      new String[] { "DESCRIPTION" },
						      new String[] { "BXI_ENABLED" }, "DESCRIPTION",
						      true));
      bxiEnabledDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

      Column ttlQty = new Column();
      ttlQty.setModel("PSX.TTL_QTY");

      Column ttlBox = new Column();
      ttlBox.setModel("PSX.TTL_BOX");
      
      Column ttlVal = new Column();
      ttlVal.setModel("PSX.TTL_VAL");
      
      Column ttlMkv = new Column();
      ttlMkv.setModel("PSX.TTL_MKV");
      
      Column oprId = new Column();
      oprId.setVisible(0);
      oprId.setModel("PSX.OPR_ID");

      Column oprCode = new Column();
      oprCode.setModel("OPR.OPR_CODE");

      Column oprName = new Column();
      oprName.setModel("OPR.OPR_NAME");

      Column opTime = new Column();
      opTime.setModel("PSX.OP_TIME");

      Column chkrId = new Column();
      chkrId.setVisible(0);
      chkrId.setModel("PUA.CHKR_ID");

      Column chkrNum = new Column();
      chkrNum.setModel("CHKR.CHKR_NUM");

      Column chkrName = new Column();
      chkrName.setModel("CHKR.CHKR_NAME");
      
      Column chkTime = new Column();
      chkTime.setModel("PUA.CHK_TIME");
      
      Column effective = new Column();
      effective.setVisible(0);
      effective.setModel("PSX.EFFECTIVE");

      Column effectiveDesc = new Column();
      effectiveDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
											 new String[] { "CODE" },
									   new String[] { "DESCRIPTION" },
									  new String[] { "EFFECTIVE" }, "DESCRIPTION",
									  true));
      effectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

      Column progress = new Column();
      progress.setVisible(0);
      progress.setModel("PSX.PROGRESS");

      Column progressDesc = new Column();
      progressDesc.setPickList(new PickListDescriptor(progressDataSet,
                                         new String[] { "CODE" },
                                         new String[] { "DESCRIPTION" },
                                         new String[] { "PROGRESS" }, "DESCRIPTION",
                                         true));
      progressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
      
      Column suspended = new Column();
      suspended.setVisible(0);
      suspended.setModel("PUA.SUSPENDED");

      Column suspendedDesc = new Column();
      suspendedDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
              new String[] { "CODE" },
              new String[] { "DESCRIPTION" },
              new String[] { "SUSPENDED" }, "DESCRIPTION",
              true));
      suspendedDesc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
      
      Column cancelled = new Column();
      cancelled.setVisible(0);
      cancelled.setModel("PSX.CANCELLED");

      Column cancelledDesc = new Column();
      cancelledDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
                                         new String[] { "CODE" },
                                         new String[] { "DESCRIPTION" },
                                         new String[] { "CANCELLED" }, "DESCRIPTION",
                                         true));
      cancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");

      Column remarks = new Column();
      remarks.setModel("PSX.REMARKS");
      
      // This column sums TTL_QTY over every master row; the null first argument to AggDescriptor
      // means there is no grouping. The explicit name TTL_QTY_SUM keeps it apart from the stored
      // TTL_QTY column that uses the same model, and it is the name the footer label binds to. For
      // example, rows of 10, 5 and 0 show 15.
      Column ttlQtySum = new Column();
      ttlQtySum.setModel("PSX.TTL_QTY");
      ttlQtySum.setColumnName("TTL_QTY_SUM");
      ttlQtySum.setAgg(new AggDescriptor(null,"TTL_QTY",new SumAggOperator()));
      ttlQtySum.setCalcType(2);
      
      // The same applies to TTL_VAL: this column is a whole-set sum bound by the footer under
      // TTL_VAL_SUM.
      Column ttlValSum = new Column();
      ttlValSum.setModel("PSX.TTL_VAL");
      ttlValSum.setColumnName("TTL_VAL_SUM");
      ttlValSum.setAgg(new AggDescriptor(null,"TTL_VAL",new SumAggOperator()));
      ttlValSum.setCalcType(2);
      
      // The order here is the column order of the set. Every key column that a pick list names
      // (PUA_TYPE, CODE-matched keys, PROD_CAT_ID, ORD_TYPE) must be in this array, or its lookup
      // has nothing to match.
      this.masterDataSet.setColumns(new Column[] {
				    puaId, deptVisibleNum, deptVisibleName,
				    puaNum, psxNum, puaDocDate,
				    puaType, puaTypeDesc, psxType,
				    delivWarehId, delivWarehNum, delivWarehName,
				    deptId, deptNum, deptName,
				    stUnitId, stUnitNum, stUnitName,
				    stWarehId, stWarehNum, stWarehName,
				    puaAutoGen, puaAutoGenDesc,
				    puaAutoChk, puaAutoChkDesc,
                    venderId, venderNum, venderName,
                    rcvWarehId, rcvWarehNum, rcvWarehName,
                    endUnitId, endUnitNum, endUnitName,
                    endWarehId, endWarehNum, endWarehName,
                    venderInvid, venderInvidDesc,
                    autoGenSla, autoGenSlaDesc,
                    slaGen, slaGenDesc,
                    autoChkSla, autoChkSlaDesc,
                    rqdCtrl, rqdCtrlDesc,
                    psxProdCatId, prodCatName, psxOrdType, psxOrdTypeDesc, reqdDate,
                    bxiEnabled, bxiEnabledDesc, 
                    ttlQty, ttlBox, ttlVal, ttlMkv,
                    oprId, oprCode, oprName, opTime,
                    chkrId, chkrNum, chkrName, chkTime,
                    effective, effectiveDesc,
                    progress, progressDesc,
                    suspended, suspendedDesc,
                    cancelled, cancelledDesc, remarks, 
                    ttlQtySum, ttlValSum
      });
      // The set is opened only after all columns are attached. Controls bound later expect an open
      // set.
      this.masterDataSet.open();

      // Color and spec lookups are shared by the detail set and the bulk set. They are created
      // here, before the first column that references them.
      colorDataSet = new StorageDataSet();
      specDataSet = new StorageDataSet();

      Column boxProdId = new Column();
      boxProdId.setVisible(0);
      boxProdId.setModel("PSX_DTL.PROD_ID");
      
      Column prodCode = new Column();
      prodCode.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
      prodCode.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
      prodCode.setCustomEditable(true);
      prodCode.setModel("PRODUCT.PROD_CODE");
      
      Column prodClsIdBulk = new Column();
      prodClsIdBulk.setVisible(0);
      prodClsIdBulk.setModel("PROD_CLS.PROD_CLS_ID");

      Column prodClsCodeBulk = new Column();
      prodClsCodeBulk.setCustomEditable(true);
      prodClsCodeBulk.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
      prodClsCodeBulk.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
      prodClsCodeBulk.setVisible(0);
      prodClsCodeBulk.setModel("PROD_CLS.PROD_CLS_CODE");
      
      Column bulkProdName = new Column();
      bulkProdName.setEditable(false);
      bulkProdName.setModel("PROD_CLS.PROD_NAME");
      
      Column specGroupId = new Column();
      specGroupId.setVisible(0);
      specGroupId.setModel("PROD_CLS.SPEC_GRP_ID");

      Column qtyDigit = new Column();
      qtyDigit.setVisible(0);
      qtyDigit.setModel("PROD_CLS.QTY_DIGIT");

      // A change to the color id triggers the detail color listener. Code and name are then shown
      // through pick lists keyed on COLOR_ID.
      Column boxColorId = new Column();
      boxColorId.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
      boxColorId.setVisible(0);
      boxColorId.setModel("PRODUCT.COLOR_ID");

      Column colorCode = new Column();
      colorCode.setCustomEditable(true);
      colorCode.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
      colorCode.setPickList(new PickListDescriptor(colorDataSet,
    		  new String[] { "COLOR_ID" },
    		  new String[] { "COLOR_CODE" },
    		  new String[] { "COLOR_ID" },
    		  "COLOR_CODE",
    		  true));
      colorCode.setModel("COLOR.COLOR_CODE");
      colorCode.setVisible(0);
      
      Column colorName = new Column();
      colorName.setPickList(new PickListDescriptor(colorDataSet,
    		  new String[] { "COLOR_ID"},
    		  new String[] { "COLOR_NAME" },
    		  new String[] { "COLOR_ID" },
    		  "COLOR_NAME",
    		  true));
      colorName.setModel("COLOR.COLOR_NAME");
      colorName.setEditable(false);
      
      Column specId = new Column();
      specId.setVisible(0);
      specId.setModel("PRODUCT.SPEC_ID");

      // Spec code, number and name all look up specDataSet by this row's SPEC_ID. Only the name is
      // left visible by default.
      Column specCode = new Column();
      specCode.setPickList(new PickListDescriptor(specDataSet,
    		  new String[] { "SPEC_ID" },
    		  new String[] { "SPEC_CODE" },
    		  new String[] { "SPEC_ID" },
    		  "SPEC_CODE",
    		  true));
      specCode.setWidth(6);
      specCode.setVisible(0);
      specCode.setModel("SPEC.SPEC_CODE");

      Column specNum = new Column();
      specNum.setPickList(new PickListDescriptor(specDataSet,
    		  new String[] {"SPEC_ID"},
    		  new String[] {"SPEC_NUM"},
    		  new String[] { "SPEC_ID" },
    		  "SPEC_NUM",
    		  true));
      specNum.setVisible(0);
      specNum.setModel("SPEC.SPEC_NUM");

      Column specName = new Column();
      specName.setPickList(new PickListDescriptor(specDataSet,
    		  new String[] {"SPEC_ID"},
    		  new String[] {"SPEC_NAME"},
    		  new String[] { "SPEC_ID" },
    		  "SPEC_NAME",
    		  true));
      specName.setModel("SPEC.SPEC_NAME");

      Column edition = new Column();
      edition.setModel("PRODUCT.EDITION");
      edition.setVisible(0);

      Column editionDesc = new Column();
      editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
      editionDesc.setEditable(false);
      editionDesc.setPickList(new PickListDescriptor(editionDataSet,
					      new String[] { "CODE" },
					      new String[] { "DESCRIPTION" },
					      new String[] { "EDITION" }, "DESCRIPTION", true));

      Column lineNum = new Column();
      lineNum.setVisible(0);
      lineNum.setModel("PSX_DTL.LINE_NUM");

      Column pssRowNum = new Column();
      pssRowNum.setModel("PSX_DTL.ROW_NUM");
      pssRowNum.setVisible(0);

      Column boxReqdDate = new Column();
      boxReqdDate.setModel("PSX_DTL.REQD_DATE");
     
      Column boxUnitPrice = new Column();
      boxUnitPrice.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
      boxUnitPrice.setModel("PSX_DTL.UNIT_PRICE");
      
      Column discRate = new Column();
      discRate.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
      discRate.setModel("PSX_DTL.DISC_RATE");
      
      Column fnlPrice = new Column();
      fnlPrice.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
      fnlPrice.setModel("PSX_DTL.FNL_PRICE");
      
      Column mkUnitPrice = new Column();
      mkUnitPrice.addColumnChangeListener(new DetailDataSetMkUnitPriceColumnChangeListener());
      mkUnitPrice.setModel("PSX_DTL.MK_UNIT_PRICE");

      Column boxQty = new Column();
      boxQty.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
      boxQty.setModel("PSX_DTL.QTY");

      Column boxVal = new Column();
      boxVal.setEditable(false);
      boxVal.setModel("PSX_DTL.VAL");
      
      Column boxMkv = new Column();
      boxMkv.setEditable(false);
      boxMkv.setModel("PSX_DTL.MKV");
      
      Column boxRemarks = new Column();
      boxRemarks.setModel("PSX_DTL.REMARKS");

      // This holds the largest LINE_NUM across all detail rows, with no grouping. For example,
      // lines 1, 2 and 5 give 5. It is declared with an explicit type, scale 0 and precision 6,
      // because it has no model to inherit them from.
      Column maxLineNum = new Column();
      maxLineNum.setVisible(0);
      maxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
      maxLineNum.setCalcType(2);
      maxLineNum.setScale(0);
      maxLineNum.setPrecision(6);
      maxLineNum.setDataType(10);
      maxLineNum.setColumnName("MAX_LINE_NUM");
      
      // These are whole-set sums of the detail QTY, VAL and MKV. They are renamed to QTY_SUM,
      // VAL_SUM and MKV_SUM so they do not clash with the per-row columns that use the same model,
      // and the summary labels bind to those names.
      Column qtySumDetail = new Column();
      qtySumDetail.setModel("PSX_DTL.QTY");
      qtySumDetail.setColumnName("QTY_SUM");
      qtySumDetail.setAgg(new AggDescriptor(null,"QTY",new SumAggOperator()));
      qtySumDetail.setCalcType(2);
      
      Column valSumDetail = new Column();
      valSumDetail.setModel("PSX_DTL.VAL");
      valSumDetail.setColumnName("VAL_SUM");
      valSumDetail.setAgg(new AggDescriptor(null,"VAL",new SumAggOperator()));
      valSumDetail.setCalcType(2);
      
      Column mkvSumDetail = new Column();
      mkvSumDetail.setModel("PSX_DTL.MKV");
      mkvSumDetail.setColumnName("MKV_SUM");
      mkvSumDetail.setAgg(new AggDescriptor(null,"MKV",new SumAggOperator()));
      mkvSumDetail.setCalcType(2);
      
      // The aggregate columns are listed last. Every column they sum (LINE_NUM, QTY, VAL, MKV)
      // appears earlier in the same set.
      this.detailDataSet.setColumns(new Column[] {
          boxProdId, prodCode,prodClsIdBulk,
          prodClsCodeBulk,bulkProdName,specGroupId,
          qtyDigit,boxColorId,colorCode,
          colorName, specId, specCode, 
          specNum, specName,edition, 
          editionDesc, lineNum, pssRowNum,
          boxReqdDate, boxUnitPrice, discRate,
          fnlPrice, mkUnitPrice, boxQty, 
          boxVal, boxMkv, boxRemarks, 
          maxLineNum, qtySumDetail, valSumDetail, mkvSumDetail
      });
      this.detailDataSet.open();
      // The navigation listener is attached after open, so it reacts to row moves from here on.
      this.detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
      
      // bulkDataSet is the backing store for the box-entry table. It is never bound to a table
      // directly; bxiTdDataSet wraps it further down.
      this.bulkDataSet = new StorageDataSet();

      Column bxiProdId = new Column();
      bxiProdId.setVisible(0);
      bxiProdId.setModel("PRODUCT.PROD_ID");

      Column bxiProdCode = new Column();
      bxiProdCode.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
      bxiProdCode.setCustomEditable(true);
      bxiProdCode.setModel("PRODUCT.PROD_CODE");

      Column bxiProdClsId = new Column();
      bxiProdClsId.setVisible(0);
      bxiProdClsId.setModel("PROD_CLS.PROD_CLS_ID");

      Column bxiProdClsCode = new Column();
      bxiProdClsCode.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
      bxiProdClsCode.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
      bxiProdClsCode.setCustomEditable(true);
      bxiProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

      Column bxiProdName = new Column();
      bxiProdName.setModel("PROD_CLS.PROD_NAME");

      Column bxiSpecGroupId = new Column();
      bxiSpecGroupId.setVisible(0);
      bxiSpecGroupId.setModel("PROD_CLS.SPEC_GRP_ID");

      Column bxiQtyDigit = new Column();
      bxiQtyDigit.setVisible(0);
      bxiQtyDigit.setModel("PROD_CLS.QTY_DIGIT");

      Column bxiColorId = new Column();
      bxiColorId.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
      bxiColorId.setModel("PRODUCT.COLOR_ID");
      bxiColorId.setVisible(0);

      Column bxiColorCode = new Column();
      bxiColorCode.setCustomEditable(true);
      bxiColorCode.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
      bxiColorCode.setVisible(0);
      bxiColorCode.setPickList(new PickListDescriptor(colorDataSet,
    		  new String[]{"COLOR_ID"},
    		  new String[]{"COLOR_CODE"},
    		  new String[]{"COLOR_ID"},
    		  "COLOR_CODE",
    		  true));
      bxiColorCode.setModel("COLOR.COLOR_CODE");

      Column bxiColorName = new Column();
      bxiColorName.setPickList(new PickListDescriptor(colorDataSet,
    		  new String[]{"COLOR_ID"},
    		  new String[]{"COLOR_NAME"},
    		  new String[]{"COLOR_ID"},
    		  "COLOR_NAME",
    		  true));
      bxiColorName.setModel("COLOR.COLOR_NAME");
      bxiColorName.setEditable(false);

      Column bxiEdition = new Column();
      bxiEdition.setModel("PRODUCT.EDITION");
      bxiEdition.setVisible(0);

      Column bxiEditionDesc = new Column();
      bxiEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
      bxiEditionDesc.setEditable(false);
      bxiEditionDesc.setPickList(new PickListDescriptor(editionDataSet,
        new String[] { "CODE" },
					      new String[] { "DESCRIPTION" },
					      new String[] { "EDITION" }, "DESCRIPTION", true));

      Column bxiEgnStr = new Column();
      bxiEgnStr.setVisible(0);
      bxiEgnStr.setModel("PSX_BXI.EGN_STR");

      Column bxiLineNum = new Column();
      bxiLineNum.setVisible(0);
      bxiLineNum.setModel("PSX_BXI.LINE_NUM");

      Column bxinMkUnitPrice = new Column();
      bxinMkUnitPrice.addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());
      // This column reuses the detail model PSX_DTL.MK_UNIT_PRICE, so its name resolves to
      // MK_UNIT_PRICE within the bulk set.
      bxinMkUnitPrice.setModel("PSX_DTL.MK_UNIT_PRICE");
      
      Column bxiSatId = new Column();
      bxiSatId.setVisible(0);
      bxiSatId.setModel("PSX_BXI.SAT_ID");

      Column bxiSatNum = new Column();
      bxiSatNum.setModel("SAT.SAT_NUM");

      Column bxiSatName = new Column();
      bxiSatName.setModel("SAT.SAT_NAME");
      bxiSatName.setPickList(new PickListDescriptor(satDataSet,
        
          new String[] { "SAT_ID" },
          new String[] { "SAT_NAME" },
          new String[] { "SAT_ID" },
          "SAT_NAME", true));
      bxiSatName.setEditable(false);
      bxiSatName.setVisible(0);

      // The block-spec columns are renamed to BLK_SPEC_ID, BLK_SPEC_NUM and BLK_SPEC_NAME because
      // the plain SPEC_* names from the model would clash with the product spec columns below. The
      // pick list on BLK_SPEC_NAME uses BLK_SPEC_ID as its local key, so both names must change
      // together.
      Column bxiBlkSpecId = new Column();
      bxiBlkSpecId.setModel("SPEC.SPEC_ID");
      bxiBlkSpecId.setColumnName("BLK_SPEC_ID");
      bxiBlkSpecId.setVisible(0);

      Column bxiBlkSpecNum = new Column();
      bxiBlkSpecNum.setModel("SPEC.SPEC_NUM");
      bxiBlkSpecNum.setColumnName("BLK_SPEC_NUM");
      bxiBlkSpecNum.setCustomEditable(true);
      bxiBlkSpecNum.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
      bxiBlkSpecNum.setVisible(0);

      Column bxiBlkSpecName = new Column();
      bxiBlkSpecName.setModel("SPEC.SPEC_NAME");
      bxiBlkSpecName.setColumnName("BLK_SPEC_NAME");
      bxiBlkSpecName.setEditable(false);
      // This matches specDataSet's SPEC_ID against the local BLK_SPEC_ID, not the local SPEC_ID.
      bxiBlkSpecName.setPickList(new PickListDescriptor(specDataSet,
    		  new String[]{"SPEC_ID"},
    		  new String[]{"SPEC_NAME"},
    		  new String[]{"BLK_SPEC_ID"},
    		  "SPEC_NAME",
    		  true));
      bxiBlkSpecName.setVisible(0);

      Column bxiUnitCode = new Column();
      bxiUnitCode.setEditable(false);
      bxiUnitCode.setModel("BXI_UNIT.BXI_UNIT_CODE");

      Column bxiUnitName = new Column();
      bxiUnitName.setEditable(false);
      bxiUnitName.setModel("BXI_UNIT.BXI_UNIT_NAME");
      
      Column bxiUnitQty = new Column();
      bxiUnitQty.setVisible(0);
      bxiUnitQty.setModel("PSX_BXI.UNIT_QTY");
      
      Column bxiReqdDate = new Column();
      bxiReqdDate.setModel("PSX_BXI.REQD_DATE");
      
      Column bxiBox = new Column();
      bxiBox.setModel("PSX_BXI.BOX");
      bxiBox.addColumnChangeListener(new BxiDataSetBoxColumnChangeListener());

      // This is named BOX_QTY so it does not clash with the other columns modelled on PSX_DTL.QTY.
      // BOX_QTY_SUM aggregates by this name.
      Column bxiBoxQty = new Column();
      bxiBoxQty.setModel("PSX_DTL.QTY");
      bxiBoxQty.setColumnName("BOX_QTY");
      bxiBoxQty.setEditable(false);
      bxiBoxQty.setCalcType(1);
      
      // Named BOX_VAL for the same reason; BOX_VAL_SUM aggregates by this name.
      Column bxiBoxVal = new Column();
      bxiBoxVal.setModel("PSX_DTL.VAL");
      bxiBoxVal.setColumnName("BOX_VAL");
      bxiBoxVal.setEditable(false);
      bxiBoxVal.setCalcType(1);
      
      Column bxiSpecId = new Column();
      bxiSpecId.setVisible(0);
      bxiSpecId.setModel("PRODUCT.SPEC_ID");

      Column bxiSpecNum = new Column();
      bxiSpecNum.setPickList(new PickListDescriptor(specDataSet,
    		  new String[]{"SPEC_ID"},
    		  new String[]{"SPEC_NUM"},
    		  new String[]{"SPEC_ID"},
    		  "SPEC_NUM",
    		  true));
      bxiSpecNum.setVisible(0);
      bxiSpecNum.setModel("SPEC.SPEC_NUM");
      
      // This is the editable per-unit quantity, modelled on EGN_TBL_DTL.QTY, and it is separate
      // from the box-derived BOX_QTY.
      Column bxiUintQty = new Column();
      bxiUintQty.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
      bxiUintQty.setModel("EGN_TBL_DTL.QTY");
      
      Column bxiVal = new Column();
      bxiVal.setEditable(false);
      bxiVal.setModel("PSX_DTL.VAL");
      
      Column bxiMkv = new Column();
      bxiMkv.setEditable(false);
      bxiMkv.setModel("PSX_DTL.MKV");
      
      Column bxiUnitPrice = new Column();
      bxiUnitPrice.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
      bxiUnitPrice.setModel("PSX_DTL.UNIT_PRICE");
      
      Column bxiDiscRate = new Column();
      bxiDiscRate.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
      bxiDiscRate.setModel("PSX_DTL.DISC_RATE");
      
      Column bxiFnlPrice = new Column();
      bxiFnlPrice.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
      bxiFnlPrice.setModel("PSX_DTL.FNL_PRICE");
      
      Column bxiRemarks = new Column();
      bxiRemarks.setModel("PSX_BXI.REMARKS");
      
      // This holds the highest box line number in the bulk set. For example, lines 3 and 7 give 7.
      Column bxiMaxLineNum = new Column();
      bxiMaxLineNum.setVisible(0);
      bxiMaxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
      bxiMaxLineNum.setCalcType(2);
      bxiMaxLineNum.setScale(0);
      bxiMaxLineNum.setPrecision(6);
      bxiMaxLineNum.setDataType(10);
      bxiMaxLineNum.setColumnName("MAX_LINE_NUM");
      
      // These are whole-set totals over BOX, BOX_QTY and BOX_VAL. The column each one sums must
      // keep the name given above.
      Column bxiBoxSum = new Column();
      bxiBoxSum.setVisible(0);
      bxiBoxSum.setModel("PSX_BXI.BOX");
      bxiBoxSum.setColumnName("BOX_SUM");
      bxiBoxSum.setAgg(new AggDescriptor(null,"BOX",new SumAggOperator()));
      bxiBoxSum.setCalcType(2);
      
      Column bxiBoxQtySum = new Column();
      bxiBoxQtySum.setVisible(0);
      bxiBoxQtySum.setModel("PSX_DTL.QTY");
      bxiBoxQtySum.setColumnName("BOX_QTY_SUM");
      bxiBoxQtySum.setAgg(new AggDescriptor(null,"BOX_QTY",new SumAggOperator()));
      bxiBoxQtySum.setCalcType(2);
      
      Column bxiBoxValSum = new Column();
      bxiBoxValSum.setVisible(0);
      bxiBoxValSum.setModel("PSX_DTL.VAL");
      bxiBoxValSum.setColumnName("BOX_VAL_SUM");
      bxiBoxValSum.setAgg(new AggDescriptor(null,"BOX_VAL",new SumAggOperator()));
      bxiBoxValSum.setCalcType(2);
      
      // The bulk column list must include every key that its pick lists use: COLOR_ID, EDITION,
      // SAT_ID, BLK_SPEC_ID and SPEC_ID.
      this.bulkDataSet.setColumns(new Column[] {
        bxiProdId, bxiProdCode, bxiProdClsId,
        bxiProdClsCode, bxiProdName, bxiSpecGroupId,
        bxiQtyDigit,bxiColorId, bxiColorCode,
        bxiColorName, bxiEdition, bxiEditionDesc,
        bxiEgnStr, bxiLineNum,  bxiBlkSpecId, 
        bxiBlkSpecNum, bxiBlkSpecName, bxiUnitCode, 
        bxiUnitName, bxiUnitQty, bxiUnitPrice,
        bxiDiscRate, bxiFnlPrice, bxinMkUnitPrice, 
        bxiReqdDate, bxiSatId, bxiSatNum,
        bxiSatName, bxiSpecId, bxiSpecNum,
        bxiUintQty, bxiMkv, bxiVal, 
        bxiBox, bxiBoxQty, bxiBoxVal,
        bxiRemarks, bxiMaxLineNum, 
        bxiBoxSum, bxiBoxQtySum, bxiBoxValSum
      });
      this.bulkDataSet.open();
      setTitle(DataModel.getDefault().getCaption("PUA"));

      GridBagLayout gridBagLayout2 = new GridBagLayout();
      // Zero-width entries hold content and 5-pixel entries are spacers. Content is therefore
      // placed at odd grid indexes, such as 1, 2, 4, 5 and so on.
      gridBagLayout2.rowHeights = new int[] {5,0,5};
      gridBagLayout2.columnWidths = new int[] {5,0,0,5,0,0,5,0,0,5};
      detailSummaryExtendedPanel.setLayout(gridBagLayout2);
      formPane.setResizeWeight(0.0);
      GridBagLayout gridBagLayout = new GridBagLayout();
			gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 0 };
			gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
      masterPanel.setLayout(gridBagLayout);
			// Size is given in row heights so the list scales with the font. A 16-pixel row gives
			// 160 by 160.
			listTablePane
					.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
							listTable.getRowHeight() * 10));
			// A 16-pixel row gives a detail area of 400 by 192.
			detailTablePane.setPreferredSize(new Dimension(detailTable
					.getRowHeight() * 25, detailTable.getRowHeight() * 12));

      label35 = new JLabel();
      label35.setText(DataModel.getDefault().getLabel("PUA.PUA_NUM"));
      masterPanel.add(label35,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));

      docNumberField = new JdbTextField();
      docNumberField.setDataSet(masterDataSet);
      docNumberField.setEditable(false);
      docNumberField.setColumnName("PUA_NUM");
      docNumberField.setColumns(8);
      masterPanel.add(docNumberField,
            new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));

      docDateLabel = new JLabel();
      docDateLabel.setText(DataModel.getDefault().getLabel("PSX.DOC_DATE"));
      masterPanel.add(docDateLabel,
            new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      docDateField = new JdbTextField();
      docDateField.setDataSet(this.masterDataSet);
      docDateField.setColumnName("DOC_DATE");
      docDateField.setColumns(8);
      docDateField.setEditable(false);
      masterPanel.add(docDateField,
            new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));

      label30 = new JLabel();
      label30.setForeground(SystemColor.activeCaption);
      label30.setText(DataModel.getDefault().getLabel("PUA.PUA_TYPE"));
      masterPanel.add(label30,
            new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));

      comboBox3 = new JdbComboBox();
      comboBox3.setDataSet(masterDataSet);
      comboBox3.setColumnName("PUA_TYPE_DESC");
      // A prototype of 8 'A' characters fixes the combo width, whatever the length of the
      // descriptions loaded into it.
      comboBox3.setPrototypeDisplayValue(StringUtilities.stringOfChar(
            'A', 8));
      masterPanel.add(comboBox3,
            new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));

      // 供应商
      label32 = new JLabel();
      label32.setText(DataModel.getDefault().getLabel("VENDER.VENDER_NUM"));
      masterPanel.add(label32,
            new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));

      // The panel puts the editable vendor number in the center with the lookup button on its east
      // side, so the field stretches and the button does not.
      venderPanel = new JPanel();
      venderPanel.setLayout(new BorderLayout());
      masterPanel.add(venderPanel,
            new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));

      venderNumField = new JdbTextField();
      venderNumField.setColumns(8);
      venderNumField.setDataSet(this.masterDataSet);
      venderNumField.setColumnName("VENDER_NUM");
      venderPanel.add(venderNumField, BorderLayout.CENTER);

      // The button is bound to the same VENDER_NUM column as the field, so it triggers that
      // column's custom-edit listener.
      button7 = new JdbButton();
      button7.setDataSet(this.masterDataSet);
      button7.setColumnName("VENDER_NUM");
      button7.setMargin(new Insets(0, 0, 0, 0));
      // The path is joined into "com/jalratro/workbench/resources/buttons/find.png" and loaded
      // through the class loader, so it is resolved from the classpath root.
      button7.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com" +
            "/jalratro/workbench/resources/buttons/find.png")));
      venderPanel.add(button7, BorderLayout.EAST);

      label31 = new JLabel();
      label31.setText(DataModel.getDefault().getLabel("VENDER.VENDER_NAME"));
      masterPanel.add(label31,
            new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));

      field18 = new JdbTextField();
      field18.setEditable(false);
      field18.setColumns(24);
      field18.setDataSet(this.masterDataSet);
      field18.setColumnName("VENDER_NAME");
      // This spans 4 grid cells so the name covers the rest of the row, up to the right spacer.
      masterPanel.add(field18,
            new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));

      label34 = new JLabel();
      label34.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
      masterPanel.add(label34,
            new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));

      rcvWarehPanel = new JPanel();
      rcvWarehPanel.setLayout(new BorderLayout());
      masterPanel.add(rcvWarehPanel,
            new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));

      rcvWarehNumField = new JdbTextField();
      rcvWarehNumField.setDataSet(this.masterDataSet);
      rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
      rcvWarehNumField.setColumns(8);
      rcvWarehPanel.add(rcvWarehNumField);

      button6 = new JdbButton();
      button6.setDataSet(this.masterDataSet);
      button6.setColumnName("RCV_WAREH_NUM");
      button6.setMargin(new Insets(0, 0, 0, 0));
      button6.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com" +
            "/jalratro/workbench/resources/buttons/find.png")));
      rcvWarehPanel.add(button6, BorderLayout.EAST);

      label29 = new JLabel();
      label29.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
      masterPanel.add(label29,
            new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));

      field16 = new JdbTextField();
      field16.setColumns(24);
      field16.setDataSet(this.masterDataSet);
      field16.setColumnName("RCV_WAREH_NAME");
      field16.setEditable(false);
      masterPanel.add(field16,
            new GridBagConstraints(5, 4, 4, 1, 1.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));

      detailTtlQtyLabel = new JLabel();
      detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_QTY"));
      detailSummaryExtendedPanel.add(detailTtlQtyLabel,
    		  new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
      detailTtlQtyLabel = new JLabel();
      detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_QTY"));
      detailSummaryExtendedPanel.add(detailTtlQtyLabel,
    		  new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));

      dbLabel9 = new JdbLabel();
      // These labels bind to the detail-set aggregates by the names assigned above (QTY_SUM,
      // VAL_SUM, MKV_SUM).
      dbLabel9.setDataSet(detailDataSet);
      dbLabel9.setColumnName("QTY_SUM");
      detailSummaryExtendedPanel.add(dbLabel9,
    		  new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
      
      dbLabel9 = new JdbLabel();
      dbLabel9.setDataSet(detailDataSet);
      dbLabel9.setColumnName("QTY_SUM");
      detailSummaryExtendedPanel.add(dbLabel9,
    		  new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
      
      detailTtlValLabel = new JLabel();
      detailTtlValLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_VAL"));
      detailSummaryExtendedPanel.add(detailTtlValLabel,
    		  new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
      
      dbLabel8 = new JdbLabel();
      dbLabel8.setDataSet(detailDataSet);
      dbLabel8.setColumnName("VAL_SUM");
      detailSummaryExtendedPanel.add(dbLabel8,
    		  new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
      
      detailTtlMkvLabel = new JLabel();
      detailTtlMkvLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_MKV"));
      detailSummaryExtendedPanel.add(detailTtlMkvLabel,
    		  new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
      
      dbLabel7 = new JdbLabel();
      dbLabel7.setDataSet(detailDataSet);
      dbLabel7.setColumnName("MKV_SUM");
      detailSummaryExtendedPanel.add(dbLabel7,
    		  new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
      
      detailToolBar.addSeparator();
      assisInfoCheckBox = new JCheckBox();
      // Showing the assistance panels is left to the item listeners. The panels themselves start
      // hidden below.
      assisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
      assisInfoCheckBox.setText(DataModel.getDefault().getCaption(
              "ASSISTANCE_INFO"));
      detailToolBar.add(assisInfoCheckBox);
      productInputCheckBox = new JCheckBox();
      productInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
      productInputCheckBox.setText(DataModel.getDefault().getCaption(
              "ASSISTANCE_INPUT"));
      detailToolBar.add(productInputCheckBox);

      spreadCheckBox = new JCheckBox();
      spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
      spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
      detailToolBar.add(spreadCheckBox);

      detailSummaryFillPanel = new JPanel();
      detailSummaryFillPanel.setLayout(new BorderLayout());
      // Weight 1.0 in the last column takes all extra width, so the totals stay packed on the
      // left.
      detailSummaryExtendedPanel.add(detailSummaryFillPanel,
    		  new GridBagConstraints(9, 1, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));

      footerLeftPanel = new JPanel();
      footerLeftPanel.setLayout(new FlowLayout());
      formFooterPanel.add(footerLeftPanel, BorderLayout.WEST);

      dbLabel6 = new JdbLabel();
      dbLabel6.setDataSet(masterDataSet);
      dbLabel6.setColumnName("PROGRESS_DESC");
      footerLeftPanel.add(dbLabel6);

      suspendedLabel = new JLabel();
      suspendedLabel.setForeground(SystemColor.RED);
      suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
      footerLeftPanel.add(suspendedLabel);

      cancelledLabel = new JLabel();
      cancelledLabel.setForeground(SystemColor.RED);
      cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
      footerLeftPanel.add(cancelledLabel);

      footerRightPanel = new JPanel();
      GridBagLayout gridBagLayout3 = new GridBagLayout();
			gridBagLayout3.rowHeights = new int[] { 5, 0, 5 };
			gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0,
					5, 0, 5 };
			footerRightPanel.setLayout(gridBagLayout3);
			formFooterPanel.add(footerRightPanel, BorderLayout.EAST);

      label11 = new JLabel();
      label11.setText(DataModel.getDefault().getLabel("OPR"));
			footerRightPanel.add(label11,
					new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.NONE,
							new Insets(0, 0, 0, 0), 0, 0));

      dbLabel5 = new JdbLabel();
      dbLabel5.setDataSet(masterDataSet);
      dbLabel5.setColumnName("OPR_CODE");
			footerRightPanel.add(dbLabel5, new GridBagConstraints(2, 1, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

      dbLabel4 = new JdbLabel();
      dbLabel4.setDataSet(masterDataSet);
      dbLabel4.setColumnName("OPR_NAME");
			footerRightPanel.add(dbLabel4, new GridBagConstraints(4, 1, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

      chkrLabel = new JLabel();
      chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
			footerRightPanel.add(chkrLabel,
					new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.NONE,
							new Insets(0, 0, 0, 0), 0, 0));

      chkrNumLabel = new JdbLabel();
      chkrNumLabel.setDataSet(masterDataSet);
      chkrNumLabel.setColumnName("CHKR_NUM");
			footerRightPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      chkrNameLabel = new JdbLabel();
      chkrNameLabel.setDataSet(masterDataSet);
      chkrNameLabel.setColumnName("CHKR_NAME");
			footerRightPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			this.detailNorthPanel = new JPanel();
			detailNorthPanel.setLayout(new BorderLayout());
			// The north panel stacks the info panel above the product-input panel. Both start
			// invisible, so the panel takes no space until one is shown.
			this.detailFooterPanel.add(detailNorthPanel, BorderLayout.NORTH);

			this.pssInfoPanel = new PssInfoPanel();
			pssInfoPanel.setVisible(false);
			detailNorthPanel.add(pssInfoPanel, BorderLayout.NORTH);

			productInputPanel = new ProductInputPanel();
			productInputPanel.setVisible(false);
			detailNorthPanel.add(productInputPanel, BorderLayout.SOUTH);

			bxiPanel = new JPanel();
			bxiPanel.setLayout(new BorderLayout());
			detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"),
					null, bxiPanel, null);

      // The toolbar title is built by inserting the BXI caption into the TOOL_BAR_OF caption
      // pattern.
      bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
              .getCaption("TOOL_BAR_OF"),
            DataModel.getDefault().getCaption("BXI")));
      bxiPanel.add(bxiToolBar, BorderLayout.NORTH);

      button3 = new JButton();
      button3.setAction(this.bxiNewAction);
      // The text is cleared after the action is set, because setAction copies the action's name
      // onto the button. Clearing it leaves only the action's icon in the toolbar.
      button3.setText("");
      bxiToolBar.add(button3);

      button4 = new JButton();
      button4.setAction(this.bxiBatchAction);
      button4.setText("");
      bxiToolBar.add(button4);

      button2 = new JButton();
      button2.setAction(this.bxiDeleteAction);
      button2.setText("");
      bxiToolBar.add(button2);

      button1 = new JButton();
      button1.setAction(this.bxiClearAction);
      button1.setText("");
      bxiToolBar.add(button1);

      bxiToolBar.addSeparator();
      bxiToolBar.addSeparator();
      bxiAssisCheckBox = new JCheckBox();
      bxiAssisCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
			bxiAssisCheckBox.setText(DataModel.getDefault().getCaption(
					"ASSISTANCE_INPUT"));
      bxiToolBar.add(bxiAssisCheckBox);

      tableScrollPane = new TableScrollPane();
      bxiPanel.add(tableScrollPane);

			// Listeners for the detail TdDataSet are registered here. The set has no underlying
			// data set assigned in this method.
			this.detailTdDataSet = new TdDataSet();
			detailTdDataSet
					.addNavigationListener(new DetailTdDataSetNavigationListener());
			detailTdDataSet
					.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

			this.bxiTable = new JdbTable();
			bxiTable.setName("bxiTable");
			this.bxiTdDataSet = new TdDataSet();

			// All listeners are registered before setDataSet, so the wrapper is fully wired when
			// it is attached to bulkDataSet.
			bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
			bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
			bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
			bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
			bxiTdDataSet.setDataSet(bulkDataSet);
      tableScrollPane.setViewportView(bxiTable);
      tableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 25, bxiTable.getRowHeight() * 12));

      // The table shows the TdDataSet wrapper, not bulkDataSet itself.
      bxiTable.setDataSet(bxiTdDataSet);

      bxiFooterPanel = new JPanel();
      bxiFooterPanel.setLayout(new BorderLayout());
      bxiPanel.add(bxiFooterPanel, BorderLayout.SOUTH);

      bxiTotalPanel = new JPanel();
      GridBagLayout gridBagLayout8 = new GridBagLayout();
			gridBagLayout8.columnWidths = new int[] { 5, 0, 5 };
			gridBagLayout8.rowHeights = new int[] { 5, 0, 5 };
      bxiTotalPanel.setLayout(gridBagLayout8);
      bxiFooterPanel.add(bxiTotalPanel, BorderLayout.WEST);

      bxiTtlBoxLabel = new JLabel();
      bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_BOX"));
			bxiTotalPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

      bxiTtlBoxValLabel = new JdbLabel();
      bxiTtlBoxValLabel.setDataSet(bxiTdDataSet);
      // "0" is shown until a value arrives. No column name is set on this label.
      bxiTtlBoxValLabel.setText("0");
			bxiTotalPanel.add(bxiTtlBoxValLabel, new GridBagConstraints(2, 1, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      bxiTtlQtyLabel = new JLabel();
      bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_QTY"));
			bxiTotalPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

      bxiTtlQtyValLabel = new JdbLabel();
      bxiTtlQtyValLabel.setDataSet(bxiTdDataSet);
			bxiTotalPanel.add(bxiTtlQtyValLabel, new GridBagConstraints(5, 1, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      bxiTtlQtyValLabel.setText("0");
      
      
      statusLabel = new JLabel();
      statusLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_VAL"));
			bxiTotalPanel.add(statusLabel, new GridBagConstraints(7, 1, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

      boxValSumLabel = new JdbLabel();
      boxValSumLabel.setDataSet(bxiTdDataSet);
			bxiTotalPanel.add(boxValSumLabel, new GridBagConstraints(8, 1, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));
      boxValSumLabel.setText("0");
      
      
      bxiLineCountPanel = new JPanel();
      GridBagLayout gridBagLayout10 = new GridBagLayout();
			// A 7-pixel trailing column keeps the line count away from the edge.
			gridBagLayout10.columnWidths = new int[] { 0, 7 };
      bxiLineCountPanel.setLayout(gridBagLayout10);
      bxiFooterPanel.add(bxiLineCountPanel, BorderLayout.EAST);
      
     
      bxiNorthPanel = new JPanel();
      bxiNorthPanel.setLayout(new BorderLayout());
      bxiFooterPanel.add(bxiNorthPanel, BorderLayout.NORTH);

      // This is placed in the south slot of the north panel, so it appears just above the totals
      // when made visible.
      this.productBxiInputPanel = new ProductBxiInputPanel();
      bxiNorthPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
      productBxiInputPanel.setVisible(false);
      
      
      lineCountLabel = new JLabel();
      lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
			bxiLineCountPanel.add(lineCountLabel, new GridBagConstraints(0, 0, 1,
					1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      lineCountValLabel = new JLabel();
      lineCountValLabel.setText("0");
			bxiLineCountPanel.add(lineCountValLabel, new GridBagConstraints(1, 0,
					1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));


      basicInfoPanel = new JPanel();
      GridBagLayout gridBagLayout43 = new GridBagLayout();
			// The content rows are 1, 3, 5 through 17, with 5-pixel spacers between them. Row 18
			// is the filler.
			gridBagLayout43.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
					5, 0, 5, 0, 5, 0, 5, 0, 5 };
			gridBagLayout43.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0,
					5 };
      basicInfoPanel.setLayout(gridBagLayout43);
			detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
					null, basicInfoPanel, null);
      
      // 部门
      deptLabel = new JLabel();
      deptLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_NUM"));
			basicInfoPanel.add(deptLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
					0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

      panel26 = new JPanel();
      panel26.setLayout(new BorderLayout());
			basicInfoPanel.add(panel26, new GridBagConstraints(2, 1, 1, 1, 0.0,
					0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      
      deptField = new JdbTextField();
      deptField.setDataSet(this.masterDataSet);
      deptField.setColumnName("DEPT_NUM");
      panel26.add(deptField);
      button13 = new JdbButton();
      button13.setDataSet(this.masterDataSet);
      button13.setColumnName("DEPT_NUM");
      button13.setMargin(new Insets(0, 0, 0, 0));
      button13.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com" +
            "/jalratro/workbench/resources/buttons/find.png")));
      panel26.add(button13, BorderLayout.EAST);

      hintLabel = new JLabel();
      hintLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_NAME"));
			basicInfoPanel.add(hintLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
					0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

      field33 = new JdbTextField();
      field33.setDataSet(masterDataSet);
      field33.setColumnName("DEPT_NAME");
      field33.setEditable(false);
			basicInfoPanel.add(field33, new GridBagConstraints(5, 1, 4, 1, 0.0,
					0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      delivWarehNumLabel = new JLabel();
      delivWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
			basicInfoPanel.add(delivWarehNumLabel, new GridBagConstraints(1, 3, 1,
					1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      
      delivWarehPanel = new JPanel();
      delivWarehPanel.setLayout(new BorderLayout());
			basicInfoPanel.add(delivWarehPanel, new GridBagConstraints(2, 3, 1, 1,
					1.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      
      delivWarehNumField = new JdbTextField();
      delivWarehNumField.setColumns(8);
      delivWarehNumField.setDataSet(this.masterDataSet);
      delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
      delivWarehPanel.add(delivWarehNumField);

      button5 = new JdbButton();
      button5.setDataSet(this.masterDataSet);
      button5.setColumnName("DELIV_WAREH_NUM");
      button5.setMargin(new Insets(0, 0, 0, 0));
      button5.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com" +
            "/jalratro/workbench/resources/buttons/find.png")));
      delivWarehPanel.add(button5, BorderLayout.EAST);
      
      delivWarehNameLabel = new JLabel();
      delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
			basicInfoPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 3,
					1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      
      delivWarehNameField = new JdbTextField();
      delivWarehNameField.setDataSet(masterDataSet);
      delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
      delivWarehNameField.setEditable(false);
			basicInfoPanel.add(delivWarehNameField, new GridBagConstraints(5, 3, 4,
					1, 1.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      
      label43 = new JLabel();
      label43.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NUM"));
      basicInfoPanel.add(label43,
            new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      panel22 = new JPanel();
      panel22.setLayout(new BorderLayout());
      basicInfoPanel.add(panel22,
            new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      field24 = new JdbTextField();
      field24.setDataSet(masterDataSet);
      field24.setColumnName("ST_UNIT_NUM");
      panel22.add(field24);
      button9 = new JdbButton();
      button9.setDataSet(this.masterDataSet);
      button9.setColumnName("ST_UNIT_NUM");
      button9.setMargin(new Insets(0, 0, 0, 0));
      button9.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com" +
            "/jalratro/workbench/resources/buttons/find.png")));
      panel22.add(button9, BorderLayout.EAST);

      label44 = new JLabel();
      label44.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NAME"));
      basicInfoPanel.add(label44,
            new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      field25 = new JdbTextField();
      field25.setDataSet(masterDataSet);
      field25.setColumnName("ST_UNIT_NAME");
      field25.setEditable(false);
      basicInfoPanel.add(field25,
            new GridBagConstraints(5, 5, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      label45 = new JLabel();
      label45.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NUM"));
      basicInfoPanel.add(label45,
            new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      panel23 = new JPanel();
      panel23.setLayout(new BorderLayout());
      basicInfoPanel.add(panel23,
            new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      field26 = new JdbTextField();
      field26.setDataSet(masterDataSet);
      field26.setColumnName("ST_WAREH_NUM");
      panel23.add(field26);
      button10 = new JdbButton();
      button10.setDataSet(this.masterDataSet);
      button10.setColumnName("ST_WAREH_NUM");
      button10.setMargin(new Insets(0, 0, 0, 0));
      button10.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com" +
            "/jalratro/workbench/resources/buttons/find.png")));
      panel23.add(button10, BorderLayout.EAST);

      label46 = new JLabel();
      label46.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NAME"));
      basicInfoPanel.add(label46,
            new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      field27 = new JdbTextField();
      field27.setDataSet(masterDataSet);
      field27.setColumnName("ST_WAREH_NAME");
      field27.setEditable(false);
      basicInfoPanel.add(field27,
            new GridBagConstraints(5, 7, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      endUnitLabel = new JLabel();
      endUnitLabel.setText(DataModel.getDefault().getLabel("END_UNIT.END_UNIT_NUM"));
      basicInfoPanel.add(endUnitLabel,
            new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));

      panel24 = new JPanel();
      panel24.setLayout(new BorderLayout());
      basicInfoPanel.add(panel24,
            new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));

      endUnitField = new JdbTextField();
      endUnitField.setDataSet(masterDataSet);
      endUnitField.setColumnName("END_UNIT_NUM");
      panel24.add(endUnitField);

      button11 = new JdbButton();
      button11.setDataSet(this.masterDataSet);
      button11.setColumnName("END_UNIT_NUM");
      button11.setMargin(new Insets(0, 0, 0, 0));
      button11.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com" +
            "/jalratro/workbench/resources/buttons/find.png")));
      panel24.add(button11, BorderLayout.EAST);

      label48 = new JLabel();
      label48.setText(DataModel.getDefault().getLabel("END_UNIT.END_UNIT_NAME"));
      basicInfoPanel.add(label48,
            new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      field29 = new JdbTextField();
      field29.setDataSet(masterDataSet);
      field29.setColumnName("END_UNIT_NAME");
      field29.setEditable(false);
      basicInfoPanel.add(field29,
            new GridBagConstraints(5, 9, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      infoLabel = new JLabel();
      infoLabel.setText(DataModel.getDefault().getLabel("END_WAREH.END_WAREH_NUM"));
      basicInfoPanel.add(infoLabel,
            new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));

      panel25 = new JPanel();
      panel25.setLayout(new BorderLayout());
      basicInfoPanel.add(panel25,
            new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));

      endWarehField = new JdbTextField();
      endWarehField.setDataSet(masterDataSet);
      endWarehField.setColumnName("END_WAREH_NUM");
      panel25.add(endWarehField);
      button12 = new JdbButton();
      button12.setDataSet(this.masterDataSet);
      button12.setColumnName("END_WAREH_NUM");
      button12.setMargin(new Insets(0, 0, 0, 0));
      button12.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com" +
            "/jalratro/workbench/resources/buttons/find.png")));
      panel25.add(button12, BorderLayout.EAST);

      label47 = new JLabel();
      label47.setText(DataModel.getDefault().getLabel("END_WAREH.END_WAREH_NAME"));
      basicInfoPanel.add(label47,
            new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      field31 = new JdbTextField();
      field31.setDataSet(masterDataSet);
      field31.setColumnName("END_WAREH_NAME");
      field31.setEditable(false);
      basicInfoPanel.add(field31,
            new GridBagConstraints(5, 11, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      reqdDateLabel = new JLabel();
      reqdDateLabel.setText(DataModel.getDefault().getLabel("PSX.REQD_DATE"));
      basicInfoPanel.add(reqdDateLabel,
            new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));

      reqdDatePicker = new JdbDatePicker();
      reqdDatePicker.setDataSet(masterDataSet);
      reqdDatePicker.setColumnName("REQD_DATE");
      ((JTextField)reqdDatePicker.getTextEditor()).setColumns(8);
      basicInfoPanel.add(reqdDatePicker,
            new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      ttlQtyLabel = new JLabel();
      ttlQtyLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_QTY"));
      basicInfoPanel.add(ttlQtyLabel,
            new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));

      ttlQtyField = new JdbTextField();
      ttlQtyField.setColumns(8);
      ttlQtyField.setDataSet(masterDataSet);
      ttlQtyField.setColumnName("TTL_QTY");
      ttlQtyField.setEditable(false);
      basicInfoPanel.add(ttlQtyField,
            new GridBagConstraints(5, 13, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      ttlBoxLabel = new JLabel();
      ttlBoxLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_BOX"));
      basicInfoPanel.add(ttlBoxLabel,
            new GridBagConstraints(7, 13, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      ttlBoxField = new JdbTextField();
      ttlBoxField.setColumns(8);
      ttlBoxField.setDataSet(masterDataSet);
      ttlBoxField.setColumnName("TTL_BOX");
      ttlBoxField.setEditable(false);
      basicInfoPanel.add(ttlBoxField,
            new GridBagConstraints(8, 13, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      // 总金额
      ttlValLabel = new JLabel();
      ttlValLabel.setText(DataModel.getDefault().getLabel("PSX.TTL_VAL"));
      basicInfoPanel.add(ttlValLabel,
            new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      ttlValField = new JdbTextField();
      ttlValField.setDataSet(masterDataSet);
      ttlValField.setColumnName("TTL_VAL");
      ttlValField.setEditable(false);
      ttlValField.setColumns(8);
			basicInfoPanel.add(ttlValField, new GridBagConstraints(2, 15, 1, 1,
					1.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      
      // 总市值
      label4 = new JLabel();
      label4.setText(DataModel.getDefault().getLabel("PSX.TTL_MKV"));
      basicInfoPanel.add(label4,
            new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      ttlMkvField = new JdbTextField();
      ttlMkvField.setColumns(8);
      ttlMkvField.setDataSet(masterDataSet);
      ttlMkvField.setColumnName("TTL_MKV");
      ttlMkvField.setEditable(false);
      basicInfoPanel.add(ttlMkvField,
            new GridBagConstraints(5, 15, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      // 操作信息
      opTimeLabel = new JLabel();
      opTimeLabel.setText(DataModel.getDefault().getLabel("PSX.OP_TIME"));
      basicInfoPanel.add(opTimeLabel,
            new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      opTimeField = new JdbTextField();
      opTimeField.setDataSet(masterDataSet);
      opTimeField.setEditable(false);
      opTimeField.setColumns(8);
      opTimeField.setColumnName("OP_TIME");
      basicInfoPanel.add(opTimeField,
            new GridBagConstraints(2, 17, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      // 审核信息
      chkTimeLabel = new JLabel();
      chkTimeLabel.setText(DataModel.getDefault().getLabel("PUA.CHK_TIME"));
      basicInfoPanel.add(chkTimeLabel,
            new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      chkTimeField = new JdbTextField();
      chkTimeField.setColumns(8);
      chkTimeField.setDataSet(masterDataSet);
      chkTimeField.setEditable(false);
      chkTimeField.setColumnName("CHK_TIME");
      basicInfoPanel.add(chkTimeField,
            new GridBagConstraints(5, 17, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      detailFillPanel = new JPanel();
      // The constraint values 10 and 1 are GridBagConstraints.CENTER and BOTH. With weights of
      // 1.0, this filler takes all spare space so the rows above stay at the top.
      basicInfoPanel.add(detailFillPanel, new GridBagConstraints(1, 18, 10, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      

      controlInfoPanel = new JPanel();
      GridBagLayout gridBagLayout13 = new GridBagLayout();
			gridBagLayout13.columnWidths = new int[] { 5, 5, 0, 5, 5, 0, 5, 5, 0,
					5 };
			gridBagLayout13.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 5 };
      controlInfoPanel.setLayout(gridBagLayout13);
			detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"),
					null, controlInfoPanel, null);
      
      label20 = new JLabel();
      label20.setForeground(SystemColor.activeCaption);
      label20.setText(DataModel.getDefault().getLabel("PSX.VDR_INVD"));
      controlInfoPanel.add(label20,
            new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));

      field13 = new JdbTextField();
      field13.setColumns(8);
      field13.setEditable(false);
      field13.setDataSet(masterDataSet);
      field13.setColumnName("VDR_INVD_DESC");
      controlInfoPanel.add(field13,
            new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      rqdCtrlLabel = new JLabel();
      rqdCtrlLabel.setForeground(SystemColor.activeCaption);
      rqdCtrlLabel.setText(DataModel.getDefault().getLabel("PSX.RQD_CTRL"));
      controlInfoPanel.add(rqdCtrlLabel,
            new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));

      comboBox2 = new JdbComboBox();
      comboBox2.setPrototypeDisplayValue(StringUtilities.stringOfChar(
            'A', 8));
      comboBox2.setDataSet(masterDataSet);
      comboBox2.setColumnName("RQD_CTRL_DESC");
      controlInfoPanel.add(comboBox2,
            new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));

      bxiEnabledLabel = new JLabel();
      bxiEnabledLabel.setForeground(SystemColor.activeCaption);
      bxiEnabledLabel.setText(DataModel.getDefault().getLabel("PSX.BXI_ENABLED"));
			controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(7, 1, 1,
					1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      bxiEnabledCombo = new JdbComboBox();
      bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
           'A', 8));
      bxiEnabledCombo.setDataSet(masterDataSet);
      bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
			controlInfoPanel.add(bxiEnabledCombo, new GridBagConstraints(8, 1, 1,
					1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      
      label16 = new JLabel();
      label16.setText(DataModel.getDefault().getLabel("PSX.PSX_NUM"));
      controlInfoPanel.add(label16,
            new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));

      field9 = new JdbTextField();
      field9.setColumns(8);
      field9.setDataSet(masterDataSet);
      field9.setEditable(false);
      field9.setColumnName("PSX_NUM");
      controlInfoPanel.add(field9,
            new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
      
      label19 = new JLabel();
      label19.setText(DataModel.getDefault().getLabel("PSX.SLA_AUTO_GEN"));
      controlInfoPanel.add(label19,
            new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));

      field12 = new JdbTextField();
      field12.setColumns(8);
      field12.setEditable(false);
      field12.setDataSet(masterDataSet);
      field12.setColumnName("SLA_AUTO_GEN_DESC");
      controlInfoPanel.add(field12,
            new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));

      label17 = new JLabel();
      label17.setText(DataModel.getDefault().getLabel("PSX.SLA_AUTO_CHK"));
      controlInfoPanel.add(label17,
            new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));

      field10 = new JdbTextField();
      field10.setColumns(8);
      field10.setEditable(false);
      field10.setDataSet(masterDataSet);
      field10.setColumnName("SLA_AUTO_CHK_DESC");
      controlInfoPanel.add(field10,
            new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));

      label18 = new JLabel();
      label18.setText(DataModel.getDefault().getLabel("PSX.SLA_GEN"));
      controlInfoPanel.add(label18,
            new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));

      field11 = new JdbTextField();
      field11.setColumns(8);
      field11.setDataSet(masterDataSet);
      field11.setColumnName("SLA_GEN_DESC");
      field11.setEditable(false);
      controlInfoPanel.add(field11,
            new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));

      label15 = new JLabel();
      label15.setText(DataModel.getDefault().getLabel("PSX.PUA_AUTO_GEN"));
      controlInfoPanel.add(label15,
            new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));

      field8 = new JdbTextField();
      field8.setColumns(8);
      field8.setDataSet(masterDataSet);
      field8.setColumnName("PUA_AUTO_GEN_DESC");
      field8.setEditable(false);
      controlInfoPanel.add(field8,
            new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));

      label14 = new JLabel();
      label14.setText(DataModel.getDefault().getLabel("PSX.PUA_AUTO_CHK"));
      controlInfoPanel.add(label14,
            new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.WEST,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));

      field7 = new JdbTextField();
      field7.setColumnName("PUA_AUTO_CHK_DESC");
      field7.setColumns(8);
      field7.setDataSet(masterDataSet);
      field7.setEditable(false);
      controlInfoPanel.add(field7,
            new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
      

      
      controlFillPanel = new JPanel();
      controlFillPanel.setLayout(new BorderLayout());
      // This filler has the same role as on the basic tab and pins the control rows to the top.
      controlInfoPanel.add(controlFillPanel, new GridBagConstraints(1, 6, 10, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      


      otherInfoPanel = new JPanel();
      GridBagLayout gridBagLayout16 = new GridBagLayout();
      gridBagLayout16.rowHeights = new int[] {5, 5};
      gridBagLayout16.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
      otherInfoPanel.setLayout(gridBagLayout16);
      detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null, otherInfoPanel, null);

      label40 = new JLabel();
      label40.setText(DataModel.getDefault().getLabel("PSC.PROD_CAT_ID"));
      otherInfoPanel.add(label40,
                              new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0, 0));

      panel18 = new JPanel();
      panel18.setLayout(new BorderLayout());
      otherInfoPanel.add(panel18,
                              new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0, 0));

      field23 = new JdbTextField();
      field23.setDataSet(masterDataSet);
      field23.setColumnName("PROD_CAT_ID");
      panel18.add(field23, BorderLayout.CENTER);

      button8 = new JdbButton();
      button8.setMargin(new Insets(0, 0, 0, 0));
      button8.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com" +
              "/jalratro/workbench/resources/buttons/find.png")));
      button8.setDataSet(masterDataSet);
      button8.setColumnName("PROD_CAT_ID");
      panel18.add(button8, BorderLayout.EAST);

      label39 = new JLabel();
      label39.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_NAME"));
      otherInfoPanel.add(label39,
                              new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0, 0));

      field22 = new JdbTextField();
      field22.setEditable(false);
      field22.setDataSet(masterDataSet);
      field22.setColumnName("PROD_CAT_NAME");
      otherInfoPanel.add(field22,
                              new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0, 0));

      ordTypeLabel = new JLabel();
      ordTypeLabel.setText(DataModel.getDefault().getLabel("PSC.ORD_TYPE"));
      otherInfoPanel.add(ordTypeLabel,
                              new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0, 0));

      comboBox4 = new JdbComboBox();
      comboBox4.setDataSet(masterDataSet);
      comboBox4.setColumnName("ORD_TYPE_DESC");
      otherInfoPanel.add(comboBox4,
                              new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets(0, 0, 0, 0), 0, 0));

      otherFillPanel = new JPanel();
      // This filler spans columns 1 to 8 of row 2 and absorbs the space below the single row of
      // this tab.
      otherInfoPanel.add(otherFillPanel, new GridBagConstraints(1, 2, 8, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));


      remarkPanel = new JPanel();
      remarkPanel.setLayout(new BorderLayout());
      detailPane.addTab(DataModel.getDefault().getCaption("PSX.REMARKS"), null, remarkPanel, null);

      remarkScrollPane = new JScrollPane();
      remarkPanel.add(remarkScrollPane, BorderLayout.CENTER);

      remarkTextArea = new JdbTextArea();
      remarkTextArea.setDataSet(masterDataSet);
      remarkTextArea.setColumnName("REMARKS");
      remarkScrollPane.setViewportView(remarkTextArea);

      // setAction copies the action's properties, including its name, onto the item. Text assigned
      // before setAction can be replaced by the action's name. Items where setText follows
      // setAction keep the caption.
      this.confirmMenuItem = new JMenuItem();
      this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
      this.confirmMenuItem.setAction(this.confirmAction);
      extOpMenu.add(confirmMenuItem);
      deleteMenuItem = new JMenuItem();
      deleteMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
      deleteMenuItem.setAction(this.redoAction);
      extOpMenu.add(deleteMenuItem);
      extOpMenu.addSeparator();
      this.checkMenuItem = new JMenuItem();
      this.checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
      this.checkMenuItem.setAction(this.checkAction);
      extOpMenu.add(this.checkMenuItem);
      this.exitMenuItem = new JMenuItem();
      this.exitMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
      this.exitMenuItem.setAction(this.uncheckAction);
      extOpMenu.add(this.exitMenuItem);
      extOpMenu.addSeparator();
      helpMenuItem = new JMenuItem();
      helpMenuItem.setText(DataModel.getDefault().getCaption("REUSE"));
      helpMenuItem.setAction(this.reuseAction);
      extOpMenu.add(helpMenuItem);
      closeMenuItem = new JMenuItem();
      closeMenuItem.setText(DataModel.getDefault().getCaption("CLOSE"));
      closeMenuItem.setAction(this.closeDocAction);
      extOpMenu.add(closeMenuItem);
      extOpMenu.addSeparator();

      saveMenuItem = new JMenuItem();
      saveMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
      saveMenuItem.setAction(this.suspendAction);
      extOpMenu.add(saveMenuItem);
      resumeMenuItem = new JMenuItem();
      // Here setText comes after setAction, so the RESUME caption is the one displayed.
      resumeMenuItem.setAction(this.resumeAction);
      resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));

      extOpMenu.add(this.resumeMenuItem);

      extOpMenu.addSeparator();
      abolishMenuItem = new JMenuItem();
      abolishMenuItem.setAction(this.abolishAction);
      abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
      extOpMenu.add(this.abolishMenuItem);

      GridBagLayout gridBagLayout17 = new GridBagLayout();
			gridBagLayout17.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
      // These columns alternate spacer and content, so labels and their values sit in pairs at
      // grid indexes 1–2 and 4–5.
      footerExtendedPanel.setLayout(gridBagLayout17);

      label37 = new JLabel();
      label37.setText(DataModel.getDefault().getLabel("TTL_QTY"));
			footerExtendedPanel.add(label37, new GridBagConstraints(1, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      dbLabel11 = new JdbLabel();
      // "0" shows until the whole-set sum of the master rows is bound in.
      dbLabel11.setText("0");
      dbLabel11.setDataSet(masterDataSet);
      dbLabel11.setColumnName("TTL_QTY_SUM");
			footerExtendedPanel.add(dbLabel11, new GridBagConstraints(2, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

      label36 = new JLabel();
      label36.setText(DataModel.getDefault().getLabel("TTL_VAL"));
			footerExtendedPanel.add(label36, new GridBagConstraints(4, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

      dbLabel10 = new JdbLabel();
      dbLabel10.setText("0");
      dbLabel10.setDataSet(masterDataSet);
      dbLabel10.setColumnName("TTL_VAL_SUM");
			footerExtendedPanel.add(dbLabel10, new GridBagConstraints(5, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0));

      footerExtendedFillPanel = new JPanel();
			// Weight 1.0 in column 6 pushes the two totals to the left of the footer.
			footerExtendedPanel.add(footerExtendedFillPanel,
					new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.NONE,
							new Insets(0, 0, 0, 0), 0, 0));
	}

}
