/*
 * Deletes aged files from directories configured in TD_S_COMMPARA rows. For each row, PARA_CODE1
 * names the directory, PARA_CODE2 the number of days to keep files, and PARA_CODE7 to PARA_CODE12
 * the file name prefixes that may be removed. A file is deleted when its name starts with any
 * non-null prefix and its last modification lies more than the kept days in the past. Rows with no
 * day count, and directories that are missing, are logged as errors and skipped.
 */
package com.valvalio.aee.app.crm.common.job;

import com.valvalio.aee.app.crm.common.Dao;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.platform.AEEPlatform;

import java.io.File;
import java.io.FilenameFilter;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class OldFilesRemoveJob extends Job {

	private String database;

	private String paramSQL = "SELECT C.* FROM TD_S_COMMPARA C WHERE C.PARAM_ATTR = '2317' AND C.SUBSYS_CODE = 'CSM' and PARAM_CODE='1'";

	/**
	 * The prefix fields and oldFileLeftDays hold the current row's values for the anonymous
	 * filter, which reads them while listFiles runs; each row overwrites them.
	 */
	private String PARA_CODE7;

	private String PARA_CODE8;

	private String PARA_CODE9;

	private String PARA_CODE10;

	private String PARA_CODE11;

	private String PARA_CODE12;

	private int oldFileLeftDays;

	@Override
	public void execute(IJobSession ctx) throws Exception {
		delOldFile();
	}

	public void log(String message) {
		try {
			AEEPlatform.getInstance().getLogger().info(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void error(String message) {
		try {
			AEEPlatform.getInstance().getLogger().error(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除规定时间之外的过期文件
	 * 
	 * @throws Exception
	 */
	private void delOldFile() throws Exception {
		Dao dao = new Dao();
		List<Map<String, String>> dealInfos = dao.doDatabaseQueryByRoute(
				paramSQL, null, database);
		if (dealInfos != null && dealInfos.size() > 0) {
			for (int i = 0; i < dealInfos.size(); i++) {
				Map<String, String> dealInfo = dealInfos.get(i);
				if (dealInfo != null) {
					String filePathNew = dealInfo.get("PARA_CODE1");
					String oldFileLeftDaysStr = dealInfo.get("PARA_CODE2");
					if (oldFileLeftDaysStr == null
							|| "".equals(oldFileLeftDaysStr)) {
						error("not find conf oldFileLeftDays on PARA_CODE2");
						continue;
					}
					// A non-numeric day count throws NumberFormatException out of execute, so the
					// remaining rows are not processed in that run.
					oldFileLeftDays = Integer.parseInt(oldFileLeftDaysStr);
					File bakdir = new File(filePathNew);
					if (false == bakdir.exists()
							|| false == bakdir.isDirectory()) {
						error(filePathNew + " not exists or not a directory");
					} else {
						PARA_CODE7 = dealInfo.get("PARA_CODE7");
						PARA_CODE8 = dealInfo.get("PARA_CODE8");
						PARA_CODE9 = dealInfo.get("PARA_CODE9");
						PARA_CODE10 = dealInfo.get("PARA_CODE10");
						PARA_CODE11 = dealInfo.get("PARA_CODE11");
						PARA_CODE12 = dealInfo.get("PARA_CODE12");
						File[] oldfiles = bakdir.listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File bakdir, String filename) {
								// && binds tighter than ||, so a name matches when any non-null
								// prefix is its start; with all six prefixes null nothing is
								// deleted.
								if (PARA_CODE7 != null
										&& filename.startsWith(PARA_CODE7)
										|| PARA_CODE8 != null
										&& filename.startsWith(PARA_CODE8)
										|| PARA_CODE9 != null
										&& filename.startsWith(PARA_CODE9)
										|| PARA_CODE10 != null
										&& filename.startsWith(PARA_CODE10)
										|| PARA_CODE11 != null
										&& filename.startsWith(PARA_CODE11)
										|| PARA_CODE12 != null
										&& filename.startsWith(PARA_CODE12)) {
									File file = new File(
											bakdir.getAbsoluteFile()
													+ File.separator + filename);
									long lastModified = file.lastModified();
									String dayTomillin = "86400000";
									BigDecimal currentTime = new BigDecimal(
											System.currentTimeMillis());
									BigDecimal maxDays = new BigDecimal(
											oldFileLeftDays);
									BigDecimal dayTomillins = new BigDecimal(
											dayTomillin);
									BigDecimal maxmillins = maxDays
											.multiply(dayTomillins);
									BigDecimal lastModifiedTime = new BigDecimal(
											lastModified);
									BigDecimal wholeTime = maxmillins
											.add(lastModifiedTime);
									// compareTo returns 1 only when now is strictly later: with 7
									// days the limit is 7 × 86400000 = 604800000 ms, so a file
									// changed 8 days ago is removed and one changed 6 days ago is
									// kept.
									if (1 == currentTime.compareTo(wholeTime)) {
										return true;
									} else {
										return false;
									}
								} else {
									return false;
								}
							}
						});
						// listFiles returns null when the directory cannot be read; the row is
						// then logged and skipped.
						if (oldfiles == null) {
							error(filePathNew + " can not be listed");
							continue;
						}
						for (File oldfile : oldfiles) {
							oldfile.delete();
							log("del file [" + oldfile.getName() + "]");
						}
					}
				}
			}
		}

	}
}
