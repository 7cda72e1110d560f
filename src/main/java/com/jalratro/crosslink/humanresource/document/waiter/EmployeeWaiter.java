/*
 * Reads and writes employee records together with their child tables and a portrait, and passes
 * them to and from callers as arrays of record sets indexed by table. The child tables are rewards
 * and punishments, family members, work experience, changes, education, evaluations, salary
 * changes, position transfers and attributes. Reads append a WHERE clause to the shared SELECT
 * constants, run it on one reused NamedStatement and load each result set into the caller's record
 * set. Writes go through one ResolveHelper that is pointed at each table in turn with the same
 * EMPL_ID/OWNER_ID foreign key, after the linked SYS_PRSNL personnel row has been synchronized
 * through the personnel waiter. Every write first checks a permission and requires the key's owner
 * to equal the session's OWNER_ID; any exception is formatted into errorHolder and the transaction
 * is marked for rollback.
 */
package com.jalratro.crosslink.humanresource.document.waiter;

import com.jalratro.crosslink.humanresource.document.homeintf.EmployeeHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelOwnerHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelTypeHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Every method uses one positional layout for its record set arrays: 0 EMPLOYEE, 1 EMPL_RWD_PUN, 2
 * EMPL_FAM_MEM, 3 EMPL_WORK_EXP, 4 EMPL_CHG, 5 EMPL_EDU_H, 6 EMPL_EVAL, 7 EMPL_SAL_CHG, 8
 * EMPL_POS_TF, 9 portrait (the PORTRAIT column of EMPLOYEE), 10 EMPL_ATTR. Shorter arrays are
 * accepted and the missing tail is skipped, so an index changed in one method must be changed in
 * all of them and in the callers.
 */
public class EmployeeWaiter implements EmployeeHome {

    /**
     * SQL string to retrieve the basic employee data.
     */
    private static final String EMPLOYEE_SQL =
          "SELECT A.OWNER_ID, A.EMPL_ID, B.PRSNL_CODE AS EMPL_CODE,"
        + " C.PRSNL_NUM AS EMPL_NUM,A.GRAD_DATE AS GRAD_DATE,B.FULL_NAME AS EMPL_NAME,"
        + " A.DEPT_ID, E.UNIT_NUM AS DEPT_NUM,"
        + " D.UNIT_NAME AS DEPT_NAME, A.JOB_POS, A.STATION, A.WORKPLACE,"
        + " A.ENRL_DATE, A.DIMS_DATE, A.DIMS_RSN, A.WTT_ID, A.BIRTHDAY, A.MRT_STATUS, A.PARTY,"
        + " A.FOLK, A.NATV_PLC, A.REG_ADDR, A.ACAD_DEG, A.SCHOOL, A.SPECIALTY, A.TECH_TTL,"
        + " A.SKILL, A.BANK, A.BANK_AC_NUM, A.EMPL_STATUS, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM,"
        + " F.FULL_NAME AS OPR_NAME, A.UPD_TIME,"
        + " B.GENDER, B.ID_TYPE, B.ID_NUM, B.OFFICE_NUM, B.MOBILE_NUM ,B.HOME_NUM, B.FAX_NUM,"
        + " B.TLGP_NUM, B.EMAIL_ADDR, B.IM_ID, B.POSTCODE, B.PROVINCE, B.CITY, B.DISTRICT,"
        + " B.ADDRESS, B.INPUT_CODE, B.SHARED ,B.CTRL_UNIT_ID, H.UNIT_CODE AS CTRL_UNIT_CODE, H.UNIT_NAME AS CTRL_UNIT_NAME,"
        + " B.SEQ_NUM, B.REMARKS, B.PRSNL_STATUS FROM"
        + " (((((((EMPLOYEE A INNER JOIN SYS_PRSNL B"
        + " ON (A.EMPL_ID = B.PRSNL_ID))"
        + " INNER JOIN SYS_PRSNL_OWNER C"
        + " ON (A.EMPL_ID = C.PRSNL_ID"
        + " AND A.OWNER_ID = C.OWNER_ID))"
        + " LEFT OUTER JOIN SYS_UNIT D"
        + " ON (A.DEPT_ID = D.UNIT_ID))"        
        + " LEFT OUTER JOIN SYS_UNIT_OWNER E"
        + " ON (A.DEPT_ID = E.UNIT_ID"
        + " AND A.OWNER_ID = E.OWNER_ID))"
        + " LEFT OUTER JOIN SYS_PRSNL F"
        + " ON (A.OPR_ID = F.PRSNL_ID))"
        + " LEFT OUTER JOIN SYS_PRSNL_OWNER G"
        + " ON (A.OPR_ID = G.PRSNL_ID"        
        + " AND A.OWNER_ID = G.OWNER_ID))"
        + " LEFT OUTER JOIN SYS_UNIT H"
        + " ON (B.CTRL_UNIT_ID = H.UNIT_ID)) ";

    /**
     * SQL string to retrieve the portrait image from an employee.
     */
    private static final String PORTRAIT_SQL =
        "SELECT PORTRAIT FROM EMPLOYEE ";

    /**
     * SQL string to retrieve the reward and punishment records from an employee.
     */
    private static final String REWARD_PUNISH_SQL =
		  "SELECT LINE_NUM, RWD_PUN_DATE, RWD_PUN_TYPE, RWD_PUN_VAL,"
        + " RWD_PUN_DESC, REMARKS FROM EMPL_RWD_PUN ";

    /**
     * SQL string to retrieve the family member relation data for an employee.
     */
    private static final String FAMILY_MEMBER_SQL =
		  "SELECT LINE_NUM, SURNAME, GIVEN_NAME, FULL_NAME, FAM_COMP, ID_TYPE, ID_NUM, BIRTHDAY, COMPANY,"
		+ " TEL_NUM, TLGP_NUM, BANK, BANK_AC_NUM, "
		+ " OPR_ID FROM EMPL_FAM_MEM ";

    /**
     * SQL string to retrieve the work experience data for an employee.
     */
    private static final String WORK_EXPERIENCE_SQL =
		  "SELECT LINE_NUM, FROM_DATE, TO_DATE, COMPANY, JOB_POS, REMARKS"
        + " FROM EMPL_WORK_EXP ";

    /**
     * SQL string to retrieve the change information data for an employee.
     */
    private static final String CHANGE_RECORD_SQL =
		  "SELECT LINE_NUM, CHG_DATE, CHG_CNT, REMARKS FROM EMPL_CHG ";

    /**
     * SQL string to retrieve the education history data for an employee.
     */
    private static final String EDUCATION_SQL =
		  "SELECT LINE_NUM, FROM_DATE, TO_DATE, EDU_ORG, EDU_CNT, REMARKS FROM EMPL_EDU_H ";

    /**
     * SQL string to retrieve the evaluation data for an employee.
     */
    private static final String EVALUATION_SQL =
          "SELECT A.LINE_NUM, A.EVAL_DATE, A.EVAL_CNT, A.ASSR_ID, C.PRSNL_NUM AS ASSR_NUM, B.FULL_NAME AS ASSR_NAME,"
        + " A.REMARKS FROM (EMPL_EVAL A"
        + " LEFT OUTER JOIN SYS_PRSNL B"
        + " ON (A.ASSR_ID = B.PRSNL_ID))"
        + " LEFT OUTER JOIN SYS_PRSNL_OWNER C"
        + " ON (A.ASSR_ID = C.PRSNL_ID AND A.OWNER_ID = C.OWNER_ID)";

    /**
     * SQL string to retrieve the salary change data for an employee.
     */
    private static final String SALARY_CHANGE_SQL =
        "SELECT LINE_NUM, CHG_DATE, SALARY, JOB_POS, CHG_RSN, REMARKS FROM EMPL_SAL_CHG ";

    /**
     * SQL string to retrieve the position transfer data for an employee.
     */
    private static final String POSITION_TRANSFER_SQL =
          "SELECT A.LINE_NUM, A.TF_DATE, A.FROM_DEPT_ID, D.UNIT_NUM AS FROM_DEPT_NUM,"
        + " B.UNIT_NAME AS FROM_DEPT_NAME, A.TO_DEPT_ID,"
        + " E.UNIT_NUM AS TO_DEPT_NUM,"
        + " C.UNIT_NAME AS TO_DEPT_NAME, A.ORG_JOB_POS, A.NEW_JOB_POS, A.REMARKS FROM"
        + " ((((EMPL_POS_TF A"
        + " LEFT OUTER JOIN SYS_UNIT B"
        + " ON (A.FROM_DEPT_ID = B.UNIT_ID))"
        + " LEFT OUTER JOIN SYS_UNIT C"
        + " ON(A.TO_DEPT_ID = C.UNIT_ID))"
        + " LEFT OUTER JOIN SYS_UNIT_OWNER D"
        + " ON (A.FROM_DEPT_ID = D.UNIT_ID"
        + " AND A.OWNER_ID = D.OWNER_ID))"
        + " LEFT OUTER JOIN SYS_UNIT_OWNER E"
        + " ON (A.TO_DEPT_ID = E.UNIT_ID"
        + " AND A.OWNER_ID = E.OWNER_ID))";

    /**
     * SQL string to retrieve the attribute data from an employee.
     */
    private static final String ATTRIBUTE_SQL =
        "SELECT ATTR_TYPE, ATTR_VAL FROM EMPL_ATTR ";

    /**
     * Default constructor.
     */
    public EmployeeWaiter() {
        // The class has no fields; each call takes its connection from TxUnit and its
        // collaborating waiters from WaiterFactory, so nothing is carried from one call to the
        // next.
        super();
    }

