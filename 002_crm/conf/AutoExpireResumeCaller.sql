-- The sample of AutoExpireResumeCaller.xml (route cen1, after crm-schema.sql): two expired orders
-- to resume; the second lacks TRADE_DEPART_ID. Run it again to reset.
DELETE FROM TF_B_ORDER_EXPIRE;
INSERT INTO TF_B_ORDER_EXPIRE (EXP_ID, EXEC_MONTH, SERIAL_NUMBER, SVC_NAME, ACCEPT_DATA1, ACCEPT_DATA2,
  TRADE_STAFF_ID, TRADE_DEPART_ID, TRADE_CITY_CODE, TRADE_EPARCHY_CODE, DEAL_STATE) VALUES
(1, 12, '13800000001', 'SS.ExpireResumeSVC', '{"PRODUCT_ID":"10001",', '"ROUTE_EPARCHY_CODE":"0898"}', 'S001', 'D001', '0898', '0898', '0'),
(2, 12, '13800000002', 'SS.ExpireResumeSVC', '{"PRODUCT_ID":"10001"}', NULL, 'S001', NULL, '0898', '0898', '0');
