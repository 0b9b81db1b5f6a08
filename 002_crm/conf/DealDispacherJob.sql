-- The sample of DealDispacherJob.xml (route cen1, after crm-schema.sql): deal type DISCNT names its
-- class in TD_S_STATIC (a deployment's class, not in this code), type SVC has none configured; one
-- expired deal of each. Run it again to reset.
DELETE FROM TD_S_STATIC WHERE TYPE_ID = 'EXPIRE_DEAL_CLASS';
INSERT INTO TD_S_STATIC (TYPE_ID, DATA_ID, DATA_NAME, PDATA_ID, SUBSYS_CODE, EPARCHY_CODE, VALID_FLAG) VALUES
('EXPIRE_DEAL_CLASS', 'DISCNT', 'discount expiry', 'com.valvalio.aee.app.crm.expiredeal.DiscntExpireDeal', 'CSM', 'ZZZZ', 'U');
DELETE FROM TF_F_EXPIRE_DEAL;
INSERT INTO TF_F_EXPIRE_DEAL (DEAL_ID, DEAL_TYPE, DEAL_COUNT, DEAL_STATE, DEAL_TIME) VALUES
(1, 'DISCNT', 0, '0', SYSDATE - 1), (2, 'SVC', 0, '0', SYSDATE - 1);
