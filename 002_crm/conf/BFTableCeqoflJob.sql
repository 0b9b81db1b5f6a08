-- The sample of BFTableCeqoflJob.xml (route cen1, after crm-schema.sql): its own tables, alert rule
-- 1001 and data. The rule alerts users whose fee of the operate day is more than twice that of the
-- day before, if the day's load is done and they had a bill in the operate month or the 2 before.
CREATE TABLE IF NOT EXISTS TF_USAGE (USER_ID VARCHAR2(20), DAY_ID VARCHAR2(8), FEE NUMBER(16));
CREATE TABLE IF NOT EXISTS TF_BILL (USER_ID VARCHAR2(20), MONTH_ID VARCHAR2(6));
CREATE TABLE IF NOT EXISTS TL_DAY_DONE (DAY_ID VARCHAR2(8));
CREATE TABLE IF NOT EXISTS TF_ALERT (USER_ID VARCHAR2(20), ALERT_TYPE VARCHAR2(10), ALERT_STYPE VARCHAR2(10),
  OPERATE_DATE VARCHAR2(8), FEE NUMBER(16), PREV_FEE NUMBER(16));
CREATE TABLE IF NOT EXISTS TL_ALERT_LOG (RULE_ID VARCHAR2(20), OPERATE_DATE VARCHAR2(8), RESULT_CODE VARCHAR2(10),
  RESULT_INFO VARCHAR2(4000), BEGIN_TIME DATE, END_TIME DATE);

DELETE FROM TD_S_ALERT_RULE WHERE RULE_ID = '1001';
INSERT INTO TD_S_ALERT_RULE (RULE_ID, ALERT_TYPE, ALERT_STYPE, EXTRACTOR, OPERATOR, CONDITIONS, QUERYS, FILTERS, LOADERS, PLUGINS) VALUES ('1001', 'FEE', 'DOUBLE',
'<extractor extractor="com.valvalio.aee.app.crm.alert.e.DBExtractor" database="cen1" selectSQL="SELECT USER_ID, FEE FROM TF_USAGE WHERE DAY_ID = ''${OPERATE_DATE}''"/>',
'<operator operator="com.valvalio.aee.app.crm.alert.o.MVELOperator" mvelExpr="Integer.parseInt(FEE) > 2 * Integer.parseInt(PREV_FEE)"/>',
'<conditions><c1 c1="com.valvalio.aee.app.crm.alert.c.ExistDataIsTDBCondition" database="cen1" selectSQL="SELECT 1 FROM TL_DAY_DONE WHERE DAY_ID = :OPERATE_DATE"/></conditions>',
'<querys><q1 q1="com.valvalio.aee.app.crm.alert.q.DBQuery" database="cen1" selectSQL="SELECT NVL(SUM(FEE), 0) AS PREV_FEE FROM TF_USAGE WHERE USER_ID = :USER_ID AND DAY_ID = ''${OPERATE_DATE-1}''"/>'
 || '<q2 q2="com.valvalio.aee.app.crm.alert.q.SequentMonthDBQuery" cnt="3" database="cen1" selectSQL="SELECT USER_ID FROM TF_BILL WHERE USER_ID = :USER_ID AND MONTH_ID = :OPERATE_MONTH"/></querys>',
'<filters><f1 f1="com.valvalio.aee.app.crm.alert.f.DBFilter" database="cen1" selectSQL="SELECT 1 FROM TF_ALERT WHERE USER_ID = :USER_ID AND OPERATE_DATE = :OPERATE_DATE"/></filters>',
'<loaders><l1 l1="com.valvalio.aee.app.crm.alert.l.DBLoader" database="cen1"'
 || ' insertSQL="INSERT INTO TF_ALERT (USER_ID, ALERT_TYPE, ALERT_STYPE, OPERATE_DATE, FEE, PREV_FEE) VALUES (:USER_ID, :ALERT_TYPE, :ALERT_STYPE, :OPERATE_DATE, :FEE, :PREV_FEE)"'
 || ' updateSQL="UPDATE TF_ALERT SET FEE = :FEE, PREV_FEE = :PREV_FEE WHERE USER_ID = :USER_ID AND OPERATE_DATE = :OPERATE_DATE"/></loaders>',
'<plugins><p1 p1="com.valvalio.aee.app.crm.alert.plugin.LogPlugin" logDB="cen1"'
 || ' logPrepareSQL="DELETE FROM TL_ALERT_LOG WHERE RULE_ID = :RULE_ID AND OPERATE_DATE = :OPERATE_DATE"'
 || ' logBeginSQL="INSERT INTO TL_ALERT_LOG (RULE_ID, OPERATE_DATE, BEGIN_TIME) VALUES (:RULE_ID, :OPERATE_DATE, SYSDATE)"'
 || ' logEndSQL="UPDATE TL_ALERT_LOG SET RESULT_CODE = :RESULT_CODE, RESULT_INFO = :RESULT_INFO, END_TIME = SYSDATE WHERE RULE_ID = :RULE_ID AND OPERATE_DATE = :OPERATE_DATE"/></plugins>');

DELETE FROM TF_USAGE;
DELETE FROM TF_BILL;
DELETE FROM TL_DAY_DONE;
DELETE FROM TF_ALERT;
DELETE FROM TL_ALERT_LOG;
INSERT INTO TF_USAGE VALUES ('U1', '20240301', 300), ('U2', '20240301', 120), ('U3', '20240301', 500), ('U4', '20240301', 90),
  ('U1', '20240229', 100), ('U2', '20240229', 100), ('U3', '20240229', 100);
INSERT INTO TF_BILL VALUES ('U1', '202402'), ('U2', '202401'), ('U4', '202312');
INSERT INTO TL_DAY_DONE VALUES ('20240301');
-- U1 was alerted already (the filter finds it, so it is updated)
INSERT INTO TF_ALERT (USER_ID, ALERT_TYPE, ALERT_STYPE, OPERATE_DATE, FEE, PREV_FEE) VALUES ('U1', 'FEE', 'DOUBLE', '20240301', 1, 1);
