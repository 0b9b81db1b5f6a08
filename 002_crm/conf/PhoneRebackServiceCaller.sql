-- The sample of PhoneRebackServiceCaller.xml (route res, after crm-schema.sql): two numbers to take
-- back. Run it again to reset.
DELETE FROM TF_R_PHONE_RECYCLE;
DELETE FROM TF_R_PHONE_RECYCLE_SUCC;
INSERT INTO TF_R_PHONE_RECYCLE (DAY, SERIAL_NUMBER, EPARCHY_CODE, RES_STATE, STATE, UPDATE_TIME) VALUES
(17, '13800000010', '0898', '5', '0', SYSDATE), (17, '13800000011', '0898', '5', '0', SYSDATE);
