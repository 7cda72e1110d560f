package com.jalratro.crosslink.victor.interfacemonitor.waiter;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.product.config.homeintf.ColorHome;
import com.jalratro.crosslink.product.config.homeintf.SpecHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.crosslink.retail.assess.homeintf.SellerSalesPlanHome;
import com.jalratro.crosslink.retail.config.homeintf.PaymentModeHome;
import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceDict;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceResult;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.crosslink.victor.interfacemonitor.util.UrlCfgUtil;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Sends the documents behind one interface task to the external side and records the outcome on
 * the task rows. For each task row, the source document is loaded through its own home and turned
 * into a payload for the service chosen from the process id and document type. The payload is then
 * handed to handleBusiness. The result decides whether every collected task row is registered as
 * handled or the whole call fails.
 */
public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {

    /**
     * The send path reads this code to look up the personnel id that the session impersonates
     * while documents are read. A failed send can reassign it, and the value persists on this
     * instance into later calls.
     */
    private String USER_CODE = "INTF_USER";

    @Override
    public boolean send(Object key, VariantHolder<String> errMsg)
            throws RemoteException {
        try {
            SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            SysPersonnelHome sysPersonnelHome = (SysPersonnelHome) WaiterFactory.getWaiter(SysPersonnelHome.class);
            SysUnitHome sysUnitHome = (SysUnitHome) WaiterFactory.getWaiter(SysUnitHome.class);
            // This is captured before the passkey is granted below. The finally block then revokes
            // the passkey only when the caller did not already hold one, so a caller's own passkey
            // survives this call.
            boolean hasPasskey = sysUserPa.hasPasskey();
            String err = "";
            Object[] objects = (Object[]) key;
            String intfDict = (String) objects[0];
            String processId = (String) objects[1];
            String taskDocType = (String) objects[2];
            BigDecimal taskDocUnitId = (BigDecimal) objects[3];
            String taskDocNum = (String) objects[4];
            List<String> taskDocNums = new ArrayList();
            RecordSet intertaceDs = new RecordSet();
            // The caller's session topics are saved before they are overwritten. The finally block
            // writes them back whether the send succeeds or throws.
            BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
            String userCode = (String) WaiterFactory.getSession().getContext().getTopic("USER_CODE");
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            try {
                // From here until the finally block, the session acts as the interface user within
                // the task's document unit. The document reads below therefore run under that
                // identity, not the caller's.
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", taskDocUnitId);
                WaiterFactory.getSession().getContext().registerTopic("USER_ID", sysPersonnelHome.getId(USER_CODE));
                WaiterFactory.getSession().getContext().registerTopic("USER_CODE", USER_CODE);
                // The passkey is granted after the topics are switched, so the reads below pass
                // the permission checks. It is taken away again in finally only if it was granted
                // here.
                sysUserPa.grantPasskey();
                // One statement on the current transaction's connection is reused for every
                // product class lookup in the retail bill branch. It is closed once, after the
                // loop over task rows.
                NamedStatement st = new NamedStatement(TxUnit.getConnection());
                // The task home is fetched through the factory, not reached through this instance.
                // That way get and register go through the same waiter path as any other caller.
                ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = (ExtInterfaceDocTaskHome) WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
                VariantHolder<Object> data = new VariantHolder();
                data.value = new RecordSet();
                // The pending task rows for the key are loaded here. A false return is turned into
                // an exception so the outer catch can format the message and roll back.
                if (!scalerInterfaceDocTaskHome.get(key, data, errMsg)) {
                    throw new Exception((String) errMsg.value);
                }
                intertaceDs = (RecordSet) data.value;
                // When there are no task rows, nothing is sent and nothing is registered, and the
                // method still returns true.
                if (intertaceDs != null && intertaceDs.recordCount() > 0) {
                    // The option map is shared by all task rows. Each row overwrites "service" and
                    // "data", while listEntity is new per row. So with several rows, only the last
                    // row's payload and service reach handleBusiness, yet every row's doc num is
                    // registered afterwards.
                    HashMap<String, Object> option = new HashMap<String, Object>();

                    // Dates go out as "yyyy-MM-dd", for example 2024-03-05. Times go out as
                    // "yyyy-MM-dd HH:mm:ss", for example 2024-03-05 14:07:30. The formatters are
                    // local to this call, so SimpleDateFormat's lack of thread safety does not
                    // matter here.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat timeSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    for (int i = 0; i < intertaceDs.recordCount(); i++) {
                        Record record = intertaceDs.getRecord(i);

                        BigDecimal docUnitId = record.getField("TASK_DOC_UNIT_ID").getNumber();
                        // This reassigns the method-level taskDocNum from the row. docKey below is
                        // built from the row's number, but it pairs that number with the unit id
                        // from the key, not the row's TASK_DOC_UNIT_ID.
                        taskDocNum = record.getField("TASK_DOC_NUM").getString();

                        String srcDocType = record.getField("TASK_SRC_DOC_TYPE").getString();
                        String srcDocNum = record.getField("TASK_SRC_DOC_NUM").getString();
                        BigDecimal srcDocUnitId = record.getField("TASK_SRC_DOC_UNIT_ID").getNumber();
                        String srcDocUnitCode = record.getField("TASK_SRC_DOC_UNIT_CODE").getString();
                        String docUnitCode = record.getField("TASK_DOC_UNIT_CODE").getString();

                        BigDecimal delivUnitId = record.getField("DELIV_UNIT_ID").getNumber();
                        String delivUnitCode = record.getField("DELIV_UNIT_CODE").getString();
                        String delivUnitName = record.getField("DELIV_UNIT_NAME").getString();
                        BigDecimal delivWarehId = record.getField("DELIV_WAREH_ID").getNumber();
                        String delivWarehCode = record.getField("DELIV_WAREH_CODE").getString();
                        String delivWarehName = record.getField("DELIV_WAREH_NAME").getString();
                        BigDecimal rcvUnitId = record.getField("RCV_UNIT_ID").getNumber();
                        String rcvUnitCode = record.getField("RCV_UNIT_CODE").getString();
                        String rcvUnitName = record.getField("RCV_UNIT_NAME").getString();
                        BigDecimal rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
                        String rcvWarehCode = record.getField("RCV_WAREH_CODE").getString();
                        String rcvWarehName = record.getField("RCV_WAREH_NAME").getString();
                        // Each row's doc num is remembered so the success path can locate and
                        // register that row again after the send.
                        taskDocNums.add(taskDocNum);
                        String service = "";
                        Object entity = null;
                        List<Object> listEntity = new ArrayList<>();
                        int index = -1;
                        // Several of these locals start empty and no branch sets them, so they
                        // reach the payload as empty strings. Examples are abolished,
                        // srcDocBusiType in the first branch, and relDocType/relDocNum.
                        String stbNum = taskDocNum;
                        SysInformationHome sysInformation = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
                        // This is the server's current time, which stands in for any missing
                        // fiscal date or execution time below.
                        Date now = sysInformation.now();
                        String docDate = "";
                        String delivMode = "";
                        String abolished = "";
                        String rcvMode = "";

                        String fsclDate = "";
                        String docBusiType = "";
                        String srcDocBusiType = "";
                        String relDocNum = "";
                        String relDocType = "";

                        String remarks = "";
                        String shopCode = "";

                        String ttlQty = "";
                        String ttlVal = "";
                        String ttlBox = "";
                        String brandId = "";
                        String oprNum = "";
                        String oprName = "";
                        String executeTime = "";


                        // The source business type is only looked up when both source type and
                        // number are non-blank. For the listed types the first branch then
                        // replaces it with the task document's own business type.
                        if (srcDocType != null && srcDocType.trim().length() > 0 && srcDocNum != null && srcDocNum.trim().length() > 0) {
                            docBusiType = DataHelper.getDocBusinessType(srcDocType, srcDocUnitId, srcDocNum);
                        }


                        RecordSet masterDs = new RecordSet();
                        RecordSet detailDs = new RecordSet();
                        RecordSet boxDs = new RecordSet();
                        // The document key is unit id then doc num, which is the layout each
                        // document home's get expects.
                        Object[] docKey = new Object[]{taskDocUnitId, taskDocNum};
                        Record masterRecord = null;


                        // Every type in this list is read generically through DocIntf's home
                        // mapping. Each such document is expected to return at least master,
                        // detail and box record sets in slots 0 to 2. Any other type falls through
                        // to the dedicated branches below.
                        if (taskDocType.equals("PUC") || taskDocType.equals("PUO") || taskDocType.equals("SRC") || taskDocType.equals("CPE") ||
                                taskDocType.equals("IBC") || taskDocType.equals("IBO") || taskDocType.equals("IRC") || taskDocType.equals("TFN") ||
                                taskDocType.equals("ALO") || taskDocType.equals("ARN") || taskDocType.equals("MAV") || taskDocType.equals("MRN") ||
                                taskDocType.equals("MFO") || taskDocType.equals("SRO") || taskDocType.equals("SLC") || taskDocType.equals("SLO") || taskDocType.equals("RGO")
                                || taskDocType.equals("PRC") || taskDocType.equals("CPR")
                                || taskDocType.equals("ARQ") || taskDocType.equals("MRO") || taskDocType.equals("MRQ") || taskDocType.equals("MGB")
                                || taskDocType.equals("SDO")
                                ) {
                            // Four empty record sets are preset because the document home fills
                            // the array it is given, not a new one.
                            data.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
                            // The home class is resolved by name at run time. A type listed above
                            // that DocIntf cannot map fails here with ClassNotFoundException,
                            // which becomes the call's error message.
                            EntityMonoReadable taskDoc = (EntityMonoReadable) WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(taskDocType)));
                            if (!taskDoc.get(docKey, data, errMsg)) {
                                throw new Exception((String) errMsg.value);
                            }
                            RecordSet taskRs = ((RecordSet[]) data.value)[0];
                            RecordSet taskDtlRs = ((RecordSet[]) data.value)[1];
                            RecordSet taskBxiRs = ((RecordSet[]) data.value)[2];
                            // The master record is assumed to exist. An empty master set fails
                            // here and aborts the whole send.
                            masterRecord = taskRs.getRecord(0);
                            docBusiType = DataHelper.getDocBusinessType(taskDocType, taskDocUnitId, taskDocNum);
                            docDate = sdf.format(masterRecord.getField("DOC_DATE").getDate());
                            // FSCL_DATE may be absent from the master's format or may hold null.
                            // Either way the current date is used, so the fiscal date in the
                            // payload is never blank for these types.
                            fsclDate = sdf.format(masterRecord.getField("FSCL_DATE") == null || masterRecord.getField("FSCL_DATE").getDate() == null ? now : masterRecord.getField("FSCL_DATE").getDate());
                            remarks = masterRecord.getField("REMARKS").getString();
                            ttlQty = masterRecord.getField("TTL_QTY").getNumber().toString();
                            ttlVal = masterRecord.getField("TTL_VAL").getNumber().toString();
                            // The brand comes from the first detail line's product class only, and
                            // is empty when there are no details. It is read here but not put into
                            // this payload.
                            brandId = taskDtlRs == null || taskDtlRs.recordCount() <= 0 ? "" : DataHelper.getBrandIdByProdCls(taskDtlRs.getRecord(0).getField("PROD_CLS_ID").getNumber());

                            oprNum = masterRecord.getField("CHKR_NUM").getString();
                            oprName = masterRecord.getField("CHKR_NAME").getString();
                            // The checker's time serves as the execution time. An unchecked
                            // document reports the current time instead.
                            executeTime = timeSdf.format(masterRecord.getField("CHK_TIME").getTimestamp() == null ? now : masterRecord.getField("CHK_TIME").getTimestamp());
                            // RTN_TYPE is read only for PRC, and it goes out as attr1. Every other
                            // type sends an empty attr1.
                            String rtnType = taskDocType.equals("PRC") ? masterRecord.getField("RTN_TYPE").getString() : "";

                            // These tables decide how each detail line's quantity is computed.
                            // Quantity is the sum of the qty fields minus the sum of the neg
                            // fields. dtlFieldMap renames price fields while copying, so the
                            // outgoing UNIT_PRICE, DISC_RATE and FNL_PRICE take their values from
                            // the DELIV_ columns.
                            HashMap<String, String> dtlFieldMap = new HashMap<>();
                            String[] qtyFieldNames = null;
                            String[] negQtyFieldNames = null;
                            String[] boxFieldNames = null;
                            String[] negBoxFieldNames = null;
                            // Process ids 20005, 20003 and 20004 also appear in the next
                            // condition. Because this branch is tested first, those ids always
                            // take the field choices here, and only 20013 reaches the second
                            // table. A type not listed under the taken branch leaves both qty
                            // arrays null, so every line computes to zero and is dropped.
                            if (processId.equals("20014") || processId.equals("20005") || processId.equals("20003") || processId.equals("20004")) {
                                if (taskDocType.equals("PUC")) {
                                    boolean vdrInvd = BoolStr.getBoolean(taskRs.getRecord(0).getField("VDR_INVD").getString());
                                    String prcSite = taskRs.getRecord(0).getField("PRC_SITE").getString();
                                    // Delivery-side prices replace the plain ones only when the
                                    // price site is "DL" and the flag is true. A null PRC_SITE
                                    // throws here.
                                    if (prcSite.equals("DL") && vdrInvd) {
                                        dtlFieldMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE");
                                        dtlFieldMap.put("DISC_RATE", "DELIV_DISC_RATE");
                                        dtlFieldMap.put("FNL_PRICE", "DELIV_FNL_PRICE");
                                    }
                                    // The flag picks which quantity counts as issued. With true,
                                    // DELIV_QTY 10 minus RCV_QTY 4 sends 6. With false, QTY is
                                    // used instead.
                                    if (vdrInvd) {
                                        qtyFieldNames = new String[]{"DELIV_QTY"};
                                        boxFieldNames = new String[]{"DELIV_BOX"};
                                    } else {
                                        qtyFieldNames = new String[]{"QTY"};
                                        boxFieldNames = new String[]{"BOX"};
                                    }
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("PUO")) {
                                    boolean vdrInvd = BoolStr.getBoolean(taskRs.getRecord(0).getField("VDR_INVD").getString());
                                    String prcSite = taskRs.getRecord(0).getField("PRC_SITE").getString();
                                    if (prcSite.equals("DL") && vdrInvd) {
                                        dtlFieldMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE");
                                        dtlFieldMap.put("DISC_RATE", "DELIV_DISC_RATE");
                                        dtlFieldMap.put("FNL_PRICE", "DELIV_FNL_PRICE");
                                    }
                                    if (vdrInvd) {
                                        qtyFieldNames = new String[]{"DELIV_QTY"};
                                        boxFieldNames = new String[]{"DELIV_BOX"};
                                    } else {
                                        qtyFieldNames = new String[]{"QTY"};
                                        boxFieldNames = new String[]{"BOX"};
                                    }
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("SRC")) {
                                    boolean vdeInvd = BoolStr.getBoolean(taskRs.getRecord(0).getField("VDE_INVD").getString());
                                    String prcSite = taskRs.getRecord(0).getField("PRC_SITE").getString();
                                    if (prcSite.equals("DL") && vdeInvd) {
                                        dtlFieldMap.put("UNIT_PRICE", "DELIV_UNIT_PRICE");
                                        dtlFieldMap.put("DISC_RATE", "DELIV_DISC_RATE");
                                        dtlFieldMap.put("FNL_PRICE", "DELIV_FNL_PRICE");
                                    }
                                    if (vdeInvd) {
                                        qtyFieldNames = new String[]{"DELIV_QTY"};
                                        boxFieldNames = new String[]{"DELIV_BOX"};
                                    } else {
                                        qtyFieldNames = new String[]{"QTY"};
                                        boxFieldNames = new String[]{"BOX"};
                                    }
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("CPE")) {
                                    boolean vdrInvd = BoolStr.getBoolean(taskRs.getRecord(0).getField("VDR_INVD").getString());
                                    if (vdrInvd) {
                                        qtyFieldNames = new String[]{"DELIV_QTY"};
                                        boxFieldNames = new String[]{"DELIV_BOX"};
                                    } else {
                                        qtyFieldNames = new String[]{"QTY"};
                                        boxFieldNames = new String[]{"BOX"};
                                    }
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("IBC")) {
                                    qtyFieldNames = new String[]{"DELIV_QTY"};
                                    boxFieldNames = new String[]{"DELIV_BOX"};
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("IBO")) {
                                    qtyFieldNames = new String[]{"DELIV_QTY"};
                                    boxFieldNames = new String[]{"DELIV_BOX"};
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("IRC")) {
                                    qtyFieldNames = new String[]{"DELIV_QTY"};
                                    boxFieldNames = new String[]{"DELIV_BOX"};
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("TFN")) {
                                    qtyFieldNames = new String[]{"DELIV_QTY"};
                                    boxFieldNames = new String[]{"DELIV_BOX"};
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("ALO")) {
                                    qtyFieldNames = new String[]{"DELIV_QTY"};
                                    boxFieldNames = new String[]{"DELIV_BOX"};
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("ARN")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                } else if (taskDocType.equals("MAV")) {
                                    // This type has no box fields, so only quantities are netted.
                                    // The delivering unit's flag picks DELIV_QTY or QTY.
                                    boolean delivUnitInvd = BoolStr.getBoolean(taskRs.getRecord(0).getField("DELIV_UNIT_INVD").getString());
                                    if (delivUnitInvd) {
                                        qtyFieldNames = new String[]{"DELIV_QTY"};
                                    } else {
                                        qtyFieldNames = new String[]{"QTY"};
                                    }
                                    negQtyFieldNames = new String[]{"RCV_QTY"};

                                } else if (taskDocType.equals("MRN")) {
                                    boolean delivUnitInvd = BoolStr.getBoolean(taskRs.getRecord(0).getField("DELIV_UNIT_INVD").getString());
                                    if (delivUnitInvd) {
                                        qtyFieldNames = new String[]{"DELIV_QTY"};
                                    } else {
                                        qtyFieldNames = new String[]{"QTY"};
                                    }
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                } else if (taskDocType.equals("MFO")) {

                                    // Finished and reworked quantities are added before the
                                    // received quantity is taken off. For example, FIN_QTY 8 plus
                                    // RWK_QTY 2 minus RCV_QTY 3 gives 7.
                                    qtyFieldNames = new String[]{"FIN_QTY", "RWK_QTY"};
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                } else if (taskDocType.equals("SRO")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"RCV_QTY"};
                                    negBoxFieldNames = new String[]{"RCV_BOX"};
                                }
                            } else if (processId.equals("20013") || processId.equals("20005") || processId.equals("20003") || processId.equals("20004")) {
                                if (taskDocType.equals("SLC")) {
                                    // The DVA columns are used only when the source is RGO and
                                    // both the detail and box formats carry them. That case nets
                                    // nothing off, so the full DVA_QTY is sent. Otherwise QTY
                                    // minus DELIV_QTY is sent.
                                    if (taskRs.getRecord(0).getField("SRC_DOC_TYPE").getString().equals("RGO") && taskDtlRs.getFormat().getField("DVA_QTY") != null && taskBxiRs.getFormat().getField("DVA_BOX") != null) {
                                        qtyFieldNames = new String[]{"DVA_QTY"};
                                        boxFieldNames = new String[]{"DVA_BOX"};
                                    } else {
                                        qtyFieldNames = new String[]{"QTY"};
                                        boxFieldNames = new String[]{"BOX"};
                                        negQtyFieldNames = new String[]{"DELIV_QTY"};
                                        negBoxFieldNames = new String[]{"DELIV_BOX"};
                                    }
                                } else if (taskDocType.equals("SLO")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("PRC")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("CPR")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("IBC")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("IBO")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("IRC")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("TFN")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("ARQ")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("ALO")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("MRO")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                } else if (taskDocType.equals("MRQ")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                } else if (taskDocType.equals("MGB")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                } else if (taskDocType.equals("SDO")) {
                                    qtyFieldNames = new String[]{"QTY"};
                                    boxFieldNames = new String[]{"BOX"};
                                    negQtyFieldNames = new String[]{"DELIV_QTY"};
                                    negBoxFieldNames = new String[]{"DELIV_BOX"};
                                }
                            }


                            // Indexing by product class and product makes dtlIndex.list() yield
                            // the detail lines in that key order. The netted lines are appended in
                            // that order, not in the document's line order.
                            Index dtlIndex = new Index(new String[]{"PROD_CLS_ID", "PROD_ID"});
                            dtlIndex.build(taskDtlRs);
                            Record[] dtlRecords = dtlIndex.list();
                            // The clone gives detailDs the detail format to append into. Whether
                            // it also holds the original lines depends on RecordSet.clone. Any
                            // lines it keeps are sent along with the netted ones.
                            detailDs = (RecordSet) taskDtlRs.clone();
                            for (int m = 0; m < dtlRecords.length; m++) {
                                Record rec = dtlRecords[m];
                                BigDecimal prodClsId = rec.getField("PROD_CLS_ID").getNumber();
                                // The sum is kept as a double, so fractional quantities survive
                                // the netting. They are truncated later by intValue when the item
                                // is built.
                                double qty = 0L;
                                if (qtyFieldNames != null) {
                                    for (String name : qtyFieldNames) {
                                        // Each named field must exist in the detail format and
                                        // hold a number. A missing field fails here for every type
                                        // that names it.
                                        qty += rec.getField(name).getDouble();
                                    }
                                }
                                if (negQtyFieldNames != null) {
                                    for (String name : negQtyFieldNames) {
                                        qty -= rec.getField(name).getDouble();
                                    }
                                }

                                // Lines that net to zero are left out, so fully settled lines
                                // never reach the external side.
                                if (qty != 0) {
                                    Record dtlRecord = detailDs.append();
                                    dtlRecord.copyFrom(rec, dtlFieldMap);
                                    // The netted amount overwrites QTY after copyFrom. Only QTY is
                                    // recomputed: VAL and the prices are copied unchanged and are
                                    // not scaled to the netted quantity.
                                    dtlRecord.getField("QTY").setNumber(BigDecimal.valueOf(qty));
                                    dtlRecord.post();
                                }
                            }
                            DocEntity docEntity = new DocEntity();
                            docEntity.setIntfDict(intfDict);
                            docEntity.setProcessId(processId);
                            docEntity.setAbolished(abolished);
                            docEntity.setDocType(taskDocType);
                            docEntity.setDocUnitCode(docUnitCode);
                            docEntity.setDocNum(taskDocNum);
                            docEntity.setDocDate(docDate);
                            docEntity.setFsclDate(fsclDate);
                            docEntity.setExecuteTime(executeTime);
                            docEntity.setOprNum(oprNum);
                            docEntity.setOprName(oprName);
                            docEntity.setDelivUnitCode(delivUnitCode);
                            docEntity.setDelivWarehCode(delivWarehCode);
                            docEntity.setRcvUnitCode(rcvUnitCode);
                            docEntity.setRcvWarehCode(rcvWarehCode);
                            docEntity.setDelivUnitName(delivUnitName);
                            docEntity.setDelivWarehName(delivWarehName);
                            docEntity.setRcvUnitName(rcvUnitName);
                            docEntity.setRcvWarehName(rcvWarehName);
                            docEntity.setDocBusiType(docBusiType);
                            docEntity.setSrcDocType(srcDocType);
                            docEntity.setSrcDocUnitCode(srcDocUnitCode);
                            docEntity.setSrcDocNum(srcDocNum);
                            docEntity.setSrcDocBusiType(srcDocBusiType);
                            docEntity.setRelDocType(relDocType);
                            docEntity.setRelDocNum(relDocNum);
                            docEntity.setTtlQty(ttlQty);
                            docEntity.setTtlVal(ttlVal);
                            docEntity.setRemarks(remarks);
                            // The attribute slots are always filled, with empty strings where
                            // nothing applies, so the payload carries every key.
                            docEntity.setAttr1(rtnType);
                            docEntity.setAttr2("");
                            docEntity.setAttr3("");
                            docEntity.setAttr4("");
                            docEntity.setAttr5("");
                            docEntity.setAttr6("");
                            List<DocDetailEntity> items = new ArrayList<>();
                            for (int j = 0; j < detailDs.recordCount(); j++) {
                                Record rec = detailDs.getRecord(j);
                                DocDetailEntity item = new DocDetailEntity();
                                item.setProdCode(rec.getField("PROD_CODE").getString());
                                // The quantity is truncated toward zero, so 2.7 goes out as "2".
                                // The other numbers are concatenated, so a null becomes the text
                                // "null".
                                item.setQty(rec.getField("QTY").getNumber().intValue() + "");
                                item.setVal(rec.getField("VAL").getNumber() + "");
                                item.setLineNum(rec.getField("LINE_NUM").getNumber() + "");
                                item.setUnitPrice(rec.getField("UNIT_PRICE").getNumber() + "");
                                item.setDiscRate(rec.getField("DISC_RATE").getNumber() + "");
                                item.setFnlPrice(rec.getField("FNL_PRICE").getNumber() + "");
                                item.setProdName(rec.getField("PROD_NAME").getString());
                                item.setProdClsCode(rec.getField("PROD_CLS_CODE").getString());
                                items.add(item);
                            }
                            docEntity.setItems(items);
                            listEntity.add(docEntity);
                            option.put("data", listEntity);
                            // A service is set here only for these three ids. For 20013 and 20014,
                            // "service" stays whatever an earlier row set or stays absent.
                            if (processId.equals("20005") || processId.equals("20003") || processId.equals("20004")) {
                                option.put("service", UrlCfgUtil.ServiceApi.cp_N002_api);
                            }

                        } else {
                            if (taskDocType.equals("GDN")) {
                                // 获取发货通知单信息
                                GoodsDeliveryNoteHome goodsDeliveryNoteHome = (GoodsDeliveryNoteHome) WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
                                // The delivery note home fills seven record sets. Slot 0 is the
                                // master, slot 1 the details and slot 3 the boxes. The other slots
                                // are requested but not used.
                                data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                                        new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
                                if (!goodsDeliveryNoteHome.get(docKey, data, errMsg)) {
                                    throw new Exception((String) errMsg.value);
                                }
                                masterDs = ((TransientRecordSet[]) data.value)[0];
                                detailDs = ((TransientRecordSet[]) data.value)[1];
                                boxDs = ((TransientRecordSet[]) data.value)[3];
                                masterRecord = masterDs.getRecord(0);
                                // For this type the unit, warehouse and receiver data come from
                                // the note itself and replace the values read from the task row.
                                docUnitCode = masterRecord.getField("UNIT_CODE").getString();
                                delivUnitCode = masterRecord.getField("UNIT_CODE").getString();
                                delivUnitName = masterRecord.getField("UNIT_NAME").getString();
                                delivWarehCode = masterRecord.getField("WAREH_NUM").getString();
                                delivWarehName = masterRecord.getField("WAREH_NAME").getString();
                                rcvUnitCode = masterRecord.getField("RCV_UNIT_CODE").getString();
                                rcvUnitName = masterRecord.getField("RCV_UNIT_NAME").getString();
                                rcvWarehCode = masterRecord.getField("RCV_WAREH_CODE").getString();
                                rcvWarehName = masterRecord.getField("RCV_WAREH_NAME").getString();

                                srcDocUnitCode = masterRecord.getField("SRC_DOC_UNIT_CODE").getString();
                                docDate = sdf.format(masterRecord.getField("DOC_DATE").getDate());
                                // Here the FSCL_DATE field must exist in the master. Only a null
                                // value falls back to the current date.
                                fsclDate = sdf.format(masterRecord.getField("FSCL_DATE").getDate() == null ? now : masterRecord.getField("FSCL_DATE").getDate());
                                delivMode = masterRecord.getField("DELIV_MODE").getString();
                                remarks = masterRecord.getField("REMARKS").getString();
                                ttlQty = masterRecord.getField("TTL_QTY").getNumber().toString();
                                ttlVal = masterRecord.getField("TTL_VAL").getNumber().toString();
                                ttlBox = masterRecord.getField("TTL_BOX").getNumber().toString();
                                brandId = detailDs == null || detailDs.recordCount() <= 0 ? "" : DataHelper.getBrandIdByProdCls(detailDs.getRecord(0).getField("PROD_CLS_ID").getNumber());

                                oprNum = masterRecord.getField("DLVR_NUM").getString();
                                oprName = masterRecord.getField("DLVR_NAME").getString();
                                executeTime = timeSdf.format(masterRecord.getField("DELIV_TIME").getTimestamp() == null ? now : masterRecord.getField("DELIV_TIME").getTimestamp());
                                // The source type and number come from the task row. Blank values
                                // reach DataHelper unchanged here, without the guard used higher
                                // up.
                                srcDocBusiType = DataHelper.getDocBusinessType(srcDocType, srcDocUnitId, srcDocNum);

                                // The external number of the source document replaces its own
                                // number in the payload whenever it is non-blank.
                                String extDocNum = getExtDocNum(srcDocType, srcDocUnitId, srcDocNum);
                                DocEntity docEntity = new DocEntity();
                                docEntity.setIntfDict(intfDict);
                                docEntity.setProcessId(processId);
                                docEntity.setAbolished(abolished);
                                docEntity.setDocType(taskDocType);
                                docEntity.setDocUnitCode(docUnitCode);
                                docEntity.setDocNum(taskDocNum);
                                docEntity.setDocDate(docDate);
                                docEntity.setFsclDate(fsclDate);
                                docEntity.setExecuteTime(executeTime);
                                docEntity.setOprNum(oprNum);
                                docEntity.setOprName(oprName);
                                docEntity.setDelivUnitCode(delivUnitCode);
                                docEntity.setDelivWarehCode(delivWarehCode);
                                docEntity.setRcvUnitCode(rcvUnitCode);
                                docEntity.setRcvWarehCode(rcvWarehCode);
                                docEntity.setDelivUnitName(delivUnitName);
                                docEntity.setDelivWarehName(delivWarehName);
                                docEntity.setRcvUnitName(rcvUnitName);
                                docEntity.setRcvWarehName(rcvWarehName);
                                docEntity.setDocBusiType(docBusiType);
                                docEntity.setSrcDocType(srcDocType);
                                docEntity.setSrcDocUnitCode(srcDocUnitCode);
                                docEntity.setSrcDocNum(extDocNum != null && extDocNum.trim().length() > 0 ? extDocNum : srcDocNum);
                                docEntity.setSrcDocBusiType(srcDocBusiType);
                                docEntity.setRelDocType(relDocType);
                                docEntity.setRelDocNum(relDocNum);
                                docEntity.setTtlQty(ttlQty);
                                docEntity.setTtlVal(ttlVal);
                                docEntity.setRemarks(remarks);
                                List<DocDetailEntity> items = new ArrayList<>();
                                for (int j = 0; j < detailDs.recordCount(); j++) {
                                    Record rec = detailDs.getRecord(j);
                                    DocDetailEntity item = new DocDetailEntity();
                                    item.setProdCode(rec.getField("PROD_CODE").getString());
                                    item.setQty(rec.getField("QTY").getNumber().intValue() + "");
                                    item.setVal(rec.getField("VAL").getNumber() + "");
                                    item.setLineNum(rec.getField("LINE_NUM").getNumber() + "");
                                    item.setUnitPrice(rec.getField("UNIT_PRICE").getNumber() + "");
                                    item.setDiscRate(rec.getField("DISC_RATE").getNumber() + "");
                                    item.setFnlPrice(rec.getField("FNL_PRICE").getNumber() + "");
                                    item.setProdName(rec.getField("PROD_NAME").getString());
                                    item.setProdClsCode(rec.getField("PROD_CLS_CODE").getString());
                                    items.add(item);
                                }
                                docEntity.setItems(items);
                                listEntity.add(docEntity);
                                // Process 20012 routes delivery notes to the N007 service. Every
                                // other process uses N003.
                                if (processId.equals("20012")) {
                                    option.put("service", UrlCfgUtil.ServiceApi.cp_N007_api);
                                } else {
                                    option.put("service", UrlCfgUtil.ServiceApi.cp_N003_api);
                                }
                                option.put("data", listEntity);
                            } else if (taskDocType.equals("GRN")) {
                                //获取入库通知单信息
                                GoodsReceiptNoteHome goodsReceiptNoteHome = (GoodsReceiptNoteHome) WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
                                // The receipt note is read through the same seven-slot layout as
                                // the delivery note.
                                data.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                                        new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
                                if (!goodsReceiptNoteHome.get(docKey, data, errMsg)) {
                                    throw new Exception((String) errMsg.value);
                                }
                                masterDs = ((TransientRecordSet[]) data.value)[0];
                                detailDs = ((TransientRecordSet[]) data.value)[1];
                                boxDs = ((TransientRecordSet[]) data.value)[3];
                                masterRecord = masterDs.getRecord(0);
                                docUnitCode = masterRecord.getField("UNIT_CODE").getString();
                                delivUnitCode = masterRecord.getField("DELIV_UNIT_CODE").getString();
                                delivWarehCode = masterRecord.getField("DELIV_WAREH_CODE").getString();
                                // On a receipt the document's own unit and warehouse are the
                                // receiving side. Receiving and delivering names are not set in
                                // this branch, so they keep the task row's values.
                                rcvUnitCode = masterRecord.getField("UNIT_CODE").getString();
                                rcvWarehCode = masterRecord.getField("WAREH_NUM").getString();
                                srcDocUnitCode = masterRecord.getField("SRC_DOC_UNIT_CODE").getString();
                                docDate = sdf.format(masterRecord.getField("DOC_DATE").getDate());
                                fsclDate = sdf.format(masterRecord.getField("FSCL_DATE").getDate() == null ? now : masterRecord.getField("FSCL_DATE").getDate());
                                rcvMode = masterRecord.getField("RCV_MODE").getString();
                                remarks = masterRecord.getField("REMARKS").getString();
                                ttlQty = masterRecord.getField("TTL_QTY").getNumber().toString();
                                ttlVal = masterRecord.getField("TTL_VAL").getNumber().toString();
                                ttlBox = masterRecord.getField("TTL_BOX").getNumber().toString();
                                brandId = detailDs == null || detailDs.recordCount() <= 0 ? "" : DataHelper.getBrandIdByProdCls(detailDs.getRecord(0).getField("PROD_CLS_ID").getNumber());

                                oprNum = masterRecord.getField("RCVR_NUM").getString();
                                oprName = masterRecord.getField("RCVR_NAME").getString();
                                executeTime = timeSdf.format(masterRecord.getField("RCV_TIME").getTimestamp() == null ? now : masterRecord.getField("RCV_TIME").getTimestamp());
                                srcDocBusiType = DataHelper.getDocBusinessType(srcDocType, srcDocUnitId, srcDocNum);

                                String extDocNum = "";
                                // For a PUC source, the external number is taken from its peer
                                // document under type "SLC". getPeerKey must return unit id and
                                // doc num in that order.
                                if (srcDocType.equals("PUC")) {
                                    PurchaseContractHome purchaseContractHome = (PurchaseContractHome) WaiterFactory.getWaiter(PurchaseContractHome.class);
                                    Object slcKey = purchaseContractHome.getPeerKey(new Object[]{srcDocUnitId, srcDocNum});
                                    BigDecimal slcUnitId = (BigDecimal) ((Object[]) slcKey)[0];
                                    String slcNum = (String) ((Object[]) slcKey)[1];
                                    extDocNum = getExtDocNum("SLC", slcUnitId, slcNum);
                                } else {
                                    extDocNum = getExtDocNum(srcDocType, srcDocUnitId, srcDocNum);
                                }
                                DocEntity docEntity = new DocEntity();
                                docEntity.setIntfDict(intfDict);
                                docEntity.setProcessId(processId);
                                docEntity.setAbolished(abolished);
                                docEntity.setDocType(taskDocType);
                                docEntity.setDocUnitCode(docUnitCode);
                                docEntity.setDocNum(taskDocNum);
                                docEntity.setDocDate(docDate);
                                docEntity.setFsclDate(fsclDate);
                                docEntity.setExecuteTime(executeTime);
                                docEntity.setOprNum(oprNum);
                                docEntity.setOprName(oprName);
                                docEntity.setDelivUnitCode(delivUnitCode);
                                docEntity.setDelivWarehCode(delivWarehCode);
                                docEntity.setRcvUnitCode(rcvUnitCode);
                                docEntity.setRcvWarehCode(rcvWarehCode);
                                docEntity.setDelivUnitName(delivUnitName);
                                docEntity.setDelivWarehName(delivWarehName);
                                docEntity.setRcvUnitName(rcvUnitName);
                                docEntity.setRcvWarehName(rcvWarehName);
                                docEntity.setDocBusiType(docBusiType);
                                docEntity.setSrcDocType(srcDocType);
                                docEntity.setSrcDocUnitCode(srcDocUnitCode);
                                docEntity.setSrcDocNum(extDocNum != null && extDocNum.trim().length() > 0 ? extDocNum : srcDocNum);
                                docEntity.setSrcDocBusiType(srcDocBusiType);
                                docEntity.setRelDocType(relDocType);
                                docEntity.setRelDocNum(relDocNum);
                                docEntity.setTtlQty(ttlQty);
                                docEntity.setTtlVal(ttlVal);
                                docEntity.setRemarks(remarks);
                                List<DocDetailEntity> items = new ArrayList<>();
                                for (int j = 0; j < detailDs.recordCount(); j++) {
                                    Record rec = detailDs.getRecord(j);
                                    DocDetailEntity item = new DocDetailEntity();
                                    item.setProdCode(rec.getField("PROD_CODE").getString());
                                    item.setQty(rec.getField("QTY").getNumber().intValue() + "");
                                    item.setVal(rec.getField("VAL").getNumber() + "");
                                    item.setLineNum(rec.getField("LINE_NUM").getNumber() + "");
                                    item.setUnitPrice(rec.getField("UNIT_PRICE").getNumber() + "");
                                    item.setDiscRate(rec.getField("DISC_RATE").getNumber() + "");
                                    item.setFnlPrice(rec.getField("FNL_PRICE").getNumber() + "");
                                    item.setProdName(rec.getField("PROD_NAME").getString());
                                    item.setProdClsCode(rec.getField("PROD_CLS_CODE").getString());
                                    items.add(item);
                                }
                                docEntity.setItems(items);
                                listEntity.add(docEntity);
                                // Only process 20002 sets a service for receipts. Others keep the
                                // previous row's service or none.
                                if (processId.equals("20002")) {
                                    option.put("service", UrlCfgUtil.ServiceApi.cp_N003_api);
                                }
                                option.put("data", listEntity);
                            } else if (taskDocType.equals("RLB")) {
                                // The retail bill home fills seven sets. This method reads slot 0
                                // (master), 1 (lines), 2 (payments), 4 and 6 (promotions).
                                data.value = new RecordSet[]{new TransientRecordSet(), new TransientRecordSet(),
                                        new TransientRecordSet(), new TransientRecordSet(),
                                        new TransientRecordSet(), new TransientRecordSet(),
                                        new TransientRecordSet()};
                                RetailBillHome retailBillHome = (RetailBillHome) WaiterFactory.getWaiter(RetailBillHome.class);
                                if (!retailBillHome.get(new Object[]{taskDocUnitId, taskDocNum}, data, errMsg))
                                    throw new Exception((String) errMsg.value);
                                RecordSet ds = ((RecordSet[]) data.value)[0];
                                RecordSet dtlDs = ((RecordSet[]) data.value)[1];
                                RecordSet payDs = ((RecordSet[]) data.value)[2];
                                RecordSet slrDs = ((RecordSet[]) data.value)[4];
                                RecordSet tppDs = ((RecordSet[]) data.value)[6];
                                Record rc = ds.getRecord(0);
                                String shopNum = rc.getField("SHOP_NUM").getString();
                                String custCode = rc.getField("CUST_CODE").getString();
                                String rlbNum = rc.getField("RLB_NUM").getString();

                                String slRlbNum = rc.getField("SL_RLB_NUM").getString();
                                String orgRlbNum = rc.getField("ORG_RLB_NUM").getString();
                                String bkRlbNum = rc.getField("BK_RLB_NUM").getString();
                                BigDecimal ttlVal1 = rc.getField("TTL_VAL").getNumber();
                                BigDecimal ttlQty1 = rc.getField("TTL_QTY").getNumber();

                                String rlbAttr1 = rc.getField("RLB_ATTR_1").getString();
                                // A negative total quantity marks the bill as a return. That flips
                                // operationType to 2 and cashFlag to "-".
                                boolean isReturn = ttlQty1 != null && ttlQty1.doubleValue() < 0 ? true : false;
                                boolean isBook = "B".equals(rc.getField("RLB_KIND").getString()) ? true : false;

                                // The operator is the seller on the first line. With no lines it
                                // falls back to oprNum, which is still empty on this path.
                                String sellerNum = dtlDs != null && dtlDs.recordCount() > 0 ? dtlDs.getRecord(0).getField("SELLER_NUM").getString() : oprNum;
                                // The order type defaults to 1 with status 6. RLB_ATTR_1 "QQD"
                                // gives type 3 and status 2. RLB_KIND "B" gives type 2 with status
                                // 6.
                                int type = 1;
                                int status = 6;
                                if ("QQD".equals(rlbAttr1)) {
                                    type = 3;
                                    status = 2;
                                } else if (isBook) {
                                    type = 2;
                                } else {
                                    type = 1;
                                }
                                // The original order number prefers SL_RLB_NUM, then BK_RLB_NUM,
                                // and only then ORG_RLB_NUM.
                                if (slRlbNum != null && slRlbNum.trim().length() > 0) {
                                    orgRlbNum = slRlbNum;
                                } else if (bkRlbNum != null && bkRlbNum.trim().length() > 0) {
                                    orgRlbNum = bkRlbNum;
                                }
                                HashMap<String, Object> orderMap = new HashMap<>();
                                orderMap.put("shopCode", shopNum);
                                orderMap.put("orderNo", rlbNum);
                                orderMap.put("orderTime", sdf.format(rc.getField("DOC_DATE").getDate()));
                                // FSCL_DATE is formatted without a null fallback, unlike the other
                                // branches, so a bill without a fiscal date fails here.
                                orderMap.put("accountTime", sdf.format(rc.getField("FSCL_DATE").getDate()));
                                orderMap.put("orgCode", rc.getField("UNIT_CODE").getString());
                                orderMap.put("memberNo", custCode);
                                orderMap.put("cardNo", rc.getField("CARD_NUM").getString());
                                orderMap.put("totalNum", rc.getField("TTL_QTY").getNumber());
                                orderMap.put("totalAmount", ttlVal1);
                                orderMap.put("payAmount", rc.getField("TTL_PAY_VAL").getNumber());
                                orderMap.put("opertorId", sellerNum);
                                orderMap.put("opertorTime", timeSdf.format(rc.getField("EXEC_TIME").getTimestamp()));
                                orderMap.put("reversed", rc.getField("REVERSED").getString());
                                orderMap.put("isRev", rc.getField("IS_REV").getString());

                                orderMap.put("origOrderNo", orgRlbNum);

                                // Missing point values are sent as 0 rather than null.
                                orderMap.put("integral", rc.getField("PNT_ENC").getNumber() != null ? rc.getField("PNT_ENC").getNumber().intValue() : 0);
                                orderMap.put("giveIntegral", rc.getField("PNT_PS").getNumber() != null ? rc.getField("PNT_PS").getNumber().intValue() : 0);

                                orderMap.put("operationType", isReturn ? 2 : 1);
                                orderMap.put("type", type);
                                orderMap.put("status", status);
                                orderMap.put("cashFlag", isReturn ? "-" : "+");
                                orderMap.put("isGroupBuy", "TG".equals(rlbAttr1) ? 1 : 0);

                                orderMap.put("shipper", "");
                                orderMap.put("receivingParty", "");
                                orderMap.put("ifOnLine", 0);
                                orderMap.put("isWriteAddress", 0);
                                orderMap.put("channel", 1003);
                                orderMap.put("remark", rc.getField("REMARKS").getString());
                                orderMap.put("updateDate", null);
                                orderMap.put("def1", "");
                                orderMap.put("def2", "");
                                orderMap.put("def3", "");

                                VariantHolder<Object> list = new VariantHolder<>();
                                // This initial value is replaced before use, because each list
                                // call below receives a fresh RecordSet.
                                list.value = new RecordSet[]{new RecordSet(), new RecordSet()};
                                SysCodeHome sysCode = (SysCodeHome) WaiterFactory.getWaiter(SysCodeHome.class);

                                //颜色
                                list.value = new RecordSet();
                                ColorHome color = (ColorHome) WaiterFactory.getWaiter(ColorHome.class);
                                // The full colour and size lists are loaded once per bill, so each
                                // line can be resolved by id without further calls.
                                if (!color.list(null, list, errMsg))
                                    throw new Exception((String) errMsg.value);
                                RecordSet colorDs = (RecordSet) list.value;
                                //尺寸
                                list.value = new RecordSet();
                                SpecHome spec = (SpecHome) WaiterFactory.getWaiter(SpecHome.class);
                                if (!spec.list(null, list, errMsg))
                                    throw new Exception((String) errMsg.value);
                                RecordSet specDs = (RecordSet) list.value;

                                BigDecimal ttlLstVal = BigDecimal.ZERO;
                                List<HashMap<String, Object>> detailList = new ArrayList<>();
                                if (dtlDs != null && dtlDs.recordCount() > 0) {
                                    for (int j = 0; j < dtlDs.recordCount(); j++) {
                                        Record rec = dtlDs.getRecord(j);
                                        BigDecimal colorId = rec.getField("COLOR_ID").getNumber();
                                        BigDecimal specId = rec.getField("SPEC_ID").getNumber();
                                        String rlbDtlAttr1 = rec.getField("RLB_DTL_ATTR_1").getString();

                                        RecordSet rs = new RecordSet();
                                        // A line's product class supplies the colour and size
                                        // whenever the line's own id is null or not positive.
                                        // rs.getRecord(0) assumes the class row exists.
                                        st.prepare("SELECT A.COLOR_ID,A.SPEC_ID " + " FROM PROD_CLS A WHERE A.PROD_CLS_ID = :PROD_CLS_ID");
                                        st.setBigDecimal("PROD_CLS_ID", rec.getField("PROD_CLS_ID").getNumber());
                                        RecordSetHelper.loadFromResultSet(st.executeQuery(), rs);

                                        if (colorId == null || colorId.compareTo(BigDecimal.ZERO) <= 0) {
                                            colorId = rs.getRecord(0).getField("COLOR_ID").getNumber();
                                        }
                                        if (specId == null || specId.compareTo(BigDecimal.ZERO) <= 0) {
                                            specId = rs.getRecord(0).getField("SPEC_ID").getNumber();
                                        }

                                        // An id missing from the list yields an empty description,
                                        // not a failure.
                                        String colorDesc = (index = colorDs.locate(0, new String[]{"COLOR_ID"}, new Object[]{colorId}, 0)) >= 0 ? colorDs.getRecord(index).getField("COLOR_NAME").getString() : "";
                                        String specDesc = (index = specDs.locate(0, new String[]{"SPEC_ID"}, new Object[]{specId}, 0)) >= 0 ? specDs.getRecord(index).getField("SPEC_NAME").getString() : "";
                                        String prodCode = rec.getField("PROD_CODE").getString();
                                        String prodName = rec.getField("PROD_NAME").getString();
                                        String prodClsCode = rec.getField("PROD_CLS_CODE").getString();
                                        BigDecimal qty = rec.getField("QTY").getNumber();
                                        BigDecimal lstPrice = rec.getField("LST_PRICE").getNumber();
                                        BigDecimal fnlPrice = rec.getField("FNL_PRICE").getNumber();
                                        BigDecimal discRate = rec.getField("DISC_RATE").getNumber();
                                        BigDecimal orgUnitPrice = rec.getField("ORG_UNIT_PRICE").getNumber();
                                        BigDecimal orgFnlPrice = rec.getField("ORG_FNL_PRICE").getNumber();
                                        BigDecimal orgDiscRate = rec.getField("ORG_DISC_RATE").getNumber();
                                        BigDecimal val = rec.getField("VAL").getNumber();
                                        // The list value per line is LST_PRICE times QTY. For
                                        // example, 99.00 times 2 gives 198.00. A null price or
                                        // quantity throws here. The running total is not sent.
                                        ttlLstVal = ttlLstVal.add(lstPrice.multiply(qty));

                                        HashMap<String, Object> item = new HashMap<>();
                                        item.put("skuCode", prodCode);
                                        item.put("lineNum", rec.getField("LINE_NUM").getNumber().intValue());
                                        item.put("num", rec.getField("QTY").getNumber().intValue());
                                        item.put("discountPrice", fnlPrice);
                                        item.put("discountRate", discRate);
                                        item.put("totalDiscountAmount", val);
                                        item.put("totalAmount", lstPrice.multiply(qty));
                                        item.put("priceType", rec.getField("MPR_RSN").getString());
                                        item.put("origPrice", orgUnitPrice);
                                        item.put("origDiscountRate", orgDiscRate);
                                        item.put("origDiscountPrice", orgFnlPrice);
                                        item.put("remarks", rec.getField("REMARKS").getString());

                                        item.put("usageFlag", "A");
                                        item.put("deliveryCard", "");
                                        // A line is flagged for routing only when its attribute is
                                        // exactly "Y".
                                        item.put("needRoute", "Y".equals(rlbDtlAttr1) ? 1 : 0);
                                        item.put("def1", "");
                                        item.put("def2", "");
                                        item.put("def3", "");
                                        detailList.add(item);
                                    }
                                    // The item key is added only when the bill has lines, so an
                                    // empty bill sends no outerSkuItemReqDtos key at all.
                                    orderMap.put("outerSkuItemReqDtos", detailList);
                                }

                                //小票支付记录

                                List<HashMap<String, Object>> payDetails = new ArrayList<>();
                                if (payDs != null && payDs.recordCount() > 0) {

                                    VariantHolder<Object> paymentData = new VariantHolder<>();
                                    paymentData.value = new RecordSet();
                                    PaymentModeHome paymentMode = (PaymentModeHome) WaiterFactory.getWaiter(PaymentModeHome.class);
                                    // Payment modes are listed only when the bill has payments.
                                    // Each payment's mode id is then mapped to its code.
                                    if (!paymentMode.list(null, paymentData, errMsg)) {
                                        throw new Exception((String) errMsg.value);
                                    }
                                    RecordSet paymentRs = (RecordSet) paymentData.value;

                                    for (int j = 0; j < payDs.recordCount(); j++) {
                                        Record rec = payDs.getRecord(j);
                                        BigDecimal payModeId = rec.getField("PAY_MODE_ID").getNumber();

                                        // locate returns a negative index when the mode id is not
                                        // in the list. That value is passed straight to getRecord.
                                        index = paymentRs.locate(0, new String[]{"PAY_MODE_ID"}, new Object[]{payModeId}, 0);
                                        String payModeCode = paymentRs.getRecord(index).getField("PAY_MODE_CODE").getString();

                                        String refNum = rec.getField("REF_NUM").getString();
                                        String cardNun = rec.getField("CARD_NUM").getString();

                                        String couponInfo = "";
                                        // REF_NUM holds ";"-separated entries, and only the part
                                        // before each "=" is kept. For example, "A1=5;B2=3"
                                        // becomes "A1,B2". Without a REF_NUM the card number is
                                        // sent instead.
                                        if (refNum != null && refNum.trim().length() > 0) {
                                            String[] coupons = refNum.split(";");
                                            for (int k = 0; k < coupons.length; k++) {
                                                String couponNum = coupons[k].split("=")[0];
                                                if (k != 0) {
                                                    couponInfo = couponInfo + ",";
                                                }
                                                couponInfo = couponInfo + couponNum;
                                            }
                                        } else {
                                            couponInfo = cardNun;
                                        }
                                        HashMap<String, Object> item = new HashMap<>();
                                        item.put("lineNum", rec.getField("LINE_NUM").getNumber().intValue());
                                        item.put("payMethod", payModeCode);
                                        item.put("cardNo", couponInfo);
                                        item.put("payAmount", rec.getField("PAY_VAL").getNumber());
                                        // Every payment gets the bill's execution time, not a time
                                        // of its own.
                                        item.put("payTime", timeSdf.format(rc.getField("EXEC_TIME").getTimestamp()));
                                        payDetails.add(item);
                                    }
                                    orderMap.put("outerPayReqDtos", payDetails);
                                }

                                // Sellers are always attached, even as an empty list. Promotions
                                // and payments are attached only when present.
                                List<HashMap<String, Object>> sellerDetails = getRlbSellers(new Object[]{taskDocUnitId, taskDocNum});
                                orderMap.put("outerSalePersonReqDtos", sellerDetails);

                                List<HashMap<String, Object>> tppDetails = new ArrayList<>();
                                if (tppDs != null && tppDs.recordCount() > 0) {
                                    for (int j = 0; j < tppDs.recordCount(); j++) {
                                        Record rec = tppDs.getRecord(j);
                                        BigDecimal tppUnitId = rec.getField("TPP_UNIT_ID").getNumber();
                                        String tppUnitCode = sysUnitHome.getCode(tppUnitId);

                                        HashMap<String, Object> item = new HashMap<>();
                                        item.put("lineNum", rec.getField("LINE_NUM").getNumber().intValue());
                                        item.put("orgCode", tppUnitCode);
                                        // The tactic name joins number and name with "|". For
                                        // example, TPP_NUM "P01" and TPP_NAME "Spring" give
                                        // "P01|Spring".
                                        item.put("tacticName", rec.getField("TPP_NUM").getString() + "|" + rec.getField("TPP_NAME").getString());
                                        tppDetails.add(item);
                                    }
                                    orderMap.put("outerPromotionReqDtos", tppDetails);
                                }

                                listEntity.add(orderMap);
                                option.put("service", UrlCfgUtil.ServiceApi.cp_T003_api);
                                option.put("data", listEntity);
                            } else if (taskDocType.equals("SSP")) {
                                // The sales plan home fills two sets: the master in slot 0 and the
                                // per-seller lines in slot 1.
                                data.value = new RecordSet[]{new TransientRecordSet(), new TransientRecordSet()};
                                SellerSalesPlanHome sellerSalesPlanHome = (SellerSalesPlanHome) WaiterFactory.getWaiter(SellerSalesPlanHome.class);
                                if (!sellerSalesPlanHome.get(new Object[]{taskDocUnitId, taskDocNum}, data, errMsg))
                                    throw new Exception((String) errMsg.value);
                                RecordSet ds = ((RecordSet[]) data.value)[0];
                                RecordSet dtlDs = ((RecordSet[]) data.value)[1];
                                Record rc = ds.getRecord(0);
                                String unitCode = rc.getField("UNIT_CODE").getString();
                                String shopNum = rc.getField("SHOP_NUM").getString();
                                String shopName = rc.getField("SHOP_NAME").getString();
                                String sspNum = rc.getField("SSP_NUM").getString();
                                String sspName = rc.getField("SSP_NAME").getString();
                                BigDecimal ttlVal1 = rc.getField("TTL_VAL").getNumber();
                                BigDecimal ttlQty1 = rc.getField("TTL_QTY").getNumber();
                                java.util.Date fromDate = rc.getField("FROM_DATE").getDate();
                                // The plan's period comes from FROM_DATE. Calendar months start at
                                // 0, hence the +1, so March gives 3. A null FROM_DATE throws in
                                // setTime.
                                Calendar fromCalendar = Calendar.getInstance();
                                fromCalendar.setTime(fromDate);
                                String year = fromCalendar.get(Calendar.YEAR) + "";
                                int month = fromCalendar.get(Calendar.MONTH) + 1;


                                HashMap<String, Object> orderMap = new HashMap<>();
                                orderMap.put("customerCode", shopNum);
                                orderMap.put("accountYear", year);
                                orderMap.put("month", month);

                                orderMap.put("standardMoney", ttlVal1);
                                // The same total is sent under both standardMoney keys.
                                orderMap.put("standardMoneyF", ttlVal1);
                                orderMap.put("createDate", timeSdf.format(rc.getField("OP_TIME").getTimestamp()));
                                orderMap.put("updateDate", timeSdf.format(rc.getField("CHK_TIME").getTimestamp()));
                                orderMap.put("createPerson", rc.getField("OPR_NUM").getString() + "|" + rc.getField("OPR_NAME").getString());
                                orderMap.put("updatePerson", rc.getField("CHKR_NUM").getString() + "|" + rc.getField("CHKR_NAME").getString());

                                BigDecimal ttlLstVal = BigDecimal.ZERO;
                                List<HashMap<String, Object>> detailList = new ArrayList<>();
                                if (dtlDs != null && dtlDs.recordCount() > 0) {
                                    for (int j = 0; j < dtlDs.recordCount(); j++) {
                                        Record rec = dtlDs.getRecord(j);
                                        String sellerNum = rec.getField("SELLER_NUM").getString();
                                        String sellerName = rec.getField("SELLER_NAME").getString();

                                        BigDecimal qty = rec.getField("QTY").getNumber();
                                        BigDecimal val = rec.getField("VAL").getNumber();

                                        HashMap<String, Object> item = new HashMap<>();
                                        // These writes go to orderMap, not the item, and repeat
                                        // values already set. Each item therefore carries only its
                                        // seller fields and value.
                                        orderMap.put("customerCode", shopNum);
                                        orderMap.put("accountYear", year);
                                        orderMap.put("month", month);

                                        item.put("project", sellerNum);
                                        item.put("employeeCode", sellerNum);
                                        item.put("employee", sellerName);
                                        item.put("standardMoney", val);
                                        item.put("extend1", "");
                                        item.put("extend2", "");
                                        item.put("extend3", "");
                                        item.put("extend4", "");
                                        item.put("extend5", "");
                                        detailList.add(item);
                                    }
                                    orderMap.put("detailList", detailList);
                                }

                                listEntity.add(orderMap);
                                option.put("service", UrlCfgUtil.ServiceApi.cp_T004_api);
                                option.put("data", listEntity);
                            }
                        }
                    }
                    // The statement is closed only on the normal path. An exception earlier skips
                    // this line.
                    st.close();
                    Object result = null;
                    // err is never set in this method, so handleBusiness is always called with the
                    // shared option map.
                    if (err == null || err.length() == 0) {
                        result = handleBusiness(option);
                    } else {
                        result = new String[]{"E", err};
                    }
                    // The result must be an Object array of return type then message. "S" and "W"
                    // both count as success.
                    String returnType = (String) ((Object[]) result)[0];
                    String returnMsg = (String) ((Object[]) result)[1];
                    String sendLog = returnMsg;
                    String handledStatus ="";
                    if ("S".equals(returnType)||"W".equals(returnType)) {
                        // The handled log is prefixed with "T_" and the process id. For example,
                        // process 20005 with message "ok" gives "T_20005:ok".
                        sendLog = new StringBuffer("T_").append(processId).append(":").append(sendLog).toString();//日志内容
                        handledStatus = ExtInterfaceResult.SUCC;

                        SysInformationHome sysInformation = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
                        Date now = sysInformation.now();
                        for (int i = 0; i < taskDocNums.size(); i++) {
                            taskDocNum = taskDocNums.get(i);
                            // Each sent row is located by the full task key. This uses the unit id
                            // from the key, not the row's own unit id, as one of the match values.
                            int index = intertaceDs.locate(0, new String[]{"TASK_DOC_TYPE", "TASK_DOC_UNIT_ID", "TASK_DOC_NUM", "INTF_DICT", "PROCESS_ID"}, new Object[]{taskDocType, taskDocUnitId, taskDocNum, intfDict, processId}, 0);
                            Record record = intertaceDs.getRecord(index);
                            HashMap<String, Object> regOptions = new HashMap<>();
                            regOptions.put("TASK_SRC_DOC_TYPE", record.getField("TASK_SRC_DOC_TYPE").getString());
                            regOptions.put("TASK_SRC_DOC_UNIT_ID", record.getField("TASK_SRC_DOC_UNIT_ID").getNumber());
                            regOptions.put("TASK_SRC_DOC_NUM", record.getField("TASK_SRC_DOC_NUM").getString());
                            regOptions.put("DELIV_UNIT_ID", record.getField("DELIV_UNIT_ID").getNumber());
                            regOptions.put("DELIV_WAREH_ID", record.getField("DELIV_WAREH_ID").getNumber());
                            regOptions.put("RCV_UNIT_ID", record.getField("RCV_UNIT_ID").getNumber());
                            regOptions.put("RCV_WAREH_ID", record.getField("RCV_WAREH_ID").getNumber());
                            regOptions.put("TTL_QTY", record.getField("TTL_QTY").getNumber());
                            regOptions.put("TTL_VAL", record.getField("TTL_VAL").getNumber());
                            regOptions.put("REL_DOC_TYPE", record.getField("REL_DOC_TYPE").getString());
                            regOptions.put("REL_DOC_UNIT_ID", record.getField("REL_DOC_UNIT_ID").getNumber());
                            regOptions.put("REL_DOC_NUM", record.getField("REL_DOC_NUM").getString());
                            regOptions.put("REL_SRC_DOC_TYPE", record.getField("REL_SRC_DOC_TYPE").getString());
                            regOptions.put("REL_SRC_DOC_UNIT_ID", record.getField("REL_SRC_DOC_UNIT_ID").getNumber());
                            regOptions.put("REL_SRC_DOC_NUM", record.getField("REL_SRC_DOC_NUM").getString());
                            regOptions.put("REMARKS", record.getField("REMARKS").getString());
                            // The attempt count is raised by one on each successful registration.
                            // A null IMPL_TIMES throws here.
                            regOptions.put("IMPL_TIMES", record.getField("IMPL_TIMES").getNumber().add(BigDecimal.ONE));
                            regOptions.put("HANDLED_STATUS", handledStatus);
                            // The handled time is taken again from the server after the send, so
                            // it follows the external call, not the document reads.
                            regOptions.put("HANDLED_TIME", new Timestamp(now.getTime()));
                            regOptions.put("HANDLED_LOG", sendLog);
                            // Registration goes through the same key for every row, with the row's
                            // fields supplied in regOptions.
                            if (!scalerInterfaceDocTaskHome.register(key, regOptions, errMsg)) {
                                throw new Exception((String) errMsg.value);
                            }
                        }
                    } else {
                        String sysId = "";
                        // The failure message is prefixed with the external system's id, "SAP" or
                        // "CP". Any other dict leaves the prefix empty.
                        if (intfDict.equals(ExtInterfaceDict.SAP_DRP)) {
                            USER_CODE = "SAPUSER";
                            sysId = "SAP";
                        } else if (intfDict.equals(ExtInterfaceDict.CP_DRP)) {
                            USER_CODE = "INTF_USER";
                            sysId = "CP";
                        }
                        throw new Exception(new StringBuffer(sysId).append(" ERROR: ").append(returnMsg).toString());
                    }
                }
            } catch (Exception e) {
                // Rewrapping keeps only the message, so the outer handler sees a plain Exception
                // with the original text and loses the original stack and type.
                throw new Exception(e.getMessage());
            } finally {
                // The caller's owner, user id and user code are restored on every exit, including
                // failures, before the passkey is dealt with.
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
                WaiterFactory.getSession().getContext().registerTopic("USER_ID", userId);
                WaiterFactory.getSession().getContext().registerTopic("USER_CODE", userCode);
                if (!hasPasskey) {
                    sysUserPa.revokePasskey();
                }
            }
        } catch (Exception ex) {
            // Every failure, including one from a document home, ends here. The transaction is
            // marked for rollback, so registrations already made in this call are undone with it.
            ExceptionFormat.format(ex, errMsg);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

}
