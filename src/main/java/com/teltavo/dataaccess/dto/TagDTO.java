package com.teltavo.dataaccess.dto;

public class TagDTO extends BaseNameDescDTO {
    private Integer tagId;

    public Integer getTagId() {
        return tagId;
    }

    public void setTagId(Integer tagId) {
        this.tagId = tagId;
    }
}
