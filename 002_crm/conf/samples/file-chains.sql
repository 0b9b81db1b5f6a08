-- Sample rows of the file chains, on cen1: the number range of eparchy 0899 (route crm12 in dbroute.properties)
-- and the TD_S_COMMPARA 2317 row of OldFilesRemoveJob (folder run/crm/files/old, 3 days, prefixes CFR and VOC)
INSERT INTO TD_M_MOFFICE(SERIALNUMBER_S, SERIALNUMBER_E, EPARCHY_CODE) VALUES ('13700000000', '13799999999', '0899');
INSERT INTO TD_S_COMMPARA(SUBSYS_CODE, PARAM_ATTR, PARAM_CODE, PARA_CODE1, PARA_CODE2, PARA_CODE7, PARA_CODE8)
  VALUES ('CSM', 2317, '1', 'run/crm/files/old', '3', 'CFR', 'VOC');
