/*
 * Checks tag arguments and delegates to an injected TagManager. Reads go to the manager by name or
 * as a whole set without any caller information. Saves send the full credentials from
 * getContext(), and deletes send only the caller's user name.
 */
package com.teltavo.datacontroller.internal.entity;

import com.teltavo.datacontroller.internal.manager.tag.TagManager;
import com.teltavo.datacontroller.internal.transaction.Transactional;
import com.teltavo.idatacontroller.entity.IDataControllerTag;
import com.teltavo.idatacontroller.internal.AbstractDataController;
import com.teltavo.model.Tag;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.SortedSet;

import javax.inject.Inject;

/**
 * The implementation of the tags data controller
 */

@Transactional
public class DataControllerTag extends AbstractDataController implements
        IDataControllerTag {

    /**
     * The collaborator for all tag reads, saves and deletes in this class, set by field injection.
     */
    @Inject private TagManager tagManager;

/* (non-Javadoc)
 * @see com.teltavo.idatacontroller.entity.IDataControllerTag#getTag(java.lang.String)
 */
    @Override
    public Tag getTag(String name) {
        // A null name throws NullPointerException with the message "name"; empty strings are not
        // rejected here, unlike the strategy controller's isNotBlank checks.
        Preconditions.checkNotNull(name, "name");
        return tagManager.get(name);
    }
    /* (non-Javadoc)
     * @see com.teltavo.idatacontroller.entity.IDataControllerTag#getTagSet()
     */
        @Override
        public SortedSet<Tag> getTagSet() {        
            // The whole tag set comes from the manager without credentials and is returned as
            // received.
            return tagManager.getSet();
        }

        /* (non-Javadoc)
         * @see com.teltavo.idatacontroller.entity.IDataControllerTag#saveTag(com.teltavo.model.Tag)
         */
        @Override
        public void saveTag(Tag entity) {
            // The entity is checked before its name is read, so a null entity fails with the
            // message "entity" rather than an unlabelled NullPointerException from getName().
            Preconditions.checkNotNull(entity, "entity");
            Preconditions.checkNotNull(entity.getName(), "entity name");
            tagManager.save(entity, getContext().getUserCredentials());
        }
        /* (non-Javadoc)
         * @see com.teltavo.idatacontroller.entity.IDataControllerTag#saveTagSet(java.util.Set)
         */
        @Override
        public void saveTagSet(Set<? extends Tag> entities) {
            // Only the set reference is checked here; the members and their names go to the
            // manager as given.
            Preconditions.checkNotNull(entities, "entities");
            tagManager.saveSet(entities, getContext().getUserCredentials());
        }

        /* (non-Javadoc)
         * @see com.teltavo.idatacontroller.entity.IDataControllerTag#deleteTag(java.lang.String)
         */
        @Override
        public void deleteTag(String name) {
            Preconditions.checkNotNull(name, "name");
            // Deletion passes the user name string, not the credentials object that saves use.
            tagManager.delete(name, getContext().getUserCredentials().getUsername());
        }
        /* (non-Javadoc)
         * @see com.teltavo.idatacontroller.entity.IDataControllerTag#renameTag(java.lang.String, java.lang.String)
         */
        @Override
        public void renameTag(String oldName, String newName) {
            Preconditions.checkNotNull(oldName, "oldName");
            Preconditions.checkNotNull(newName, "newName");
            // TODO: implement renameTag
            throw new UnsupportedOperationException("Not yet implemented");
        }

}
