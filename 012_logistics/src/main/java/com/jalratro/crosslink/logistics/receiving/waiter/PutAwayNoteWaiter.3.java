package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.PutAwayNoteHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class PutAwayNoteWaiter implements PutAwayNoteHome {
    
    public boolean list(Object where, VariantHolder<Object> dataHolder, VariantHolder<String> errorHolder)
        throws RemoteException {
        try {
            RecordSet main = (RecordSet) dataHolder.value;
            // This maps client filter field names to qualified columns so that the where object
            // can be translated. Some mapped fields, such as DR_TYPE, PA_REQD, CANCELLED and
            // GRN_PROGRESS, are filterable even though they are not selected.
            HashMap<String, String> fieldHash = new HashMap<String, String>();
            fieldHash.put("UNIT_ID", "A.UNIT_ID");
            fieldHash.put("UNIT_CODE", "B.UNIT_CODE");
            fieldHash.put("UNIT_NAME", "B.UNIT_NAME");
            fieldHash.put("PAN_NUM", "A.PAN_NUM");
            fieldHash.put("DOC_DATE", "A.DOC_DATE");
            fieldHash.put("GRN_NUM", "A.GRN_NUM");
            fieldHash.put("ALLOC_STK_FORM", "A.ALLOC_STK_FORM");
            fieldHash.put("ACT_STK_FORM", "A.ACT_STK_FORM");
            fieldHash.put("TTL_ALLOC_QTY", "A.TTL_ALLOC_QTY");
            fieldHash.put("TTL_ALLOC_BOX", "A.TTL_ALLOC_BOX");
            fieldHash.put("TTL_ACT_QTY", "A.TTL_ACT_QTY");
            fieldHash.put("TTL_ACT_BOX", "A.TTL_ACT_BOX");
            fieldHash.put("PUTTER_ID", "A.PUTTER_ID");
            fieldHash.put("PUTTER_NUM", "C.PRSNL_NUM");
            fieldHash.put("PUTTER_NAME", "D.FULL_NAME");
            fieldHash.put("OPR_ID", "A.OPR_ID");
            fieldHash.put("OPR_NUM", "E.PRSNL_NUM");
            fieldHash.put("OPR_NAME", "F.FULL_NAME");
            fieldHash.put("OP_TIME", "A.OP_TIME");
            fieldHash.put("PROGRESS", "A.PROGRESS");
            fieldHash.put("SUSPENDED", "A.SUSPENDED");
            fieldHash.put("REMARKS", "A.REMARKS");
            
            fieldHash.put("LOC_ADOPTED", "G.LOC_ADOPTED");
            fieldHash.put("WAREH_ID", "G.WAREH_ID");
            fieldHash.put("WAREH_NUM", "I.UNIT_NUM");
            fieldHash.put("WAREH_NAME", "J.UNIT_NAME");
            fieldHash.put("UID_ADOPTED", "W.UID_ADOPTED");
            fieldHash.put("PA_UID_REQD", "W.PA_UID_REQD");
            fieldHash.put("DR_TYPE", "G.DR_TYPE");
            fieldHash.put("PA_REQD", "K.PA_REQD");
            fieldHash.put("CANCELLED", "G.CANCELLED");
            fieldHash.put("GRN_PROGRESS", "K.PROGRESS");
            
            NamedStatement sh =
                new NamedStatement(TxUnit.getConnection());
            BigDecimal vOwnerID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

            // Rows are always limited to the session owner. The UNIT_ID parameter is bound after
            // the SQL is composed.
            StringBuffer vtemp = new StringBuffer("A.UNIT_ID = :UNIT_ID");
            
            VariantHolder viewAllHolder = new VariantHolder();
            VariantHolder warehIDsHolder = new VariantHolder();
            SysUserPaHome sysUserPa = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
            boolean result = sysUserPa.examine(null, "PUT_AWAY_NOTE_VIEW", viewAllHolder, warehIDsHolder, errorHolder);

            if (!result) {
                throw new Exception((String)errorHolder.value);
            } else if (!((Boolean)viewAllHolder.value).booleanValue()) {
                BigDecimal[] warehIDs = (BigDecimal[])warehIDsHolder.value;
                if (vtemp.length() > 0)
                    vtemp.append(" AND ");
                vtemp.append("(G.WAREH_ID IN (");
                for (int i = 0; i < warehIDs.length; i++) {
                    if (i > 0)
                        vtemp.append(",");
                    vtemp.append(warehIDs[i]);
                }
                vtemp.append("))");
            }
        
            VariantHolder sdHolder = new VariantHolder();
            result = sysUserPa.getStartingDate(null, sdHolder, errorHolder);

            if (!result) {
                throw new Exception((String)errorHolder.value);
            }
        
            // A user starting date hides older notes. It is sent as a yyyyMMdd literal, for
            // example 20240131, wrapped in the dialect placeholder $STRTODATE$.
            if (sdHolder.value != null) {
                if (vtemp.length() > 0)
                    vtemp.append(" AND ");
                vtemp.append("(A.DOC_DATE >= $STRTODATE$('").append(new SimpleDateFormat("yyyyMMdd").format((java.util.Date) sdHolder.value)).append("'))");
            }
        
            // The STB and GRN joins use the note's GRN_NUM. The warehouse name and number are
            // resolved through the STB warehouse, so notes without a matching STB still appear,
            // with those columns null.
            ProvideHelper.composeSql(
                sh,
                "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.PAN_NUM, A.DOC_DATE, A.GRN_NUM, A.ALLOC_STK_FORM,"
                + "A.ACT_STK_FORM, A.TTL_ALLOC_QTY, A.TTL_ALLOC_BOX, A.TTL_ACT_QTY, A.TTL_ACT_BOX, A.PUTTER_ID, C.PRSNL_NUM AS PUTTER_NUM, D.FULL_NAME AS PUTTER_NAME, "
                + "A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS OPR_NAME, A.OP_TIME, A.PROGRESS, A.SUSPENDED, A.REMARKS "
                + ", G.LOC_ADOPTED, G.WAREH_ID, I.UNIT_NUM AS WAREH_NUM, J.UNIT_NAME AS WAREH_NAME, W.UID_ADOPTED, W.PA_UID_REQD "
                +"FROM "
                +"((((((((((PAN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))"
                +"LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.PUTTER_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) "
                +"LEFT OUTER JOIN SYS_PRSNL D ON (A.PUTTER_ID = D.PRSNL_ID)) "
                +"LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) "
                +"LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID = F.PRSNL_ID)) "
                +"LEFT OUTER JOIN STB G ON (A.UNIT_ID = G.UNIT_ID AND A.GRN_NUM = G.STB_NUM)) "
                +"LEFT OUTER JOIN WAREH W ON(G.WAREH_ID = W.WAREH_ID)) "
                +"LEFT OUTER JOIN SYS_UNIT_OWNER I ON (W.WAREH_ID = I.UNIT_ID AND W.OWNER_ID = I.OWNER_ID)) "
                +"LEFT OUTER JOIN SYS_UNIT J ON (G.WAREH_ID = J.UNIT_ID)) "
                +"LEFT OUTER JOIN GRN K ON (A.UNIT_ID = K.UNIT_ID AND A.GRN_NUM = K.GRN_NUM)) ",
                vtemp.toString(),
                "",
                "",
                "PAN_NUM",
                where,
                fieldHash);
            sh.setBigDecimal("UNIT_ID", vOwnerID);
            
            ResultSet rs = sh.executeQuery();
            RecordSetHelper.loadFromResultSet(rs, main);
            
            sh.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            return false;
        }
    }
    
    public boolean add(Object whera, Object data, VariantHolder<Object> wkeyHolder,
        VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder)
        throws RemoteException {
        try {
            DeltaRecordSet main = ((DeltaRecordSet[]) data)[0];
            DeltaRecordSet detail = ((DeltaRecordSet[]) data)[1];
            DeltaRecordSet bxi = ((DeltaRecordSet[]) data)[2];
            DeltaRecordSet box = ((DeltaRecordSet[]) data)[3];
            // The UID record set is optional. Older callers may send only four sets, so it is null
            // here and skipped both when saving and when building the result.
            DeltaRecordSet uid = (((DeltaRecordSet[]) data).length >= 5 ?((DeltaRecordSet[]) data)[4] : null);
            
            // Exactly one header record is allowed, and it must be in state 1, which is the only
            // state this method accepts for an insert. Anything else is rejected before any write.
            if ((main.recordCount() != 1)||(main.getState(0) != 1)){
                throw new IllegalArgumentException();
            }
            BigDecimal ownID;
            ownID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            
            boolean result;
            SysUserPaHome sysUserPa = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
            // The put-away permission is checked against the warehouse of the new header. A user
            // cannot create notes for warehouses outside their grant.
            result = sysUserPa.validate(null, "PUT_AWAY_NOTE_ADD", main.getNewRecord(0).getField("WAREH_ID").getNumber(), errorHolder);
            if (!result){
                throw new Exception((String)errorHolder.value);
            }        
            
            String panNum = null;
            // A note number supplied in the key at index 1 is used as given. Without one, the next
            // number is fetched from the PAN_NUM sequence for this owner.
            if (whera == null || ((Object[])whera)[1] == null) {
                SysRefNumberHome sysRefNumber = (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class);
                panNum = (String)sysRefNumber.fetch("PAN_NUM", ownID, 1);
            } else {
                panNum = (String)((Object[])whera)[1];
            }
            
            // The key returned to the caller is {owner id, note number}. modify and
            // registerLocations expect this same two-element layout.
            wkeyHolder.value = new Object[] {ownID, panNum};
            SysInformationHome sysInfo = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
            java.util.Date currDate = sysInfo.now();

            if (main.getNewRecord(0).getField("DOC_DATE").isNull())
                main.getNewRecord(0).getField("DOC_DATE").setDate(currDate);
            
            // A new note always starts with zero totals. Whatever the client sent is overwritten,
            // and the totals are only filled from the detail and box-item aggregates below.
            main.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber(BigDecimal.ZERO);
            main.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber(BigDecimal.ZERO);
            main.getNewRecord(0).getField("TTL_ACT_QTY").setNumber(BigDecimal.ZERO);
            main.getNewRecord(0).getField("TTL_ACT_BOX").setNumber(BigDecimal.ZERO);
            // The operator and operation time are always stamped from the session and the server
            // clock, never from client input.
            main.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            main.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            main.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            main.getNewRecord(0).getField("OP_TIME").setTimestamp(currDate);
            // New notes start in progress "PG" and unsuspended. The modify guard later depends on
            // exactly these values.
            main.getNewRecord(0).getField("PROGRESS").setString("PG");
            main.getNewRecord(0).getField("SUSPENDED").setString("F");
            
            ResolveHelper h = new ResolveHelper();
            h.db = TxUnit.getConnection();
            h.table = "PAN";
            // The foreign-key map below gives UNIT_ID and PAN_NUM to every table saved through
            // this helper. That is how detail, box and UID rows inherit the header key.
            h.option = 1;
            HashMap<String, Object> foreignKeyValues = new HashMap<String, Object> ();
            
            foreignKeyValues.put("UNIT_ID", ownID);
            foreignKeyValues.put("PAN_NUM", panNum);
            h.foreignKeyValues = foreignKeyValues;

            h.save(main);
            
            if (detail.recordCount() > 0) {
                h.table = "PAN_DTL";
                h.save(detail);
                ResolveHelper.Aggregate[] as = new ResolveHelper.Aggregate[2];
                as[0] = new ResolveHelper.Aggregate(0, "ALLOC_QTY", "TTL_ALLOC_QTY");
                as[1] = new ResolveHelper.Aggregate(0, "ACT_QTY", "TTL_ACT_QTY");
                // Sums the quantities of the detail rows just saved back into the PAN header
                // totals. The totals are then copied into the in-memory header, so the result
                // returned to the client matches the database.
                Object[] ttls = h.aggregate(as, "PAN");
                if (main.recordCount() == 1) {
                    main.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber((BigDecimal) ttls[0]);
                    main.getNewRecord(0).getField("TTL_ACT_QTY").setNumber((BigDecimal) ttls[1]);
                }
            }
            
            if (bxi.recordCount() > 0) {
                h.table = "PAN_BXI";
                // Box-item rows are saved through the eigen-string resolve listener. It is cleared
                // straight after so later saves on the same helper do not run it.
                h.listener = ((EigenStringHome)WaiterFactory.getWaiter(EigenStringHome.class)).getResolveListener();
                h.save(bxi);
                h.listener = null;
                ResolveHelper.Aggregate[] as = new ResolveHelper.Aggregate[2];
                as[0] = new ResolveHelper.Aggregate(0, "ALLOC_BOX", "TTL_ALLOC_BOX");
                as[1] = new ResolveHelper.Aggregate(0, "ACT_BOX", "TTL_ACT_BOX");
                // Box totals come only from PAN_BXI rows. PAN_BOX rows saved later do not
                // contribute to them.
                Object[] ttls = h.aggregate(as, "PAN");
                if (main.recordCount() == 1) {
                    main.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber((BigDecimal) ttls[0]);
                    main.getNewRecord(0).getField("TTL_ACT_BOX").setNumber((BigDecimal) ttls[1]);
                }
            }
            
            if (box.recordCount() > 0) {
               h.table = "PAN_BOX";
                h.save(box);
            }
            if (uid != null && uid.recordCount() > 0) {
                h.table = "PAN_UID";
                h.save(uid);
            }
            
            // Runs only after every child table is saved and uses the final key.
            registerLocations(wkeyHolder.value); 

            // The returned array always has five slots, even when no UID set was sent. In that
            // case slot four stays an empty record set.
            if (resultHolder != null) {
                resultHolder.value = new DeltaRecordSet[] {
                new DeltaRecordSet(),
                new DeltaRecordSet(),
                new DeltaRecordSet(),
                new DeltaRecordSet(),
                new DeltaRecordSet()};
                RecordSetHelper.saveToDeltaRecordSet(
                    main,
                    (DeltaRecordSet) ((DeltaRecordSet[]) resultHolder.value)[0]);
                
                RecordSetHelper.saveToDeltaRecordSet(
                detail,
                (DeltaRecordSet) ((DeltaRecordSet[]) resultHolder.value)[1]);
                
                RecordSetHelper.saveToDeltaRecordSet(
                bxi,
                (DeltaRecordSet) ((DeltaRecordSet[]) resultHolder.value)[2]);

                RecordSetHelper.saveToDeltaRecordSet(
                box,
                (DeltaRecordSet) ((DeltaRecordSet[]) resultHolder.value)[3]);

                if (uid != null) {
                    RecordSetHelper.saveToDeltaRecordSet(
                    uid,
                    (DeltaRecordSet) ((DeltaRecordSet[]) resultHolder.value)[4]);
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            // Any failure marks the transaction for rollback. Header and child rows written before
            // the error are then discarded together.
            TxUnit.setRollback();
            return false;
        }
    }
    
    public boolean modify(Object wkey, Object data, VariantHolder<Object> wkeyHolder,
        VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder)
        throws RemoteException {
        try {
            DeltaRecordSet main = ((DeltaRecordSet[]) data)[0];
            DeltaRecordSet detail = ((DeltaRecordSet[]) data)[1];
            DeltaRecordSet bxi = ((DeltaRecordSet[]) data)[2];
            DeltaRecordSet box = ((DeltaRecordSet[]) data)[3];
            DeltaRecordSet uid = (((DeltaRecordSet[]) data).length >= 5 ?((DeltaRecordSet[]) data)[4] : null);
            
            // Modify accepts only a single header record in state 2. This keeps inserts and
            // deletes out of this path.
            if ((main.recordCount() != 1)||(main.getState(0) != 2)){
                throw new IllegalArgumentException();
            }

            boolean result;
            SysUserPaHome sysUserPa = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
            result = sysUserPa.validate(null, "PUT_AWAY_NOTE_MODIFY", main.getNewRecord(0).getField("WAREH_ID").getNumber(), errorHolder);
            if (!result){
                throw new Exception((String)errorHolder.value);
            }        

            ResolveHelper h = new ResolveHelper();
            h.db = TxUnit.getConnection();

            // When the caller supplies no new key, the current key is kept. Otherwise wkey is the
            // old key and wkeyHolder holds the target key.
            if (wkeyHolder.value == null) {
                wkeyHolder.value = wkey;
            } else {
                BigDecimal ownID = (BigDecimal) ((Object[])wkeyHolder.value)[0];
                String panNum = (String) ((Object[])wkeyHolder.value)[1];
                // The key changed since the client loaded the note, so the header and its detail,
                // box-item, box and UID rows are moved from the old key to the new one before
                // anything else is written. childTables is cleared afterwards so later saves on
                // this helper do not carry it.
                if (((BigDecimal)((Object[])wkey)[0]).compareTo(ownID) != 0 || !((String) ((Object[])wkey)[1]).equals(panNum)) {
                    h.table = "PAN";
                    h.childTables = new String[] {
                    "PAN_DTL",
                    "PAN_BXI",
                    "PAN_BOX", "PAN_UID"};
                    h.changeKey(wkey, wkeyHolder.value);

                    h.childTables = null;
                }
            }
            
            BigDecimal ownID = (BigDecimal) ((Object[])wkeyHolder.value)[0];
            String panNum = (String) ((Object[])wkeyHolder.value)[1];
            // The resolved key must belong to the session's owner. This stops a client from
            // editing another owner's note by sending a foreign key.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(ownID)){
                throw new IllegalArgumentException();
            }

            // No-op update that only succeeds while the note is in progress and not suspended
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            // This update changes no data. It matches exactly one row only while the note exists,
            // belongs to this owner, has PROGRESS "PG" and is not suspended. The row count is the
            // check, and the update also locks the row against concurrent changes within this
            // transaction.
            st.prepare("UPDATE PAN SET PROGRESS = PROGRESS"
                + " WHERE UNIT_ID = :UNIT_ID AND PAN_NUM = :PAN_NUM AND PROGRESS = :PROGRESS "
                + "AND SUSPENDED = :SUSPENDED ");
            st.setBigDecimal("UNIT_ID", ownID);
            st.setString("PAN_NUM", panNum);
            st.setString("PROGRESS", "PG");
            st.setString("SUSPENDED", "F");

            int r = st.executeUpdate();
            
            // Any count other than one means the note is missing, already advanced past "PG", or
            // suspended. Editing is refused with a message naming the document type and note
            // number.
            if (r != 1) {
                DataModel dm = DataModel.getDefault();
                throw new IllogicException(MessageFormat.format(
                dm.getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), dm.getCaption("PAN"), panNum));
            }

            SysInformationHome sysInfo = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
            java.util.Date currDate = sysInfo.now();
            
            if (main.getNewRecord(0).getField("DOC_DATE").isNull())
                main.getNewRecord(0).getField("DOC_DATE").setDate(currDate);
            
            main.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            main.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            main.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            main.getNewRecord(0).getField("OP_TIME").setTimestamp(currDate);
            // Progress and suspension are reset to the same values the guard just required, so a
            // save cannot change the note's state.
            main.getNewRecord(0).getField("PROGRESS").setString("PG");
            main.getNewRecord(0).getField("SUSPENDED").setString("F");
            h.table = "PAN";
            h.option = 1;
            HashMap<String, Object> foreignKeyValues = new HashMap<String, Object> ();
            
            foreignKeyValues.put("UNIT_ID", ownID);
            foreignKeyValues.put("PAN_NUM", panNum);
            h.foreignKeyValues = foreignKeyValues;
            
            h.save(main);
            
            if (detail.recordCount() > 0) {
                h.table = "PAN_DTL";
                h.save(detail);
                
                h.listener = null;

                ResolveHelper.Aggregate[] as = new ResolveHelper.Aggregate[2];
                as[0] = new ResolveHelper.Aggregate(0, "ALLOC_QTY", "TTL_ALLOC_QTY");
                as[1] = new ResolveHelper.Aggregate(0, "ACT_QTY", "TTL_ACT_QTY");
                Object[] ttls = h.aggregate(as, "PAN");
                if (main.recordCount() == 1) {
                    main.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber((BigDecimal) ttls[0]);
                    main.getNewRecord(0).getField("TTL_ACT_QTY").setNumber((BigDecimal) ttls[1]);
                }
            }
            
            if (bxi.recordCount() > 0) {
                h.table = "PAN_BXI";
                h.save(bxi);

                ResolveHelper.Aggregate[] as = new ResolveHelper.Aggregate[2];
                as[0] = new ResolveHelper.Aggregate(0, "ALLOC_BOX", "TTL_ALLOC_BOX");
                as[1] = new ResolveHelper.Aggregate(0, "ACT_BOX", "TTL_ACT_BOX");
                Object[] ttls = h.aggregate(as, "PAN");
                if (main.recordCount() == 1) {
                    main.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber((BigDecimal) ttls[0]);
                    main.getNewRecord(0).getField("TTL_ACT_BOX").setNumber((BigDecimal) ttls[1]);
                }
            }
            
            if (box.recordCount() > 0) {
               h.table = "PAN_BOX";
                h.save(box);
            }
            
            if (uid != null && uid.recordCount() > 0) {
                h.table = "PAN_UID";
                h.save(uid);
            }
            
            resultHolder.value = new DeltaRecordSet[] {
            new DeltaRecordSet(),
            new DeltaRecordSet(),
            new DeltaRecordSet(),
            new DeltaRecordSet(),
            new DeltaRecordSet()};
            RecordSetHelper.saveToDeltaRecordSet(
                main,
                (DeltaRecordSet) ((DeltaRecordSet[]) resultHolder.value)[0]);
            
            RecordSetHelper.saveToDeltaRecordSet(
            detail,
            (DeltaRecordSet) ((DeltaRecordSet[]) resultHolder.value)[1]);
            
            RecordSetHelper.saveToDeltaRecordSet(
            bxi,
            (DeltaRecordSet) ((DeltaRecordSet[]) resultHolder.value)[2]);

            RecordSetHelper.saveToDeltaRecordSet(
            box,
            (DeltaRecordSet) ((DeltaRecordSet[]) resultHolder.value)[3]);

            if (uid != null) {
                RecordSetHelper.saveToDeltaRecordSet(
                uid,
                (DeltaRecordSet) ((DeltaRecordSet[]) resultHolder.value)[4]);
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }
    

}
