package com.jalratro.crosslink.retail.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;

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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

public class ShopFrame extends MasterDetailFrame {

    private JdbTextField vipDiscFmlField;

    private JLabel vipDiscFmlLabel;

    private JdbTextField pntEncFmlField;

    private JLabel pntEncFmlLabel;

    private JdbTextField cmsUnitNameField;

    private JLabel cmsUnitNameLabel;

    private JdbButton cmsButton;

    private JdbTextField cmsUnitNumField;

    private JPanel cmsUnitNumPanel;

    private JLabel cmsUnitNumLabel;

    private JLabel empRowCountLabel;

    private JLabel empRowCountCaption;

    private JPanel empRowCountPanel;

    private JPanel empFooterFillPanel;

    private JPanel empFooterPanel;

    private JdbTable empTable;

    private TableScrollPane empScrollPane;

    private JButton empClearButton;

    private JButton empDeleteButton;

    private JButton empNewButton;

    private JButton empBatchButton;

    private JToolBar empToolBar;

    private JPanel empTabPanel;

    private JTabbedPane tabbedPane;

    private JdbTextField minRtDiscRateField;

    private JLabel minRtDiscRateLabel;

    private JLabel parnOwnerCodeLabel;

    private JdbTextField parnOwnerCodeField;

    private JdbTextField parnOwnerNameField;

    private JPanel parnOwnerCodePanel;

    private JdbButton parnOwnerCodeButton;

    private JLabel parnOwnerNameLabel;

    private JPanel infoTwoSpacerPanel;

    private JdbComboBox isCmsCombo;

    private JLabel isCmsLabel;

    private JPanel infoTwoPanel;

    private JdbButton lmCodeButton;

    private JdbTextField lmCodeField;

    private JPanel lmCodePanel;

    private JScrollPane remarksScrollPane;

    private JdbButton dfltSvWarehNumButton;

    private JdbTextField dfltSvWarehNumField;

    private JPanel dfltSvWarehNumPanel;

    private JdbComboBox shopModeCombo;

    private JLabel shopStlModeLabel;

    private JdbComboBox shopStlModeCombo;

    private JLabel shopModeLabel;

    private JdbTextField ctrlUnitNameField;

    private JLabel ctrlUnitNameLabel;

    private JdbTextField ctrlUnitCodeField;

    private JLabel ctrlUnitCodeLabel;

    private JdbComboBox recruitableCombo;

    private JLabel recruitableLabel;

    private JdbLabel updTimeValueLabel;

    private JLabel updTimeLabel;

    private JdbLabel oprNameValueLabel;

    private JdbLabel oprCodeValueLabel;

    private JLabel oprLabel;

    private JLabel infoLabel;

    private JLabel extendObjectLabel;

    private JPanel footerRightPanel;

    private JPanel footerLeftPanel;

    private JButton mainToolbarButtonA;

    private JButton mainToolbarButtonB;

    private StorageDataSet shopStatusDataSet;

    private StorageDataSet brandDataSet;

    private StorageDataSet rccDataSet;

    private StorageDataSet exSysDataSet;

    private StorageDataSet salesLvlDataSet;

    private StorageDataSet acrLvlDataSet;

    private StorageDataSet shopPropDataSet;

    private StorageDataSet adsDataSet;

    private StorageDataSet shopTypeDataSet;

    private StorageDataSet shopModeDataSet;

    private StorageDataSet shopStlModeDataSet;

    private StorageDataSet rentValDataSet;

    private StorageDataSet empDataSet;

    private StorageDataSet spFmlDataSet;

    private StorageDataSet gpFmlDataSet;

    private JLabel lmCodeLabel;

    private StorageDataSet licTypeDataSet;

    private StorageDataSet yesNoDataSet;

    private StorageDataSet unitStatusDataSet;

    private JLabel rentValRowCountLabel;

    private JLabel rentValRowCountCaption;

    private JPanel rentValRowCountPanel;

    private JPanel rentValFooterFillPanel;

    private JdbTable rentValTable;

    private JButton rentValClearButton;

    private JButton rentValDeleteButton;

    private JButton rentValNewButton;

    private JPanel rentValFooterPanel;

    private TableScrollPane rentValScrollPane;

    private JToolBar rentValToolBar;

    private JButton spFmlClearButton;

    private JButton spFmlDeleteButton;

    private JButton spFmlNewButton;

    private JLabel spFmlRowCountLabel;

    private JLabel spFmlRowCountCaption;

    private JPanel spFmlRowCountPanel;

    private JPanel spFmlFooterFillPanel;

    private JPanel spFmlFooterPanel;

    private JdbTable spFmlTable;

    private TableScrollPane spFmlScrollPane;

    private JToolBar spFmlToolBar;

    private JButton gpFmlClearButton;

    private JButton gpFmlDeleteButton;

    private JButton gpFmlNewButton;

    private JLabel gpFmlRowCountLabel;

    private JLabel gpFmlRowCountCaption;

    private JPanel gpFmlRowCountPanel;

    private JPanel gpFmlFooterFillPanel;

    private JPanel gpFmlFooterPanel;

    private JdbTable gpFmlTable;

    private TableScrollPane gpFmlScrollPane;

    private JToolBar gpFmlToolBar;

    private JdbTextField gcFmlField;

    private JLabel gcFmlLabel;

    private JdbTextField dfltSvWarehNameField;

    private JLabel dfltSvWarehNameLabel;

    private JLabel dfltSvWarehNumLabel;

    private JdbComboBox adComboBox;

    private JLabel adsNameLabel;

    private JdbTextField spFmlField;

    private JLabel spFmlLabel;

    private JdbComboBox vipAcptCombo;

    private JLabel vipAcptLabel;

    private JdbComboBox depAcptCombo;

    private JLabel depAcptLabel;

    private JdbComboBox univSpFmlCombo;

    private JLabel univSpFmlLabel;

    private JdbTextField rentValField;

    private JLabel rentValLabel;

    private JdbComboBox univRentValCombo;

    private JLabel univRentValLabel;

    private JPanel infoOneSpacerPanel;

    private JdbComboBox shopStatusCombo;

    private JLabel shopStatusLabel;

    private JdbComboBox salesLvlCombo;

    private JLabel salesLvlLabel;

    private JdbTextField admWgtField;

    private JLabel admWgtLabel;

    private JdbTextField abeValField;

    private JLabel abeValLabel;

    private JdbComboBox exSysCombo;

    private JLabel exSysLabel;

    private JdbComboBox shopPropCombo;

    private JLabel shopPropLabel;

    private JdbComboBox acrLvlCombo;

    private JLabel acrLvlLabel;

    private JdbComboBox ctDepCombo;

    private JLabel ctDepLabel;

    private JdbTextField parnShopNameField;

    private JLabel parnShopNameLabel;

    private JdbButton parnShopNumButton;

    private JdbTextField parnShopNumField;

    private JPanel parnShopNumPanel;

    private JLabel parnShopNumLabel;

    private JdbTextField fsclDateField;

    private JLabel fsclDateLabel;

    private JdbTextField acreageField;

    private JLabel acreageLabel;

