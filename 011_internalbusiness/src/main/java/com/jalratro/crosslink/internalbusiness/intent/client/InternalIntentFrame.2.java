package com.jalratro.crosslink.internalbusiness.intent.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.config.client.DocAttributeDefinitionHelper;
import com.jalratro.crosslink.internalbusiness.intent.intf.InternalIntent;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.regex.Pattern;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class InternalIntentFrame
        extends MasterDetailFrame {

    private BigDecimal ownerId = ( BigDecimal ) Consumer.getDefaultConsumer()
            .getEnv( "OWNER_ID" );

    private BxiNewAction bxiNewAction = new BxiNewAction();

    private BxiBatchAction bxiBatchAction = new BxiBatchAction();

    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

    private BxiClearAction bxiClearAction = new BxiClearAction();

    private JMenuItem menuItem;

    private JLabel rowCountLabel;

    private JdbTable bxiTable;

    private ProductInputPanel productInputPanel;

    private ProductBxiInputPanel productBxiInputPanel;

    private JdbTextField docNumberField;

    private JdbLabel infoLabel2;

    private PropertyListPanel propertyListPanel;

    private TdDataSet detailTdDataSet;

    private TdDataSet altDetailDataSet;

    private StorageDataSet docAttrDataSet;

    private boolean negativeBoxAllowed = false;

    private String delivWarehTypes;

    private String receivWarehTypes;

    private boolean productFreezeAtWrong;

    private boolean bxiFreezeAtWrong;

    private boolean bxiUnitColumnsVisible = false;

    private boolean freeProductBxiEnabled = true;

    private boolean bulkProductBxiEnabled = true;

    private String bxiDisplayMode = "";

    private boolean taxDirectlyEditable = false;

    private String deliverStockLimit;

    private String productBxiInputStockLimit;

    private String receiverWarehNum = null;

    private String dataCollectorDevice = null;

    private String dataCollectorFormatFile = null;

    private String boxCodeMatchingRule = null;

    private Pattern boxCodePattern = null;

    private String pssWarehouseScope = "";

    private String attrCodes = "";

    private String ibiUserDefinedCategoryName;

    private Record productRecord = null;

    private Record bxiRecord = null;

    private int dateRangeDays = -1;

    private class MasterDataSetEditListener
            extends EditAdapter {

        @Override
        public void inserted( final DataSet dataSet ) {
            // New master rows always belong to the current owner taken from the client
            // environment.
            dataSet.setBigDecimal( "UNIT_ID", ( BigDecimal ) Consumer
                    .getDefaultConsumer().getEnv( "OWNER_ID" ) );
            dataSet.setString( "UNIT_CODE", ( String ) Consumer
                    .getDefaultConsumer().getEnv( "OWNER_CODE" ) );
            dataSet.setString( "UNIT_NAME", ( String ) Consumer
                    .getDefaultConsumer().getEnv( "OWNER_NAME" ) );
            try {
                // Resetting the property panel for the new row is best effort, and a failure does
                // not stop the insert.
                propertyListPanel.load( null );
            } catch ( final Exception ex ) {
                // Ignored
            }

            // A business type is filled in automatically only when exactly one IBI type is
            // available. It is deferred with invokeLater so it runs after the insert has finished.
            if ( ibiTypeDataSet.rowCount() == 1 ) {
                SwingUtilities.invokeLater( new Runnable() {

                    @Override
                    public void run() {
                        dataSet.setString( "IBI_TYPE", ibiTypeDataSet
                                .getString( "IBI_TYPE" ) );
                    }

                } );
            }
        };

    }

    public InternalIntentFrame() {
        setBounds( 0, 0, 800, 600 );
        try {
            // An initialization failure is only printed, so later field accesses in this
            // constructor may then fail with a NullPointerException.
            initComponents();
        } catch ( final Exception e ) {
            e.printStackTrace();
        }

        pack();

        propertyListPanel.propertiesPerRow = 2;
        // Any edit in the property panel marks the document as modified, so those changes are
        // saved or prompted for.
        propertyListPanel.addPropertyChangeListener( "propertyValue",
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange( final PropertyChangeEvent event ) {
                        setModified( true );
                    }
                } );

        masterDataSet.addEditListener( new MasterDataSetEditListener() );

        productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
                detailDataSet, null, null );
        productInputPanel.listener = new ProductInputListener() {
            @Override
            public void input( final RecordSet include ) {
                // Input is ignored entirely while the detail table is read-only.
                if ( !detailTable.isEditable() ) {
                    return;
                }

                // An open cell editor is stopped and the row is posted before locating. Otherwise
                // a pending edit could be lost or could collide with the rows inserted below.
                if ( detailTable.isEditing() ) {
                    detailTable.getCellEditor().stopCellEditing();
                }

                detailTable.getDataSet().post();

                final DataRow locateRow = new DataRow( detailDataSet,
                        new String[] { "PROD_CODE" } );

                final boolean accumulative = productInputPanel
                        .isAccumulative();
                final boolean overwrite = productInputPanel.isOverwrite();

                for ( int i = 0; i < include.recordCount(); i++ ) {
                    productRecord = include.getRecord( i );

                    final String prodCode = productRecord.getField( "PROD_CODE" ).getString();
                    final BigDecimal boxQuantity = productRecord.getField( "QTY" ).getNumber();

                    boolean located = false;

                    locateRow.setString( "PROD_CODE", prodCode );

                    // The match is on PROD_CODE only, and that column is also the detail key set
                    // in prepareData. A code that is already present is merged into its row, so it
                    // never becomes a second row.
                    if ( detailDataSet.locate( locateRow, 32 ) ) {

                        // If the panel is neither accumulative nor overwrite, a duplicate product
                        // code aborts the whole input with MSG_OBJECT_HAS_EXISTED. Records earlier
                        // in the same batch stay posted.
                        if ( !accumulative && !overwrite ) { // Neither accumulative nor
                            // overwrite
                            throw new DataSetException(
                                    MessageFormat
                                            .format(
                                                    DataModel.getDefault()
                                                            .getSentence( "MSG_OBJECT_HAS_EXISTED" ),
                                                    DataModel.getDefault()
                                                            .getCaption( "PRODUCT.PROD_CODE" ),
                                                    prodCode ) );
                        }

                        located = true;
                        detailDataSet.editRow();
                        // Accumulative adds the incoming quantity to the existing one, and
                        // overwrite replaces it. For example, an existing QTY of 3 with 2 incoming
                        // gives 5 when accumulative and 2 when overwriting.
                        detailDataSet
                                .setBigDecimal(
                                        "QTY",
                                        accumulative ? detailDataSet.getBigDecimal(
                                                "QTY" )
                                                .add( boxQuantity ) : boxQuantity );
                        detailDataSet.post();
                        // Clearing productRecord after a merge leaves no stale record for
                        // listeners on the posted row. The insert branch sets it again before
                        // applyPrice.
                        productRecord = null;

                        // Going to the current row again keeps the table cursor on the merged row.
                        detailDataSet.goToRow( detailDataSet.getRow() );
                    }

                    if ( !located ) { // A new product code
                        BigDecimal[] priceFields = null;
                        // Price copying only happens when the visible table is bound to
                        // detailTdDataSet and the current row's PROD_CLS_ID matches the incoming
                        // record. For any other class, applyPrice is used instead.
                        if ( detailTable.getDataSet() == detailTdDataSet
                                && detailTdDataSet.getBigDecimal( "PROD_CLS_ID" ).equals(
                                        productRecord.getField( "PROD_CLS_ID" ).getNumber() ) ) {
                            priceFields = new BigDecimal[5];
                            priceFields[0] = detailTdDataSet.getBigDecimal( "UNIT_PRICE" );
                            priceFields[1] = detailTdDataSet.getBigDecimal( "DISC_RATE" );
                            priceFields[2] = detailTdDataSet.getBigDecimal( "FNL_PRICE" );
                            priceFields[3] = detailTdDataSet.getBigDecimal( "TAX_RATE" );
                            priceFields[4] = detailTdDataSet.getBigDecimal( "MK_UNIT_PRICE" );
                        }

                        // Row values are read from the current row before insertRow moves the
                        // cursor, so a new row in the same product class inherits the previous
                        // row's prices instead of having applyPrice run again.
                        detailDataSet.insertRow( false );

                        productRecord = include.getRecord( i );

                        detailDataSet.setString( "PROD_CODE", prodCode );

                        if ( priceFields != null ) {
                            detailDataSet.setBigDecimal( "UNIT_PRICE", priceFields[0] );
                            detailDataSet.setBigDecimal( "DISC_RATE", priceFields[1] );
                            detailDataSet.setBigDecimal( "FNL_PRICE", priceFields[2] );
                            detailDataSet.setBigDecimal( "TAX_RATE", priceFields[3] );
                            detailDataSet.setBigDecimal( "MK_UNIT_PRICE", priceFields[4] );
                        } else if ( detailTable.getDataSet() == detailTdDataSet ) {
                            try {
                                productRecord = include.getRecord( i );
                                applyPrice( detailDataSet );
                            } catch ( final Exception e ) {
                                // Any pricing failure is rethrown as a DataSetException so it
                                // reaches the same handler as the duplicate error. Only the
                                // message is kept.
                                throw new DataSetException( e.getMessage() );
                            }
                        }

                        detailDataSet.setBigDecimal( "QTY", boxQuantity );

                        detailDataSet.post();

                    }
                }
            }
        };

        productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
                altDetailDataSet, null, null, null, null, null );
        productBxiInputPanel.listener = new ProductBxiInputListener() {
            @Override
            public void input( final RecordSet include ) {
                // The box-item panel follows the same rules as the product panel, but it works
                // against altDetailDataSet.
                if ( !bxiTable.isEditable() ) {
                    return;
                }

                altDetailDataSet.post();

                // A box item is identified by the four columns class code, colour, edition and
                // eigen string, which match the altDetailDataSet key columns in prepareData.
                final DataRow locateRow = new DataRow( altDetailDataSet, new String[] {
                        "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" } );

                final boolean accumulative = productBxiInputPanel
                        .isAccumulative();
                final boolean overwrite = productBxiInputPanel.isOverwrite();

                for ( int i = 0; i < include.recordCount(); i++ ) {
                    bxiRecord = include.getRecord( i );

                    final String prodClsCode = bxiRecord.getField( "PROD_CLS_CODE" ).getString();
                    final BigDecimal colorId = bxiRecord.getField( "COLOR_ID" ).getNumber();
                    final String colorCode = bxiRecord.getField( "COLOR_CODE" ).getString();
                    final String edition = bxiRecord.getField( "EDITION" ).getString();
                    final String egnStr = bxiRecord.getField( "EGN_STR" ).getString();

                    final String satNum = bxiRecord.getField( "SAT_NUM" ).getString();
                    final String blkSpecNum = bxiRecord.getField( "BLK_SPEC_NUM" ).getString();

                    final BigDecimal boxQuantity = bxiRecord.getField( "BOX" ).getNumber();

                    boolean located = false;

                    locateRow.setString( "PROD_CLS_CODE", prodClsCode );
                    locateRow.setBigDecimal( "COLOR_ID", colorId );
                    locateRow.setString( "EDITION", edition );
                    locateRow.setString( "EGN_STR", egnStr );

                    // Only rows whose four locate columns match are merged. Entries that differ in
                    // any one of them are inserted as separate rows.
                    if ( altDetailDataSet.locate( locateRow, 32 ) ) {

                        if ( !accumulative && !overwrite ) { // Neither accumulative nor
                            // overwrite
                            throw new DataSetException(
                                    MessageFormat
                                            .format(
                                                    DataModel.getDefault()
                                                            .getSentence( "MSG_OBJECT_HAS_EXISTED" ),
                                                    DataModel.getDefault().getCaption( "BXI" ),
                                                    prodClsCode + colorCode + edition
                                                            + egnStr ) );
                        }

                        located = true;
                        altDetailDataSet.editRow();
                        // BOX is accumulated or replaced in the same way as QTY is for products.
                        altDetailDataSet.setBigDecimal( "BOX", accumulative ? altDetailDataSet
                                .getBigDecimal( "BOX" ).add( boxQuantity ) : boxQuantity );
                        altDetailDataSet.post();

                        altDetailDataSet.goToRow( altDetailDataSet.getRow() );
                    }

                    if ( !located ) { // A new product
                        altDetailDataSet.insertRow( false );

                        bxiRecord = include.getRecord( i );

                        altDetailDataSet.setString( "PROD_CLS_CODE", prodClsCode );

                        bxiRecord = include.getRecord( i );

                        altDetailDataSet.setString( "PROD_CLS_CODE", prodClsCode );
                        altDetailDataSet.setBigDecimal( "COLOR_ID", colorId );
                        altDetailDataSet.setString( "EDITION", edition );
                        altDetailDataSet.setString( "EGN_STR", egnStr );

                        // Which one sets the size breakdown depends on the order: a SAT_NUM wins
                        // if it is non-empty, then BLK_SPEC_NUM. Otherwise QTY columns are filled
                        // from the eigen string. An empty string counts as absent, and a null
                        // would fail here.
                        if ( satNum.length() > 0 ) {
                            altDetailDataSet.setString( "SAT_NUM", satNum );
                        } else if ( blkSpecNum.length() > 0 ) {
                            altDetailDataSet.setString( "BLK_SPEC_NUM", blkSpecNum );
                        } else {
                            SpecHelper.fillInEigenString( egnStr,
                                    altDetailDataSet, "QTY", true );
                        }

                        altDetailDataSet.setBigDecimal( "BOX", boxQuantity );

                        altDetailDataSet.post();

                    }
                }
            }
        };

    }

    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();

        // The box-item set is registered with its own new, batch, delete and clear actions and its
        // own row-count label, so the frame manages it like the main detail.
        detailDataSets.add( altDetailDataSet );
        detailNewActions.put( altDetailDataSet, bxiNewAction );
        detailBatchActions.put( altDetailDataSet, bxiBatchAction );
        detailDeleteActions.put( altDetailDataSet, bxiDeleteAction );
        detailClearActions.put( altDetailDataSet, bxiClearAction );
        detailRowCountLabels.put( altDetailDataSet, rowCountLabel );

        // docAttrDataSet is added as a detail with no actions, so it is saved with the master
        // without being given toolbar actions.
        detailDataSets.add( docAttrDataSet );
    }

    @Override
    protected Object prepareData()
            throws Exception {
        entityClass = InternalIntent.class;
        // A document is keyed by owner unit plus IBI number.
        keyColumns = new String[] { "UNIT_ID", "IBI_NUM" };
        detailKeyColumns.put( detailDataSet, new String[] { "PROD_CODE" } );
        detailKeyColumns.put( altDetailDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION",
                "EGN_STR" } );

        // If the parameter is missing or not numeric, dateRangeDays keeps its default of -1.
        try {
            dateRangeDays = new Integer( SysParameterHelper
                    .getValue( "DEFAULT_DAYS_IN_DOC_FILTER" ) );
        } catch ( final Exception e ) {
            // Ignored
        }

        // The slot positions are the contract with whatever consumes prepareData's result, so
        // reordering them changes which lookup each column gets.
        final Object[] data = new Object[16];

        data[0] = SysCodeHelper.getRecordSet( "BOOLEAN" );
        data[1] = SysCodeHelper.getRecordSet( "IBI_PROG" );
        data[2] = SysCodeHelper.getRecordSet( "RQD_CTRL" );
        data[3] = BusinessTypeHelper.getByUserDocType( null, "IBI" );
        data[4] = ColorHelper.getRecordSet();
        data[5] = SpecHelper.getRecordSet();
        data[6] = SpecHelper.getSpecValues();
        data[7] = SpecHelper.getSpecCaptions();
        data[8] = SpecHelper.getDefaultSpecNumber();
        data[9] = SysCodeHelper.getRecordSet( "EDITION" );
        data[10] = ProductCategoryHelper.getRecordSet();

        data[11] = SysCodeHelper.getRecordSet( "ORD_TYPE" );
        data[12] = SatHelper.getRecordSet();

        attrCodes = SysParameterHelper.getValue( "IBI_ATTRIBUTES" );
        // Slots 13 and 14 are filled only when IBI_ATTRIBUTES lists IBC_ATTR_1 or IBC_ATTR_2. If
        // it does not, they stay null.
        if ( attrCodes != null && attrCodes.length() > 0 ) {
            for ( final String attrCode : attrCodes.split( ";" ) ) {
                if ( attrCode.equals( "IBC_ATTR_1" ) ) {
                    data[13] = SysCodeHelper.getRecordSet( ownerId,
                            attrCode );
                } else if ( attrCode.equals( "IBC_ATTR_2" ) ) {
                    data[14] = SysCodeHelper.getRecordSet( ownerId,
                            attrCode );
                }
            }
        }

        data[15] = DocAttributeDefinitionHelper.getRecordSet( "IBI" );

        // Most parameters are per-document-type tables, and here the entry for IBI is picked.
        negativeBoxAllowed = BoolStr.getBoolean( new PatternedCodeTable( SysParameterHelper
                .getValue( "DOC_NEGATIVE_QUANTITY_ALLOWED" ) ).get( new String[] { "IBI" }, null ) );

        deliverStockLimit = new PatternedCodeTable( SysParameterHelper
                .getValue( "PRODUCT_INPUT_STOCK_LIMIT" ) ).get( new String[] { "IBI" }, null );
        productBxiInputStockLimit = new PatternedCodeTable( SysParameterHelper
                .getValue( "PRODUCT_BXI_INPUT_STOCK_LIMIT" ) )
                .get( new String[] { "IBI" }, null );

        delivWarehTypes = new PatternedCodeTable( SysParameterHelper
                .getValue( "DELIVERABLE_WAREHOUSE_TYPES" ) ).get( new String[] { "IBI" }, null );
        if ( delivWarehTypes != null && delivWarehTypes.length() > 0 ) {
            // Pipe separators are turned into semicolons, so "WH|SH" becomes "WH;SH". An empty or
            // missing value falls back to "WH".
            delivWarehTypes = delivWarehTypes.replaceAll( "\\|", ";" );
        } else {
            delivWarehTypes = "WH";
        }

        receivWarehTypes = new PatternedCodeTable( SysParameterHelper
                .getValue( "RECEIVABLE_WAREHOUSE_TYPES" ) ).get( new String[] { "IBI" }, null );
        if ( receivWarehTypes != null && receivWarehTypes.length() > 0 ) {
            receivWarehTypes = receivWarehTypes.replaceAll( "\\|", ";" );
        } else {
            receivWarehTypes = "WH";
        }

        receiverWarehNum = SysParameterHelper.getValue( "USER_DEFAULT_WAREHOUSE_NUMBER" );

        productFreezeAtWrong = BoolStr.getBoolean( new PatternedCodeTable(
                SysParameterHelper.getValue( "PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA" ) ).get(
                new String[] { "IBI" }, null ) );

        bxiFreezeAtWrong = BoolStr.getBoolean( new PatternedCodeTable(
                SysParameterHelper
                        .getValue( "PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA" ) ).get(
                new String[] { "IBI" }, null ) );

        bxiUnitColumnsVisible = BoolStr.getBoolean( new PatternedCodeTable(
                SysParameterHelper.getValue( "DOC_BXI_UNIT_VISIBLE" ) ).get(
                new String[] { "IBI" }, null ) );

        freeProductBxiEnabled = BoolStr.getBoolean(
                new PatternedCodeTable( SysParameterHelper.getValue( "FREE_PRODUCT_BXI_ENABLED" ) )
                        .get( new String[] { "IBI" }, null ) );

        bulkProductBxiEnabled = BoolStr.getBoolean(
                new PatternedCodeTable( SysParameterHelper.getValue( "BULK_PRODUCT_BXI_ENABLED" ) )
                        .get( new String[] { "IBI" }, null ) );

        bxiDisplayMode = new PatternedCodeTable( SysParameterHelper
                .getValue( "PRODUCT_BXI_DISPLAY_MODE" ) ).get( new String[] { "IBI" }, null );
        // Defaulting to an empty string lets later code compare bxiDisplayMode without a null
        // check.
        if ( bxiDisplayMode == null ) {
            bxiDisplayMode = "";
        }

        // This parameter is read as a single boolean and is not looked up per document type.
        taxDirectlyEditable = BoolStr.getBoolean( SysParameterHelper
                .getValue( "DOC_TAX_DIRECTLY_EDITABLE" ) );
        masterComponents.put( docNumberField, BoolStr.getBoolean( new PatternedCodeTable(
                SysParameterHelper.getValue( "DOC_NUMBER_EDITABLE" ) ).get( new String[] { "IBI" },
                null ) ) );

        ibiUserDefinedCategoryName = DocProductClassColumnsExtender.getFormula( "IBI" );

        // The data-collector settings are looked up under DOC_DTL and not under IBI.
        dataCollectorDevice = new PatternedCodeTable(
                SysParameterHelper.getValue( "DATA_COLLECTOR_DEVICE" ) ).get( new String[] { "DOC_DTL" }, null );
        dataCollectorFormatFile = new PatternedCodeTable(
                SysParameterHelper.getValue( "DATA_COLLECTOR_FORMAT_FILE" ) ).get( new String[] { "DOC_DTL" },
                null );

        boxCodeMatchingRule = SysParameterHelper.getValue( "BOX_CODE_MATCHING_RULE" );

        // Pattern.compile throws on a null or malformed rule, and that aborts prepareData.
        boxCodePattern = Pattern.compile( boxCodeMatchingRule );

        // The warehouse scope is read under the IBC entry and defaults to "C" when it is empty.
        pssWarehouseScope = new PatternedCodeTable( SysParameterHelper
                .getValue( "PSS_WAREHOUSE_SCOPE" ) ).get( new String[] { "IBC" }, null );
        if ( pssWarehouseScope == null || pssWarehouseScope.length() == 0 ) {
            pssWarehouseScope = "C";
        }

        return data;
    }


}
