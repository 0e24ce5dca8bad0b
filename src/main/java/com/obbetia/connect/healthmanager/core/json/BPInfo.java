/*
 * Holds one info text with its culture, its id and audit fields such as revision and the creation,
 * update and deletion data, exposed only through getters.
 */
package com.obbetia.connect.healthmanager.core.json;

/**
 * POJO class used for storing BPInfo
 * related information
 * */

public class BPInfo
{
    /**
     * The fields are package-private and have no setters, so outside this package the object is
     * read-only. Any field left unfilled stays 0, null or false.
     */
    int     Id;
    String  Info        ;
    String  Culture;
    String  CreatedDate;
    String  UpdatedDate;
    int     Revision  ;
    String  DeletedDate;
    boolean IsDeleted ;
    String  CreatedBy;
    String  UpdatedBy;
    String  DeletedBy;
    
    public int getId()
    {
        return Id;
    }
    public String getInfo()
    {
        return Info;
    }
    public String getCulture() 
    {
        return Culture;
    }
    public String getCreatedDate() 
    {
        return CreatedDate;
    }
    public String getUpdatedDate()
    {
        return UpdatedDate;
    }
    public int getRevision()
    {
        return Revision;
    }
    public String getDeletedDate() 
    {
        return DeletedDate;
    }
    public boolean getIsDeleted()
    {
        return IsDeleted;
    }
    public String getCreatedBy() 
    {
        return CreatedBy;
    }
    public String getUpdatedBy()
    {
        return UpdatedBy;
    }
    public String getDeletedBy() 
    {
        return DeletedBy;
    }
    
    
}
