/*
 * Configures the shared OwnerMemberWaiter lookup for units over SYS_UNIT_OWNER, SYS_UNIT_CLSF and
 * the SYS_UNIT master, and adds the line manager's name from SYS_PRSNL as LM_NAME. Two registries
 * extend it at run time: extraRows loads a SysOwnerUnitExtType class for computed kinds, and
 * constraint loads a SysUnitEr class for named restrictions. Both look the class name up on every
 * call and instantiate it by reflection.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.workbench.document.homeintf.SysOwnerUnitHome;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Owner units. A kind registered in SYS_UNIT_EXT_TYPE is computed by its SysOwnerUnitExtType; an ER
 * name registered in SYS_UNIT_ER narrows the units through its SysUnitEr.
 */
public class SysOwnerUnitWaiter extends OwnerMemberWaiter implements SysOwnerUnitHome {
    public SysOwnerUnitWaiter() {
        super("SYS_UNIT_OWNER", "SYS_UNIT_CLSF", "UNIT_TYPE", "UNIT_ID", "UNIT_NUM",
            "M.UNIT_CODE, M.UNIT_NAME, M.INPUT_CODE, M.UNIT_STATUS, M.CTRL_UNIT_ID, M.POSTCODE, M.PROVINCE, M.CITY,"
            + " M.DISTRICT, M.ADDRESS, M.TEL_NUM,"
            + " (SELECT P.FULL_NAME FROM SYS_PRSNL P WHERE P.PRSNL_ID = M.LM_ID) AS LM_NAME");
    }

    String masterTable() {
        return "SYS_UNIT";
    }

    String specialKind(String kind, ArrayList<Object> params) {
        return null;
    }

    String extraRows(String kind, BigDecimal ownerId, ArrayList<Object> params) throws Exception {
        String className = Sql.string("SELECT CLASS_NAME FROM SYS_UNIT_EXT_TYPE WHERE UNIT_TYPE = :UNIT_TYPE",
            "UNIT_TYPE", kind);
        if (className == null) {
            return null;
        }
        HashMap<String, String> metadata = new HashMap<String, String>();
        String sql = ((SysOwnerUnitExtType) Class.forName(className).getDeclaredConstructor().newInstance())
            .parse(metadata);
        // params holds name/value pairs, so the parameter name chosen by the plug-in goes first
        // and the owner id after it.
        params.add(metadata.get("OWNER_ID"));
        params.add(ownerId);
        return sql;
    }

    String constraint(Map<?, ?> options, ArrayList<Object> params) throws Exception {
        String erName = (String) options.get("erName");
        // Without an ER name there is no restriction; a name that is given but not registered is
        // an error.
        if (erName == null || erName.length() == 0) {
            return null;
        }
        String className = Sql.string("SELECT CLASS_NAME FROM SYS_UNIT_ER WHERE ER_NAME = :ER_NAME", "ER_NAME", erName);
        if (className == null) {
            throw new Exception(Sql.unknown("SYS_UNIT_ER", erName));
        }
        // erCriteria is handed over unchanged, and the plug-in alone decides how to read it.
        return ((SysUnitEr) Class.forName(className).getDeclaredConstructor().newInstance())
            .parse(options.get("erCriteria"));
    }
}
