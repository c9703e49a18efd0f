package com.teltavo.datacontroller.internal.entity;

import com.teltavo.model.Tag;
import com.teltavo.model.encryption.EncryptionType;

import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * Template data Controller that provides a client with methods to save and retrieve data to/from and to check the
 * existence of data in the data store.
 *
 */
interface ITemplateDataControllerEntityDateAware<T> {

    /**
     * Gets the t object from a t header. This returns a full T with all the internal data.
     * 
     * @param header The T header.
     * @return A T object.
     */
    T getT(T header);

    /**
     * Gets a t object created with the data stored in the database for the given name and date.
     * 
     * @param name The T name.
     * @param date The date.
     * @return A T object.
     */
    T getT(String name, LocalDate date);

    /**
     * Gets all t headers in the database with the given name that have data for dates between the given startDate and
     * endDate.
     * 
     * @param name The T name.
     * @param startDate The start date.
     * @param endDate The end date.
     * @return A sorted set of name,date T pairs.
     */
    SortedSet<T> getTHeaders(String name, LocalDate startDate, LocalDate endDate);

    /**
     * Gets all t headers with the given tag present in the database that have data for dates between the given startDate
     * and endDate.
     * 
     * @param tag The T tag.
     * @param startDate The start date.
     * @param endDate The end date.
     * @return A sorted set of name,date T pairs.
     */
    SortedSet<T> getTHeadersForTag(Tag tag, LocalDate startDate, LocalDate endDate);

    /**
     * Gets the dates for which T objects with the given name exist in the database.
     * 
     * @param name The T name.
     * @param startDate The start date.
     * @param endDate The end date.
     * @return A sorted set of dates.
     */
    SortedSet<LocalDate> getTDates(String name, LocalDate startDate, LocalDate endDate);

    /**
     * Gets a set of names of T objects that exist in the database.
     * @param startDate The start date.
     * @param endDate The end date.
     * 
     * @return A sorted set of strings.
     */
    SortedSet<String> getTNames(LocalDate startDate, LocalDate endDate);

    /**
     * Gets a set of names of T objects tagged with the specified tag that exist in the database.
     * 
     * @return A sorted set of strings.
     */
    SortedSet<String> getTNamesForTag(Tag tag, LocalDate startDate, LocalDate endDate);

    /**
     * Saves a t object to the database.
     * 
     * @param t The t object to be saved.
     */
   
    void saveT(T t);

    /**
     * Saves a set of t objects to the database.
     * 
     * @param t The set t's to be saved.
     *            
     */
    void saveTSet(Set<? extends T> t);

    /**
     * Saves an encrypted t object to the database.
     * 
     * @param t
     *            The t object to be saved.
     * @param encryptionType
     *            The encryption type.
     *            
     */
    void saveT(T t, EncryptionType encryptionType);

    /**
     * Saves a set of encrypted t objects to the database.
     * 
     * @param t
     *            The set t's to be saved.
     * @param encryptionType
     *            The encryption type.  
     *            
     */
    void saveTSet(Set<? extends T> t, EncryptionType encryptionType);

    /**
     * Renames a t object in the database.
     * 
     * @param oldName The old t name.
     * @param newName The new t name.
     */
    void renameT(String oldName, String newName);

    /**
     * Deletes a t object from the database for the given date.
     * 
     * @param name The t name to be deleted.
     * @param date The date.
     */
    void deleteT(String name, LocalDate date);
    

    /**
     * Deletes a t object from the database.
     * 
     * @param name The t name to be deleted.
     */
    void deleteT(String name);

}
