/*
 * Declares lookup, listing, save, delete and rename operations for Tag objects, found by name; the
 * other controllers take a Tag to filter their own listings.
 */
package com.teltavo.idatacontroller.entity;

import com.teltavo.idatacontroller.IDataControllerContextAware;
import com.teltavo.model.Tag;

import java.util.Set;
import java.util.SortedSet;

public interface IDataControllerTag extends IDataControllerContextAware {

    Tag getTag(String name);

    SortedSet<Tag> getTagSet();

    void saveTag(Tag entity);

    void saveTagSet(Set<? extends Tag> entities);

    void deleteTag(String name);

    void renameTag(String oldName, String newName);
}
