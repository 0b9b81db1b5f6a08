/*
 * Holds one batch type's settings as strings. The constructor fills only batchOperType, ssService,
 * transClass and dealType, which are the four values BatchTypeConf reads from its query. The other
 * fields keep their empty-string defaults until a setter changes them. Because the fields have
 * package access, classes in this package can read or change them directly as well as through the
 * getters and setters.
 */
package com.valvalio.aee.app.crm.common;

/**
 * BatchTypeTable 批量类型配置信息
 */

public class BatchTypeTable {

    //批量类型编码
    String batchOperType = "";
    //批量类型名称
    String batchOperName = "";
    //类别编码
    String classCode = "";
    //权限编码
    String rightCode = "";
    String compPopaction = "";
    String tagSet = "";
    //优先级
    String priority = "";
    //业务类型
    String tradeTypeCode = "";
    //有效标识
    String useTag = "";

    /**
     * Comes from the SS_SERVICE column and is what BatchTypeConf.getSSService returns for this
     * type.
     */
    String ssService = "";

    //转换类
    String transClass = "";

    //处理类型
    String dealType = "";


    /**
     * Arguments are stored as given, so a null column value replaces the empty-string default with
     * null, and the getter then returns null.
     */
    public BatchTypeTable(String batchOperType, String ssService, String transClass, String dealType) {
        this.batchOperType = batchOperType;
        this.ssService = ssService;
        this.transClass = transClass;
        this.dealType = dealType;
    }

    public String getBatchOperType() {
        return batchOperType;
    }

    public void setBatchOperType(String batchOperType) {
        this.batchOperType = batchOperType;
    }

    public String getBatchOperName() {
        return batchOperName;
    }

    public void setBatchOperName(String batchOperName) {
        this.batchOperName = batchOperName;
    }

    public String getClassCode() {
        return classCode;
    }

    public void setClassCode(String classCode) {
        this.classCode = classCode;
    }

    public String getRightCode() {
        return rightCode;
    }

    public void setRightCode(String rightCode) {
        this.rightCode = rightCode;
    }

    public String getCompPopaction() {
        return compPopaction;
    }

    public void setCompPopaction(String compPopaction) {
        this.compPopaction = compPopaction;
    }

    public String getTagSet() {
        return tagSet;
    }

    public void setTagSet(String tagSet) {
        this.tagSet = tagSet;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getTradeTypeCode() {
        return tradeTypeCode;
    }

    public void setTradeTypeCode(String tradeTypeCode) {
        this.tradeTypeCode = tradeTypeCode;
    }

    public String getUseTag() {
        return useTag;
    }

    public void setUseTag(String useTag) {
        this.useTag = useTag;
    }

    public String getSsService() {
        return ssService;
    }

    public void setSsService(String ssService) {
        this.ssService = ssService;
    }

    public String getTransClass() {
        return transClass;
    }

    public void setTransClass(String transClass) {
        this.transClass = transClass;
    }

    public String getDealType() {
        return dealType;
    }

    public void setDealType(String dealType) {
        this.dealType = dealType;
    }
}
