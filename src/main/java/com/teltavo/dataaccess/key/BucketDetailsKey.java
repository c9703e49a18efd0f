/*
 * Mutable value key for one bucket, naming a classification by name and the bucket by an Integer
 * position id; equality and hash use both.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

public class BucketDetailsKey {
    private String classificationName;
    private Integer bucketPositionId;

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

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact-class check means a subclass instance never equals a BucketDetailsKey;
        // changing either field after insertion into a hash collection makes the key unfindable.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        BucketDetailsKey other = (BucketDetailsKey) obj;
        return Objects.equals(classificationName, other.classificationName)
                && Objects.equals(bucketPositionId, other.bucketPositionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(classificationName, bucketPositionId);
    }
}
