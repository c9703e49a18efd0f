/*
 * Plain bean pairing a task instance id with its whole result held as one string; the bean neither
 * parses nor checks that string.
 */
package com.teltavo.dataaccess.dto;

/**
 * The result document of a task instance.
 */
public class TaskInstanceResultDTO {
    private Integer taskInstanceId;
    private String resultData;

    public Integer getTaskInstanceId() {
        return taskInstanceId;
    }

    public void setTaskInstanceId(Integer taskInstanceId) {
        this.taskInstanceId = taskInstanceId;
    }

    public String getResultData() {
        return resultData;
    }

    public void setResultData(String resultData) {
        this.resultData = resultData;
    }
}
