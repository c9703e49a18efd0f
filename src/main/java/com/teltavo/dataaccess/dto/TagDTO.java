/*
 * A tag is only the name and description inherited from BaseNameDescDTO.
 */
package com.teltavo.dataaccess.dto;

public class TagDTO extends BaseNameDescDTO {
}
