-- Seed of 001_com (taldevo) that needs the tables of 028_econnect and 029_workbench, so it loads
-- after them.

-- The interface user: the outside systems' documents are made as TALDEVO_INTF_USER
-- (GetIdUtils.getUserId joins SYS_USER and SYS_PRSNL on the id); no password, no login.
INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME, INPUT_CODE, CTRL_UNIT_ID, OPR_ID, PRSNL_STATUS, SHARED)
SELECT LAST_NUM + 1, 'TALDEVO_INTF_USER', 'Interface user', 'TALDEVO_INTF_USER', 1, 1, 'A', 'F'
FROM SYS_REF_NUM_DTL WHERE REF_NUM_ID = 'PRSNL_ID' AND UNIT_ID = 0;
UPDATE SYS_REF_NUM_DTL SET LAST_NUM = LAST_NUM + 1 WHERE REF_NUM_ID = 'PRSNL_ID' AND UNIT_ID = 0;
INSERT INTO SYS_USER (USER_ID, OWNER_ID, USER_PSWD)
SELECT PRSNL_ID, 1, NULL FROM SYS_PRSNL WHERE PRSNL_CODE = 'TALDEVO_INTF_USER';

-- The sales return send to SAP (queued by nothing yet: SrcCheckWedge runs it at once).
INSERT INTO IP4C_TASK_TYPE (TYPE_CODE, EXEC_HOME, DESCRIPTION) VALUES
  ('TALDEVO_SLC_SEND', 'com.taldevo.crosslink.ip4ctask.homeintf.TaldevoSlcSendToSapHome', 'Sales return contract to SAP');
