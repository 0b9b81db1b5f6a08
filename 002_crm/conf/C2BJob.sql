-- The sample of C2BJob.xml (route crm41, after crm-schema.sql): two CRM tables and their backup
-- tables, three config rows (two for TI_B_USER, one of them SQL_MODE 2; one SQL_MODE 1 for
-- TI_B_CUSTOMER) and 300 sync rows of today: users on 200 of them, customers on the other 100.
DROP TABLE IF EXISTS TI_B_USER;
DROP TABLE IF EXISTS TI_B_USER_BAK;
DROP TABLE IF EXISTS TI_B_CUSTOMER;
DROP TABLE IF EXISTS TI_B_CUSTOMER_BAK;
CREATE TABLE TI_B_USER (SYNC_SEQUENCE NUMBER(16), SYNC_DAY NUMBER(2), USER_ID NUMBER(16),
  SERIAL_NUMBER VARCHAR2(20), REMOVE_TAG VARCHAR2(1));
CREATE TABLE TI_B_USER_BAK AS SELECT * FROM TI_B_USER;
CREATE TABLE TI_B_CUSTOMER (SYNC_SEQUENCE NUMBER(16), SYNC_DAY NUMBER(2), CUST_ID NUMBER(16), CUST_NAME VARCHAR2(50));
CREATE TABLE TI_B_CUSTOMER_BAK AS SELECT * FROM TI_B_CUSTOMER;

DELETE FROM TD_B_CRMTOBILLING;
INSERT INTO TD_B_CRMTOBILLING (SYNC_ID, B_TABLE, C_TABLE, SQL_MODE, SQL_DEFINE, SQL_COND, BACK_TABLE, BACK_SQL1, BACK_SQL2, STATE) VALUES
('1', 'TF_F_USER', 'TI_B_USER', '0', '''USER'', b.user_id, b.serial_number, b.remove_tag', NULL, 'TI_B_USER_BAK',
 'insert into ti_b_user_bak select * from ti_b_user s where (s.sync_sequence, s.sync_day) in ',
 '(select t.sync_sequence, t.sync_day from ti_b_synchinfo_tmp t)', '1'),
('2', 'TF_F_USER_DESTROY', 'TI_B_USER', '2', '''DESTROY'', b.user_id, b.serial_number', 'b.remove_tag = ''1''', 'TI_B_USER_BAK',
 'insert into ti_b_user_bak select * from ti_b_user s where (s.sync_sequence, s.sync_day) in ',
 '(select t.sync_sequence, t.sync_day from ti_b_synchinfo_tmp t)', '1'),
('3', 'TF_F_CUSTOMER', 'TI_B_CUSTOMER', '1',
 'select ''CUSTOMER'', b.cust_id, b.cust_name from ti_b_synchinfo_tmp t, ti_b_customer b where t.sync_sequence = b.sync_sequence and t.sync_day = b.sync_day',
 NULL, 'TI_B_CUSTOMER_BAK', 'insert into ti_b_customer_bak select s.* from ti_b_customer s, ti_b_synchinfo_tmp t ',
 'where t.sync_sequence = s.sync_sequence and t.sync_day = s.sync_day', '1');

DELETE FROM TI_B_SYNCHINFO;
DELETE FROM TI_B_SYNCHINFO_TMP;
DELETE FROM TI_BH_SYNCHINFO;
INSERT INTO TI_B_SYNCHINFO (SYNC_SEQUENCE, SYNC_DAY, SYNC_TYPE, TRADE_ID, STATE, SYNC_TIME)
  SELECT X, EXTRACT(DAY FROM SYSDATE), '0', 1100000000 + X, '0', SYSDATE FROM SYSTEM_RANGE(1, 300);
INSERT INTO TI_B_USER SELECT X, EXTRACT(DAY FROM SYSDATE), 3100000000 + X, '1380000' || LPAD(X, 4, '0'),
  CASE WHEN MOD(X, 10) = 1 THEN '1' ELSE '0' END FROM SYSTEM_RANGE(1, 300) WHERE MOD(X, 3) <> 0;
INSERT INTO TI_B_CUSTOMER SELECT X, EXTRACT(DAY FROM SYSDATE), 2100000000 + X, 'customer ' || X
  FROM SYSTEM_RANGE(1, 300) WHERE MOD(X, 3) = 0;
