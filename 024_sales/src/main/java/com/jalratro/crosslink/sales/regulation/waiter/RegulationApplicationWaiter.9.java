package com.jalratro.crosslink.sales.regulation.waiter;

import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class RegulationApplicationWaiter implements RegulationApplicationHome {

    // Reuses a regulation application: locks the unsuspended document, checks the
    // unit privileges selected by REGULATION_DATA_PRIVILEGE_FIELD, moves the linked
    // GBA back from progress CL to CK, and then broadcasts and audits the reuse.
    public boolean reuse(Object _key, VariantHolder<Object> _rca,
                         VariantHolder<String> _message) {
        try {
            BigDecimal unit_id = (BigDecimal) ((Object[]) _key)[0];
            String rga_num = (String) ((Object[]) _key)[1];

            String gba_num;
            BigDecimal src_unit_id;
            BigDecimal dest_unit_id;
            String src_unit_code;
            String dest_unit_code;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            {
                // The no-op update takes a row lock on the RGA and only matches when SUSPENDED is
                // 'F', so zero rows means the document is missing or suspended and reuse is
                // refused before any other work.
                ns.prepare("UPDATE RGA SET "
                                + "SUSPENDED = SUSPENDED "
                                + "WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM AND "
                                + "SUSPENDED = :SUSPENDED");
                ns.setBigDecimal("UNIT_ID", unit_id);
                ns.setString("RGA_NUM", rga_num);
                ns.setString("SUSPENDED", "F");

                // Rows-affected is the only existence check; the later SELECT relies on this
                // having matched exactly one document.
                if (ns.executeUpdate() == 0)
                    throw new IllogicException(MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
                            DataModel.getDefault().getCaption("RGA"), rga_num));

                // The inner join to GBA means an RGA without its GBA yields no row; the outer
                // joins leave unit codes null when a unit row is absent.
                ns.prepare("SELECT "
                                + "A.GBA_NUM, B.SRC_UNIT_ID, B.DEST_UNIT_ID, "
                                + "C.UNIT_CODE AS SRC_UNIT_CODE, D.UNIT_CODE AS DEST_UNIT_CODE "
                                + "FROM "
                                + "(((RGA A "
                                + "INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) "
                                + "LEFT OUTER JOIN SYS_UNIT C ON (B.SRC_UNIT_ID = C.UNIT_ID)) "
                                + "LEFT OUTER JOIN SYS_UNIT D ON (B.DEST_UNIT_ID = D.UNIT_ID)) "
                                + "WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
                ns.setBigDecimal("UNIT_ID", unit_id);
                ns.setString("RGA_NUM", rga_num);

                ResultSet rs = ns.executeQuery();
                // The result of next() is not checked, so the reads below assume the RGA locked
                // above still has a matching GBA.
                rs.next();

                gba_num = rs.getString("GBA_NUM");
                src_unit_id = rs.getBigDecimal("SRC_UNIT_ID");
                dest_unit_id = rs.getBigDecimal("DEST_UNIT_ID");
                src_unit_code = rs.getString("SRC_UNIT_CODE");
                dest_unit_code = rs.getString("DEST_UNIT_CODE");

                rs.close();
            }

            SysUserPaHome sup = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

            String field =
                    ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class))
                            .getValue("REGULATION_DATA_PRIVILEGE_FIELD");

            // Any value other than the three named modes, including an unrecognised one, falls
            // through to the last branch, which accepts privilege on either the source or the
            // destination unit.
            if (field.equals("DELIVER")) {
                if (!sup.validate(null, "REGULATION_APPLICATION_REUSE", src_unit_id, _message))
                    throw new Exception(_message.value);

            } else if (field.equals("RECEIVER")) {
                if (!sup.validate(null, "REGULATION_APPLICATION_REUSE", dest_unit_id, _message))
                    throw new Exception(_message.value);

            } else if (field.equals("DELIVER AND RECEIVER")) {
                // Short-circuit evaluation stops at the first failed check, so _message carries
                // the reason from whichever unit failed first.
                if (!sup.validate(null, "REGULATION_APPLICATION_REUSE", src_unit_id, _message) ||
                        !sup.validate(null, "REGULATION_APPLICATION_REUSE", dest_unit_id, _message))
                    throw new Exception(_message.value);

            } else if (!(sup.validate(null, "REGULATION_APPLICATION_REUSE", src_unit_id, _message) ||
                    sup.validate(null, "REGULATION_APPLICATION_REUSE", dest_unit_id, _message)))
                throw new Exception(_message.value);

            {
                // The guard on PROGRESS 'CL' and CANCELLED 'F' makes the transition conditional; a
                // GBA already moved, at another stage or cancelled updates nothing and the reuse
                // fails.
                ns.prepare("UPDATE GBA SET PROGRESS = :NEW_PROGRESS "
                                + "WHERE GBA_NUM = :GBA_NUM AND PROGRESS = :PROGRESS "
                                + "AND CANCELLED = :CANCELLED");
                ns.setString("GBA_NUM", gba_num);
                ns.setString("PROGRESS", "CL");
                ns.setString("NEW_PROGRESS", "CK");
                ns.setString("CANCELLED", "F");

                if (ns.executeUpdate() == 0)
                    throw new IllogicException(MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
                            DataModel.getDefault().getCaption("RGA"), rga_num));

                ns.close();
            }

            ((SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class)).broadcast(
                    "REGULATION_APPLICATION_REUSE", unit_id, Global.GLOBAL_ID,
                    new Object[]{rga_num, src_unit_code, dest_unit_code},
                    "UNIT_ID=" + unit_id + ";RGA_NUM=" + rga_num);

            ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null,
                    "REGULATION_APPLICATION_REUSE", new Object[]{
                            WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                            rga_num
                    });

            // With a null _rca the caller only needs success; otherwise the refreshed document is
            // loaded through the home interface into _rca in the same transaction.
            return _rca == null ? true : ((RegulationApplicationHome)
                    WaiterFactory.getWaiter(RegulationApplicationHome.class)).get(
                    _key, _rca, _message);

        } catch (Exception e) {
            // Every failure, including privilege denials raised as plain exceptions, is reported
            // through _message and marks the transaction for rollback, so the RGA lock and any GBA
            // change are undone.
            ExceptionFormat.format(e, _message);
            TxUnit.setRollback();

            return false;
        }
    }

}
