/*
 * An account, with only the name and description it inherits.
 */
package com.teltavo.dataaccess.dto;

public class AccountDTO extends BaseNameDescDTO {
}