    /**
     * Returns the empty structure of an employee and its related record sets.
     *
     * @param data Holder receiving the record sets.
     * @param errorHolder Holder to receive the error message if returns
     *            <code>false</code>.
     *
     * @return <code>true</code> if success or <code>false</code> if
     *         failed.
     *
     * @exception RemoteException
     */
    public boolean getStructure(VariantHolder<Object> data, VariantHolder<String> errorHolder) throws RemoteException {
        try {

            // Only an empty holder gets this default array, and it has ten sets, so the attribute
            // shape (index 10) is produced only when the caller supplies its own eleven-element
            // array.
            if (data.value == null) {

                data.value = new RecordSet[]{
                    new TransientRecordSet(), //the first one is the employee
                    new TransientRecordSet(), //EMPL_RWD_PUN
                    new TransientRecordSet(), //EMPL_FAM_MEM
                    new TransientRecordSet(), //EMPL_WORK_EXP
                    new TransientRecordSet(), //EMPL_CHG
                    new TransientRecordSet(), //EMPL_EDU_H
                    new TransientRecordSet(), //EMPL_EVAL
                    new TransientRecordSet(), //EMPL_SAL_CHG
                    new TransientRecordSet(), //EMPL_POS_TF
                    new TransientRecordSet()}; //EMPLOYEE - PORTRAIT

            }

            // The value is cast without a check; anything other than a RecordSet array throws here
            // and is reported through errorHolder as a false result.
            RecordSet[] result = (RecordSet[]) (data.value);
            RecordSet employeeRecords = result[0];
            RecordSet rewardRecords = null;
            RecordSet familyRecords = null;
            RecordSet workExperienceRecords = null;
            RecordSet salaryChangeRecords = null;
            RecordSet educationRecords = null;
            RecordSet evaluationRecords = null;
            RecordSet resourceChangeRecords = null;
            RecordSet positionTransferRecords = null;
            RecordSet portraitRecords = null;
            RecordSet attributeRecords = null;
            // Each optional set is taken only if the array reaches that index; a shorter array
            // leaves the rest null and their queries are skipped below. The local names follow the
            // SQL loaded later: slot 4 receives the EMPL_CHG shape and slot 7 the EMPL_SAL_CHG
            // shape, as listed in the default array.
            if (result.length > 1) rewardRecords = result[1];
            if (result.length > 2) familyRecords = result[2];
            if (result.length > 3) workExperienceRecords = result[3];
            if (result.length > 4) salaryChangeRecords = result[4];
            if (result.length > 5) educationRecords = result[5];
            if (result.length > 6) evaluationRecords = result[6];
            if (result.length > 7) resourceChangeRecords = result[7];
            if (result.length > 8) positionTransferRecords = result[8];
            if (result.length > 9) portraitRecords = result[9];
            if (result.length > 10) attributeRecords = result[10];


            /*
             * Retrieve the employee.
             */
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // Appending "WHERE 1 = 2" makes the query return no rows, so loading it gives the
            // record set only the column layout of the SELECT; it relies on EMPLOYEE_SQL ending in
            // a space so the WHERE is separated from the last join.
            ns.prepare(EMPLOYEE_SQL + "WHERE 1 = 2");

            ResultSet rs = ns.executeQuery();

            // The employee query runs even if slot 0 holds null; its result is then simply not
            // loaded.
            if (employeeRecords != null) {
                RecordSetHelper.loadFromResultSet(rs, employeeRecords);
            }

            if (rewardRecords != null) {

                // The same NamedStatement serves every table: each prepare replaces the previous
                // statement, so the blocks are independent of one another and only the final close
                // must come after all of them.
                ns.prepare(REWARD_PUNISH_SQL + "WHERE 1 = 2");
                
                rs = ns.executeQuery();

                RecordSetHelper.loadFromResultSet(rs, rewardRecords);

            }

            if (familyRecords != null) {

               ns.prepare(FAMILY_MEMBER_SQL + "WHERE 1 = 2");
               
               rs = ns.executeQuery();

               RecordSetHelper.loadFromResultSet(rs, familyRecords);
            }

            if (workExperienceRecords != null) {

               ns.prepare(WORK_EXPERIENCE_SQL + "WHERE 1 = 2");
               
               rs = ns.executeQuery();

               RecordSetHelper.loadFromResultSet(rs, workExperienceRecords);
            }

            if (salaryChangeRecords != null) {

               // Slot 4 is described with the EMPL_CHG columns (date, content, remarks).
               ns.prepare(CHANGE_RECORD_SQL + "WHERE 1 = 2");
               
               rs = ns.executeQuery();

               RecordSetHelper.loadFromResultSet(rs, salaryChangeRecords);
            }

            if (educationRecords != null) {

               ns.prepare(EDUCATION_SQL + "WHERE 1 = 2");
               
               rs = ns.executeQuery();

               RecordSetHelper.loadFromResultSet(rs, educationRecords);

            }

            if (evaluationRecords != null) {

               ns.prepare(EVALUATION_SQL + "WHERE 1 = 2");
               
               rs = ns.executeQuery();

               RecordSetHelper.loadFromResultSet(rs, evaluationRecords);
            }

            if (resourceChangeRecords != null) {

               // Slot 7 is described with the EMPL_SAL_CHG columns (date, salary, job position,
               // reason, remarks).
               ns.prepare(SALARY_CHANGE_SQL + "WHERE 1 = 2");
               
               rs = ns.executeQuery();
               
               RecordSetHelper.loadFromResultSet(rs, resourceChangeRecords);
            }

            if (positionTransferRecords != null) {

               ns.prepare(POSITION_TRANSFER_SQL + "WHERE 1 = 2");
               
               rs = ns.executeQuery();
               
               RecordSetHelper.loadFromResultSet(rs, positionTransferRecords);
            }

           if (portraitRecords != null) {

               // The portrait shape is the single PORTRAIT column of EMPLOYEE, kept in its own
               // slot so the binary column is queried only when that slot is present.
               ns.prepare(PORTRAIT_SQL +"WHERE 1 = 2");
               
               rs = ns.executeQuery();
               
               RecordSetHelper.loadFromResultSet(rs, portraitRecords);
           }

           if (attributeRecords != null) {

               // Reached only with an eleven-element array, since the default array stops at index
               // 9.
               ns.prepare(ATTRIBUTE_SQL +"WHERE 1 = 2");
               
               rs = ns.executeQuery();
               
               RecordSetHelper.loadFromResultSet(rs, attributeRecords);
           }
           
            // The statement is closed only after every requested shape has loaded; an exception
            // from any load goes straight to the catch and becomes a false result with the message
            // in errorHolder.
            ns.close();

            return true;

        } catch (Exception ex) {

            ExceptionFormat.format(ex, errorHolder);

            return false;

        }
    }    
    
