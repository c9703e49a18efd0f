package com.teltavo.datacontroller.internal.entity;

import com.teltavo.model.encryption.EncryptionType;

import java.util.Set;
import java.util.SortedSet;

/**
 * ITemplateDataControllerEntity provides a template for defining CRUD methods for entities in datacontroller.
 */
interface ITemplateDataControllerEntity<T> {
    
    /**
     * Retrieves a single atomic item from this controller.
     * @param name
     * @return T
     */
    T getT(String name);
     
    /**
     * Retrieves a sorted set of atomic items from this controller.
     * @return sorted set of T
     */
    SortedSet<T> getTSet();
    
    /**
     * Saves a single atomic item without explicit encryption type
     * @param entity
     */
    void saveT(T entity);
    
    /**
     * Saves sets of atomic item without explicit encryption type
     * @param entities
     */
    void saveTSet(Set<? extends T> entities);
    
    /**
     * Saves a single atomic item with explicit encryption type
     * @param entity
     */
    void saveT(T entity, EncryptionType type);

    /**
     * Saves sets of atomic item with explicit encryption type
     * @param entities
     */
    void saveTSet(Set<? extends T> entities, EncryptionType type);
    
    /**
     * Renames a single atomic item from oldName to newName.
     * @param oldName
     * @param newName
     */
    void renameT(String oldName, String newName);
     
    /**
     * Deletes a single atomic item
     * @param name
     */
    void deleteT(String name);
    
}
