-- The sample of TriggerServiceCaller.xml (route crmg, after crm-schema.sql): two group-to-CRM sync
-- rows of today. Run it again to reset.
DELETE FROM TI_B_USER_GRPTOCRM;
INSERT INTO TI_B_USER_GRPTOCRM (SYNC_SEQUENCE, SYNC_DAY, STATE)
  SELECT X, EXTRACT(DAY FROM SYSDATE), '0' FROM SYSTEM_RANGE(1, 2);