    /**
     * Returns an employee.
     *
     * @param key The key value for selecting the employee.
     * @param data The employee object to be retrieved and related child value beans.
     * @param errorHolder Holder to receive the error message if returns
     *            <code>false</code>.
     *
     * @return <code>true</code> if success or <code>false</code> if
     *         failed.
     *
     * @exception RemoteException
     */
    public boolean get(Object key,
                       VariantHolder<Object> data,
                       VariantHolder<String> errorHolder) throws RemoteException {

        try {

            // Unlike getStructure, a null data holder is allowed: no record sets then exist and
            // the method only reports whether the employee exists, through the rs.next() branch
            // below.
            if (data != null && data.value == null) {

                data.value = new RecordSet[]{
                    new TransientRecordSet(), //the first one is the employee
                    new TransientRecordSet(), //EMPL_RWD_PUN
                    new TransientRecordSet(), //EMPL_FAM_MEM
                    new TransientRecordSet(), //EMPL_WORK_EXP
                    new TransientRecordSet(), //EMPL_CHG
                    new TransientRecordSet(), //EMPL_EDU_H
                    new TransientRecordSet(), //EMPL_EVAL
                    new TransientRecordSet(), //EMPL_SAL_CHG
                    new TransientRecordSet(), //EMPL_POS_TF
                    new TransientRecordSet()}; //EMPLOYEE - PORTRAIT

            }

            // With a null holder every local set stays null, so none of the child queries below
            // run.
            RecordSet[] result = (data != null) ? (RecordSet[]) (data.value) : null;
            RecordSet employeeRecords = (result != null) ? result[0] : null;
            RecordSet rewardRecords = null;
            RecordSet familyRecords = null;
            RecordSet workExperienceRecords = null;
            RecordSet salaryChangeRecords = null;
            RecordSet educationRecords = null;
            RecordSet evaluationRecords = null;
            RecordSet resourceChangeRecords = null;
            RecordSet positionTransferRecords = null;
            RecordSet portraitRecords = null;
            RecordSet attributeRecords = null;
            if (result != null && result.length > 1) rewardRecords = result[1];
            if (result != null && result.length > 2) familyRecords = result[2];
            if (result != null && result.length > 3) workExperienceRecords = result[3];
            if (result != null && result.length > 4) salaryChangeRecords = result[4];
            if (result != null && result.length > 5) educationRecords = result[5];
            if (result != null && result.length > 6) evaluationRecords = result[6];
            if (result != null && result.length > 7) resourceChangeRecords = result[7];
            if (result != null && result.length > 8) positionTransferRecords = result[8];
            if (result != null && result.length > 9) portraitRecords = result[9];
            if (result != null && result.length > 10) attributeRecords = result[10];

            /*
             * Retrieve the employee.
             */

            String emplSql = EMPLOYEE_SQL
                                    + "WHERE A.EMPL_STATUS <> :EMPL_STATUS AND B.PRSNL_STATUS <> :PRSNL_STATUS AND ";

            // The WHERE clause always skips rows whose EMPL_STATUS or PRSNL_STATUS equals the mark
            // bound below ("D", the same value remove() writes as its deleted mark). It ends with
            // AND so that exactly one key condition can be appended.
            String sql;

            // Key forms: an array {BigDecimal id, owner} matches A.EMPL_ID; an array {String
            // number, owner} matches C.PRSNL_NUM, the number stored per owner; a plain BigDecimal
            // matches A.EMPL_ID; a plain String matches B.PRSNL_CODE. For example {12, 3} yields
            // "... AND A.OWNER_ID = :OWNER_ID AND A.EMPL_ID = :EMPL_ID". A null key fails at
            // getClass() and surfaces as a RemoteException.
            if (key.getClass().isArray()) {

                emplSql += "A.OWNER_ID = :OWNER_ID AND ";
            
                // For arrays, element 0 picks the column and element 1 must be the owner id as a
                // BigDecimal; the same type test is repeated when binding, so both places must
                // stay in step.
                if ( (((Object[]) key)[0]) instanceof BigDecimal ) {

                    sql = emplSql + "A.EMPL_ID = :EMPL_ID";
                } else {

                    sql = emplSql + "C.PRSNL_NUM = :EMPL_NUM"; 
                }                
            } else {

                if ((key) instanceof BigDecimal) {

                    sql = emplSql + "A.EMPL_ID = :EMPL_ID";
                    
                } else {

                    sql = emplSql + "B.PRSNL_CODE = :EMPL_CODE"; 
                }
            }

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            ns.prepare(sql);                

            // Parameters are bound by name after prepare; the names bound in each branch must be
            // exactly the placeholders that branch added to sql.
            ns.setString("EMPL_STATUS", "D");
            ns.setString("PRSNL_STATUS", "D");

            if (key.getClass().isArray()) {

               if ( (((Object[]) key)[0]) instanceof BigDecimal ) {
               
                  ns.setBigDecimal("EMPL_ID", (BigDecimal) ((Object[]) key)[0]);
                  
               } else {
                 
                  ns.setString("EMPL_NUM", (String) ((Object[]) key)[0]);   
               }

               // Only array keys bind OWNER_ID, matching the owner condition added to the SQL for
               // arrays alone.
               ns.setBigDecimal("OWNER_ID", (BigDecimal) ((Object[]) key)[1]);
               
            } else {

               if ((key) instanceof BigDecimal) {

                   ns.setBigDecimal("EMPL_ID", (BigDecimal) key);
               } else {
                   
                   ns.setString("EMPL_CODE", (String) key);
               }
            }
                
            // internalId starts at Global.UNKNOWN_ID and keeps that value when nothing matches;
            // children are queried only when found is true, so it never reaches a child query.
            boolean found = false;

            BigDecimal internalId = Global.UNKNOWN_ID;
            BigDecimal ownerId = null;

            ResultSet rs = ns.executeQuery();

            if (employeeRecords != null) {

                // With a record set supplied, every matching row is loaded. A plain id or code
                // carries no owner filter and may match one row per owner; the children are then
                // read for the first record only.
                RecordSetHelper.loadFromResultSet(rs, employeeRecords);

                found = employeeRecords.recordCount() > 0;

                if (found) {

                    internalId = employeeRecords.getRecord(0).
                                         getField("EMPL_ID").
                                         getNumber();
                    ownerId = employeeRecords.getRecord(0).
                                         getField("OWNER_ID").
                                         getNumber();
                }
            } else {

                // Without a record set only the first row is inspected and the result set is
                // closed at once; all child sets are null on this path, so nothing else is
                // queried.
                found = rs.next();

                if (found) {

                    internalId = rs.getBigDecimal("EMPL_ID"); 
                    ownerId = rs.getBigDecimal("OWNER_ID");
                }
                rs.close();
            }

            // Every child query uses the EMPL_ID and OWNER_ID read from the employee row, not the
            // caller's key, so a lookup by code or number still reaches children keyed by EMPL_ID.
            if (found) {

                if (rewardRecords != null) {

                    // Each child is selected by both EMPL_ID and OWNER_ID, so the same personnel
                    // under another owner contributes none of its child rows.
                    ns.prepare(REWARD_PUNISH_SQL + "WHERE EMPL_ID = :EMPL_ID AND OWNER_ID = :OWNER_ID");

                    ns.setBigDecimal("EMPL_ID", internalId);
                    ns.setBigDecimal("OWNER_ID", ownerId);

                    rs = ns.executeQuery();

                    RecordSetHelper.loadFromResultSet(rs,
                                                      rewardRecords);

                }

                if (familyRecords != null) {

                    ns.prepare(FAMILY_MEMBER_SQL + "WHERE EMPL_ID = :EMPL_ID AND OWNER_ID = :OWNER_ID");

                    ns.setBigDecimal("EMPL_ID", internalId);
                    ns.setBigDecimal("OWNER_ID", ownerId);

                    rs = ns.executeQuery();

                    RecordSetHelper.loadFromResultSet(rs,
                                                      familyRecords);
                }

                if (workExperienceRecords != null) {

                    ns.prepare(WORK_EXPERIENCE_SQL + "WHERE EMPL_ID = :EMPL_ID AND OWNER_ID = :OWNER_ID");

                    ns.setBigDecimal("EMPL_ID", internalId);
                    ns.setBigDecimal("OWNER_ID", ownerId);

                    rs = ns.executeQuery();

                    RecordSetHelper.loadFromResultSet(rs,
                                                      workExperienceRecords);
                }

                if (salaryChangeRecords != null) {

                    ns.prepare(CHANGE_RECORD_SQL + "WHERE EMPL_ID = :EMPL_ID AND OWNER_ID = :OWNER_ID");

                    ns.setBigDecimal("EMPL_ID", internalId);
                    ns.setBigDecimal("OWNER_ID", ownerId);

                    rs = ns.executeQuery();

                    RecordSetHelper.loadFromResultSet(rs,
                                                      salaryChangeRecords);
                }

                if (educationRecords != null) {

                    ns.prepare(EDUCATION_SQL + "WHERE EMPL_ID = :EMPL_ID AND OWNER_ID = :OWNER_ID");

                    ns.setBigDecimal("EMPL_ID", internalId);
                    ns.setBigDecimal("OWNER_ID", ownerId);

                    rs = ns.executeQuery();

                    RecordSetHelper.loadFromResultSet(rs,
                                                      educationRecords);
                }

                if (evaluationRecords != null) {

                    // The evaluation and position transfer queries join other tables, so their
                    // conditions are qualified with alias A; their constants end with a closing
                    // parenthesis and take the WHERE directly.
                    ns.prepare(EVALUATION_SQL + "WHERE A.EMPL_ID = :EMPL_ID AND A.OWNER_ID = :OWNER_ID");

                    ns.setBigDecimal("EMPL_ID", internalId);
                    ns.setBigDecimal("OWNER_ID", ownerId);

                    rs = ns.executeQuery();

                    RecordSetHelper.loadFromResultSet(rs,
                                                      evaluationRecords);
                }

                if (resourceChangeRecords != null) {

                    ns.prepare(SALARY_CHANGE_SQL + "WHERE EMPL_ID = :EMPL_ID AND OWNER_ID = :OWNER_ID");

                    ns.setBigDecimal("EMPL_ID", internalId);
                    ns.setBigDecimal("OWNER_ID", ownerId);

                    rs = ns.executeQuery();

                    RecordSetHelper.loadFromResultSet(rs,
                                                      resourceChangeRecords);
                }

                if (positionTransferRecords != null) {

                    ns.prepare(POSITION_TRANSFER_SQL + "WHERE A.EMPL_ID = :EMPL_ID AND A.OWNER_ID = :OWNER_ID");

                    ns.setBigDecimal("EMPL_ID", internalId);
                    ns.setBigDecimal("OWNER_ID", ownerId);

                    rs = ns.executeQuery();

                    RecordSetHelper.loadFromResultSet(rs,
                                                      positionTransferRecords);
                }

                if (portraitRecords != null) {

                   /*******************************************************************************/
                   /*** Get the BLOB saving mode from the system parameters.                    ***/
                   /*** In the file modes (FL, DF) the portrait is read from a file,            ***/
                   /*** otherwise it is retrieved from the database by using the JDBC.         ***/
                   /*******************************************************************************/
                   SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

                   // The mode is read on every call; null or any value other than FL or DF selects
                   // database storage, while FL and DF read the portrait from a file.
                   String strBlobSavingMode = sysParameterHome.getValue("BLOB_SAVING_MODE");
                   String strBlobFilePath = sysParameterHome.getValue("BLOB_FILE_PATH");

                   if (strBlobSavingMode == null || (!strBlobSavingMode.equals("FL") && !strBlobSavingMode.equals("DF"))) {

                      /**************************************************************************/
                      /*** Retrieve the data from the database by using the JDBC.             ***/
                      /**************************************************************************/
                      ns.prepare(PORTRAIT_SQL + "WHERE EMPL_ID = :EMPL_ID AND OWNER_ID = :OWNER_ID");

                      ns.setBigDecimal("EMPL_ID", internalId);
                      ns.setBigDecimal("OWNER_ID", ownerId);
                      
                      rs = ns.executeQuery();

                      RecordSetHelper.loadFromResultSet(rs,
                                                        portraitRecords);
                   } else {
                   
                       /**************************************************************************/
                      /*** Retrieve the data from the file.                                  ***/
                      /**************************************************************************/
                      ns.prepare(PORTRAIT_SQL + " WHERE " + " 1 = 2");

                      // In the file modes the empty query still runs so portraitRecords gets its
                      // PORTRAIT column before a record is appended to it below.
                      rs = ns.executeQuery();

                      RecordSetHelper.loadFromResultSet(rs, portraitRecords);

                      // The file name depends only on EMPL_ID, not on OWNER_ID: EMPL_ID 1001 gives
                      // "EMPLOYEE.PORTRAIT.1001.file", the same name that add and modify write.
                      String strFieldName = "EMPLOYEE.PORTRAIT." + internalId.toString() + ".file";

                      //should observe last File.separatorChar
                      if (strBlobFilePath != null && strBlobFilePath.length() > 0
                              && strBlobFilePath.charAt(strBlobFilePath.length() - 1) != File.separatorChar) {

                          // A separator is appended only when the path is non-empty and does not
                          // already end in one: "/data/blob" becomes "/data/blob/", giving
                          // "/data/blob/EMPLOYEE.PORTRAIT.1001.file". An empty path leaves the
                          // bare file name, resolved against the working directory.
                          strBlobFilePath += File.separator;
                      }

                      FileInputStream fin = null;
                      ByteArrayOutputStream dataout = null;
                      File f = null;

                      f = new File(strBlobFilePath + strFieldName);

                      // A missing file is not an error: portraitRecords stays empty and get still
                      // returns true.
                      if (f != null && f.exists()) {

                          Record r = portraitRecords.append();
                          fin = new FileInputStream(f);

                          int intBinaryLength = 0;
                          dataout = new ByteArrayOutputStream(1024);
                          byte[] b = new byte[1024];

                          // Reads 1024 bytes at a time until read returns -1, writing only the
                          // bytes actually read; a 2500-byte file arrives as 1024, 1024 and 452
                          // bytes.
                          while ((intBinaryLength = fin.read(b)) != -1) {
                              dataout.write(b, 0, intBinaryLength);
                          }

                          // The whole file becomes the PORTRAIT value of the single appended
                          // record.
                          r.getField("PORTRAIT").setBinary(dataout.toByteArray());
                          r.post();

                          fin.close();
                          dataout.close();
                      }
                   }                
                }

                if (attributeRecords != null) {

                    ns.prepare(ATTRIBUTE_SQL + "WHERE EMPL_ID = :EMPL_ID AND OWNER_ID = :OWNER_ID");

                    ns.setBigDecimal("EMPL_ID", internalId);
                    ns.setBigDecimal("OWNER_ID", ownerId);

                    rs = ns.executeQuery();

                    RecordSetHelper.loadFromResultSet(rs,
                                                      attributeRecords);
                }

            }

            // Closing happens on every normal path, found or not.
            ns.close();

            if (!found) {

                // The message fills the MSG_UNKNOWN_OBJECT sentence with the EMPLOYEE caption and
                // the key; for arrays only element 0 (the id or number) is shown, not the owner.
                errorHolder.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                                                         DataModel.getDefault().getCaption("EMPLOYEE"),
                                                         (key.getClass().isArray()) ? ((Object[]) key)[0] : key);
            }

            // false means only that no employee matched; failures are thrown as RemoteException
            // instead, unlike the other methods, which return false on errors.
            return found;

        } catch (Exception ex) {

            throw new RemoteException(ExceptionFormat.format(ex));

        }

    }

    /**
     * Lists all of the employees with a criteria in the database.
     *
     * @param criteria The criteria for selecting the employees.
     * @param data The value bean to receive this list of employees.
     * @param errorHolder Holder to receive the error message if returns
     *            <code>false</code>.
     *
     * @return <code>true</code> if success or <code>false</code> if
     *         failed.
     *
     * @exception RemoteException
     */
    public boolean list(Object criteria, VariantHolder<Object> data, VariantHolder<String> errorHolder) throws RemoteException {

        try {

            // data.value must be a single RecordSet, not the array used by get; all matching
            // employees are loaded into it, and no child tables are read.
            RecordSet drs = (RecordSet) (data.value);

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The keys are the column aliases returned by EMPLOYEE_SQL and the values are the
            // qualified columns behind them; for example EMPL_NUM maps to C.PRSNL_NUM and
            // DEPT_NAME to D.UNIT_NAME. These pairs are the only column mapping composeSql
            // receives with the criteria.
            HashMap<String, String> nvPairs = new HashMap<String, String>();

            nvPairs.put("OWNER_ID", "A.OWNER_ID");
            nvPairs.put("EMPL_ID", "A.EMPL_ID");
            nvPairs.put("EMPL_CODE", "B.PRSNL_CODE");
            nvPairs.put("EMPL_NUM", "C.PRSNL_NUM");
            nvPairs.put("GRAD_DATE", "A.GRAD_DATE");
            nvPairs.put("EMPL_NAME", "B.FULL_NAME");
            nvPairs.put("DEPT_ID", "A.DEPT_ID");
            nvPairs.put("DEPT_NUM", "E.UNIT_NUM");
            nvPairs.put("DEPT_NAME", "D.UNIT_NAME");
            nvPairs.put("JOB_POS", "A.JOB_POS");
            nvPairs.put("STATION", "A.STATION");
            nvPairs.put("WORKPLACE", "A.WORKPLACE");
            nvPairs.put("ENRL_DATE", "A.ENRL_DATE");
            nvPairs.put("DIMS_DATE", "A.DIMS_DATE");
            nvPairs.put("DIMS_RSN", "A.DIMS_RSN");
            nvPairs.put("WTT_ID", "A.WTT_ID");
            nvPairs.put("BIRTHDAY", "A.BIRTHDAY");
            nvPairs.put("MRT_STATUS", "A.MRT_STATUS");
            nvPairs.put("PARTY", "A.PARTY");
            nvPairs.put("FOLK", "A.FOLK");
            nvPairs.put("NATV_PLC", "A.NATV_PLC");
            nvPairs.put("REG_ADDR", "A.REG_ADDR");
            nvPairs.put("ACAD_DEG", "A.ACAD_DEG");
            nvPairs.put("SCHOOL", "A.SCHOOL");
            nvPairs.put("SPECIALTY", "A.SPECIALTY");
            nvPairs.put("TECH_TTL", "A.TECH_TTL");
            nvPairs.put("SKILL", "A.SKILL");
            nvPairs.put("BANK", "A.BANK");
            nvPairs.put("BANK_AC_NUM", "A.BANK_AC_NUM");
            nvPairs.put("EMPL_STATUS", "A.EMPL_STATUS");
            nvPairs.put("OPR_ID", "A.OPR_ID");
            nvPairs.put("OPR_NUM", "G.PRSNL_NUM");
            nvPairs.put("OPR_NAME", "F.FULL_NAME");
            nvPairs.put("UPD_TIME", "A.UPD_TIME");
            nvPairs.put("GENDER", "B.GENDER");
            nvPairs.put("ID_TYPE", "B.ID_TYPE");
            nvPairs.put("ID_NUM", "B.ID_NUM");
            nvPairs.put("OFFICE_NUM", "B.OFFICE_NUM");
            nvPairs.put("MOBILE_NUM", "B.MOBILE_NUM");
            nvPairs.put("HOME_NUM", "B.HOME_NUM");
            nvPairs.put("FAX_NUM", "B.FAX_NUM");
            nvPairs.put("TLGP_NUM", "B.TLGP_NUM");
            nvPairs.put("EMAIL_ADDR", "B.EMAIL_ADDR");
            nvPairs.put("IM_ID", "B.IM_ID");
            nvPairs.put("POSTCODE", "B.POSTCODE");
            nvPairs.put("PROVINCE", "B.PROVINCE");
            nvPairs.put("CITY", "B.CITY");
            nvPairs.put("DISTRICT", "B.DISTRICT");
            nvPairs.put("INPUT_CODE", "B.INPUT_CODE");
            nvPairs.put("ADDRESS", "B.ADDRESS");
            nvPairs.put("SHARED", "B.SHARED");
            nvPairs.put("CTRL_UNIT_ID", "B.CTRL_UNIT_ID");
            nvPairs.put("CTRL_UNIT_CODE", "H.UNIT_CODE");
            nvPairs.put("CTRL_UNIT_NAME", "H.UNIT_NAME");
            nvPairs.put("SEQ_NUM", "B.SEQ_NUM");
            nvPairs.put("REMARKS", "B.REMARKS");
            nvPairs.put("PRSNL_STATUS", "B.PRSNL_STATUS");

            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

            // The permission is checked before any query; a refusal leaves its text in errorHolder
            // and is thrown so that the catch turns it into a false result.
            if (!sysUserPaHome.validate(null, "EMPLOYEE_VIEW", Global.UNKNOWN_ID, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            // The base filter is fixed: no employee or personnel row carrying the deleted mark,
            // and only the session's owner through C.OWNER_ID; the caller's criteria are combined
            // with it by composeSql.
            ProvideHelper.composeSql(ns,
                                     EMPLOYEE_SQL,
                                     "A.EMPL_STATUS <> :EMPL_STATUS AND B.PRSNL_STATUS <> :PRSNL_STATUS AND C.OWNER_ID = :OWNER_ID",
                                     "", "", "A.EMPL_ID",
                                     criteria, nvPairs);

            // ns is never prepared in this method, so composeSql leaves it prepared; the three
            // placeholders of the base filter are bound afterwards, and their names must match
            // that filter text.
            ns.setString("EMPL_STATUS", "D");
            ns.setString("PRSNL_STATUS", "D");
            // The session's OWNER_ID is used as a BigDecimal; the same topic is the reference for
            // every owner check in add, modify and remove.
            ns.setBigDecimal("OWNER_ID", (BigDecimal) (WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID")));


            ResultSet rs = ns.executeQuery();

            RecordSetHelper.loadFromResultSet(rs, drs);

            ns.close();

            return true;

        } catch (Exception ex) {

            ExceptionFormat.format(ex, errorHolder);

            return false;

        }

    }

    /**
     * Adds a new employee.
     *
     * @param partial Key array whose first element selects an existing personnel, or is null for a new one.
     * @param data The delta record set array holding the employee to be added as the first
     *             element, followed by the value changes happening to one or more related child value beans.
     * @param keyHolder Holder to receive the key of the new employee.
     * @param dataOutHolder Holder to receive the data out of the new employee.
     * @param errorHolder Holder to receive the error message if returns <code>false</code>.
     *
     * @return <code>true</code> if success or <code>false</code> if failed.
     *
     * @exception RemoteException
     */
    public boolean add(Object partial, Object data, VariantHolder<Object> keyHolder, VariantHolder<Object> dataOutHolder, VariantHolder<String> errorHolder) throws RemoteException {

        try {

            // partial must be an Object array; element 0 is null to create a new personnel, or the
            // key of an existing personnel that the employee will reuse.
            Object pObj = ((Object[]) partial)[0];
            // data follows the array layout in the class comment; slot 0 is required and its new
            // record 0 is the employee being added.
            DeltaRecordSet[] result = (DeltaRecordSet[])data;
            DeltaRecordSet rewardPunish = null;
            DeltaRecordSet familyMember = null;
            DeltaRecordSet workExperience = null;
            DeltaRecordSet change = null;
            DeltaRecordSet education = null;
            DeltaRecordSet evaluation = null;
            DeltaRecordSet salaryChange = null;
            DeltaRecordSet positionTransfer = null;
            DeltaRecordSet portrait = null;
            DeltaRecordSet attribute = null;

            DeltaRecordSet employee = result[0];

            if (result.length > 1) rewardPunish = result[1];
            if (result.length > 2) familyMember = result[2];
            if (result.length > 3) workExperience = result[3];
            if (result.length > 4) change= result[4];
            if (result.length > 5) education= result[5];
            if (result.length > 6) evaluation= result[6];
            if (result.length > 7) salaryChange= result[7];
            if (result.length > 8) positionTransfer= result[8];
            if (result.length > 9) portrait= result[9];
            if (result.length > 10) attribute= result[10];


            // i serves as the loop index for both the portrait loop and the owner search below.
            int i = 0;

            // One ResolveHelper runs on the transaction connection. Its table, childTables,
            // option, foreignKeyValues and deletedMarks are reassigned before each save, and a
            // block that omits one keeps the previous value; for example, only the portrait and
            // reward blocks clear deletedMarks.
            ResolveHelper rh = new ResolveHelper();

            rh.db = TxUnit.getConnection();

            BigDecimal ownerId;

            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

            // Requires the EMPLOYEE_ADD permission before anything is read or written.
            if (!sysUserPaHome.validate(null, "EMPLOYEE_ADD", Global.UNKNOWN_ID, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            // An empty OWNER_ID is filled from the session; a given one must equal the session's.
            // For example, session owner 3 with a record owner of 5 throws
            // IllegalArgumentException, which rolls the transaction back.
            if (employee.getNewRecord(0).getField("OWNER_ID").isNull()) {

                ownerId = (BigDecimal)(WaiterFactory.getSession().
                                       getContext().
                                       getTopic("OWNER_ID"));

                employee.getNewRecord(0).getField("OWNER_ID").setNumber(ownerId);

            } else {

                 ownerId = employee.getNewRecord(0).getField("OWNER_ID").getNumber();

                 if (ownerId.compareTo((BigDecimal)(WaiterFactory.getSession().
                                                    getContext().
                                                    getTopic("OWNER_ID"))) != 0) {

                     throw new IllegalArgumentException();
                 }
            }

            SysInformationHome sysInfoHome = WaiterFactory.getWaiter(SysInformationHome.class);

            HashMap<String, String> rhMap = new HashMap<String, String>();

            // The pairs link personnel columns to employee columns, so copyFrom and copyTo move
            // the id, code and full name between the SYS_PRSNL record and the employee record.
            rhMap.put("PRSNL_ID", "EMPL_ID");
            rhMap.put("PRSNL_CODE", "EMPL_CODE");
            rhMap.put("FULL_NAME", "EMPL_NAME");

            SysPersonnelHome sysPersonnelHome = WaiterFactory.getWaiter(SysPersonnelHome.class);

            VariantHolder<Object> sysPersonnelDataHolder = new VariantHolder<Object>();
            // The holder is given an empty RecordSet for the personnel waiter to fill.
            sysPersonnelDataHolder.value = new RecordSet();

            // For a new personnel, the structure is fetched and one blank record appended, so that
            // record 0 exists for copyFrom below.
            if (pObj == null) {

                if (!sysPersonnelHome.getStructure(sysPersonnelDataHolder, errorHolder)) {

                    throw new Exception(errorHolder.value);
                }

                RecordSet sysPersonnel = (RecordSet)sysPersonnelDataHolder.value;

                sysPersonnel.append();

            } else {

                // For an existing personnel, pObj must identify a stored row; if it is not found,
                // the waiter's message is thrown.
                if (!sysPersonnelHome.get(pObj, sysPersonnelDataHolder, errorHolder)) {

                    throw new Exception(errorHolder.value);
                }
            }

            RecordSet sysPersonnel = (RecordSet)sysPersonnelDataHolder.value;
            // The employee's id, code and name overwrite the matching personnel fields, and the
            // delta made next records what changed.
            sysPersonnel.getRecord(0).copyFrom(employee.getNewRecord(0), rhMap);
            
            DeltaRecordSet drs = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(sysPersonnel, drs);

            VariantHolder<Object> sysPersonnelKeyHolder = new VariantHolder<Object>();

            VariantHolder<Object> sysPersonnelDataOutHolder = new VariantHolder<Object>();
            sysPersonnelDataOutHolder.value = new DeltaRecordSet();

            // A new personnel is always added. An existing one is modified only when the delta
            // holds one changed record and the personnel's CTRL_UNIT_ID equals this owner; for
            // example, personnel controlled by unit 7 and added under owner 3 keeps its SYS_PRSNL
            // row as it is, and only the employee side is written.
            if (pObj == null) {

               if (!sysPersonnelHome.add(((Object []) partial)[0], drs, sysPersonnelKeyHolder, sysPersonnelDataOutHolder, errorHolder)) {

                   throw new Exception(errorHolder.value);

               }

               // This key is provisional; it is rebuilt below from EMPL_ID once the personnel
               // values have been copied back.
               keyHolder.value = new Object[]{sysPersonnelKeyHolder.value, ownerId};
            }
            else if ( drs.recordCount() == 1 &&
                      sysPersonnel.getRecord(0).getField("CTRL_UNIT_ID").getNumber().compareTo(ownerId) == 0) {

               if (!sysPersonnelHome.modify(((Object []) partial)[0], drs, sysPersonnelKeyHolder, sysPersonnelDataOutHolder, errorHolder)) {

                  throw new Exception(errorHolder.value);

               }
            }

            // Values returned in the personnel data-out delta are written into the personnel
            // record; when no personnel call was made, the delta is the empty one created above.
            RecordSetHelper.backfillFromDeltaRecordSet(sysPersonnel, (DeltaRecordSet)sysPersonnelDataOutHolder.value);

            // Copies the personnel id, code and name back into EMPL_ID, EMPL_CODE and EMPL_NAME,
            // so the EMPLOYEE row carries the personnel's id.
            sysPersonnel.getRecord(0).copyTo(employee.getNewRecord(0), rhMap);            

            // The operator id, number and name come from the session's USER_ID, USER_NUMBER and
            // USER_NAME topics and overwrite anything the client sent.
            employee.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal)(WaiterFactory.getSession().
                                 getContext().
                                 getTopic("USER_ID")));

            employee.getNewRecord(0).getField("OPR_NUM").setString(
                    (String)(WaiterFactory.getSession().
                             getContext().
                             getTopic("USER_NUMBER")));

            employee.getNewRecord(0).getField("OPR_NAME").setString(
                    (String)(WaiterFactory.getSession().
                             getContext().
                             getTopic("USER_NAME")));

            // The update time comes from SysInformationHome.now(), not from the client.
            employee.getNewRecord(0).getField("UPD_TIME").setTimestamp(
                    sysInfoHome.now());

            //now save datarows
            BigDecimal emplID = employee.getNewRecord(0).getField("EMPL_ID").getNumber();
            // The key has the form {EMPL_ID, OWNER_ID} that modify and remove expect; it is also
            // used below for the owner link, the personnel type and download registration.
            keyHolder.value = new Object[]{
                emplID,
                ownerId
            };

            // The EMPLOYEE save names the eight child tables; EMPL_ATTR is not among them.
            rh.table = "EMPLOYEE";
            rh.childTables = new String[] {"EMPL_RWD_PUN", "EMPL_FAM_MEM", "EMPL_WORK_EXP", "EMPL_CHG",
                                           "EMPL_EDU_H", "EMPL_EVAL", "EMPL_SAL_CHG", "EMPL_POS_TF"};
            rh.option = 1;

            HashMap<String, Object> foreignKey = new HashMap<String, Object>();
            foreignKey.put("EMPL_ID", emplID);
            foreignKey.put("OWNER_ID", ownerId);

            rh.foreignKeyValues = foreignKey;

            HashMap<String, Object> defaultValue = new HashMap<String, Object>();
            // The deleted mark EMPL_STATUS = "D" is the value that get and list exclude.
            defaultValue.put("EMPL_STATUS", "D");
            rh.deletedMarks = defaultValue;

            // The EMPLOYEE row is saved before its portrait and children, all with the same
            // foreign key values.
            rh.save(employee);

            if ( portrait != null && portrait.recordCount() > 0) {

                for (i = 0; i < portrait.recordCount(); i++) {
                    // Every portrait row is set to state 2 before it is saved, whatever state it
                    // arrived in; modify does not do this.
                    portrait.setState(i, 2);
                }
                /* Save the portrait into the file system and/or the database, depending on the BLOB saving mode.*/

                SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

                /*******************************************************************************/
                /*** Get the BLOB saving mode from the system parameters.                    ***/
                /*** In the file modes (FL, DF) the portrait is written to a file;           ***/
                /*** unless the mode is FL it is also saved to the database.                 ***/
                /*******************************************************************************/
                String strBlobSavingMode = sysParameterHome.getValue("BLOB_SAVING_MODE");
                String strBlobFilePath = sysParameterHome.getValue("BLOB_FILE_PATH");

                // In FL or DF mode, new record 0 is written to the file named from EMPL_ID. A null
                // PORTRAIT writes nothing and leaves any existing file in place.
                if (strBlobSavingMode != null && (strBlobSavingMode.equals("FL") || strBlobSavingMode.equals("DF"))) {

                    String strFieldName = "EMPLOYEE.PORTRAIT." + emplID.toString() + ".file";

                    if (strBlobFilePath != null && strBlobFilePath.length() > 0 &&
                            strBlobFilePath.charAt(strBlobFilePath.length() - 1) != File.separatorChar) {

                        strBlobFilePath += File.separator;
                    }

                    FileOutputStream fout = null;

                    if (!portrait.getNewRecord(0).getField("PORTRAIT").isNull()) {

                            fout = new FileOutputStream(strBlobFilePath + strFieldName);

                            fout.write(portrait.getNewRecord(0).getField("PORTRAIT").getBinary());

                            fout.close();

                    }
                }

                // Database storage is skipped only in FL mode, so FL stores the file only, DF
                // stores both file and column, and null or any other mode stores the column only.
                if (strBlobSavingMode == null || !strBlobSavingMode.equals("FL")) {

                    rh.table = "EMPLOYEE";
                    // The portrait is saved against EMPLOYEE with option 2 and no child tables or
                    // deleted marks; foreignKey supplies its EMPL_ID and OWNER_ID.
                    rh.option = 2;
                    rh.childTables = null;
                    rh.deletedMarks = null;
                    rh.foreignKeyValues = foreignKey;

                    rh.save(portrait);

                }

            }

            // Each child table is saved with the same EMPL_ID/OWNER_ID values, and its block first
            // clears childTables. deletedMarks is cleared here and, if this slot is absent, also
            // by the portrait branch; otherwise the later blocks inherit the EMPLOYEE marks.
            if (rewardPunish != null) {

                rh.table = "EMPL_RWD_PUN";
                rh.childTables = null;
                rh.option = 1;
                rh.foreignKeyValues = foreignKey;
                rh.deletedMarks = null;

                rh.save(rewardPunish);
            }

            if (familyMember != null) {

                rh.table = "EMPL_FAM_MEM";
                rh.childTables = null;
                rh.option = 1;
                rh.foreignKeyValues = foreignKey;

                rh.save(familyMember);
            }

            if (workExperience != null) {

                rh.table = "EMPL_WORK_EXP";
                rh.childTables = null;
                rh.option = 1;
                rh.foreignKeyValues = foreignKey;

                rh.save(workExperience);
            }

            if (change != null) {

                rh.table = "EMPL_CHG";
                rh.childTables = null;
                rh.option = 1;
                rh.foreignKeyValues = foreignKey;

                rh.save(change);
            }

            if (education != null) {

                rh.table = "EMPL_EDU_H";
                rh.childTables = null;
                rh.option = 1;
                rh.foreignKeyValues = foreignKey;

                rh.save(education);
            }

            if (evaluation != null) {

                rh.table = "EMPL_EVAL";
                rh.childTables = null;
                rh.option = 1;
                rh.foreignKeyValues = foreignKey;

                rh.save(evaluation);
            }

            if (salaryChange != null) {

                rh.table = "EMPL_SAL_CHG";
                rh.childTables = null;
                rh.option = 1;
                rh.foreignKeyValues = foreignKey;

                rh.save(salaryChange);
            }

            if (positionTransfer != null) {

                rh.table = "EMPL_POS_TF";
                rh.childTables = null;
                rh.option = 1;
                rh.foreignKeyValues = foreignKey;

                rh.save(positionTransfer);
            }

            // Attributes are saved whenever the slot is present, even if it is empty; modify saves
            // them only when records exist.
            if (attribute != null) {

                rh.table = "EMPL_ATTR";
                rh.childTables = null;
                rh.option = 1;
                rh.foreignKeyValues = foreignKey;

                rh.save(attribute);
            }
            //update the SYS_PRSNL_OWNER
            SysPersonnelOwnerHome sysPersonnelOwnerHome = WaiterFactory.getWaiter(SysPersonnelOwnerHome.class);

            SysPersonnelTypeHome sysPersonnelTypeHome = WaiterFactory.getWaiter(SysPersonnelTypeHome.class);

            VariantHolder<Object> variantHolder = new VariantHolder<Object> ();
            variantHolder.value = new RecordSet ();

            // Lists every owner link of the personnel id in the new key, to learn whether this
            // owner already has one.
            if (!sysPersonnelOwnerHome.list( (BigDecimal)(((Object[])keyHolder.value)[0]),
                               variantHolder,
                               errorHolder)){
                throw new Exception(errorHolder.value);
            }

            RecordSet ownerRecords = (RecordSet) variantHolder.value;

            boolean isExist = false;
            // BigDecimal.equals also compares scale, so 3 and 3.00 count as different here, while
            // the owner checks above use compareTo.
            for(i=0;i<ownerRecords.recordCount();i++ ){

                Record r = ownerRecords.getRecord(i);

                if(r.getField("OWNER_ID").getNumber().equals(ownerId)){
                   isExist = true;
                   break;
                }
            }

            // EMPL_NUM defaults to EMPL_CODE. This default is applied after the EMPLOYEE row was
            // saved, so it reaches the owner link, the returned delta and the download
            // registration.
            if(employee.getNewRecord(0).getField("EMPL_NUM").isNull()){

               employee.getNewRecord(0).getField("EMPL_NUM").setString(employee.getNewRecord(0).getField("EMPL_CODE").getString());
            }

            // An existing link has its number updated; otherwise a link carrying the number is
            // added.
            if(isExist){

               if( !sysPersonnelOwnerHome.setNumber(
                                           (BigDecimal) (((Object[])keyHolder.value)[0]),
                                           ownerId,
                                           employee.getNewRecord(0).getField("EMPL_NUM").getString(),
                                           errorHolder)){

                   throw new Exception(errorHolder.value);
               }

            }else{

               sysPersonnelOwnerHome.add(
                                        (BigDecimal) (((Object[])keyHolder.value)[0]),
                                        ownerId,
                                        employee.getNewRecord(0).getField("EMPL_NUM").getString());
            }

            // Records the "EM" personnel type for this owner; remove() deletes it and drops the
            // owner link when no type remains.
            sysPersonnelTypeHome.add(
                               (BigDecimal) (((Object[])keyHolder.value)[0]),
                               ownerId,
                               "EM");

            // The returned array has eleven fresh deltas in the class layout; each is filled from
            // the matching input set, and slots absent from the input are passed as null.
            if (dataOutHolder != null) {

                DeltaRecordSet[] result2 = new DeltaRecordSet[] {
                        new DeltaRecordSet(),//employee,
                        new DeltaRecordSet(),//RWD_PUN,
                        new DeltaRecordSet(),//EMPL_FAM_MEM,
                        new DeltaRecordSet(),//EMPL_WORK_EXP
                        new DeltaRecordSet(),//EMPL_CHG
                        new DeltaRecordSet(),//EMPL_EDU_H
                        new DeltaRecordSet(),//EMPL_EVAL
                        new DeltaRecordSet(),//EMPL_SAL_CHG
                        new DeltaRecordSet(),//EMPL_POS_TF
                        new DeltaRecordSet(),//portrait
                        new DeltaRecordSet()//EMPL_ATTR
                };

                RecordSetHelper.saveToDeltaRecordSet(employee,
                                                     result2[0]);
                RecordSetHelper.saveToDeltaRecordSet(rewardPunish,
                                                     result2[1]);
                RecordSetHelper.saveToDeltaRecordSet(familyMember,
                                                     result2[2]);
                RecordSetHelper.saveToDeltaRecordSet(workExperience,
                                                     result2[3]);
                RecordSetHelper.saveToDeltaRecordSet(change,
                                     result2[4]);
                RecordSetHelper.saveToDeltaRecordSet(education,
                                     result2[5]);
                RecordSetHelper.saveToDeltaRecordSet(evaluation,
                                     result2[6]);
                RecordSetHelper.saveToDeltaRecordSet(salaryChange,
                                     result2[7]);
                RecordSetHelper.saveToDeltaRecordSet(positionTransfer,
                                     result2[8]);
                RecordSetHelper.saveToDeltaRecordSet(portrait,
                                     result2[9]);
                RecordSetHelper.saveToDeltaRecordSet(attribute,
                                     result2[10]);

                dataOutHolder.value = result2;
            }

            // The number read here includes the EMPL_CODE default applied above.
            String emplNum = employee.getNewRecord(0).getField("EMPL_NUM").getString();

            SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);

            SysDownloadControlHome sysDownloadControlHome = WaiterFactory.getWaiter(SysDownloadControlHome.class);

            // Registers the employee for download under the user map of this personnel and owner,
            // with the EMPLOYEE table name, the employee number passed twice and "O"; modify and
            // remove make the same call.
            sysDownloadControlHome.register( sysDataExchangePlugInHome.getUserMap(
                                                 (BigDecimal) (((Object[])keyHolder.value)[0]),
                                                 ownerId),
                                             ownerId,
                                             "EMPLOYEE",
                                             emplNum,
                                             emplNum,
                                             "O");

            // The WedgeManager hook named after this class plus ".add" runs last with the key
            // array; it is inside the try, so a failure there also rolls back.
            WedgeManager.run(EmployeeWaiter.class.getName() + ".add", keyHolder.value);

            return true;

        } catch (Exception ex) {

            ExceptionFormat.format(ex, errorHolder);

            // Marking rollback undoes the transaction's database work; a portrait file written
            // above is not part of the transaction.
            TxUnit.setRollback();

            return false;

        }

    }

    /**
     * Modifies an employee.
     *
     * @param key The key value for selecting the employee.
     * @param data The changed delta record set holding the value
     *            changes happening to the employee object to be modified and to one or more related child value beans.
     * @param keyHolder Holder to receive the key of the modified employee.
     * @param dataOutHolder Holder to receive the data out of the
     *           modified employee.
     * @param errorHolder Holder to receive the error message if
     *            returns <code>false</code>.
     *
     * @return <code>true</code> if success or <code>false</code> if
     *         failed.
     *
     * @exception RemoteException
     */
    public boolean modify(Object key, Object data, VariantHolder<Object> keyHolder, VariantHolder<Object> dataOutHolder, VariantHolder<String> errorHolder) throws RemoteException {

        try {

            ResolveHelper rh = new ResolveHelper();

            rh.db = TxUnit.getConnection();

            // data follows the same array layout as in add; slot 0 must hold both the new and old
            // record 0, because the number comparison below reads both.
            DeltaRecordSet[] result = (DeltaRecordSet[])data;
            DeltaRecordSet rewardPunish = null;
            DeltaRecordSet familyMember = null;
            DeltaRecordSet workExperience = null;
            DeltaRecordSet change = null;
            DeltaRecordSet education = null;
            DeltaRecordSet evaluation = null;
            DeltaRecordSet salaryChange = null;
            DeltaRecordSet positionTransfer = null;
            DeltaRecordSet portrait = null;
            DeltaRecordSet attribute = null;
            DeltaRecordSet employee = result[0];

            if (result.length > 1) rewardPunish = result[1];
            if (result.length > 2) familyMember = result[2];
            if (result.length > 3) workExperience = result[3];
            if (result.length > 4) change= result[4];
            if (result.length > 5) education= result[5];
            if (result.length > 6) evaluation= result[6];
            if (result.length > 7) salaryChange= result[7];
            if (result.length > 8) positionTransfer= result[8];
            if (result.length > 9) portrait= result[9];
            if (result.length > 10) attribute = result[10];

            
            BigDecimal ownerId;
            BigDecimal emplId;

            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

            // Requires the EMPLOYEE_MODIFY permission before any write.
            if (!sysUserPaHome.validate(null, "EMPLOYEE_MODIFY", Global.UNKNOWN_ID, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            SysInformationHome sysInfoHome = WaiterFactory.getWaiter(SysInformationHome.class);

            // The key must be {EMPL_ID, OWNER_ID} as BigDecimals, and the owner must equal the
            // session's OWNER_ID; otherwise IllegalArgumentException triggers the rollback path.
            emplId = (BigDecimal) ((Object[])key)[0];

            ownerId = (BigDecimal) ((Object[])key)[1];

            if(ownerId.compareTo((BigDecimal)(WaiterFactory.getSession().
                                              getContext().
                                              getTopic("OWNER_ID")))!= 0){

                throw new IllegalArgumentException();

            }

            // The key is returned unchanged, since modify never changes EMPL_ID.
            keyHolder.value = key;

            HashMap<String, String> rhMap = new HashMap<String, String>();
            rhMap.clear();

            rhMap.put("PRSNL_ID", "EMPL_ID");
            rhMap.put("PRSNL_CODE", "EMPL_CODE");
            rhMap.put("FULL_NAME", "EMPL_NAME");

            SysPersonnelHome sysPersonnelHome = WaiterFactory.getWaiter(SysPersonnelHome.class);

            VariantHolder<Object> sysPersonnelDataHolder = new VariantHolder<Object>();

            sysPersonnelDataHolder.value = new RecordSet();

            // The personnel is loaded by EMPL_ID alone and must exist; otherwise its error message
            // is thrown.
            if (!sysPersonnelHome.get(((Object[])key)[0], sysPersonnelDataHolder, errorHolder)) {

                throw new Exception(errorHolder.value);
            }

            RecordSet sysPersonnel = (RecordSet)sysPersonnelDataHolder.value;

            // The same test as in add: the personnel row is modified only if the copied values
            // change it and it is controlled by this owner.
            sysPersonnel.getRecord(0).copyFrom(employee.getNewRecord(0), rhMap);
            DeltaRecordSet drs = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(sysPersonnel, drs);
            if (drs.recordCount() == 1 &&
                sysPersonnel.getRecord(0).getField("CTRL_UNIT_ID").getNumber().compareTo(ownerId) == 0) {

                VariantHolder<Object> sysPersonnelDataOutHolder = new VariantHolder<Object>();
                sysPersonnelDataOutHolder.value = new DeltaRecordSet();

                VariantHolder<Object> sysPersonnelKeyHolder = new VariantHolder<Object>();
                if (!sysPersonnelHome.modify(((Object[])key)[0], drs, sysPersonnelKeyHolder, sysPersonnelDataOutHolder, errorHolder)) {

                    throw new Exception(errorHolder.value);
                }

                // Values returned by the personnel waiter are written back into the personnel
                // record before it is copied to the employee.
                RecordSetHelper.backfillFromDeltaRecordSet(sysPersonnel, (DeltaRecordSet)sysPersonnelDataOutHolder.value);
            }

            // Copies the personnel values back into the employee record whether or not SYS_PRSNL
            // was modified.
            sysPersonnel.getRecord(0).copyTo(employee.getNewRecord(0), rhMap);

            // As in add, the operator fields and the update time come from the session and the
            // server clock.
            employee.getNewRecord(0).getField("OPR_ID").setNumber(
               (BigDecimal)(WaiterFactory.getSession().getContext().
                            getTopic("USER_ID")));

            employee.getNewRecord(0).getField("OPR_NUM").setString(
                (String)(WaiterFactory.getSession().getContext().
                         getTopic("USER_NUMBER")));

            employee.getNewRecord(0).getField("OPR_NAME").setString(
                (String)(WaiterFactory.getSession().getContext().
                         getTopic("USER_NAME")));

            employee.getNewRecord(0).getField("UPD_TIME").setTimestamp(
                    sysInfoHome.now());

            //Now save rows
            rh.table = "EMPLOYEE";
            // Only table, option, foreignKeyValues and deletedMarks are set for the EMPLOYEE save;
            // childTables is left as this new helper has it.
            rh.option = 1;

            HashMap<String, Object> foreignKey = new HashMap<String, Object>();
            foreignKey.put("EMPL_ID", emplId);
            foreignKey.put("OWNER_ID", ownerId);

            rh.foreignKeyValues = foreignKey;

            HashMap<String, Object> defaultValue = new HashMap<String, Object>();
            defaultValue.put("EMPL_STATUS", "D");
            rh.deletedMarks = defaultValue;

            rh.save(employee);

            // The portrait rows are saved in the state they arrived in, with the same mode rules
            // as add: FL file only, DF file and column, anything else column only.
            if ( portrait != null && portrait.recordCount() > 0) {

                /* Save the portrait into the file system and/or the database, depending on the BLOB saving mode.*/

                SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

                /*******************************************************************************/
                /*** Get the BLOB saving mode from the system parameters.                    ***/
                /*** In the file modes (FL, DF) the portrait is written to a file;           ***/
                /*** unless the mode is FL it is also saved to the database.                 ***/
                /*******************************************************************************/
                String strBlobSavingMode = sysParameterHome.getValue("BLOB_SAVING_MODE");
                String strBlobFilePath = sysParameterHome.getValue("BLOB_FILE_PATH");

                if (strBlobSavingMode != null && (strBlobSavingMode.equals("FL") || strBlobSavingMode.equals("DF"))) {


                    // Same EMPL_ID-only file name that get reads, so a modify overwrites the
                    // earlier file.
                    String strFieldName = "EMPLOYEE.PORTRAIT." + emplId.toString() + ".file";

                    if (strBlobFilePath != null && strBlobFilePath.length() > 0 &&
                            strBlobFilePath.charAt(strBlobFilePath.length() - 1) != File.separatorChar) {

                        strBlobFilePath += File.separator;
                    }

                    FileOutputStream fout = null;

                    if (!portrait.getNewRecord(0).getField("PORTRAIT").isNull()) {

                        fout = new FileOutputStream(strBlobFilePath + strFieldName);

                        fout.write(portrait.getNewRecord(0).getField("PORTRAIT").getBinary());

                        fout.close();
                    }
                }

                // Database storage happens unless the mode is FL.
                if (strBlobSavingMode == null || !strBlobSavingMode.equals("FL")) {

                    rh.table = "EMPLOYEE";
                    rh.option = 2;
                    rh.childTables = null;
                    rh.deletedMarks = null;
                    rh.foreignKeyValues = foreignKey;

                    rh.save(portrait);

                }
            }

            // Each child block keeps the foreign key and clears childTables; this block also
            // clears deletedMarks, so the following child saves run without the EMPLOYEE mark if
            // slot 1 is present.
            if (rewardPunish != null) {

                rh.table = "EMPL_RWD_PUN";
                rh.childTables = null;
                rh.option = 1;
                rh.foreignKeyValues = foreignKey;
                rh.deletedMarks = null;

                rh.save(rewardPunish);

            }

            if (familyMember != null) {

                rh.table = "EMPL_FAM_MEM";
                rh.childTables = null;
                rh.option = 1;
                rh.foreignKeyValues = foreignKey;

                rh.save(familyMember);

            }

            if (workExperience != null) {

                rh.table = "EMPL_WORK_EXP";
                rh.childTables = null;
                rh.option = 1;
                rh.foreignKeyValues = foreignKey;

                rh.save(workExperience);
            }

            if (change != null) {

                rh.table = "EMPL_CHG";
                rh.childTables = null;
                rh.option = 1;
                rh.foreignKeyValues = foreignKey;

                rh.save(change);
            }

            if (education != null) {

                rh.table = "EMPL_EDU_H";
                rh.childTables = null;
                rh.option = 1;
                rh.foreignKeyValues = foreignKey;

                rh.save(education);
            }

            if (evaluation != null) {

                rh.table = "EMPL_EVAL";
                rh.childTables = null;
                rh.option = 1;
                rh.foreignKeyValues = foreignKey;

                rh.save(evaluation);
            }

            if (salaryChange != null) {

                rh.table = "EMPL_SAL_CHG";
                rh.childTables = null;
                rh.option = 1;
                rh.foreignKeyValues = foreignKey;

                rh.save(salaryChange);
            }

            if (positionTransfer != null) {

                rh.table = "EMPL_POS_TF";
                rh.childTables = null;
                rh.option = 1;
                rh.foreignKeyValues = foreignKey;

                rh.save(positionTransfer);

            }

            if (attribute != null) {

                // Unlike add, an empty attribute set is not passed to save.
                if (attribute.recordCount() > 0) {

                    rh.table = "EMPL_ATTR";
                    rh.childTables = null;
                    rh.option = 1;
                    rh.foreignKeyValues = foreignKey;
                    
                    rh.save(attribute);
                }
            }

            //update the SYS_PRSNL_OWNER
            if (! employee.getNewRecord(0).getField("EMPL_NUM").getString().
                equals(employee.getOldRecord(0).getField("EMPL_NUM").getString())) {

                // Reached only when the new EMPL_NUM differs from the old one by String.equals;
                // the owner link then receives the new number for this personnel and owner.
                SysPersonnelOwnerHome sysPersonnelOwnerHome = WaiterFactory.getWaiter(SysPersonnelOwnerHome.class);

                if (!sysPersonnelOwnerHome.setNumber(emplId,
                                           ownerId,
                                           employee.getNewRecord(0).getField("EMPL_NUM").getString(),
                                           errorHolder) ) {

                    throw new Exception(errorHolder.value);
                }

            }

            // The current number is used for download registration whether or not it changed.
            String emplNum = employee.getNewRecord(0).getField("EMPL_NUM").getString();

            SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);

            SysDownloadControlHome sysDownloadControlHome = WaiterFactory.getWaiter(SysDownloadControlHome.class);

            sysDownloadControlHome.register(sysDataExchangePlugInHome.getUserMap(emplId,
                                                                                 ownerId),
                              ownerId,
                              "EMPLOYEE",
                              emplNum,
                              emplNum,
                              "O");

            // Output is built exactly as in add: eleven deltas in the class layout, filled from
            // the matching input slots.
            if (dataOutHolder != null) {

                DeltaRecordSet[] result2 = new DeltaRecordSet[] {
                        new DeltaRecordSet(),//employee,
                        new DeltaRecordSet(),//RWD_PUN,
                        new DeltaRecordSet(),//EMPL_FAM_MEM,
                        new DeltaRecordSet(),//EMPL_WORK_EXP
                        new DeltaRecordSet(),//EMPL_CHG
                        new DeltaRecordSet(),//EMPL_EDU_H
                        new DeltaRecordSet(),//EMPL_EVAL
                        new DeltaRecordSet(),//EMPL_SAL_CHG
                        new DeltaRecordSet(),//EMPL_POS_TF
                        new DeltaRecordSet(),//portrait
                        new DeltaRecordSet()//EMPL_ATTR
                };

                RecordSetHelper.saveToDeltaRecordSet(employee,
                                                     result2[0]);
                RecordSetHelper.saveToDeltaRecordSet(rewardPunish,
                                                     result2[1]);
                RecordSetHelper.saveToDeltaRecordSet(familyMember,
                                                     result2[2]);
                RecordSetHelper.saveToDeltaRecordSet(workExperience,
                                                     result2[3]);
                RecordSetHelper.saveToDeltaRecordSet(change,
                                     result2[4]);
                RecordSetHelper.saveToDeltaRecordSet(education,
                                     result2[5]);
                RecordSetHelper.saveToDeltaRecordSet(evaluation,
                                     result2[6]);
                RecordSetHelper.saveToDeltaRecordSet(salaryChange,
                                     result2[7]);
                RecordSetHelper.saveToDeltaRecordSet(positionTransfer,
                                     result2[8]);
                RecordSetHelper.saveToDeltaRecordSet(portrait,
                                     result2[9]);
                RecordSetHelper.saveToDeltaRecordSet(attribute,
                                     result2[10]);

                dataOutHolder.value = result2;
            }

            // The ".modify" hook receives the caller's key array and runs after every write.
            WedgeManager.run(EmployeeWaiter.class.getName() + ".modify", key);

            return true;

        } catch (Exception ex) {

            ExceptionFormat.format(ex, errorHolder);

            // Any failure, including a refusal from the personnel or owner waiters, marks the
            // whole modification for rollback.
            TxUnit.setRollback();

            return false;

        }
    }

    /**
     * Removes an employee.
     *
     * @param key The key value for selecting the employee.
     * @param errorHolder Holder to receive the error message if
     *            returns <code>false</code>.
     *
     * @return <code>true</code> if success or <code>false</code> if
     *         failed.
     *
     * @exception RemoteException
     */
    public boolean remove(Object key, VariantHolder<String> errorHolder) throws RemoteException {

        try {

            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

            // Requires the EMPLOYEE_DELETE permission before anything is touched.
            if (!sysUserPaHome.validate(null, "EMPLOYEE_DELETE", Global.UNKNOWN_ID, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            // The key must be {EMPL_ID, OWNER_ID} as BigDecimals, and the owner must equal the
            // session's.
            BigDecimal emplId = (BigDecimal) ((Object[])key)[0];

            BigDecimal ownerId = (BigDecimal) ((Object[])key)[1];

            if(ownerId.compareTo((BigDecimal)(WaiterFactory.getSession().
                                              getContext().
                                              getTopic("OWNER_ID")))!= 0){

                throw new IllegalArgumentException();

            }

            SysPersonnelOwnerHome sysPersonnelOwnerHome = WaiterFactory.getWaiter(SysPersonnelOwnerHome.class);

            // The owner-specific number is read before any removal, because the download
            // registration and the audit below need it after the owner link may be gone.
            String emplNum = sysPersonnelOwnerHome.getNumber(emplId, ownerId);

            SysInformationHome sysInfoHome = WaiterFactory.getWaiter(SysInformationHome.class);

            ResolveHelper rh = new ResolveHelper();

            rh.db = TxUnit.getConnection();

            rh.table = "EMPLOYEE";
            // The employee and its eight child tables are removed through the helper. deletedMarks
            // supplies EMPL_STATUS = "D" and the current time, and get and list filter on that
            // status.
            rh.childTables = new String[] {"EMPL_RWD_PUN", "EMPL_FAM_MEM", "EMPL_WORK_EXP",
                                           "EMPL_CHG", "EMPL_EDU_H", "EMPL_EVAL", "EMPL_SAL_CHG",
                                           "EMPL_POS_TF"};
            HashMap<String, Object> defaultValues = new HashMap<String, Object>();
            defaultValues.put("EMPL_STATUS", "D");
            defaultValues.put("UPD_TIME", sysInfoHome.now());
            rh.deletedMarks = defaultValues;

            rh.removeByKey(key);

            //remove SHOP_EMP
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // Removes shop assignments only for shops of this owner; an employee assigned to shops
            // of owners 3 and 5 and removed under owner 3 keeps the owner 5 assignments.
            ns.prepare("DELETE FROM SHOP_EMP "
                       + "WHERE EMPL_ID = :EMPL_ID "
                       + "AND EXISTS (SELECT 1 FROM SHOP WHERE SHOP.SHOP_ID = SHOP_EMP.SHOP_ID "
                       + "AND SHOP.OWNER_ID = :OWNER_ID)");
            ns.setBigDecimal("EMPL_ID", emplId);
            ns.setBigDecimal("OWNER_ID", ownerId);

            ns.executeUpdate();

            ns.close();

            //remove SYS_PRSNL_TYPE
            SysPersonnelTypeHome sysPersonnelTypeHome = WaiterFactory.getWaiter(SysPersonnelTypeHome.class);
            // Only the "EM" type is removed; other types of the same personnel under this owner
            // stay.
            sysPersonnelTypeHome.remove(emplId, ownerId, "EM");

            //remove SYS_PRSNL_OWNER
            VariantHolder<Object> variantHolder = new VariantHolder<Object> ();

            variantHolder.value = new RecordSet ();

            // Lists the types left for this personnel and owner after the "EM" type was removed.
            if (!sysPersonnelTypeHome.list( emplId,
                               ownerId,
                               variantHolder,
                               errorHolder)){

                throw new Exception(errorHolder.value);
            }

            RecordSet drs = (RecordSet) variantHolder.value;

            // The owner link is dropped only when no type remains, so a personnel with another
            // role under the same owner keeps its number. The SYS_PRSNL row itself is never
            // removed here.
            if(drs.recordCount()==0){

                sysPersonnelOwnerHome.remove(emplId, ownerId);
            }

            SysDataExchangePlugInHome sysDataExchangePlugInHome = WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);

            SysDownloadControlHome sysDownloadControlHome = WaiterFactory.getWaiter(SysDownloadControlHome.class);

            // Registers the removal for download with the number read before the rows were
            // removed.
            sysDownloadControlHome.register(sysDataExchangePlugInHome.getUserMap(emplId, ownerId),
                    ownerId,
                    "EMPLOYEE",
                    emplNum,
                    emplNum,
                    "O");

            // The ".remove" hook runs after the database changes and before the audit entry.
            WedgeManager.run(EmployeeWaiter.class.getName() + ".remove", key);

            //Audit message
            Object[] infos = new Object[] {
                WaiterFactory.getSession().
                         getContext().
                         getTopic("OWNER_CODE"),
                emplNum
            };

            // The audit entry records the session's OWNER_CODE and the removed employee's number.
            SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);

            sysAuditHome.audit(null, "EMPLOYEE_DELETE", infos);

            return true;

        } catch (Exception ex) {

            ExceptionFormat.format(ex, errorHolder);

            // A failure at any step, including the audit, rolls back the removal, the shop
            // assignments and the type and owner changes together.
            TxUnit.setRollback();

            return false;

        }

    }

}
