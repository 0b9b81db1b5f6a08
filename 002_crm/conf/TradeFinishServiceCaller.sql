-- Sample rows for TradeFinishServiceCaller.xml, on crm11 (run again to reset): trade 71 plain, 72 of batch
-- 1000011, 73 lacking TRADE_STAFF_ID (fails); put TradeFinishServiceCaller-cen1.sql into cen1
DELETE FROM TF_B_TRADE WHERE TRADE_ID IN (71, 72, 73);
DELETE FROM TL_BPM_ERROR_LOG WHERE ERR_DESC = 'finish';
INSERT INTO TF_B_TRADE(TRADE_ID, ACCEPT_MONTH, ORDER_ID, BATCH_ID, SUBSCRIBE_STATE, CANCEL_TAG, TRADE_STAFF_ID,
  TRADE_DEPART_ID, TRADE_CITY_CODE, TRADE_EPARCHY_CODE, EPARCHY_CODE) VALUES
  (71, 1, 7, NULL, 'F', '0', 'SUPERUSR', '00309', '0898', '0898', '0898'),
  (72, 1, 7, 1000011, 'F', '0', 'SUPERUSR', '00309', '0898', '0898', '0898'),
  (73, 1, 8, NULL, 'F', '0', NULL, '00309', '0898', '0898', '0898');
