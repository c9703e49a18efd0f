package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.ITagDTO;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * A tag link DAO that also reads the links of many entities at once.
 */
public interface IEntityWithTagsSearchablesByNameDAO<D extends ITagDTO, I> extends ITagBaseDAO<D, I> {

    /**
     * One DTO per link of the named entities; entities without tags give no row.
     */
    List<D> findAllTagsPresentByNameList(Set<String> names) throws SQLException;
}
