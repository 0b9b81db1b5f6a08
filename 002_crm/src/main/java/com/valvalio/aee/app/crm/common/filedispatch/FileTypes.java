/*
 * Registry that maps six type codes (VOC, SMS, GPRS, MISC, CFSJ, CFSM) to one IFileDispatch
 * instance each. The instances are built in the static initializer and shared by all callers.
 */
package com.valvalio.aee.app.crm.common.filedispatch;

import com.valvalio.aee.app.crm.cr.core.FileTypeCfsj;
import com.valvalio.aee.app.crm.cr.core.FileTypeCfsm;
import com.valvalio.aee.app.crm.fc.core.FileTypeGprs;
import com.valvalio.aee.app.crm.fc.core.FileTypeMisc;
import com.valvalio.aee.app.crm.fc.core.FileTypeSms;
import com.valvalio.aee.app.crm.fc.core.FileTypeVoc;

import java.util.HashMap;
import java.util.Map;

public class FileTypes {
	
	private static Map<String, IFileDispatch> fileTypes = new HashMap<String, IFileDispatch>();
	
	static{
		
		fileTypes.put("VOC", new FileTypeVoc());
		fileTypes.put("SMS", new FileTypeSms());
		fileTypes.put("GPRS", new	FileTypeGprs());
		fileTypes.put("MISC", new FileTypeMisc());
		
		fileTypes.put("CFSJ", new FileTypeCfsj());
		fileTypes.put("CFSM", new FileTypeCfsm());
		
	}
	
	/**
	 * Returns null for any code not registered; keys match exactly, including case.
	 */
	public static IFileDispatch getFileTypeObject(String fileType){
		return fileTypes.get(fileType);
	}
}
