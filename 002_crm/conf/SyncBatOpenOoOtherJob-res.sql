-- sample row for SyncBatOpenOoOtherJob.xml: run on res. The kept date of eparchy 0898, 40 days ago, as
-- a full date-time: H2's TO_DATE does not read the date-only text that the job itself writes.
DELETE FROM TF_M_EXT_NUM WHERE PARA_ATTR = 3999 AND EPARCHY_CODE = '0898';
INSERT INTO TF_M_EXT_NUM(EPARCHY_CODE, PARA_ATTR, PARA_CODE1, PARA_CODE2, PARA_VALUE1, VALID_TAG)
  VALUES ('0898', 3999, 'BAT_SYNCBATOPENTOOTHER', '0898', TO_CHAR(SYSDATE - 40, 'YYYY-MM-DD') || ' 00:00:00', '0');
