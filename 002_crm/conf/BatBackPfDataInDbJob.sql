-- Sample row for BatBackPfDataInDbJob.xml, on cen1: the reply file made by `002_crm/conf/pf-reply.sh run/pf/bpf 00002`
INSERT INTO TF_AEE_FILEINDB(FILE_SEQUENCE, FILE_PATH, FILE_NAME, BIZ_TYPE, DEAL_STATE)
  VALUES ('2024010100001', 'run/pf/bpf', 'PF_ORDER_SYNC_2024010112000000001_RSP_00002.zip', 'pf', '0');
