/*
 * Holds one configuration row as plain fields with getters and setters and no logic; C2BJobTest
 * writes such rows to TD_B_CRMTOBILLING under column names matching these fields.
 */
package com.valvalio.aee.app.crm.c2b;

/**
 * One row of td_b_crmtobilling: how C2BJob selects, backs up and deletes the rows of one CRM table.
 */
public class ConfTable {

	/**
	 * In C2BJobTest the job's thread report names each row by b_table followed by sync_id, as in
	 * TF_F_USER1.
	 */
	private String b_table;
	/**
	 * The CRM table whose rows are read, backed up and emptied; in C2BJobTest two rows can share
	 * one c_table.
	 */
	private String c_table;
	private String sync_id;
	/**
	 * In C2BJobTest, with sql_mode 1 this is a whole SELECT; with 0 and 2 it is a column list over
	 * alias b, and mode 2 adds sql_cond as a further condition.
	 */
	private String sql_define;
	private String sql_mode;
	/**
	 * Left at package access, unlike the other fields.
	 */
	String sql_cond;
	/**
	 * In C2BJobTest back_sql1 ends in "in " and back_sql2 supplies the subquery, so the pair reads
	 * as one statement; with mode 1 back_sql2 is null.
	 */
	private String back_sql1;
	private String back_sql2;
	private String back_table;
	private String rsrv_str1;
	private String rsrv_str2;
	private String rsrv_str3;
	private String rsrv_str4;
	private String rsrv_str5;
	private String rsrv_str6;
	private String start_date;
	private String end_date;
	private String remark;
	private String state;
	/**
	 * A plain int, so it reads 0 until set.
	 */
	private int inscount;

	public String getB_table() {
		return b_table;
	}

	public void setB_table(String b_table) {
		this.b_table = b_table;
	}

	public String getC_table() {
		return c_table;
	}

	public void setC_table(String c_table) {
		this.c_table = c_table;
	}

	public String getSync_id() {
		return sync_id;
	}

	public void setSync_id(String sync_id) {
		this.sync_id = sync_id;
	}

	public String getSql_define() {
		return sql_define;
	}

	public void setSql_define(String sql_define) {
		this.sql_define = sql_define;
	}

	public String getSql_mode() {
		return sql_mode;
	}

	public void setSql_mode(String sql_mode) {
		this.sql_mode = sql_mode;
	}

	public String getSql_cond() {
		return sql_cond;
	}

	public void setSql_cond(String sql_cond) {
		this.sql_cond = sql_cond;
	}

	public String getBack_sql1() {
		return back_sql1;
	}

	public void setBack_sql1(String back_sql1) {
		this.back_sql1 = back_sql1;
	}

	public String getBack_sql2() {
		return back_sql2;
	}

	public void setBack_sql2(String back_sql2) {
		this.back_sql2 = back_sql2;
	}

	public void setBack_table(String back_table) {
		this.back_table = back_table;
	}

	public void setRsrv_str1(String rsrv_str1) {
		this.rsrv_str1 = rsrv_str1;
	}

	public void setRsrv_str2(String rsrv_str2) {
		this.rsrv_str2 = rsrv_str2;
	}

	public void setRsrv_str3(String rsrv_str3) {
		this.rsrv_str3 = rsrv_str3;
	}

	public void setRsrv_str4(String rsrv_str4) {
		this.rsrv_str4 = rsrv_str4;
	}

	public void setRsrv_str5(String rsrv_str5) {
		this.rsrv_str5 = rsrv_str5;
	}

	public void setRsrv_str6(String rsrv_str6) {
		this.rsrv_str6 = rsrv_str6;
	}

	public void setStart_date(String start_date) {
		this.start_date = start_date;
	}

	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setState(String state) {
		this.state = state;
	}

	public int getInscount() {
		return inscount;
	}

	public void setInscount(int inscount) {
		this.inscount = inscount;
	}
}
