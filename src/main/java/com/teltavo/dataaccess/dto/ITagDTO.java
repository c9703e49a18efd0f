package com.teltavo.dataaccess.dto;

/**
 * A link between an entity and a tag, read with the tag's name and description.
 */
public interface ITagDTO {

    String getTagName();

    String getTagDescription();
}
