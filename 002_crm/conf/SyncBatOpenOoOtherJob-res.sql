-- sample row for SyncBatOpenOoOtherJob.xml: run on res. The kept date of eparchy 0898, as the job writes it
-- (yyyy-MM-dd): three days before the 2nd of yesterday's month.
DELETE FROM TF_M_EXT_NUM WHERE PARA_ATTR = 3999 AND EPARCHY_CODE = '0898';
INSERT INTO TF_M_EXT_NUM(EPARCHY_CODE, PARA_ATTR, PARA_CODE1, PARA_CODE2, PARA_VALUE1, VALID_TAG)
  VALUES ('0898', 3999, 'BAT_SYNCBATOPENTOOTHER', '0898', TO_CHAR((TRUNC(SYSDATE - 1) - EXTRACT(DAY FROM SYSDATE - 1) + 1) - 2, 'YYYY-MM-DD'), '0');
