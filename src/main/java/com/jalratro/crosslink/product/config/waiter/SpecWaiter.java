/*
 * Reads SPEC rows on the connection from TxUnit; get and list only see rows whose DELETED flag is
 * F. get finds one spec by numeric id or by group id plus number and sets a not-found message;
 * list fills a caller-supplied record set through a caller filter; getCode returns just the code
 * of one spec.
 */
package com.jalratro.crosslink.product.config.waiter;

import com.jalratro.crosslink.product.config.homeintf.SpecHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class SpecWaiter implements SpecHome {
    /**
     * Shared column list for get and list; it ends at FROM SPEC with a trailing space, so callers
     * append their WHERE clause directly.
     */
    private static final String SELECT_SPEC_SQL = "SELECT "
            + "SPEC_ID, " 
            + "SPEC_CODE, " 
            + "SPEC_GRP_ID, " 
            + "SPEC_NUM, " 
            + "SPEC_NAME, " 
            + "PROPORTION, " 
            + "DESCRIPTION, " 
            + "DELETED " 
            + "FROM SPEC ";
    public boolean get(Object name, VariantHolder<Object> recordSet, VariantHolder<String> message) throws RemoteException {
        try {
            // A holder without a record set gets a new TransientRecordSet so rows are returned; a
            // null holder turns the call into an existence check.
            if ((recordSet != null) && (recordSet.value == null))
                recordSet.value = new TransientRecordSet(); 
            RecordSet rs = (recordSet != null) ? (RecordSet) recordSet.value : null;
            String sql = 
                SELECT_SPEC_SQL + " WHERE DELETED = :DELETED AND ";

            // The key's type picks the lookup: a BigDecimal is a SPEC_ID, anything else must be an
            // Object[] whose elements 0 and 1 are the group id and number Strings, or the cast
            // fails into a RemoteException.
            if (name instanceof BigDecimal)
            {
                sql += "SPEC_ID = :SPEC_ID ";
            }
            else
            {
                sql += "SPEC_GRP_ID = :SPEC_GRP_ID AND SPEC_NUM = :SPEC_NUM ";
            }
             
            NamedStatement ps = new NamedStatement(TxUnit
                    .getConnection());
            ps.prepare(sql);
            ps.setString("DELETED", "F");
            if (name instanceof BigDecimal)
            {
                ps.setBigDecimal("SPEC_ID", (BigDecimal) name);                
            }
            else
            {
                ps.setString("SPEC_GRP_ID", (String)((Object[]) name)[0]);  
                ps.setString("SPEC_NUM", (String)((Object[]) name)[1]);
            }      
            ResultSet rss = ps.executeQuery();
            boolean result;
            // With a record set every matching row is loaded and success means at least one row;
            // without one only the first row is probed.
            if (rs != null) {
                RecordSetHelper.loadFromResultSet(rss, rs);
                result = rs.recordCount() > 0;
            } else {
                result = rss.next();
                rss.close();
            }
            ps.close();
            // On a miss the message holder must be non-null; the text fills MSG_UNKNOWN_OBJECT
            // with the SPEC_ID caption and the key as passed.
            if (!result)
                message.value = MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"),
                        new Object[] {
                            DataModel.getDefault().getCaption("SPEC.SPEC_ID"),
                            name });
            return result;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }
    public boolean list(Object filter, VariantHolder<Object> recordSet, VariantHolder<String> message) {
        try {
            RecordSet rs = (RecordSet) recordSet.value;
            NamedStatement ps = new NamedStatement(TxUnit
                    .getConnection());
            // composeSql merges the base select, the DELETED condition, SPEC_GRP_ID, SPEC_NUM and
            // the caller's filter; DELETED is bound after composing, so only rows flagged F are
            // read.
            ProvideHelper.composeSql(ps,
                    SELECT_SPEC_SQL,
                    "DELETED = :DELETED", "", "",
                    "SPEC_GRP_ID, SPEC_NUM", filter, null);
            ps.setString("DELETED", "F");
            ResultSet rss = ps.executeQuery();
            RecordSetHelper.loadFromResultSet(rss, rs);
            ps.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }
    
    /**
     * Unlike get, there is no DELETED condition here, so deleted specs still yield their code; an
     * unknown id yields #, and any failure becomes an IllogicException carrying only the original
     * message.
     */
    public String getCode(BigDecimal specID) throws Exception {
        try 
        {
            String ret = "#";
          
            NamedStatement ps = new NamedStatement(TxUnit
                    .getConnection());

            String sql = 
                "SELECT SPEC_CODE FROM SPEC WHERE SPEC_ID = :SPEC_ID";

            ps.prepare(sql);
            ps.setBigDecimal("SPEC_ID", specID);
            ResultSet rs = ps.executeQuery();
           
            if(rs.next())
            {
                ret = rs.getString("SPEC_CODE"); 
            }
            rs.close();
            ps.close();
            return ret;
        } catch (Exception e) {
            throw new IllogicException(e.getMessage());
        }
    }
}