    // Builds the data sets with their columns and lays out the form, its tabs and tool bars.
    private void buildComponents() throws Exception {
        // The local copy shadows the inherited field, so every binding below refers to the frame's
        // master data set and not to a new one.
        StorageDataSet masterDataSet = this.masterDataSet;
        // These lookup sets start empty. They only give the picklists below something to point at,
        // and they must exist before any PickListDescriptor refers to them.
        yesNoDataSet = new StorageDataSet();
        unitStatusDataSet = new StorageDataSet();
        licTypeDataSet = new StorageDataSet();
        shopTypeDataSet = new StorageDataSet();
        shopPropDataSet = new StorageDataSet();
        shopModeDataSet = new StorageDataSet();
        shopStlModeDataSet = new StorageDataSet();
        adsDataSet = new StorageDataSet();
        acrLvlDataSet = new StorageDataSet();
        salesLvlDataSet = new StorageDataSet();
        shopStatusDataSet = new StorageDataSet();
        brandDataSet = new StorageDataSet();
        rccDataSet = new StorageDataSet();
        exSysDataSet = new StorageDataSet();
        // Columns get their type, caption and size from the model name given to setModel. Any
        // column whose model is hidden with setVisible(0) stays in the record but never shows as a
        // table column.
        Column shopIdColumn = new Column();
        shopIdColumn.setModel("SHOP.SHOP_ID");
        shopIdColumn.setVisible(0);
        Column shopCodeColumn = new Column();
        shopCodeColumn.setModel("SHOP.SHOP_CODE");
        shopCodeColumn.setCustomEditable(true);
        // Listeners are attached before setColumns, so they are already active when the data set
        // first holds these columns.
        shopCodeColumn.addColumnChangeListener(new MasterDataSetShopCodeColumnChangeListener());
        shopCodeColumn.addColumnCustomEditListener(new MasterDataSetShopCodeColumnCustomEditListener());
        Column ownerIdColumn = new Column();
        ownerIdColumn.setModel("SYS_UNIT_OWNER.OWNER_ID");
        ownerIdColumn.setVisible(0);
        Column shopNumColumn = new Column();
        shopNumColumn.addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
        shopNumColumn.setModel("SHOP.SHOP_NUM");
        Column shopNameColumn = new Column();
        shopNameColumn.setModel("SHOP.SHOP_NAME");
        Column shopTypeColumn = new Column();
        shopTypeColumn.setModel("SHOP.SHOP_TYPE");
        shopTypeColumn.addColumnChangeListener(new MasterDataSetShopTypeColumnChangeListener());
        shopTypeColumn.setVisible(0);
        // This is the pattern for every *_DESC column. The user picks a DESCRIPTION from the
        // lookup set, and its CODE is written into the hidden SHOP_TYPE column. The final true
        // makes the picklist enforce the match, so the visible description and the stored code
        // stay paired.
        Column shopTypeDescColumn = new Column();
        shopTypeDescColumn.setModel("SYS_CODE_DESC.SHOP_TYPE_DESC");
        shopTypeDescColumn.setPickList(new PickListDescriptor(shopTypeDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"SHOP_TYPE"}, "DESCRIPTION", true));
        Column parnShopIdColumn = new Column();
        parnShopIdColumn.setModel("SHOP.PARN_SHOP_ID");
        parnShopIdColumn.setVisible(0);
        Column parnShopNumColumn = new Column();
        parnShopNumColumn.setModel("PARN_SHOP.PARN_SHOP_NUM");
        parnShopNumColumn.setCustomEditable(true);
        parnShopNumColumn.addColumnChangeListener(new MasterDataSetParnShopNumColumnChangeListener());
        parnShopNumColumn.addColumnCustomEditListener(new MasterDataSetParnShopNumColumnCustomEditListener());
        Column parnShopNameColumn = new Column();
        parnShopNameColumn.setModel("PARN_SHOP.PARN_SHOP_NAME");
        Column parnOwnerIdColumn = new Column();
        parnOwnerIdColumn.setModel("PARN_OWNER.PARN_OWNER_ID");
        parnOwnerIdColumn.setVisible(0);
        Column parnOwnerCodeColumn = new Column();
        parnOwnerCodeColumn.setModel("PARN_OWNER.PARN_OWNER_CODE");
        parnOwnerCodeColumn.addColumnChangeListener(new MasterDataSetParnOwnerCodeColumnChangeListener());
        parnOwnerCodeColumn.addColumnCustomEditListener(new MasterDataSetParnOwnerCodeColumnCustomEditListener());
        Column parnOwnerNameColumn = new Column();
        parnOwnerNameColumn.setModel("PARN_OWNER.PARN_OWNER_NAME");
        Column isCmsColumn = new Column();
        isCmsColumn.setModel("SHOP.IS_CMS");
        isCmsColumn.addColumnChangeListener(new MasterDataSetIsCmsColumnChangeListener());
        isCmsColumn.setVisible(0);
        Column isCmsDescColumn = new Column();
        isCmsDescColumn.setModel("SYS_CODE_DESC.IS_CMS_DESC");
        // Every yes/no flag (IS_CMS, UNIV_RENT_VAL, VIP_ACPT and so on) shares the single
        // yesNoDataSet, so its contents must fit all of those columns.
        isCmsDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"IS_CMS"}, "DESCRIPTION", true));
        Column cmsUnitIdColumn = new Column();
        cmsUnitIdColumn.setModel("SHOP.CMS_UNIT_ID");
        cmsUnitIdColumn.setVisible(0);
        Column cmsUnitNumColumn = new Column();
        cmsUnitNumColumn.setModel("CMS_UNIT.CMS_UNIT_NUM");
        cmsUnitNumColumn.addColumnCustomEditListener(new MasterDataSetCmsUnitNumColumnCustomEditListener());
        cmsUnitNumColumn.addColumnChangeListener(new MasterDataSetCmsUnitNumColumnChangeListener());
        cmsUnitNumColumn.setCustomEditable(true);
        Column cmsUnitNameColumn = new Column();
        cmsUnitNameColumn.setModel("CMS_UNIT.CMS_UNIT_NAME");
        Column shopPropColumn = new Column();
        shopPropColumn.setModel("SHOP.SHOP_PROP");
        shopPropColumn.setVisible(0);
        Column shopPropDescColumn = new Column();
        shopPropDescColumn.setModel("SYS_CODE_DESC.SHOP_PROP_DESC");
        shopPropDescColumn.setPickList(new PickListDescriptor(shopPropDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"SHOP_PROP"}, "DESCRIPTION", true));
        Column shopModeColumn = new Column();
        shopModeColumn.setModel("SHOP.SHOP_MODE");
        shopModeColumn.setVisible(0);
        Column shopModeDescColumn = new Column();
        shopModeDescColumn.setModel("SYS_CODE_DESC.SHOP_MODE_DESC");
        shopModeDescColumn.setPickList(new PickListDescriptor(shopModeDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"SHOP_MODE"}, "DESCRIPTION", true));
        Column shopStlModeColumn = new Column();
        shopStlModeColumn.setModel("SHOP.SHOP_STL_MODE");
        shopStlModeColumn.setVisible(0);
        Column shopStlModeDescColumn = new Column();
        shopStlModeDescColumn.setModel("SYS_CODE_DESC.SHOP_STL_MODE_DESC");
        shopStlModeDescColumn.setPickList(new PickListDescriptor(shopStlModeDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"SHOP_STL_MODE"}, "DESCRIPTION", true));
        Column openDateColumn = new Column();
        openDateColumn.setModel("SHOP.OPEN_DATE");
        Column clsDateColumn = new Column();
        clsDateColumn.setModel("SHOP.CLS_DATE");
        Column acreageColumn = new Column();
        acreageColumn.setModel("SHOP.ACREAGE");
        Column acrLvlColumn = new Column();
        acrLvlColumn.setModel("SHOP.ACR_LVL");
        acrLvlColumn.setVisible(0);
        Column acrLvlDescColumn = new Column();
        acrLvlDescColumn.setModel("SYS_CODE_DESC.ACR_LVL_DESC");
        acrLvlDescColumn.setPickList(new PickListDescriptor(acrLvlDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"ACR_LVL"}, "DESCRIPTION", true));
        Column salesLvlColumn = new Column();
        salesLvlColumn.setModel("SHOP.SALES_LVL");
        salesLvlColumn.setVisible(0);
        Column salesLvlDescColumn = new Column();
        salesLvlDescColumn.setModel("SYS_CODE_DESC.SALES_LVL_DESC");
        salesLvlDescColumn.setPickList(new PickListDescriptor(salesLvlDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"SALES_LVL"}, "DESCRIPTION", true));
        Column admWgtColumn = new Column();
        admWgtColumn.setModel("SHOP.ADM_WGT");
        Column abeValColumn = new Column();
        abeValColumn.setModel("SHOP.ABE_VAL");
        Column minRtDiscRateColumn = new Column();
        minRtDiscRateColumn.setModel("SHOP.MIN_RT_DISC_RATE");
        Column gcFmlColumn = new Column();
        gcFmlColumn.setModel("SHOP.GC_FML");
        Column vipDiscFmlColumn = new Column();
        vipDiscFmlColumn.setModel("SHOP.VIP_DISC_FML");
        Column pntAccFmlColumn = new Column();
        pntAccFmlColumn.setModel("SHOP.PNT_ACC_FML");
        Column pntEncFmlColumn = new Column();
        pntEncFmlColumn.setModel("SHOP.PNT_ENC_FML");
        Column egcPsFmlColumn = new Column();
        egcPsFmlColumn.setModel("SHOP.EGC_PS_FML");
        Column univRentValColumn = new Column();
        univRentValColumn.addColumnChangeListener(new MasterDataSetUnivRentValColumnChangeListener());
        univRentValColumn.setModel("SHOP.UNIV_RENT_VAL");
        univRentValColumn.setVisible(0);
        Column univRentValDescColumn = new Column();
        univRentValDescColumn.setModel("SYS_CODE_DESC.UNIV_RENT_VAL_DESC");
        univRentValDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"UNIV_RENT_VAL"}, "DESCRIPTION", true));
        Column rentValColumn = new Column();
        rentValColumn.setModel("SHOP.RENT_VAL");
        Column univSpFmlColumn = new Column();
        univSpFmlColumn.addColumnChangeListener(new MasterDataSetUnivSpFmlColumnChangeListener());
        univSpFmlColumn.setModel("SHOP.UNIV_SP_FML");
        univSpFmlColumn.setVisible(0);
        Column univSpFmlDescColumn = new Column();
        univSpFmlDescColumn.setModel("SYS_CODE_DESC.UNIV_SP_FML_DESC");
        univSpFmlDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"UNIV_SP_FML"}, "DESCRIPTION", true));
        Column vipAcptColumn = new Column();
        vipAcptColumn.setModel("SHOP.VIP_ACPT");
        vipAcptColumn.setVisible(0);
        Column vipAcptDescColumn = new Column();
        vipAcptDescColumn.setModel("SYS_CODE_DESC.VIP_ACPT_DESC");
        vipAcptDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"VIP_ACPT"}, "DESCRIPTION", true));
        Column depAcptColumn = new Column();
        depAcptColumn.setModel("SHOP.DEP_ACPT");
        depAcptColumn.setVisible(0);
        Column depAcptDescColumn = new Column();
        depAcptDescColumn.setModel("SYS_CODE_DESC.DEP_ACPT_DESC");
        depAcptDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"DEP_ACPT"}, "DESCRIPTION", true));
        Column spFmlColumn = new Column();
        spFmlColumn.setModel("SHOP.SP_FML");
        Column ctDepColumn = new Column();
        ctDepColumn.setModel("SHOP.CT_DEP");
        ctDepColumn.setVisible(0);
        Column ctDepDescColumn = new Column();
        ctDepDescColumn.setModel("SYS_CODE_DESC.CT_DEP_DESC");
        ctDepDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"CT_DEP"}, "DESCRIPTION", true));
        Column ccEnabledColumn = new Column();
        ccEnabledColumn.setModel("SHOP.CC_ENABLED");
        ccEnabledColumn.setVisible(0);
        Column ccEnabledDescColumn = new Column();
        ccEnabledDescColumn.setModel("SYS_CODE_DESC.CC_ENABLED_DESC");
        ccEnabledDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"CC_ENABLED"}, "DESCRIPTION", true));
        Column svEnabledColumn = new Column();
        svEnabledColumn.setModel("SHOP.SV_ENABLED");
        svEnabledColumn.setVisible(0);
        Column svEnabledDescColumn = new Column();
        svEnabledDescColumn.setModel("SYS_CODE_DESC.SV_ENABLED_DESC");
        svEnabledDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"SV_ENABLED"}, "DESCRIPTION", true));
        Column dfltSvWarehIdColumn = new Column();
        dfltSvWarehIdColumn.setModel("SHOP.DFLT_SV_WAREH_ID");
        dfltSvWarehIdColumn.setVisible(0);
        Column dfltSvWarehNumColumn = new Column();
        dfltSvWarehNumColumn.setModel("DFLT_SV_WAREH.DFLT_SV_WAREH_NUM");
        dfltSvWarehNumColumn.setCustomEditable(true);
        dfltSvWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltSvWarhNumColumnCustomEditListener());
        dfltSvWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltSvWarhNumColumnChangeListener());
        Column dfltSvWarehNameColumn = new Column();
        dfltSvWarehNameColumn.setModel("DFLT_SV_WAREH.DFLT_SV_WAREH_NAME");
        Column adsIdColumn = new Column();
        adsIdColumn.setModel("SHOP.ADS_ID");
        adsIdColumn.setVisible(0);
        adsIdColumn.addColumnChangeListener(new MasterDataSetAdsIdColumnChangeListener());
        adsIdColumn.addColumnCustomEditListener(new MasterDataSetAdsIdColumnCustomEditListener());
        Column adsNameColumn = new Column();
        adsNameColumn.setModel("ADS.ADS_NAME");
        // When adEnabled is false the picklist is never set and the column is hidden. The
        // adComboBox is still built and bound to ADS_NAME further down.
        if (adEnabled) {
            adsNameColumn.setPickList(new PickListDescriptor(adsDataSet, new String[] {"ADS_ID"},
                    new String[] {"ADS_NAME"}, new String[] {"ADS_ID"}, "ADS_NAME", true));
        } else {
            adsNameColumn.setVisible(0);
        }
        Column manIdColumn = new Column();
        manIdColumn.setModel("SHOP.MAN_ID");
        manIdColumn.setVisible(0);
        Column manNumColumn = new Column();
        manNumColumn.setModel("MAN.MAN_NUM");
        manNumColumn.addColumnCustomEditListener(new MasterDataSetManNumColumnCustomEditListener());
        manNumColumn.addColumnChangeListener(new MasterDataSetManNumColumnChangeListener());
        Column manNameColumn = new Column();
        manNameColumn.setModel("MAN.MAN_NAME");
        Column fsclDateColumn = new Column();
        fsclDateColumn.setModel("SHOP.FSCL_DATE");
        Column shopStatusColumn = new Column();
        shopStatusColumn.setModel("SHOP.SHOP_STATUS");
        shopStatusColumn.setVisible(0);
        Column shopStatusDescColumn = new Column();
        shopStatusDescColumn.setModel("SYS_CODE_DESC.SHOP_STATUS_DESC");
        shopStatusDescColumn.setPickList(new PickListDescriptor(shopStatusDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"SHOP_STATUS"}, "DESCRIPTION", true));
        Column licTypeColumn = new Column();
        licTypeColumn.setModel("SHOP.LIC_TYPE");
        licTypeColumn.setVisible(0);
        Column licTypeDescColumn = new Column();
        licTypeDescColumn.setModel("SYS_CODE_DESC.LIC_TYPE_DESC");
        licTypeDescColumn.setPickList(new PickListDescriptor(licTypeDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"LIC_TYPE"}, "DESCRIPTION", true));
        Column licNumColumn = new Column();
        licNumColumn.setModel("SHOP.LIC_NUM");
        Column telNumColumn = new Column();
        telNumColumn.setModel("SHOP.TEL_NUM");
        Column faxNumColumn = new Column();
        faxNumColumn.setModel("SHOP.FAX_NUM");
        Column emailAddrColumn = new Column();
        emailAddrColumn.setModel("SHOP.EMAIL_ADDR");
        Column websiteColumn = new Column();
        websiteColumn.setModel("SHOP.WEBSITE");
        Column postcodeColumn = new Column();
        postcodeColumn.setModel("SHOP.POSTCODE");
        Column provinceColumn = new Column();
        provinceColumn.setModel("SYS_UNIT.PROVINCE");
        Column cityColumn = new Column();
        cityColumn.setModel("SYS_UNIT.CITY");
        Column districtColumn = new Column();
        districtColumn.setModel("SYS_UNIT.DISTRICT");
        Column addressColumn = new Column();
        addressColumn.addColumnCustomEditListener(new MasterDataSetAddressColumnCustomEditListener());
        addressColumn.setCustomEditable(true);
        addressColumn.setModel("SHOP.ADDRESS");
        Column lmIdColumn = new Column();
        lmIdColumn.setModel("SHOP.LM_ID");
        lmIdColumn.setVisible(0);
        Column lmCodeColumn = new Column();
        lmCodeColumn.addColumnChangeListener(new MasterDataSetLmCodeColumnChangeListener());
        lmCodeColumn.addColumnCustomEditListener(new MasterDataSetLmCodeColumnCustomEditListener());
        lmCodeColumn.setModel("LM.LM_CODE");
        Column lmNameColumn = new Column();
        lmNameColumn.setModel("LM.LM_NAME");
        Column ctrlUnitIdColumn = new Column();
        ctrlUnitIdColumn.setModel("SHOP.CTRL_UNIT_ID");
        ctrlUnitIdColumn.setVisible(0);
        Column ctrlUnitCodeColumn = new Column();
        ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
        ctrlUnitCodeColumn.setCustomEditable(true);
        Column ctrlUnitNameColumn = new Column();
        ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
        Column recruitableColumn = new Column();
        recruitableColumn.setModel("SHOP.RECRUITABLE");
        recruitableColumn.setVisible(0);
        Column recruitableDescColumn = new Column();
        recruitableDescColumn.setModel("SYS_CODE_DESC.RECRUITABLE_DESC");
        recruitableDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"RECRUITABLE"}, "DESCRIPTION", true));
        Column sharedColumn = new Column();
        sharedColumn.setModel("SHOP.SHARED");
        sharedColumn.setVisible(0);
        Column sharedDescColumn = new Column();
        sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");
        sharedDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"SHARED"}, "DESCRIPTION", true));
        Column inputCodeColumn = new Column();
        inputCodeColumn.setModel("SHOP.INPUT_CODE");
        Column seqNumColumn = new Column();
        seqNumColumn.setModel("SHOP.SEQ_NUM");
        Column unitStatusColumn = new Column();
        unitStatusColumn.setModel("SHOP.UNIT_STATUS");
        unitStatusColumn.setVisible(0);
        Column unitStatusDescColumn = new Column();
        unitStatusDescColumn.setModel("SYS_CODE_DESC.UNIT_STATUS_DESC");
        unitStatusDescColumn.setPickList(new PickListDescriptor(unitStatusDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"UNIT_STATUS"}, "DESCRIPTION", true));
        Column remarksColumn = new Column();
        remarksColumn.setModel("SHOP.REMARKS");
        Column oprIdColumn = new Column();
        oprIdColumn.setModel("SHOP.OPR_ID");
        oprIdColumn.setVisible(0);
        Column oprCodeColumn = new Column();
        oprCodeColumn.setModel("OPR.OPR_CODE");
        Column oprNameColumn = new Column();
        oprNameColumn.setModel("OPR.OPR_NAME");
        Column updTimeColumn = new Column();
        updTimeColumn.setModel("SHOP.UPD_TIME");
        Column brandIdColumn = new Column();
        brandIdColumn.addColumnCustomEditListener(new MasterDataSetBrandIdColumnCustomEditListener());
        brandIdColumn.setVisible(0);
        brandIdColumn.setModel("SHOP.BRAND_ID");
        Column brandNameColumn = new Column();
        // Unlike the code/description pairs, this pick copies BRAND_ID from brandDataSet into the
        // hidden SHOP.BRAND_ID. The picked-from and written-to column names are the same.
        brandNameColumn.setPickList(new PickListDescriptor(brandDataSet, new String[] {"BRAND_ID"},
                new String[] {"BRAND_NAME"}, new String[] {"BRAND_ID"}, "BRAND_NAME", true));
        brandNameColumn.setModel("BRAND.BRAND_NAME");
        Column shopAreaCodeColumn = new Column();
        shopAreaCodeColumn.addColumnCustomEditListener(new MasterDataSetShopAreaCodeCustomerEditListener());
        shopAreaCodeColumn.addColumnChangeListener(new MasterDataSetShopAreaCodeColumnChangedListener());
        shopAreaCodeColumn.setModel("SHOP.SHOP_AREA_CODE");
        Column shopAreaNameColumn = new Column();
        shopAreaNameColumn.setModel("SHOP_AREA.SHOP_AREA_NAME");
        Column dpsIdColumn = new Column();
        dpsIdColumn.addColumnCustomEditListener(new MasterDataSetDpsIdCustomerEditListener());
        dpsIdColumn.addColumnChangeListener(new MasterDataSetDpsIdColumnChangeListener());
        dpsIdColumn.setModel("SHOP.DPS_ID");
        Column dpsNameColumn = new Column();
        dpsNameColumn.setModel("DPS.DPS_NAME");
        Column dfltRccIdColumn = new Column();
        dfltRccIdColumn.setModel("SHOP.DFLT_RCC_ID");
        dfltRccIdColumn.setVisible(0);
        Column rccNameColumn = new Column();
        rccNameColumn.setModel("RCC.RCC_NAME");
        // The source column is RCC_ID and the destination is DFLT_RCC_ID, so the picklist maps
        // between differently named columns.
        rccNameColumn.setPickList(new PickListDescriptor(rccDataSet, new String[] {"RCC_ID"},
                new String[] {"RCC_NAME"}, new String[] {"DFLT_RCC_ID"}, "RCC_NAME", true));
        Column exSysIdColumn = new Column();
        exSysIdColumn.setModel("SHOP.EX_SYS_ID");
        Column exSysDescColumn = new Column();
        exSysDescColumn.setModel("SYS_CODE_DESC.EX_SYS_DESC");
        // EX_SYS_ID is the destination code column. It is left visible, unlike the other code
        // columns.
        exSysDescColumn.setPickList(new PickListDescriptor(exSysDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"EX_SYS_ID"}, "DESCRIPTION", true));
        Column atFlrColumn = new Column();
        atFlrColumn.setModel("SHOP.AT_FLR");
        // The column order in this array is the master record's column order. Visible columns are
        // shown in this order wherever no explicit layout overrides it.
        masterDataSet.setColumns(new Column[] {shopIdColumn, shopCodeColumn, ownerIdColumn, shopNumColumn,
                shopNameColumn, licTypeColumn, shopTypeColumn, shopTypeDescColumn, parnShopIdColumn,
                parnShopNumColumn, parnShopNameColumn, parnOwnerIdColumn, parnOwnerCodeColumn,
                parnOwnerNameColumn, isCmsColumn, isCmsDescColumn, cmsUnitIdColumn, cmsUnitNumColumn,
                cmsUnitNameColumn, shopPropColumn, shopPropDescColumn, shopModeColumn, shopModeDescColumn,
                shopStlModeColumn, shopStlModeDescColumn, brandIdColumn, brandNameColumn, shopAreaCodeColumn,
                shopAreaNameColumn, dpsIdColumn, dpsNameColumn, dfltRccIdColumn, rccNameColumn, exSysIdColumn,
                exSysDescColumn, openDateColumn, clsDateColumn, acreageColumn, acrLvlColumn, acrLvlDescColumn,
                atFlrColumn, abeValColumn, salesLvlColumn, salesLvlDescColumn, admWgtColumn, minRtDiscRateColumn,
                gcFmlColumn, vipDiscFmlColumn, pntAccFmlColumn, pntEncFmlColumn, egcPsFmlColumn,
                univRentValColumn, univRentValDescColumn, rentValColumn, univSpFmlColumn, vipAcptColumn,
                vipAcptDescColumn, depAcptColumn, spFmlColumn, depAcptDescColumn, univSpFmlDescColumn,
                ctDepColumn, ctDepDescColumn, ccEnabledColumn, ccEnabledDescColumn, svEnabledColumn,
                svEnabledDescColumn, dfltSvWarehIdColumn, dfltSvWarehNumColumn, dfltSvWarehNameColumn,
                adsIdColumn, adsNameColumn, manIdColumn, manNumColumn, manNameColumn, fsclDateColumn,
                shopStatusColumn, shopStatusDescColumn, licTypeDescColumn, licNumColumn, telNumColumn,
                faxNumColumn, emailAddrColumn, websiteColumn, postcodeColumn, provinceColumn, cityColumn,
                districtColumn, addressColumn, lmIdColumn, lmCodeColumn, lmNameColumn, ctrlUnitIdColumn,
                ctrlUnitCodeColumn, ctrlUnitNameColumn, recruitableColumn, recruitableDescColumn, sharedColumn,
                sharedDescColumn, inputCodeColumn, seqNumColumn, unitStatusColumn, unitStatusDescColumn,
                remarksColumn, oprIdColumn, oprCodeColumn, oprNameColumn, updTimeColumn});
        // The edit listener is attached only after the columns are in place.
        masterDataSet.addEditListener(new MasterDataSetEditListener());
        empDataSet = new StorageDataSet();
        Column emplIdColumn = new Column();
        emplIdColumn.setModel("EMPLOYEE.EMPL_ID");
        emplIdColumn.setVisible(0);
        Column emplNumColumn = new Column();
        emplNumColumn.setModel("EMPLOYEE.EMPL_NUM");
        // The header is drawn in activeCaption, the same colour used for the highlighted labels on
        // the form.
        emplNumColumn.setHeaderForeground(SystemColor.activeCaption);
        emplNumColumn.setCustomEditable(true);
        emplNumColumn.addColumnChangeListener(new EmpDtlDataSetEmplNumColumnChangeListener());
        emplNumColumn.addColumnCustomEditListener(new EmpDtlDataSetEmplNumColumnCustomEditListener());
        Column emplNameColumn = new Column();
        emplNameColumn.setModel("EMPLOYEE.EMPL_NAME");
        Column empMinRtDiscRateColumn = new Column();
        empMinRtDiscRateColumn.setModel("SHOP_EMP.MIN_RT_DISC_RATE");
        Column smpdCodeColumn = new Column();
        smpdCodeColumn.setModel("SHOP_EMP.SMPD_CODE");
        empDataSet.setColumns(new Column[] {emplIdColumn, emplNumColumn, emplNameColumn, empMinRtDiscRateColumn,
                smpdCodeColumn});
        empDataSet.addEditListener(new EmpDtlDataSetEditListener());
        spFmlDataSet = new StorageDataSet();
        Column spFmlFromDateColumn = new Column();
        spFmlFromDateColumn.setModel("SHOP_SP_FML.FROM_DATE");
        spFmlFromDateColumn.setHeaderForeground(SystemColor.activeCaption);
        Column spFmlToDateColumn = new Column();
        spFmlToDateColumn.setModel("SHOP_SP_FML.TO_DATE");
        spFmlToDateColumn.setHeaderForeground(SystemColor.activeCaption);
        Column spFmlPayModeIdColumn = new Column();
        spFmlPayModeIdColumn.setVisible(0);
        spFmlPayModeIdColumn.setModel("SHOP_PAY_MODE.PAY_MODE_ID");
        Column spFmlPayModeCodeColumn = new Column();
        spFmlPayModeCodeColumn.setHeaderForeground(SystemColor.activeCaption);
        // The pay-mode code column here uses the same listener classes as payModeDataSet below.
        // The handling is shared between the two detail sets.
        spFmlPayModeCodeColumn.addColumnCustomEditListener(new PayModeDataSetPayModeCodeCustomerEditListener());
        spFmlPayModeCodeColumn.addColumnChangeListener(new PayModeDataSetPayModeCodeColumnChangeListener());
        spFmlPayModeCodeColumn.setModel("PAY_MODE.PAY_MODE_CODE");
        spFmlPayModeCodeColumn.setCustomEditable(true);
        Column spFmlPayModeNameColumn = new Column();
        spFmlPayModeNameColumn.setModel("PAY_MODE.PAY_MODE_NAME");
        // The name only follows the code chosen through the custom editor.
        spFmlPayModeNameColumn.setEditable(false);
        Column spFmlValueColumn = new Column();
        spFmlValueColumn.setModel("SHOP_SP_FML.SP_FML");
        spFmlValueColumn.setHeaderForeground(SystemColor.activeCaption);
        Column spFmlRemarksColumn = new Column();
        spFmlRemarksColumn.setModel("SHOP_SP_FML.REMARKS");
        // This edit listener is attached before setColumns, which is the reverse of the order used
        // for the master and employee sets.
        spFmlDataSet.addEditListener(new SpFmlDataSetEditListener());
        spFmlDataSet.setColumns(new Column[] {spFmlFromDateColumn, spFmlToDateColumn, spFmlPayModeIdColumn,
                spFmlPayModeCodeColumn, spFmlPayModeNameColumn, spFmlValueColumn, spFmlRemarksColumn});
        gpFmlDataSet = new StorageDataSet();
        Column gpFmlFromDateColumn = new Column();
        gpFmlFromDateColumn.setModel("SHOP_GP_FML.FROM_DATE");
        gpFmlFromDateColumn.setHeaderForeground(SystemColor.activeCaption);
        Column gpFmlToDateColumn = new Column();
        gpFmlToDateColumn.setModel("SHOP_GP_FML.TO_DATE");
        gpFmlToDateColumn.setHeaderForeground(SystemColor.activeCaption);
        Column gpGcFmlColumn = new Column();
        gpGcFmlColumn.setModel("SHOP_GP_FML.GC_FML");
        Column gpVipDiscFmlColumn = new Column();
        gpVipDiscFmlColumn.setModel("SHOP_GP_FML.VIP_DISC_FML");
        Column gpPntAccFmlColumn = new Column();
        gpPntAccFmlColumn.setModel("SHOP_GP_FML.PNT_ACC_FML");
        Column gpPntEncFmlColumn = new Column();
        gpPntEncFmlColumn.setModel("SHOP_GP_FML.PNT_ENC_FML");
        Column gpEgcPsFmlColumn = new Column();
        gpEgcPsFmlColumn.setModel("SHOP_GP_FML.EGC_PS_FML");
        Column gpFmlRemarksColumn = new Column();
        gpFmlRemarksColumn.setModel("SHOP_GP_FML.REMARKS");
        gpFmlDataSet.setColumns(new Column[] {gpFmlFromDateColumn, gpFmlToDateColumn, gpGcFmlColumn,
                gpVipDiscFmlColumn, gpPntAccFmlColumn, gpPntEncFmlColumn, gpEgcPsFmlColumn, gpFmlRemarksColumn});
        rentValDataSet = new StorageDataSet();
        Column rentValFromDateColumn = new Column();
        rentValFromDateColumn.setModel("SHOP_RENT_VAL.FROM_DATE");
        rentValFromDateColumn.setHeaderForeground(SystemColor.activeCaption);
        Column rentValToDateColumn = new Column();
        rentValToDateColumn.setModel("SHOP_RENT_VAL.TO_DATE");
        rentValToDateColumn.setHeaderForeground(SystemColor.activeCaption);
        Column rentValValueColumn = new Column();
        rentValValueColumn.setModel("SHOP_RENT_VAL.RENT_VAL");
        rentValValueColumn.setHeaderForeground(SystemColor.activeCaption);
        rentValDataSet.setColumns(new Column[] {rentValFromDateColumn, rentValToDateColumn, rentValValueColumn});
        cptrDataSet = new StorageDataSet();
        Column cptrIdColumn = new Column();
        cptrIdColumn.setModel("SHOP_CPTR.CPTR_ID");
        cptrIdColumn.setHeaderForeground(SystemColor.activeCaption);
        cptrIdColumn.setCustomEditable(true);
        cptrIdColumn.addColumnCustomEditListener(new CptrDataSetCptrIdColumnCustomEditListener());
        cptrIdColumn.addColumnChangeListener(new DetailDataSetCptrIdColumnChangeListener());
        Column cptrNameColumn = new Column();
        cptrNameColumn.setModel("COMPETITOR.CPTR_NAME");
        cptrNameColumn.setEditable(false);
        Column cptrShopModeColumn = new Column();
        cptrShopModeColumn.setVisible(0);
        cptrShopModeColumn.setModel("SHOP_CPTR.SHOP_MODE");
        Column cptrShopModeDescColumn = new Column();
        cptrShopModeDescColumn.setModel("SYS_CODE_DESC.SHOP_MODE_DESC");
        // Competitor shop mode reuses shopModeDataSet and writes into the SHOP_MODE column of
        // cptrDataSet, not into the master record.
        cptrShopModeDescColumn.setPickList(new PickListDescriptor(shopModeDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"SHOP_MODE"}, "DESCRIPTION", true));
        Column cptrOpenDateColumn = new Column();
        cptrOpenDateColumn.setModel("SHOP_CPTR.OPEN_DATE");
        Column cptrClsDateColumn = new Column();
        cptrClsDateColumn.setModel("SHOP_CPTR.CLS_DATE");
        Column cptrAcreageColumn = new Column();
        cptrAcreageColumn.setModel("SHOP_CPTR.ACREAGE");
        Column cptrRankColumn = new Column();
        cptrRankColumn.setModel("SHOP_CPTR.RANK");
        cptrDataSet.setColumns(new Column[] {cptrIdColumn, cptrNameColumn, cptrShopModeColumn,
                cptrShopModeDescColumn, cptrOpenDateColumn, cptrClsDateColumn, cptrAcreageColumn, cptrRankColumn});
        // Only cptrDataSet and payModeDataSet are opened here. The other detail sets are left for
        // whatever loads them.
        cptrDataSet.open();
        payModeDataSet = new StorageDataSet();
        Column payModeIdColumn = new Column();
        payModeIdColumn.setVisible(0);
        payModeIdColumn.setModel("SHOP_PAY_MODE.PAY_MODE_ID");
        Column payModeCodeColumn = new Column();
        payModeCodeColumn.addColumnCustomEditListener(new PayModeDataSetPayModeCodeCustomerEditListener());
        payModeCodeColumn.addColumnChangeListener(new PayModeDataSetPayModeCodeColumnChangeListener());
        payModeCodeColumn.setModel("PAY_MODE.PAY_MODE_CODE");
        payModeCodeColumn.setCustomEditable(true);
        payModeCodeColumn.setHeaderForeground(SystemColor.activeCaption);
        Column payModeNameColumn = new Column();
        payModeNameColumn.setModel("PAY_MODE.PAY_MODE_NAME");
        Column payModeAliasColumn = new Column();
        payModeAliasColumn.setModel("SHOP_PAY_MODE.PAY_MODE_ALIAS");
        payModeDataSet.setColumns(new Column[] {payModeIdColumn, payModeCodeColumn, payModeNameColumn,
                payModeAliasColumn});
        payModeDataSet.open();
        setTitle(DataModel.getDefault().getCaption("SHOP"));
        mainToolBar.addSeparator();
        // Setting the text to "" after setAction keeps only the action's icon. Reversing the two
        // calls would let the action put its name back on the button.
        altButton = new JButton();
        altButton.setAction(shopAction);
        altButton.setText("");
        mainToolBar.add(altButton);
        // A resize weight of 1.0 gives all extra height to the first pane. A divider size of 0
        // hides the divider so the user cannot drag it.
        formPane.setResizeWeight(1.0);
        formPane.setDividerSize(0);
        formFooterPanel.setLayout(new BorderLayout());
        // The preferred size is square, with both sides set to ten rows of the list table. For
        // example, with a 20-pixel row this gives 200 by 200.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 10));
        GridBagLayout masterLayout = new GridBagLayout();
        // In this and the following grids, the 5-pixel rows and columns are gutters. Components
        // sit only at the zero-width indexes, and those size to their content. For example, in {5,
        // 0, 0, 5, 0, 0, 5, 0, 0, 5} the label/field pairs go in columns 1-2, 4-5 and 7-8.
        masterLayout.rowHeights = new int[] {0, 5, 0, 5};
        masterLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        masterPanel.setLayout(masterLayout);
        shopCodeLabel = new JLabel();
        shopCodeLabel.setForeground(SystemColor.activeCaption);
        shopCodeLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_CODE"));
        // The numeric constants are GridBagConstraints values. Anchor 10 is CENTER and 17 is WEST.
        // Fill 0 is NONE, 1 is BOTH and 2 is HORIZONTAL.
        masterPanel.add(shopCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        shopCodePanel = new JPanel();
        shopCodePanel.setLayout(new BorderLayout());
        // This panel fills both ways so the code field and its find button stretch together. The
        // button is added to the panel's east side.
        masterPanel.add(shopCodePanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        shopCodeField = new JdbTextField();
        shopCodeField.setDataSet(masterDataSet);
        shopCodeField.setColumnName("SHOP_CODE");
        shopCodePanel.add(shopCodeField);
        shopCodeButton = new JdbButton();
        shopCodeButton.setDataSet(masterDataSet);
        shopCodeButton.setColumnName("SHOP_CODE");
        shopCodeButton.setMargin(new Insets(0, 0, 0, 0));
        shopCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        // "East", "First", "Last", "Before" and "After" are BorderLayout constraint strings.
        // "First"/"Last" are the page start/end, and "Before"/"After" are the line start/end.
        shopCodePanel.add(shopCodeButton, "East");
        shopNumLabel = new JLabel();
        shopNumLabel.setForeground(SystemColor.activeCaption);
        shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
        masterPanel.add(shopNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        shopNumField = new JdbTextField();
        shopNumField.setDataSet(masterDataSet);
        shopNumField.setColumnName("SHOP_NUM");
        masterPanel.add(shopNumField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        shopNameLabel = new JLabel();
        shopNameLabel.setForeground(SystemColor.activeCaption);
        shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
        masterPanel.add(shopNameLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        shopNameField = new JdbTextField();
        shopNameField.setDataSet(masterDataSet);
        shopNameField.setColumnName("SHOP_NAME");
        masterPanel.add(shopNameField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        tabbedPane = new JTabbedPane();
        // The tab pane spans all eight inner columns and takes every weight, so it absorbs any
        // resizing of the master panel.
        masterPanel.add(tabbedPane, new GridBagConstraints(1, 2, 8, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        basicInfoPanel = new JPanel();
        GridBagLayout basicInfoLayout = new GridBagLayout();
        basicInfoLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
        basicInfoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        basicInfoPanel.setLayout(basicInfoLayout);
        // Tabs appear in the order they are added here.
        tabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
        licTypeLabel = new JLabel();
        licTypeLabel.setText(DataModel.getDefault().getLabel("SHOP.LIC_TYPE"));
        basicInfoPanel.add(licTypeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        licTypeCombo = new JdbComboBox();
        licTypeCombo.setDataSet(masterDataSet);
        licTypeCombo.setColumnName("LIC_TYPE_DESC");
        // An empty prototype stops the combo from sizing itself to its longest entry. Its width
        // then comes from the grid fill.
        licTypeCombo.setPrototypeDisplayValue("");
        basicInfoPanel.add(licTypeCombo, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        licNumLabel = new JLabel();
        licNumLabel.setText(DataModel.getDefault().getLabel("SHOP.LIC_NUM"));
        basicInfoPanel.add(licNumLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        licNumField = new JdbTextField();
        licNumField.setDataSet(masterDataSet);
        licNumField.setColumnName("LIC_NUM");
        basicInfoPanel.add(licNumField, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        ctrlUnitCodeLabel = new JLabel();
        ctrlUnitCodeLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_CODE"));
        basicInfoPanel.add(ctrlUnitCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        ctrlUnitCodeField = new JdbTextField();
        // The control-unit code and name are shown read-only here, even though the code column is
        // marked custom-editable.
        ctrlUnitCodeField.setEditable(false);
        ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE");
        ctrlUnitCodeField.setDataSet(masterDataSet);
        basicInfoPanel.add(ctrlUnitCodeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        ctrlUnitNameLabel = new JLabel();
        ctrlUnitNameLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_NAME"));
        basicInfoPanel.add(ctrlUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        ctrlUnitNameField = new JdbTextField();
        ctrlUnitNameField.setEditable(false);
        ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME");
        ctrlUnitNameField.setDataSet(masterDataSet);
        basicInfoPanel.add(ctrlUnitNameField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        recruitableLabel = new JLabel();
        recruitableLabel.setForeground(SystemColor.activeCaption);
        recruitableLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.RECRUITABLE"));
        basicInfoPanel.add(recruitableLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        recruitableCombo = new JdbComboBox();
        recruitableCombo.setDataSet(masterDataSet);
        recruitableCombo.setColumnName("RECRUITABLE_DESC");
        recruitableCombo.setPrototypeDisplayValue("");
        basicInfoPanel.add(recruitableCombo, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        sharedLabel = new JLabel();
        sharedLabel.setForeground(SystemColor.activeCaption);
        sharedLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.SHARED"));
        basicInfoPanel.add(sharedLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        sharedCombo = new JdbComboBox();
        sharedCombo.setDataSet(masterDataSet);
        sharedCombo.setColumnName("SHARED_DESC");
        sharedCombo.setPrototypeDisplayValue("");
        basicInfoPanel.add(sharedCombo, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        inputCodeLabel = new JLabel();
        inputCodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.INPUT_CODE"));
        basicInfoPanel.add(inputCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        inputCodeField = new JdbTextField();
        inputCodeField.setDataSet(masterDataSet);
        inputCodeField.setColumnName("INPUT_CODE");
        basicInfoPanel.add(inputCodeField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        seqNumLabel = new JLabel();
        seqNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.SEQ_NUM"));
        basicInfoPanel.add(seqNumLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        seqNumField = new JdbTextField();
        seqNumField.setDataSet(masterDataSet);
        seqNumField.setColumnName("SEQ_NUM");
        basicInfoPanel.add(seqNumField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        unitStatusLabel = new JLabel();
        unitStatusLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.UNIT_STATUS"));
        unitStatusLabel.setForeground(SystemColor.activeCaption);
        basicInfoPanel.add(unitStatusLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        unitStatusCombo = new JdbComboBox();
        unitStatusCombo.setDataSet(masterDataSet);
        unitStatusCombo.setColumnName("UNIT_STATUS_DESC");
        unitStatusCombo.setPrototypeDisplayValue("");
        basicInfoPanel.add(unitStatusCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        basicInfoSpacerPanel = new JPanel();
        // This spacer takes the leftover height (weight 1.0) so the fields stay packed at the top
        // of the tab.
        basicInfoPanel.add(basicInfoSpacerPanel, new GridBagConstraints(1, 10, 5, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        contactInfoPanel = new JPanel();
        GridBagLayout contactInfoLayout = new GridBagLayout();
        contactInfoLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
        contactInfoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        contactInfoPanel.setLayout(contactInfoLayout);
        tabbedPane.addTab(DataModel.getDefault().getCaption("CONTACT_INFO"), null, contactInfoPanel, null);
        telNumLabel = new JLabel();
        telNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.TEL_NUM"));
        contactInfoPanel.add(telNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        telNumField = new JdbTextField();
        telNumField.setDataSet(masterDataSet);
        telNumField.setColumnName("TEL_NUM");
        contactInfoPanel.add(telNumField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        faxNumLabel = new JLabel();
        faxNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.FAX_NUM"));
        contactInfoPanel.add(faxNumLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        faxNumField = new JdbTextField();
        faxNumField.setDataSet(masterDataSet);
        faxNumField.setColumnName("FAX_NUM");
        contactInfoPanel.add(faxNumField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        emailAddrLabel = new JLabel();
        emailAddrLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.EMAIL_ADDR"));
        contactInfoPanel.add(emailAddrLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        emailAddrField = new JdbTextField();
        emailAddrField.setDataSet(masterDataSet);
        emailAddrField.setColumnName("EMAIL_ADDR");
        contactInfoPanel.add(emailAddrField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        websiteLabel = new JLabel();
        websiteLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.WEBSITE"));
        contactInfoPanel.add(websiteLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        websiteField = new JdbTextField();
        websiteField.setDataSet(masterDataSet);
        websiteField.setColumnName("WEBSITE");
        contactInfoPanel.add(websiteField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        postcodeLabel = new JLabel();
        postcodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.POSTCODE"));
        contactInfoPanel.add(postcodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        postcodeField = new JdbTextField();
        postcodeField.setDataSet(masterDataSet);
        postcodeField.setColumnName("POSTCODE");
        contactInfoPanel.add(postcodeField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        provinceLabel = new JLabel();
        provinceLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.PROVINCE"));
        contactInfoPanel.add(provinceLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        provinceField = new JdbTextField();
        provinceField.setDataSet(masterDataSet);
        provinceField.setColumnName("PROVINCE");
        contactInfoPanel.add(provinceField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        cityLabel = new JLabel();
        cityLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.CITY"));
        contactInfoPanel.add(cityLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        cityField = new JdbTextField();
        cityField.setDataSet(masterDataSet);
        cityField.setColumnName("CITY");
        contactInfoPanel.add(cityField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        districtLabel = new JLabel();
        districtLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.DISTRICT"));
        contactInfoPanel.add(districtLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        districtField = new JdbTextField();
        districtField.setDataSet(masterDataSet);
        districtField.setColumnName("DISTRICT");
        contactInfoPanel.add(districtField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        addressLabel = new JLabel();
        addressLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.ADDRESS"));
        contactInfoPanel.add(addressLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        addressPanel = new JPanel();
        addressPanel.setLayout(new BorderLayout());
        contactInfoPanel.add(addressPanel, new GridBagConstraints(2, 9, 4, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        addressField = new JdbTextField();
        addressField.setDataSet(masterDataSet);
        addressField.setColumnName("ADDRESS");
        addressPanel.add(addressField);
        addressButton = new JdbButton();
        addressButton.setDataSet(masterDataSet);
        addressButton.setColumnName("ADDRESS");
        addressButton.setMargin(new Insets(0, 0, 0, 0));
        addressButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        addressPanel.add(addressButton, "East");
        lmCodeLabel = new JLabel();
        lmCodeLabel.setText(DataModel.getDefault().getLabel("LM.LM_CODE"));
        contactInfoPanel.add(lmCodeLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        lmCodePanel = new JPanel();
        lmCodePanel.setLayout(new BorderLayout());
        contactInfoPanel.add(lmCodePanel, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        lmCodeField = new JdbTextField();
        lmCodeField.setColumnName("LM_CODE");
        lmCodeField.setDataSet(masterDataSet);
        lmCodePanel.add(lmCodeField);
        lmCodeButton = new JdbButton();
        lmCodeButton.setMargin(new Insets(0, 0, 0, 0));
        lmCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        lmCodeButton.setColumnName("LM_CODE");
        lmCodeButton.setDataSet(masterDataSet);
        lmCodePanel.add(lmCodeButton, "East");
        lmNameLabel = new JLabel();
        lmNameLabel.setText(DataModel.getDefault().getLabel("LM.LM_NAME"));
        contactInfoPanel.add(lmNameLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        lmNameField = new JdbTextField();
        lmNameField.setEditable(false);
        lmNameField.setDataSet(masterDataSet);
        lmNameField.setColumnName("LM_NAME");
        contactInfoPanel.add(lmNameField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        contactInfoSpacerPanel = new JPanel();
        contactInfoPanel.add(contactInfoSpacerPanel, new GridBagConstraints(1, 12, 5, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        infoOnePanel = new JPanel();
        GridBagLayout infoOneLayout = new GridBagLayout();
        infoOneLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5,
                0, 5, 0, 5};
        infoOneLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        infoOnePanel.setLayout(infoOneLayout);
        // The tab caption is a MessageFormat pattern, with the SHOP caption filling its
        // placeholder.
        tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_1_OF"),
                DataModel.getDefault().getCaption("SHOP")), null, infoOnePanel, null);
        shopTypeLabel = new JLabel();
        shopTypeLabel.setForeground(SystemColor.activeCaption);
        shopTypeLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_TYPE"));
        infoOnePanel.add(shopTypeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        shopTypeComboBox = new JdbComboBox();
        shopTypeComboBox.setDataSet(masterDataSet);
        shopTypeComboBox.setColumnName("SHOP_TYPE_DESC");
        shopTypeComboBox.setPrototypeDisplayValue("");
        infoOnePanel.add(shopTypeComboBox, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        isCmsLabel = new JLabel();
        isCmsLabel.setForeground(SystemColor.activeCaption);
        isCmsLabel.setText(DataModel.getDefault().getLabel("SHOP.IS_CMS"));
        infoOnePanel.add(isCmsLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        isCmsCombo = new JdbComboBox();
        isCmsCombo.setDataSet(masterDataSet);
        isCmsCombo.setColumnName("IS_CMS_DESC");
        isCmsCombo.setPrototypeDisplayValue("");
        infoOnePanel.add(isCmsCombo, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        parnOwnerCodeLabel = new JLabel();
        parnOwnerCodeLabel.setText(DataModel.getDefault().getLabel("PARN_OWNER.PARN_OWNER_CODE"));
        infoOnePanel.add(parnOwnerCodeLabel, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        parnOwnerCodePanel = new JPanel();
        parnOwnerCodePanel.setLayout(new BorderLayout());
        infoOnePanel.add(parnOwnerCodePanel, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        parnOwnerCodeField = new JdbTextField();
        parnOwnerCodeField.setDataSet(masterDataSet);
        parnOwnerCodeField.setColumnName("PARN_OWNER_CODE");
        parnOwnerCodePanel.add(parnOwnerCodeField);
        parnOwnerCodeButton = new JdbButton();
        parnOwnerCodeButton.setDataSet(masterDataSet);
        parnOwnerCodeButton.setColumnName("PARN_OWNER_CODE");
        parnOwnerCodeButton.setMargin(new Insets(0, 0, 0, 0));
        parnOwnerCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        parnOwnerCodePanel.add(parnOwnerCodeButton, "East");
        parnOwnerNameLabel = new JLabel();
        parnOwnerNameLabel.setText(DataModel.getDefault().getLabel("PARN_OWNER.PARN_OWNER_NAME"));
        infoOnePanel.add(parnOwnerNameLabel, new GridBagConstraints(4, 3, 1, 1, 1.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        parnOwnerNameField = new JdbTextField();
        parnOwnerNameField.setDataSet(masterDataSet);
        parnOwnerNameField.setColumnName("PARN_OWNER_NAME");
        parnOwnerNameField.setEditable(false);
        infoOnePanel.add(parnOwnerNameField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
        parnShopNumLabel = new JLabel();
        parnShopNumLabel.setText(DataModel.getDefault().getLabel("PARN_SHOP.PARN_SHOP_NUM"));
        infoOnePanel.add(parnShopNumLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        parnShopNumPanel = new JPanel();
        parnShopNumPanel.setLayout(new BorderLayout());
        infoOnePanel.add(parnShopNumPanel, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        parnShopNumField = new JdbTextField();
        parnShopNumField.setDataSet(masterDataSet);
        parnShopNumField.setColumnName("PARN_SHOP_NUM");
        parnShopNumPanel.add(parnShopNumField, "Center");
        parnShopNumButton = new JdbButton();
        parnShopNumButton.setDataSet(masterDataSet);
        parnShopNumButton.setColumnName("PARN_SHOP_NUM");
        parnShopNumButton.setMargin(new Insets(0, 0, 0, 0));
        parnShopNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        parnShopNumPanel.add(parnShopNumButton, "East");
        parnShopNameLabel = new JLabel();
        parnShopNameLabel.setText(DataModel.getDefault().getLabel("PARN_SHOP.PARN_SHOP_NAME"));
        infoOnePanel.add(parnShopNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        parnShopNameField = new JdbTextField();
        parnShopNameField.setDataSet(masterDataSet);
        parnShopNameField.setColumnName("PARN_SHOP_NAME");
        parnShopNameField.setEditable(false);
        infoOnePanel.add(parnShopNameField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        cmsUnitNumLabel = new JLabel();
        cmsUnitNumLabel.setText(DataModel.getDefault().getLabel("CMS_UNIT.CMS_UNIT_NUM"));
        infoOnePanel.add(cmsUnitNumLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        cmsUnitNumPanel = new JPanel();
        cmsUnitNumPanel.setLayout(new BorderLayout());
        infoOnePanel.add(cmsUnitNumPanel, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        cmsUnitNumField = new JdbTextField();
        cmsUnitNumField.setDataSet(masterDataSet);
        cmsUnitNumField.setColumnName("CMS_UNIT_NUM");
        cmsUnitNumPanel.add(cmsUnitNumField, "Center");
        cmsButton = new JdbButton();
        cmsButton.setMargin(new Insets(0, 0, 0, 0));
        cmsButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        cmsButton.setDataSet(masterDataSet);
        cmsButton.setColumnName("CMS_UNIT_NUM");
        cmsUnitNumPanel.add(cmsButton, "East");
        cmsUnitNameLabel = new JLabel();
        cmsUnitNameLabel.setText(DataModel.getDefault().getLabel("CMS_UNIT.CMS_UNIT_NAME"));
        infoOnePanel.add(cmsUnitNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        cmsUnitNameField = new JdbTextField();
        cmsUnitNameField.setEditable(false);
        cmsUnitNameField.setDataSet(masterDataSet);
        cmsUnitNameField.setColumnName("CMS_UNIT_NAME");
        infoOnePanel.add(cmsUnitNameField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        shopPropLabel = new JLabel();
        shopPropLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_PROP"));
        infoOnePanel.add(shopPropLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        shopPropCombo = new JdbComboBox();
        shopPropCombo.setDataSet(masterDataSet);
        shopPropCombo.setColumnName("SHOP_PROP_DESC");
        shopPropCombo.setPrototypeDisplayValue("");
        infoOnePanel.add(shopPropCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        shopModeLabel = new JLabel();
        shopModeLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_MODE"));
        infoOnePanel.add(shopModeLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        shopModeCombo = new JdbComboBox();
        shopModeCombo.setDataSet(masterDataSet);
        shopModeCombo.setColumnName("SHOP_MODE_DESC");
        shopModeCombo.setPrototypeDisplayValue("");
        infoOnePanel.add(shopModeCombo, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        shopStlModeLabel = new JLabel();
        shopStlModeLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_STL_MODE"));
        infoOnePanel.add(shopStlModeLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        shopStlModeCombo = new JdbComboBox();
        shopStlModeCombo.setDataSet(masterDataSet);
        shopStlModeCombo.setColumnName("SHOP_STL_MODE_DESC");
        shopStlModeCombo.setPrototypeDisplayValue("");
        infoOnePanel.add(shopStlModeCombo, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        brandLabel = new JLabel();
        brandLabel.setText(DataModel.getDefault().getLabel("BRAND"));
        infoOnePanel.add(brandLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        brandPanel = new JPanel();
        brandPanel.setLayout(new BorderLayout());
        infoOnePanel.add(brandPanel, new GridBagConstraints(5, 11, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        brandCombo = new JdbComboBox();
        // setLabelFor ties the brand label to the combo for mnemonic and accessibility focus.
        brandLabel.setLabelFor(brandCombo);
        brandCombo.setPrototypeDisplayValue("");
        brandCombo.setDataSet(masterDataSet);
        brandCombo.setColumnName("BRAND_NAME");
        brandPanel.add(brandCombo);
        brandButton = new JdbButton();
        brandButton.setDataSet(masterDataSet);
        // The find button is bound to the hidden BRAND_ID column and not to BRAND_NAME, so its
        // custom editor works on the id.
        brandButton.setColumnName("BRAND_ID");
        brandButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        brandButton.setMargin(new Insets(0, 0, 0, 0));
        brandPanel.add(brandButton, "East");
        shopAreaCodeLabel = new JLabel();
        shopAreaCodeLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_AREA_CODE"));
        infoOnePanel.add(shopAreaCodeLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        shopAreaCodePanel = new JPanel();
        shopAreaCodePanel.setLayout(new BorderLayout());
        infoOnePanel.add(shopAreaCodePanel, new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        shopAreaCodeField = new JdbTextField();
        shopAreaCodeField.setDataSet(masterDataSet);
        shopAreaCodeField.setColumnName("SHOP_AREA_CODE");
        shopAreaCodePanel.add(shopAreaCodeField);
        shopAreaCodeButton = new JdbButton();
        shopAreaCodeButton.setDataSet(masterDataSet);
        shopAreaCodeButton.setColumnName("SHOP_AREA_CODE");
        shopAreaCodeButton.setMargin(new Insets(0, 0, 0, 0));
        shopAreaCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        shopAreaCodePanel.add(shopAreaCodeButton, "After");
        shopAreaNameLabel = new JLabel();
        shopAreaNameLabel.setText(DataModel.getDefault().getLabel("SHOP_AREA.SHOP_AREA_NAME"));
        infoOnePanel.add(shopAreaNameLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        shopAreaNameField = new JdbTextField();
        shopAreaNameField.setDataSet(masterDataSet);
        shopAreaNameField.setColumnName("SHOP_AREA_NAME");
        shopAreaNameField.setEditable(false);
        infoOnePanel.add(shopAreaNameField, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        dpsIdLabel = new JLabel();
        dpsIdLabel.setText(DataModel.getDefault().getLabel("SHOP.DPS_ID"));
        infoOnePanel.add(dpsIdLabel, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        dpsIdPanel = new JPanel();
        dpsIdPanel.setLayout(new BorderLayout());
        infoOnePanel.add(dpsIdPanel, new GridBagConstraints(2, 15, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        dpsIdField = new JdbTextField();
        dpsIdField.setDataSet(masterDataSet);
        dpsIdField.setColumnName("DPS_ID");
        dpsIdPanel.add(dpsIdField);
        dpsIdButton = new JdbButton();
        dpsIdButton.setDataSet(masterDataSet);
        dpsIdButton.setColumnName("DPS_ID");
        dpsIdButton.setMargin(new Insets(0, 0, 0, 0));
        dpsIdButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        dpsIdPanel.add(dpsIdButton, "After");
        dpsNameLabel = new JLabel();
        dpsNameLabel.setText(DataModel.getDefault().getLabel("DPS.DPS_NAME"));
        infoOnePanel.add(dpsNameLabel, new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        dpsNameField = new JdbTextField();
        dpsNameField.setDataSet(masterDataSet);
        dpsNameField.setColumnName("DPS_NAME");
        dpsNameField.setEditable(false);
        infoOnePanel.add(dpsNameField, new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        dfltRccLabel = new JLabel();
        dfltRccLabel.setText(DataModel.getDefault().getLabel("DFLT_RCC"));
        infoOnePanel.add(dfltRccLabel, new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        dfltRccCombo = new JdbComboBox();
        dfltRccCombo.setDataSet(masterDataSet);
        dfltRccCombo.setColumnName("RCC_NAME");
        dfltRccCombo.setPrototypeDisplayValue("");
        infoOnePanel.add(dfltRccCombo, new GridBagConstraints(2, 17, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        exSysLabel = new JLabel();
        exSysLabel.setText(DataModel.getDefault().getLabel("EX_SYS"));
        infoOnePanel.add(exSysLabel, new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        exSysCombo = new JdbComboBox();
        exSysCombo.setDataSet(masterDataSet);
        exSysCombo.setColumnName("EX_SYS_DESC");
        exSysCombo.setPrototypeDisplayValue("");
        infoOnePanel.add(exSysCombo, new GridBagConstraints(5, 17, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        openDateLabel = new JLabel();
        openDateLabel.setText(DataModel.getDefault().getLabel("SHOP.OPEN_DATE"));
        infoOnePanel.add(openDateLabel, new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        openDatePicker = new JdbDatePicker();
        openDatePicker.setDataSet(masterDataSet);
        openDatePicker.setColumnName("OPEN_DATE");
        infoOnePanel.add(openDatePicker, new GridBagConstraints(2, 19, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        clsDateLabel = new JLabel();
        clsDateLabel.setText(DataModel.getDefault().getLabel("SHOP.CLS_DATE"));
        infoOnePanel.add(clsDateLabel, new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        clsDatePicker = new JdbDatePicker();
        clsDatePicker.setDataSet(masterDataSet);
        clsDatePicker.setColumnName("CLS_DATE");
        infoOnePanel.add(clsDatePicker, new GridBagConstraints(5, 19, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        acreageLabel = new JLabel();
        acreageLabel.setText(DataModel.getDefault().getLabel("SHOP.ACREAGE"));
        infoOnePanel.add(acreageLabel, new GridBagConstraints(1, 21, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        acreageField = new JdbTextField();
        acreageField.setDataSet(masterDataSet);
        acreageField.setColumnName("ACREAGE");
        infoOnePanel.add(acreageField, new GridBagConstraints(2, 21, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        acrLvlLabel = new JLabel();
        acrLvlLabel.setText(DataModel.getDefault().getLabel("SHOP.ACR_LVL"));
        infoOnePanel.add(acrLvlLabel, new GridBagConstraints(4, 21, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        acrLvlCombo = new JdbComboBox();
        acrLvlCombo.setDataSet(masterDataSet);
        acrLvlCombo.setColumnName("ACR_LVL_DESC");
        acrLvlCombo.setPrototypeDisplayValue("");
        infoOnePanel.add(acrLvlCombo, new GridBagConstraints(5, 21, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        atFlrLabel = new JLabel();
        atFlrLabel.setText(DataModel.getDefault().getLabel("SHOP.AT_FLR"));
        infoOnePanel.add(atFlrLabel, new GridBagConstraints(1, 23, 1, 1, 1.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        atFlrField = new JdbTextField();
        atFlrField.setDataSet(masterDataSet);
        atFlrField.setColumnName("AT_FLR");
        infoOnePanel.add(atFlrField, new GridBagConstraints(2, 23, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        salesLvlLabel = new JLabel();
        salesLvlLabel.setText(DataModel.getDefault().getLabel("SHOP.SALES_LVL"));
        infoOnePanel.add(salesLvlLabel, new GridBagConstraints(4, 23, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        salesLvlCombo = new JdbComboBox();
        salesLvlCombo.setDataSet(masterDataSet);
        salesLvlCombo.setColumnName("SALES_LVL_DESC");
        salesLvlCombo.setPrototypeDisplayValue("");
        infoOnePanel.add(salesLvlCombo, new GridBagConstraints(5, 23, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        admWgtLabel = new JLabel();
        admWgtLabel.setText(DataModel.getDefault().getLabel("SHOP.ADM_WGT"));
        infoOnePanel.add(admWgtLabel, new GridBagConstraints(1, 25, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        admWgtField = new JdbTextField();
        admWgtField.setDataSet(masterDataSet);
        admWgtField.setColumnName("ADM_WGT");
        infoOnePanel.add(admWgtField, new GridBagConstraints(2, 25, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        abeValLabel = new JLabel();
        abeValLabel.setText(DataModel.getDefault().getLabel("SHOP.ABE_VAL"));
        infoOnePanel.add(abeValLabel, new GridBagConstraints(4, 25, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        abeValField = new JdbTextField();
        abeValField.setDataSet(masterDataSet);
        abeValField.setColumnName("ABE_VAL");
        infoOnePanel.add(abeValField, new GridBagConstraints(5, 25, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        infoOneSpacerPanel = new JPanel();
        // This spacer sits in row 26, the last gutter row, and stretches to push the fields up.
        infoOnePanel.add(infoOneSpacerPanel, new GridBagConstraints(1, 26, 1, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        infoTwoPanel = new JPanel();
        GridBagLayout infoTwoLayout = new GridBagLayout();
        infoTwoLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 5, 0,
                5};
        infoTwoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        infoTwoPanel.setLayout(infoTwoLayout);
        tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_2_OF"),
                DataModel.getDefault().getCaption("SHOP")), null, infoTwoPanel, null);
        minRtDiscRateLabel = new JLabel();
        minRtDiscRateLabel.setText(DataModel.getDefault().getLabel("SHOP.MIN_RT_DISC_RATE"));
        infoTwoPanel.add(minRtDiscRateLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        minRtDiscRateField = new JdbTextField();
        minRtDiscRateField.setDataSet(masterDataSet);
        minRtDiscRateField.setColumnName("MIN_RT_DISC_RATE");
        infoTwoPanel.add(minRtDiscRateField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        gcFmlLabel = new JLabel();
        infoTwoPanel.add(gcFmlLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        gcFmlLabel.setText(DataModel.getDefault().getLabel("SHOP.GC_FML"));
        gcFmlField = new JdbTextField();
        infoTwoPanel.add(gcFmlField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        gcFmlField.setDataSet(masterDataSet);
        gcFmlField.setColumnName("GC_FML");
        vipDiscFmlLabel = new JLabel();
        vipDiscFmlLabel.setText(DataModel.getDefault().getLabel("SHOP.VIP_DISC_FML"));
        infoTwoPanel.add(vipDiscFmlLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        vipDiscFmlField = new JdbTextField();
        vipDiscFmlField.setDataSet(masterDataSet);
        vipDiscFmlField.setColumnName("VIP_DISC_FML");
        infoTwoPanel.add(vipDiscFmlField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        pntAccFmlLabel = new JLabel();
        infoTwoPanel.add(pntAccFmlLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        pntAccFmlLabel.setText(DataModel.getDefault().getLabel("SHOP.PNT_ACC_FML"));
        pntAccFmlField = new JdbTextField();
        infoTwoPanel.add(pntAccFmlField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        pntAccFmlField.setDataSet(masterDataSet);
        pntAccFmlField.setColumnName("PNT_ACC_FML");
        pntEncFmlLabel = new JLabel();
        pntEncFmlLabel.setText(DataModel.getDefault().getLabel("SHOP.PNT_ENC_FML"));
        infoTwoPanel.add(pntEncFmlLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        pntEncFmlField = new JdbTextField();
        pntEncFmlField.setDataSet(masterDataSet);
        pntEncFmlField.setColumnName("PNT_ENC_FML");
        infoTwoPanel.add(pntEncFmlField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        egcPsFmlLabel = new JLabel();
        infoTwoPanel.add(egcPsFmlLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        egcPsFmlLabel.setText(DataModel.getDefault().getLabel("SHOP.EGC_PS_FML"));
        egcPsFmlField = new JdbTextField();
        infoTwoPanel.add(egcPsFmlField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        egcPsFmlField.setDataSet(masterDataSet);
        egcPsFmlField.setColumnName("EGC_PS_FML");
        univRentValLabel = new JLabel();
        infoTwoPanel.add(univRentValLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        univRentValLabel.setText(DataModel.getDefault().getLabel("SHOP.UNIV_RENT_VAL"));
        univRentValCombo = new JdbComboBox();
        infoTwoPanel.add(univRentValCombo, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        univRentValCombo.setDataSet(masterDataSet);
        univRentValCombo.setColumnName("UNIV_RENT_VAL_DESC");
        univRentValCombo.setPrototypeDisplayValue("");
        rentValLabel = new JLabel();
        infoTwoPanel.add(rentValLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        rentValLabel.setText(DataModel.getDefault().getLabel("SHOP.RENT_VAL"));
        rentValField = new JdbTextField();
        infoTwoPanel.add(rentValField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        rentValField.setDataSet(masterDataSet);
        rentValField.setColumnName("RENT_VAL");
        univSpFmlLabel = new JLabel();
        infoTwoPanel.add(univSpFmlLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        univSpFmlLabel.setText(DataModel.getDefault().getLabel("SHOP.UNIV_SP_FML"));
        univSpFmlCombo = new JdbComboBox();
        infoTwoPanel.add(univSpFmlCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        univSpFmlCombo.setDataSet(masterDataSet);
        univSpFmlCombo.setColumnName("UNIV_SP_FML_DESC");
        univSpFmlCombo.setPrototypeDisplayValue("");
        spFmlLabel = new JLabel();
        infoTwoPanel.add(spFmlLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        spFmlLabel.setText(DataModel.getDefault().getLabel("SHOP.SP_FML"));
        spFmlField = new JdbTextField();
        infoTwoPanel.add(spFmlField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        spFmlField.setDataSet(masterDataSet);
        spFmlField.setColumnName("SP_FML");
        vipAcptLabel = new JLabel();
        vipAcptLabel.setForeground(SystemColor.activeCaption);
        vipAcptLabel.setText(DataModel.getDefault().getLabel("SHOP.VIP_ACPT"));
        infoTwoPanel.add(vipAcptLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        vipAcptCombo = new JdbComboBox();
        vipAcptCombo.setDataSet(masterDataSet);
        vipAcptCombo.setColumnName("VIP_ACPT_DESC");
        infoTwoPanel.add(vipAcptCombo, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        vipAcptCombo.setPrototypeDisplayValue("");
        depAcptLabel = new JLabel();
        depAcptLabel.setForeground(SystemColor.activeCaption);
        depAcptLabel.setText(DataModel.getDefault().getLabel("SHOP.DEP_ACPT"));
        infoTwoPanel.add(depAcptLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        depAcptCombo = new JdbComboBox();
        depAcptCombo.setDataSet(masterDataSet);
        depAcptCombo.setColumnName("DEP_ACPT_DESC");
        depAcptCombo.setPrototypeDisplayValue("");
        infoTwoPanel.add(depAcptCombo, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        ctDepLabel = new JLabel();
        ctDepLabel.setForeground(SystemColor.activeCaption);
        ctDepLabel.setText(DataModel.getDefault().getLabel("SHOP.CT_DEP"));
        infoTwoPanel.add(ctDepLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        ctDepCombo = new JdbComboBox();
        ctDepCombo.setDataSet(masterDataSet);
        ctDepCombo.setColumnName("CT_DEP_DESC");
        ctDepCombo.setPrototypeDisplayValue("");
        infoTwoPanel.add(ctDepCombo, new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        ccEnabledLabel = new JLabel();
        ccEnabledLabel.setForeground(SystemColor.activeCaption);
        ccEnabledLabel.setText(DataModel.getDefault().getLabel("SHOP.CC_ENABLED"));
        infoTwoPanel.add(ccEnabledLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        ccEnabledCombo = new JdbComboBox();
        ccEnabledCombo.setDataSet(masterDataSet);
        ccEnabledCombo.setColumnName("CC_ENABLED_DESC");
        ccEnabledCombo.setPrototypeDisplayValue("");
        infoTwoPanel.add(ccEnabledCombo, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        svEnabledLabel = new JLabel();
        svEnabledLabel.setForeground(SystemColor.activeCaption);
        svEnabledLabel.setText(DataModel.getDefault().getLabel("SHOP.SV_ENABLED"));
        infoTwoPanel.add(svEnabledLabel, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        svEnabledComboBox = new JdbComboBox();
        svEnabledComboBox.setDataSet(masterDataSet);
        svEnabledComboBox.setColumnName("SV_ENABLED_DESC");
        svEnabledComboBox.setPrototypeDisplayValue("");
        infoTwoPanel.add(svEnabledComboBox, new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        dfltSvWarehNumLabel = new JLabel();
        infoTwoPanel.add(dfltSvWarehNumLabel, new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        dfltSvWarehNumLabel.setText(DataModel.getDefault().getLabel("DFLT_SV_WAREH.DFLT_SV_WAREH_NUM"));
        dfltSvWarehNumPanel = new JPanel();
        dfltSvWarehNumPanel.setLayout(new BorderLayout());
        infoTwoPanel.add(dfltSvWarehNumPanel, new GridBagConstraints(2, 17, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        dfltSvWarehNumField = new JdbTextField();
        dfltSvWarehNumField.setColumnName("DFLT_SV_WAREH_NUM");
        dfltSvWarehNumField.setDataSet(masterDataSet);
        dfltSvWarehNumPanel.add(dfltSvWarehNumField, "Center");
        dfltSvWarehNumButton = new JdbButton();
        dfltSvWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
        dfltSvWarehNumButton.setColumnName("DFLT_SV_WAREH_NUM");
        dfltSvWarehNumButton.setDataSet(masterDataSet);
        dfltSvWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        dfltSvWarehNumPanel.add(dfltSvWarehNumButton, "East");
        adsNameLabel = new JLabel();
        infoTwoPanel.add(adsNameLabel, new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        adsNameLabel.setText(DataModel.getDefault().getLabel("ADS.ADS_NAME"));
        adComboBox = new JdbComboBox();
        infoTwoPanel.add(adComboBox, new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        adComboBox.setDataSet(masterDataSet);
        adComboBox.setColumnName("ADS_NAME");
        adComboBox.setPrototypeDisplayValue("");
        dfltSvWarehNameLabel = new JLabel();
        infoTwoPanel.add(dfltSvWarehNameLabel, new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        dfltSvWarehNameLabel.setText(DataModel.getDefault().getLabel("DFLT_SV_WAREH.DFLT_SV_WAREH_NAME"));
        dfltSvWarehNameField = new JdbTextField();
        dfltSvWarehNameField.setEditable(false);
        infoTwoPanel.add(dfltSvWarehNameField, new GridBagConstraints(5, 17, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        dfltSvWarehNameField.setDataSet(masterDataSet);
        dfltSvWarehNameField.setColumnName("DFLT_SV_WAREH_NAME");
        manNumLabel = new JLabel();
        manNumLabel.setText(DataModel.getDefault().getLabel("MAN.MAN_NUM"));
        infoTwoPanel.add(manNumLabel, new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        manNumPanel = new JPanel();
        manNumPanel.setLayout(new BorderLayout());
        infoTwoPanel.add(manNumPanel, new GridBagConstraints(2, 19, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        manNumField = new JdbTextField();
        manNumField.setDataSet(masterDataSet);
        manNumField.setColumnName("MAN_NUM");
        manNumPanel.add(manNumField, "Center");
        manNumButton = new JdbButton();
        manNumButton.setDataSet(masterDataSet);
        manNumButton.setColumnName("MAN_NUM");
        manNumButton.setMargin(new Insets(0, 0, 0, 0));
        manNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        manNumPanel.add(manNumButton, "East");
        manNameLabel = new JLabel();
        manNameLabel.setText(DataModel.getDefault().getLabel("MAN.MAN_NAME"));
        infoTwoPanel.add(manNameLabel, new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        manNameField = new JdbTextField();
        manNameField.setDataSet(masterDataSet);
        manNameField.setColumnName("MAN_NAME");
        manNameField.setEditable(false);
        infoTwoPanel.add(manNameField, new GridBagConstraints(5, 19, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        fsclDateLabel = new JLabel();
        fsclDateLabel.setForeground(SystemColor.activeCaption);
        fsclDateLabel.setText(DataModel.getDefault().getLabel("SHOP.FSCL_DATE"));
        infoTwoPanel.add(fsclDateLabel, new GridBagConstraints(1, 21, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        fsclDateField = new JdbTextField();
        fsclDateField.setDataSet(masterDataSet);
        fsclDateField.setColumnName("FSCL_DATE");
        infoTwoPanel.add(fsclDateField, new GridBagConstraints(2, 21, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        shopStatusLabel = new JLabel();
        shopStatusLabel.setForeground(SystemColor.activeCaption);
        shopStatusLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_STATUS"));
        infoTwoPanel.add(shopStatusLabel, new GridBagConstraints(4, 21, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        shopStatusCombo = new JdbComboBox();
        shopStatusCombo.setDataSet(masterDataSet);
        shopStatusCombo.setColumnName("SHOP_STATUS_DESC");
        shopStatusCombo.setPrototypeDisplayValue("");
        infoTwoPanel.add(shopStatusCombo, new GridBagConstraints(5, 21, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        infoTwoSpacerPanel = new JPanel();
        // This spacer has vertical weight only and no fill.
        infoTwoPanel.add(infoTwoSpacerPanel, new GridBagConstraints(1, 22, 1, 1, 0.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        empTabPanel = new JPanel();
        empTabPanel.setLayout(new BorderLayout());
        tabbedPane.addTab(DataModel.getDefault().getCaption("SHOP_EMP"), null, empTabPanel, null);
        empToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("SHOP_EMP")));
        empTabPanel.add(empToolBar, "First");
        empNewButton = new JButton();
        empNewButton.setAction(empNewAction);
        empNewButton.setText("");
        empToolBar.add(empNewButton);
        empBatchButton = new JButton();
        empBatchButton.setAction(empBatchAction);
        empBatchButton.setText("");
        empToolBar.add(empBatchButton);
        empDeleteButton = new JButton();
        empDeleteButton.setAction(empDeleteAction);
        empDeleteButton.setText("");
        empToolBar.add(empDeleteButton);
        empClearButton = new JButton();
        empClearButton.setAction(empClearAction);
        empClearButton.setText("");
        empToolBar.add(empClearButton);
        empTable = new JdbTable();
        empTable.setName("empTable");
        empTable.setDataSet(empDataSet);
        empScrollPane = new TableScrollPane();
        empTabPanel.add(empScrollPane, "Center");
        empScrollPane.setViewportView(empTable);
        empScrollPane.setPreferredSize(new Dimension(empTable.getRowHeight() * 10, empTable.getRowHeight() * 5));
        empFooterPanel = new JPanel();
        empFooterPanel.setLayout(new BorderLayout());
        empTabPanel.add(empFooterPanel, "Last");
        empFooterFillPanel = new JPanel();
        empFooterPanel.add(empFooterFillPanel);
        empRowCountPanel = new JPanel();
        FlowLayout empRowCountLayout = new FlowLayout();
        // Alignment 2 is FlowLayout.RIGHT, which keeps the row count at the right edge of the
        // footer.
        empRowCountLayout.setAlignment(2);
        empRowCountPanel.setLayout(empRowCountLayout);
        empFooterPanel.add(empRowCountPanel, "East");
        empRowCountCaption = new JLabel();
        empRowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        empRowCountPanel.add(empRowCountCaption);
        empRowCountLabel = new JLabel();
        // The count starts at "0" and is expected to be updated as rows change.
        empRowCountLabel.setText("0");
        empRowCountPanel.add(empRowCountLabel);
        cptrTable = new JdbTable();
        cptrTable.setName("cptrTable");
        cptrTable.setDataSet(cptrDataSet);
        cptrScrollPane = new TableScrollPane();
        cptrScrollPane.setViewportView(cptrTable);
        cptrScrollPane.setPreferredSize(new Dimension(cptrTable.getRowHeight() * 10, cptrTable.getRowHeight() * 5));
        cptrPanel = new JPanel();
        tabbedPane.addTab(DataModel.getDefault().getCaption("SHOP_CPTR"), null, cptrPanel, null);
        cptrPanel.setLayout(new BorderLayout());
        cptrPanel.add(cptrScrollPane, "Center");
        cptrToolBar = new JToolBar();
        cptrNewButton = new JButton();
        cptrToolBar.add(cptrNewButton);
        cptrNewButton.setAction(cptrNewAction);
        cptrNewButton.setText("");
        cptrDeleteButton = new JButton();
        cptrToolBar.add(cptrDeleteButton);
        cptrDeleteButton.setAction(cptrDeleteAction);
        cptrDeleteButton.setText("");
        cptrClearButton = new JButton();
        cptrToolBar.add(cptrClearButton);
        cptrClearButton.setAction(cptrClearAction);
        cptrClearButton.setText("");
        cptrPanel.add(cptrToolBar, "First");
        cptrFooterPanel = new JPanel();
        cptrFooterPanel.setLayout(new BorderLayout());
        cptrPanel.add(cptrFooterPanel, "Last");
        cptrFooterFillPanel = new JPanel();
        cptrFooterPanel.add(cptrFooterFillPanel);
        cptrRowCountPanel = new JPanel();
        FlowLayout cptrRowCountLayout = new FlowLayout();
        cptrRowCountLayout.setAlignment(2);
        cptrRowCountPanel.setLayout(cptrRowCountLayout);
        cptrFooterPanel.add(cptrRowCountPanel, "East");
        cptrRowCountCaption = new JLabel();
        cptrRowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        cptrRowCountPanel.add(cptrRowCountCaption);
        cptrRowCountLabel = new JLabel();
        cptrRowCountLabel.setText("0");
        cptrRowCountPanel.add(cptrRowCountLabel);
        payModeTable = new JdbTable();
        payModeTable.setName("payModeTable");
        payModeTable.setDataSet(payModeDataSet);
        payModeScrollPane = new TableScrollPane();
        payModeScrollPane.setViewportView(payModeTable);
        payModeScrollPane.setPreferredSize(new Dimension(payModeTable.getRowHeight() * 10, payModeTable.getRowHeight() * 5));
        payModePanel = new JPanel();
        tabbedPane.addTab(DataModel.getDefault().getCaption("SHOP_PAY_MODE"), null, payModePanel, null);
        payModePanel.setLayout(new BorderLayout());
        payModePanel.add(payModeScrollPane, "Center");
        payModeToolBar = new JToolBar();
        payModeNewButton = new JButton();
        payModeToolBar.add(payModeNewButton);
        payModeNewButton.setAction(payModeNewAction);
        payModeNewButton.setText("");
        payModeDeleteButton = new JButton();
        payModeToolBar.add(payModeDeleteButton);
        payModeDeleteButton.setAction(payModeDeleteAction);
        payModeDeleteButton.setText("");
        payModeClearButton = new JButton();
        payModeToolBar.add(payModeClearButton);
        payModeClearButton.setAction(payModeClearAction);
        payModeClearButton.setText("");
        payModePanel.add(payModeToolBar, "First");
        payModeFooterPanel = new JPanel();
        payModeFooterPanel.setLayout(new BorderLayout());
        payModePanel.add(payModeFooterPanel, "Last");
        payModeFooterFillPanel = new JPanel();
        payModeFooterPanel.add(payModeFooterFillPanel);
        payModeRowCountPanel = new JPanel();
        FlowLayout payModeRowCountLayout = new FlowLayout();
        payModeRowCountLayout.setAlignment(2);
        payModeRowCountPanel.setLayout(payModeRowCountLayout);
        payModeFooterPanel.add(payModeRowCountPanel, "East");
        payModeRowCountCaption = new JLabel();
        payModeRowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        payModeRowCountPanel.add(payModeRowCountCaption);
        payModeRowCountLabel = new JLabel();
        payModeRowCountLabel.setText("0");
        payModeRowCountPanel.add(payModeRowCountLabel);
        spFmlPanel = new JPanel();
        spFmlPanel.setLayout(new BorderLayout());
        tabbedPane.addTab(DataModel.getDefault().getCaption("SHOP_SP_FML"), null, spFmlPanel, null);
        spFmlToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("SHOP_SP_FML")));
        spFmlPanel.add(spFmlToolBar, "First");
        spFmlNewButton = new JButton();
        spFmlNewButton.setAction(spFmlNewAction);
        spFmlNewButton.setText("");
        spFmlToolBar.add(spFmlNewButton);
        spFmlDeleteButton = new JButton();
        spFmlDeleteButton.setAction(spFmlDeleteAction);
        spFmlDeleteButton.setText("");
        spFmlToolBar.add(spFmlDeleteButton);
        spFmlClearButton = new JButton();
        spFmlClearButton.setAction(spFmlClearAction);
        spFmlClearButton.setText("");
        spFmlToolBar.add(spFmlClearButton);
        spFmlTable = new JdbTable();
        spFmlTable.setName("spFmlTable");
        spFmlTable.setDataSet(spFmlDataSet);
        spFmlScrollPane = new TableScrollPane();
        spFmlPanel.add(spFmlScrollPane, "Center");
        spFmlScrollPane.setViewportView(spFmlTable);
        spFmlScrollPane.setPreferredSize(new Dimension(spFmlTable.getRowHeight() * 10, spFmlTable.getRowHeight() * 5));
        spFmlFooterPanel = new JPanel();
        spFmlFooterPanel.setLayout(new BorderLayout());
        spFmlPanel.add(spFmlFooterPanel, "Last");
        spFmlFooterFillPanel = new JPanel();
        spFmlFooterPanel.add(spFmlFooterFillPanel);
        spFmlRowCountPanel = new JPanel();
        FlowLayout spFmlRowCountLayout = new FlowLayout();
        spFmlRowCountLayout.setAlignment(2);
        spFmlRowCountPanel.setLayout(spFmlRowCountLayout);
        spFmlFooterPanel.add(spFmlRowCountPanel, "East");
        spFmlRowCountCaption = new JLabel();
        spFmlRowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        spFmlRowCountPanel.add(spFmlRowCountCaption);
        spFmlRowCountLabel = new JLabel();
        spFmlRowCountLabel.setText("0");
        spFmlRowCountPanel.add(spFmlRowCountLabel);
        gpFmlPanel = new JPanel();
        gpFmlPanel.setLayout(new BorderLayout());
        tabbedPane.addTab(DataModel.getDefault().getCaption("SHOP_GP_FML"), null, gpFmlPanel, null);
        gpFmlToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("SHOP_GP_FML")));
        gpFmlPanel.add(gpFmlToolBar, "First");
        gpFmlNewButton = new JButton();
        gpFmlNewButton.setAction(gpFmlNewAction);
        gpFmlNewButton.setText("");
        gpFmlToolBar.add(gpFmlNewButton);
        gpFmlDeleteButton = new JButton();
        gpFmlDeleteButton.setAction(gpFmlDeleteAction);
        gpFmlDeleteButton.setText("");
        gpFmlToolBar.add(gpFmlDeleteButton);
        gpFmlClearButton = new JButton();
        gpFmlClearButton.setAction(gpFmlClearAction);
        gpFmlClearButton.setText("");
        gpFmlToolBar.add(gpFmlClearButton);
        gpFmlTable = new JdbTable();
        gpFmlTable.setName("gpFmlTable");
        gpFmlTable.setDataSet(gpFmlDataSet);
        gpFmlScrollPane = new TableScrollPane();
        gpFmlPanel.add(gpFmlScrollPane, "Center");
        gpFmlScrollPane.setViewportView(gpFmlTable);
        gpFmlScrollPane.setPreferredSize(new Dimension(gpFmlTable.getRowHeight() * 10, gpFmlTable.getRowHeight() * 5));
        gpFmlFooterPanel = new JPanel();
        gpFmlFooterPanel.setLayout(new BorderLayout());
        gpFmlPanel.add(gpFmlFooterPanel, "Last");
        gpFmlFooterFillPanel = new JPanel();
        gpFmlFooterPanel.add(gpFmlFooterFillPanel);
        gpFmlRowCountPanel = new JPanel();
        FlowLayout gpFmlRowCountLayout = new FlowLayout();
        gpFmlRowCountLayout.setAlignment(2);
        gpFmlRowCountPanel.setLayout(gpFmlRowCountLayout);
        gpFmlFooterPanel.add(gpFmlRowCountPanel, "East");
        gpFmlRowCountCaption = new JLabel();
        gpFmlRowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        gpFmlRowCountPanel.add(gpFmlRowCountCaption);
        gpFmlRowCountLabel = new JLabel();
        gpFmlRowCountLabel.setText("0");
        gpFmlRowCountPanel.add(gpFmlRowCountLabel);
        rentValPanel = new JPanel();
        rentValPanel.setLayout(new BorderLayout());
        tabbedPane.addTab(DataModel.getDefault().getCaption("SHOP_RENT_VAL"), null, rentValPanel, null);
        rentValToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("SHOP_RENT_VAL")));
        // "North" and "South" match "First" and "Last" under left-to-right orientation.
        rentValPanel.add(rentValToolBar, "North");
        rentValNewButton = new JButton();
        rentValNewButton.setAction(rentValNewAction);
        rentValNewButton.setText("");
        rentValToolBar.add(rentValNewButton);
        rentValDeleteButton = new JButton();
        rentValDeleteButton.setAction(rentValDeleteAction);
        rentValDeleteButton.setText("");
        rentValToolBar.add(rentValDeleteButton);
        rentValClearButton = new JButton();
        rentValClearButton.setAction(rentValClearAction);
        rentValClearButton.setText("");
        rentValToolBar.add(rentValClearButton);
        rentValTable = new JdbTable();
        rentValTable.setName("rentValTable");
        rentValTable.setDataSet(rentValDataSet);
        rentValScrollPane = new TableScrollPane();
        rentValPanel.add(rentValScrollPane, "Center");
        rentValScrollPane.setViewportView(rentValTable);
        rentValScrollPane.setPreferredSize(new Dimension(rentValTable.getRowHeight() * 10, rentValTable.getRowHeight() * 5));
        rentValFooterPanel = new JPanel();
        rentValFooterPanel.setLayout(new BorderLayout());
        rentValPanel.add(rentValFooterPanel, "South");
        rentValFooterFillPanel = new JPanel();
        rentValFooterPanel.add(rentValFooterFillPanel);
        rentValRowCountPanel = new JPanel();
        rentValFooterPanel.add(rentValRowCountPanel, "East");
        rentValRowCountCaption = new JLabel();
        rentValRowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        rentValRowCountPanel.add(rentValRowCountCaption);
        rentValRowCountLabel = new JLabel();
        rentValRowCountLabel.setText("0");
        rentValRowCountPanel.add(rentValRowCountLabel);
        shopAttrDataSet = new StorageDataSet();
        // The load listener is registered before open so it sees the data set's loads.
        shopAttrDataSet.addLoadListener(new ShopAttrDataSetLoadListener());
        Column attrTypeColumn = new Column();
        attrTypeColumn.setModel("SHOP_ATTR.ATTR_TYPE");
        Column attrValColumn = new Column();
        attrValColumn.setModel("SHOP_ATTR.ATTR_VAL");
        shopAttrDataSet.setColumns(new Column[] {attrTypeColumn, attrValColumn});
        shopAttrDataSet.open();
        shopAttrPanel = new JPanel();
        shopAttrPanel.setName("shopAttrPanel");
        tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("PROPERTY_OF"),
                DataModel.getDefault().getCaption("SHOP")), null, shopAttrPanel, null);
        GridBagLayout shopAttrLayout = new GridBagLayout();
        shopAttrLayout.rowHeights = new int[] {5, 0, 5};
        shopAttrLayout.columnWidths = new int[] {5, 0, 5};
        shopAttrPanel.setLayout(shopAttrLayout);
        propertyListPanel = new PropertyListPanel();
        shopAttrPanel.add(propertyListPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        shopAttrSpacerPanel = new JPanel();
        shopAttrPanel.add(shopAttrSpacerPanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        tabbedPane.addTab(DataModel.getDefault().getCaption("SHOP.REMARKS"), null, remarksPanel, null);
        remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);
        remarksTextArea = new JdbTextArea();
        remarksScrollPane.setViewportView(remarksTextArea);
        remarksTextArea.setDataSet(masterDataSet);
        remarksTextArea.setColumnName("REMARKS");
        footerLeftPanel = new JPanel();
        formFooterPanel.add(footerLeftPanel, "Before");
        extendObjectLabel = new JLabel();
        // Each footer caption is a MessageFormat pattern filled with the SYS_UNIT caption and
        // wrapped in square brackets.
        extendObjectLabel.setText("[" + MessageFormat.format(DataModel.getDefault().getCaption("EXTEND_OBJECT"),
                DataModel.getDefault().getCaption("SYS_UNIT")) + "]");
        footerLeftPanel.add(extendObjectLabel);
        infoLabel = new JLabel();
        infoLabel.setText("[" + MessageFormat.format(DataModel.getDefault().getCaption("NEW_OBJECT"),
                DataModel.getDefault().getCaption("SYS_UNIT")) + "]");
        footerLeftPanel.add(infoLabel);
        footerRightPanel = new JPanel();
        GridBagLayout footerRightLayout = new GridBagLayout();
        footerRightLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5};
        footerRightLayout.rowHeights = new int[] {5, 0, 5};
        footerRightPanel.setLayout(footerRightLayout);
        formFooterPanel.add(footerRightPanel, "East");
        oprLabel = new JLabel();
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
        // Anchor 14 is SOUTHEAST.
        footerRightPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 14, 0, new Insets(0, 0, 0, 0), 0, 0));
        oprCodeValueLabel = new JdbLabel();
        oprCodeValueLabel.setDataSet(masterDataSet);
        oprCodeValueLabel.setColumnName("OPR_CODE");
        footerRightPanel.add(oprCodeValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        oprNameValueLabel = new JdbLabel();
        oprNameValueLabel.setDataSet(masterDataSet);
        oprNameValueLabel.setColumnName("OPR_NAME");
        footerRightPanel.add(oprNameValueLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        updTimeLabel = new JLabel();
        updTimeLabel.setText(DataModel.getDefault().getLabel("SHOP.UPD_TIME"));
        footerRightPanel.add(updTimeLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        updTimeValueLabel = new JdbLabel();
        updTimeValueLabel.setDataSet(masterDataSet);
        updTimeValueLabel.setColumnName("UPD_TIME");
        footerRightPanel.add(updTimeValueLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        mainToolbarButtonA = new JButton();
        mainToolbarButtonA.setAction(extraToolAction);
        mainToolbarButtonA.setText("");
        // A second separator sets the two extra tool buttons apart from the alternate button added
        // earlier.
        mainToolBar.addSeparator();
        mainToolBar.add(mainToolbarButtonA);
        mainToolbarButtonB = new JButton();
        mainToolbarButtonB.setAction(secondExtraToolAction);
        mainToolbarButtonB.setText("");
        mainToolBar.add(mainToolbarButtonB);
    }
}
