/*
 * One bucket of a classification, named by classification name, with its position, name and
 * cut-off value. It defines no equals.
 */
package com.teltavo.dataaccess.dto;

public class BucketDetailsDTO {
    private String classificationName;
    /**
     * Boxed, so an unset position stays null.
     */
    private Integer bucketPositionId;
    private String bucketName;
    /**
     * A Double rather than a double, so an unset cut-off stays null and can be told apart from 0.
     */
    private Double cutOffValue;

    public BucketDetailsDTO() {
    }

    public String getClassificationName() {
        return classificationName;
    }

    public void setClassificationName(String classificationName) {
        this.classificationName = classificationName;
    }

    public Integer getBucketPositionId() {
        return bucketPositionId;
    }

    public void setBucketPositionId(Integer bucketPositionId) {
        this.bucketPositionId = bucketPositionId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public Double getCutOffValue() {
        return cutOffValue;
    }

    public void setCutOffValue(Double cutOffValue) {
        this.cutOffValue = cutOffValue;
    }
}
