/*
 * Loads one alert rule row by its ID from a named database connection and turns that row into a
 * pipeline that runs once. execute fills in default operate date and month, reads the rule and
 * builds a CeqoflJob. It then gives the job an extractor, operator, conditions, queries, filters,
 * loaders and worker plugins, each built from an XML fragment held in its own rule column. The
 * create methods share one path: replace ${...} placeholders from the config map, check the
 * fragment's root tag, parse it into properties, and pass class names and sub-properties to
 * ObjectBuilder. The assembled job runs under a OnceWorker, and the connection is closed
 * afterwards whether or not the run succeeds.
 */
package com.valvalio.aee.app.crm.alert.job;

import com.valvalio.aee.app.crm.alert.c.ICondition;
import com.valvalio.aee.app.crm.alert.e.IExtractor;
import com.valvalio.aee.app.crm.alert.f.IFilter;
import com.valvalio.aee.app.crm.alert.l.ILoader;
import com.valvalio.aee.app.crm.alert.o.IOperator;
import com.valvalio.aee.app.crm.alert.plugin.ListPlugin;
import com.valvalio.aee.app.crm.alert.q.IQuery;
import com.valvalio.aee.common.conf.MapTools;
import com.valvalio.aee.common.conf.util.XMLInputStreamParser;
import com.valvalio.aee.common.sp.IServiceProvider;
import com.valvalio.aee.common.sp.ServiceProviderManager;
import com.valvalio.aee.common.sql.PreparedByNameStatement;
import com.valvalio.aee.common.sql.ResultSetTool;
import com.valvalio.aee.common.stringobject.ObjectBuilder;
import com.valvalio.aee.common.util.text.StrSubstitutor;
import com.valvalio.aee.core.IJobSession;
import com.valvalio.aee.core.IWorkerPlugin;
import com.valvalio.aee.core.Job;
import com.valvalio.aee.worker.OnceWorker;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BFTableCeqoflJob extends Job {

	/**
	 * Both start as empty strings, so the null check in execute passes unless null is assigned; an
	 * empty value goes unchanged into the connection lookup and the rule query.
	 */
	private String ruleID = "";
	private String ruleDB = "";
	/**
	 * ruleID binds to the single placeholder, and only the first returned row is used.
	 */
	private String sQL = "SELECT * FROM td_s_alert_rule WHERE rule_id = ?";
	/**
	 * When null, execute fills these with the day before and the month before the moment it runs.
	 */
	private String operateDate = null;
	private String operateMonth = null;
	/**
	 * Set once a default has been computed, so each later execute on the same instance takes the
	 * date and month again from the clock; explicitly assigned values leave the flag false and
	 * stay fixed.
	 */
	private boolean defaultDate = false;
	private boolean defaultMonth = false;
	private Logger log = Logger.getLogger(BFTableCeqoflJob.class);

	@Override
	public void execute(IJobSession ctx) throws Exception {
		// Precondition on both identifiers; the job cannot look up a connection or a rule without
		// them.
		if (ruleID == null || ruleDB == null) {
			throw new Exception("ruleID and ruleDB can not null.");
		}
		IServiceProvider sp = ServiceProviderManager.getInstance()
				.getServiceProvider("DataBaseConnection");
		// The DataBaseConnection provider maps the ruleDB name to a JDBC connection; this method
		// closes it in the finally block, including when the rule lookup or the job run throws.
		Connection conn = (Connection) sp.getService(ruleDB);
		if (conn == null) {
			String msg = "can not get connection " + ruleDB;
			log.error(msg);
			throw new Exception(msg);
		}
		// Produces yesterday as yyyyMMdd; a run on the first day of a month gives the last day of
		// the previous month, because Calendar.add rolls the month back as needed.
		if (operateDate == null || defaultDate) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			cal.add(Calendar.DATE, -1);
			operateDate = sdf.format(cal.getTime());
			defaultDate = true;
		}
		// Produces yyyyMM one month back; a run in January gives December of the previous year.
		if (operateMonth == null || defaultMonth) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			cal.add(Calendar.MONTH, -1);
			operateMonth = sdf.format(cal.getTime());
			defaultMonth = true;
		}

		try {
			PreparedByNameStatement stmt = new PreparedByNameStatement(conn,
					sQL);
			stmt.setString(1, ruleID);

			List<Map<String, String>> list = ResultSetTool.rs2ListMap(stmt
					.executeQuery());
			stmt.close();
			stmt = null;

			// A missing rule stops the run before any component is built.
			if (list == null || list.size() == 0) {
				throw new Exception("\ufffd\ufffd\ufffd\u05b8\ufffd\ufffdruleID[" + ruleID
						+ "]\ufffd\u07b7\ufffd\ufffd\u04b5\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			}
			Map<String, String> rule = list.get(0);
			// Only the four camelCase keys are in the map when CeqoflJob is built. The upper-case
			// copies are added after that build call, and both sets are available to ${...}
			// placeholders in the rule's XML columns, for example ${OPERATE_DATE}.
			Map<String, String> config = new HashMap<String, String>();
			config.put("operateDate", operateDate);
			config.put("operateMonth", operateMonth);
			config.put("alertType", rule.get("ALERT_TYPE"));
			config.put("alertStype", rule.get("ALERT_STYPE"));
			CeqoflJob job = ObjectBuilder.build(CeqoflJob.class,
					CeqoflJob.class.getCanonicalName(), config);
			config.put("OPERATE_DATE", operateDate);
			config.put("OPERATE_MONTH", operateMonth);
			config.put("ALERT_TYPE", rule.get("ALERT_TYPE"));
			config.put("ALERT_STYPE", rule.get("ALERT_STYPE"));
			String key = null;

			// Each component column is optional: null or empty leaves that part of the job unset.
			// The lower-cased key is the root tag the XML must open with, so an EXTRACTOR value
			// must start with <extractor.
			key = "EXTRACTOR";
			if (rule.get(key) != null && rule.get(key).length() > 0) {
				job.setExtractor(createObject(IExtractor.class, key.toLowerCase(),
						rule.get(key), config));
			}
			key = "OPERATOR";
			if (rule.get(key) != null && rule.get(key).length() > 0) {
				job.setOperator(createObject(IOperator.class, key.toLowerCase(),
						rule.get(key), config));
			}
			key = "CONDITIONS";
			if (rule.get(key) != null && rule.get(key).length() > 0) {
				job.setConditions(createObjects(ICondition.class,
						key.toLowerCase(), rule.get(key), config));
			}
			key = "QUERYS";
			if (rule.get(key) != null && rule.get(key).length() > 0) {
				job.setQuerys(createObjects(IQuery.class, key.toLowerCase(),
						rule.get(key), config));
			}
			key = "FILTERS";
			if (rule.get(key) != null && rule.get(key).length() > 0) {
				job.setFilters(createObjects(IFilter.class, key.toLowerCase(),
						rule.get(key), config));
			}
			key = "LOADERS";
			if (rule.get(key) != null && rule.get(key).length() > 0) {
				job.setLoaders(createObjects(ILoader.class, key.toLowerCase(),
						rule.get(key), config));
			}
			// The worker is named after the rule ID and receives the fully assembled job before
			// any plugins are attached.
			OnceWorker worker = new OnceWorker(ruleID);
			worker.setJob(job);
			key = "PLUGINS";
			if (rule.get(key) != null && rule.get(key).length() > 0) {
				ListPlugin plugins = new ListPlugin();
				// ruleID goes into config only when plugins are configured, so it reaches the
				// plugin parameters and the worker config in that case only.
				config.put("ruleID", ruleID);
				plugins.addAllPlugin(createObjects(IWorkerPlugin.class,
						key.toLowerCase(), rule.get(key), config));
				worker.setPlugin(plugins);
			}
			// Every config key receives the job prefix through MapTools.addPrefix before the
			// worker gets it; runJob is then called with null.
			worker.setConfig(MapTools.addPrefix(config, "job"));
			worker.runJob(null);
		} finally {
			// Closing here covers both the normal path and any exception raised while reading the
			// rule or running the job.
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * Builds one component from an XML fragment; uri must be non-null. Unlike createObjects,
	 * params serve only for ${...} substitution and are not merged into the built object's
	 * properties.
	 */
	public <T> T createObject(Class<T> type, String key, String uri,
			Map<String, String> params) throws Exception {
		String svcUri = uri;
		// Only text containing ${ goes through substitution, and the values are looked up in a
		// copy of params.
		if (svcUri.indexOf("${") >= 0) {
			Map<String, String> props = new HashMap<String, String>();
			props.putAll(params);
			svcUri = StrSubstitutor.replace(svcUri, props);
		}
		if (log.isDebugEnabled()) {
			log.debug("config info:" + svcUri);
		}
		// The prefix check runs on the substituted text, but the error log prints the original
		// uri.
		if (svcUri.startsWith("<" + key)) {
			Map<String, String> props = XMLInputStreamParser
					.parseString(svcUri);
			// The value under the root key names the class for ObjectBuilder, and the properties
			// MapTools.getSub selects under that key configure the new instance.
			String clazz = props.get(key);

			return ObjectBuilder.build(type, clazz,
					MapTools.getSub(props, key));
		} else {
			log.error("error config info:" + uri);
			throw new Exception("not a valid " + key + " configuration");
		}
	}

	/**
	 * Builds a list of components from one XML fragment, one for each sub key that
	 * MapTools.getSubKeys returns, in that order.
	 */
	public <T> List<T> createObjects(Class<T> type, String key, String uri,
			Map<String, String> params) throws Exception {
		String svcUri = uri;
		if (svcUri.indexOf("${") >= 0) {
			Map<String, String> props = new HashMap<String, String>();
			props.putAll(params);
			svcUri = StrSubstitutor.replace(svcUri, props);
		}
		if (log.isDebugEnabled()) {
			log.debug("config info:" + svcUri);
		}
		if (svcUri.startsWith("<" + key)) {
			Map<String, String> props = XMLInputStreamParser
					.parseString(svcUri);

			List<T> list = new ArrayList<T>();
			String[] subKeys = MapTools.getSubKeys(props);
			for (String subKey : subKeys) {
				String clazz = props.get(subKey);
				Map<String, String> sub = MapTools.getSub(props, subKey);
				// params are merged over each component's own properties, so a config key such as
				// OPERATE_DATE replaces a property of the same name from the XML.
				sub.putAll(params);
				list.add(ObjectBuilder.build(type, clazz, sub));
			}

			// The list is empty when the fragment yields no sub keys; it is never null on this
			// path.
			return list;
		} else {
			log.error("error config info:" + uri);
			throw new Exception("not a valid " + key + " configuration");
		}
	}

	/**
	 * Follows the createObject steps with the root tag fixed to plugin and the result typed as
	 * IWorkerPlugin; params again only feed substitution.
	 */
	public IWorkerPlugin createPlugin(String uri, Map<String, String> params)
			throws Exception {
		String key = "plugin";
		String svcUri = uri;
		if (svcUri.indexOf("${") >= 0) {
			Map<String, String> props = new HashMap<String, String>();
			props.putAll(params);
			svcUri = StrSubstitutor.replace(svcUri, props);
		}
		if (log.isDebugEnabled()) {
			log.debug("config info:" + svcUri);
		}
		if (svcUri.startsWith("<" + key)) {
			Map<String, String> props = XMLInputStreamParser
					.parseString(svcUri);
			String clazz = props.get(key);

			return ObjectBuilder.build(IWorkerPlugin.class, clazz,
					MapTools.getSub(props, key));
		} else {
			log.error("error config info:" + uri);
			throw new Exception("not a valid " + key + " configuration");
		}
	}
	/**
	 * Follows the createObject steps with the root tag fixed to extractor; a fragment starting
	 * with any other tag is logged and rejected.
	 */
	public IExtractor createExtractor(String uri, Map<String, String> params)
			throws Exception {
		String key = "extractor";
		String svcUri = uri;
		if (svcUri.indexOf("${") >= 0) {
			Map<String, String> props = new HashMap<String, String>();
			props.putAll(params);
			svcUri = StrSubstitutor.replace(svcUri, props);
		}
		if (log.isDebugEnabled()) {
			log.debug("config info:" + svcUri);
		}
		if (svcUri.startsWith("<" + key)) {
			Map<String, String> props = XMLInputStreamParser
					.parseString(svcUri);
			String clazz = props.get(key);

			return ObjectBuilder.build(IExtractor.class, clazz,
					MapTools.getSub(props, key));
		} else {
			log.error("error config info:" + uri);
			throw new Exception("not a valid " + key + " configuration");
		}
	}

	/**
	 * Follows the createObject steps with the root tag fixed to operator; a fragment starting with
	 * any other tag is logged and rejected.
	 */
	public IOperator createOperator(String uri, Map<String, String> params)
			throws Exception {
		String key = "operator";
		String svcUri = uri;
		if (svcUri.indexOf("${") >= 0) {
			Map<String, String> props = new HashMap<String, String>();
			props.putAll(params);
			svcUri = StrSubstitutor.replace(svcUri, props);
		}
		if (log.isDebugEnabled()) {
			log.debug("config info:" + svcUri);
		}
		if (svcUri.startsWith("<" + key)) {
			Map<String, String> props = XMLInputStreamParser
					.parseString(svcUri);
			String clazz = props.get(key);

			return ObjectBuilder.build(IOperator.class, clazz,
					MapTools.getSub(props, key));
		} else {
			log.error("error config info:" + uri);
			throw new Exception("not a valid " + key + " configuration");
		}
	}

	/**
	 * Follows the createObjects steps with the root tag loaders: each sub key yields one ILoader
	 * whose properties are overlaid with params.
	 */
	public List<ILoader> createLoaders(String uri, Map<String, String> params)
			throws Exception {
		String key = "loaders";
		String svcUri = uri;
		if (svcUri.indexOf("${") >= 0) {
			Map<String, String> props = new HashMap<String, String>();
			props.putAll(params);
			svcUri = StrSubstitutor.replace(svcUri, props);
		}
		if (log.isDebugEnabled()) {
			log.debug("config info:" + svcUri);
		}
		if (svcUri.startsWith("<" + key)) {
			Map<String, String> props = XMLInputStreamParser
					.parseString(svcUri);

			List<ILoader> list = new ArrayList<ILoader>();
			String[] subKeys = MapTools.getSubKeys(props);
			for (String subKey : subKeys) {
				String clazz = props.get(subKey);
				Map<String, String> sub = MapTools.getSub(props, subKey);
				sub.putAll(params);
				list.add(ObjectBuilder.build(ILoader.class, clazz, sub));
			}

			return list;
		} else {
			log.error("error config info:" + uri);
			throw new Exception("not a valid " + key + " configuration");
		}
	}

	/**
	 * Follows the createObjects steps with the root tag conditions: each sub key yields one
	 * ICondition whose properties are overlaid with params.
	 */
	public List<ICondition> createConditions(String uri,
			Map<String, String> params) throws Exception {
		String key = "conditions";
		String svcUri = uri;
		if (svcUri.indexOf("${") >= 0) {
			Map<String, String> props = new HashMap<String, String>();
			props.putAll(params);
			svcUri = StrSubstitutor.replace(svcUri, props);
		}
		if (log.isDebugEnabled()) {
			log.debug("config info:" + svcUri);
		}
		if (svcUri.startsWith("<" + key)) {
			Map<String, String> props = XMLInputStreamParser
					.parseString(svcUri);

			List<ICondition> list = new ArrayList<ICondition>();
			String[] subKeys = MapTools.getSubKeys(props);
			for (String subKey : subKeys) {
				String clazz = props.get(subKey);
				Map<String, String> sub = MapTools.getSub(props, subKey);
				sub.putAll(params);
				list.add(ObjectBuilder.build(ICondition.class, clazz, sub));
			}

			return list;
		} else {
			log.error("error config info:" + uri);
			throw new Exception("not a valid " + key + " configuration");
		}
	}

	/**
	 * Follows the createObjects steps with the root tag querys: each sub key yields one IQuery
	 * whose properties are overlaid with params.
	 */
	public List<IQuery> createQuerys(String uri, Map<String, String> params)
			throws Exception {
		String key = "querys";
		String svcUri = uri;
		if (svcUri.indexOf("${") >= 0) {
			Map<String, String> props = new HashMap<String, String>();
			props.putAll(params);
			svcUri = StrSubstitutor.replace(svcUri, props);
		}
		if (log.isDebugEnabled()) {
			log.debug("config info:" + svcUri);
		}
		if (svcUri.startsWith("<" + key)) {
			Map<String, String> props = XMLInputStreamParser
					.parseString(svcUri);

			List<IQuery> list = new ArrayList<IQuery>();
			String[] subKeys = MapTools.getSubKeys(props);
			for (String subKey : subKeys) {
				String clazz = props.get(subKey);
				Map<String, String> sub = MapTools.getSub(props, subKey);
				sub.putAll(params);
				list.add(ObjectBuilder.build(IQuery.class, clazz, sub));
			}

			return list;
		} else {
			log.error("error config info:" + uri);
			throw new Exception("not a valid " + key + " configuration");
		}
	}

	/**
	 * Follows the createObjects steps with the root tag filters: each sub key yields one IFilter
	 * whose properties are overlaid with params.
	 */
	public List<IFilter> createFilters(String uri, Map<String, String> params)
			throws Exception {
		String key = "filters";
		String svcUri = uri;
		if (svcUri.indexOf("${") >= 0) {
			Map<String, String> props = new HashMap<String, String>();
			props.putAll(params);
			svcUri = StrSubstitutor.replace(svcUri, props);
		}
		if (log.isDebugEnabled()) {
			log.debug("config info:" + svcUri);
		}
		if (svcUri.startsWith("<" + key)) {
			Map<String, String> props = XMLInputStreamParser
					.parseString(svcUri);

			List<IFilter> list = new ArrayList<IFilter>();
			String[] subKeys = MapTools.getSubKeys(props);
			for (String subKey : subKeys) {
				String clazz = props.get(subKey);
				Map<String, String> sub = MapTools.getSub(props, subKey);
				sub.putAll(params);
				list.add(ObjectBuilder.build(IFilter.class, clazz, sub));
			}

			return list;
		} else {
			log.error("error config info:" + uri);
			throw new Exception("not a valid " + key + " configuration");
		}
	}

}
