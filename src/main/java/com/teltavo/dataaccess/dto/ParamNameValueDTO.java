package com.teltavo.dataaccess.dto;

/**
 * Criteria for finding tasks or task instances by a parameter: each property left null does not
 * restrict the search.
 */
public class ParamNameValueDTO {
    private String paramName;
    private String paramValue;
    private Boolean archiveFlag;
    private String taskTypeName;

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    public Boolean getArchiveFlag() {
        return archiveFlag;
    }

    public void setArchiveFlag(Boolean archiveFlag) {
        this.archiveFlag = archiveFlag;
    }

    public String getTaskTypeName() {
        return taskTypeName;
    }

    public void setTaskTypeName(String taskTypeName) {
        this.taskTypeName = taskTypeName;
    }
}
