-- Sample rows for BatTradeSyncJob.xml, on cen1 (run again to reset): order 1000011 with one trade (failed), orders
-- 1000012..1000015 with several trades: one failed, all ok, all initial, mixed
DELETE FROM TI_B_BATCHORDER_STATE;
DELETE FROM TI_B_BATCHTRADE_STATE;
INSERT INTO TI_B_BATCHORDER_STATE(BATCH_ID, OPERATE_ID, ACCEPT_MONTH, SYNC_STATE, NEXT_SYNC_DATE, ORDER_STATE,
  CREATE_DATE) VALUES (1, 1000011, 1, '0', SYSDATE - 1, '-1', SYSDATE - 1), (2, 1000012, 1, '1', SYSDATE - 1, '-1', SYSDATE - 1),
  (3, 1000013, 1, '1', SYSDATE - 1, '-1', SYSDATE - 1), (4, 1000014, 1, '-1', SYSDATE - 1, '-1', SYSDATE - 1),
  (5, 1000015, 1, '2', SYSDATE - 1, '-1', SYSDATE - 1);
INSERT INTO TI_B_BATCHTRADE_STATE(BATCH_ID, OPERATE_ID, ACCEPT_MONTH, TRADE_ID, TRADE_STATE, TRADE_RESULT) VALUES
  (1, 1000011, 1, 11, '1', 'failed'), (2, 1000012, 1, 21, '0', 'ok'), (2, 1000012, 1, 22, '1', 'failed'),
  (3, 1000013, 1, 31, '0', 'ok'), (3, 1000013, 1, 32, '0', 'ok'), (4, 1000014, 1, 41, '-1', 'init'),
  (4, 1000014, 1, 42, '-1', 'init'), (5, 1000015, 1, 51, '0', 'ok'), (5, 1000015, 1, 52, '-1', 'init');
