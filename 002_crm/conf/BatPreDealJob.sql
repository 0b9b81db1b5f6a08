-- Sample rows for BatPreDealJob.xml, on cen1 (run again to reset): a window all day; batch 1 plain, batch 2
-- related to batch 3 (done), batch 4 related to batch 5 (one record still in work); batch 2 comes first, as the
-- job closes a relation whose related batch is done even before the first batch is parked (which then stays A)
DELETE FROM TD_S_COMMPARA WHERE PARAM_ATTR = 2108;
DELETE FROM TF_B_TRADE_BAT;
DELETE FROM TF_B_TRADE_BATDEAL;
DELETE FROM TF_B_TRADE_BAT_RELATION;
INSERT INTO TD_S_COMMPARA(SUBSYS_CODE, PARAM_ATTR, EPARCHY_CODE, PARA_CODE1, PARA_CODE2, START_DATE, END_DATE)
  VALUES ('CSM', 2108, 'ZZZZ', '0000', '2359', SYSDATE - 1, SYSDATE + 365);
INSERT INTO TF_B_TRADE_BAT(BATCH_ID, AUDIT_STATE) VALUES (1, '0'), (2, '0'), (4, '2');
INSERT INTO TF_B_TRADE_BATDEAL(OPERATE_ID, BATCH_ID, DEAL_STATE, DEAL_TIME) VALUES (1000021, 2, '1', SYSDATE - 1),
  (1000011, 1, '1', SYSDATE - 1), (1000012, 1, '1', SYSDATE - 1), (1000031, 3, '5', SYSDATE - 1),
  (1000041, 4, '1', SYSDATE - 1), (1000051, 5, '4', SYSDATE - 1);
INSERT INTO TF_B_TRADE_BAT_RELATION(BATCH_ID, RELATION_BATCH_ID, DEAL_STATE) VALUES (2, 3, '0'), (4, 5, '0');
