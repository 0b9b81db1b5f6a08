-- sample rows for TiOSmsJob.xml: run on crm42 (validDays 3). 8001..8003 are sent; 8004 (no content), 8005
-- (referred 5 days ago), 8006 (state 7) and 8007 (referred tomorrow) stay.
INSERT INTO TI_O_SMS(SMS_NOTICE_ID, EPARCHY_CODE, IN_MODE_CODE, RECV_OBJECT, SMS_TYPE_CODE, NOTICE_CONTENT, REFER_TIME, DEAL_STATE, MONTH, DAY)
  VALUES (8001, '0898', '0', '13800000001', '10', 'sample notice one', SYSDATE - 1, '0', 12, 17),
  (8002, '0898', '0', '13800000002', '10', 'sample notice two', SYSDATE - 1, '15', 12, 17),
  (8003, '0898', '0', '13800000003', '10', 'sample notice three', SYSDATE - 1, NULL, 12, 17),
  (8004, '0898', '0', '13800000004', '10', NULL, SYSDATE - 1, '0', 12, 17),
  (8005, '0898', '0', '13800000005', '10', 'sample notice five', SYSDATE - 5, '0', 12, 17),
  (8006, '0898', '0', '13800000006', '10', 'sample notice six', SYSDATE - 1, '7', 12, 17),
  (8007, '0898', '0', '13800000007', '10', 'sample notice seven', SYSDATE + 1, '0', 12, 17);
