package com.teltavo.dataaccess.dao;

import com.teltavo.dataaccess.dto.BaseAuthorizationDTO;

import java.sql.SQLException;

/**
 * A DAO of entities that carry an access model (owner, shared group, permission type), looked up
 * by the entity's key.
 */
public interface AuthorizationDAO<T> {

    /**
     * The entity's row with its access model, or null when there is none.
     */
    BaseAuthorizationDTO findByKey(T key) throws SQLException;
}
