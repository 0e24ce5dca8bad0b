package com.obbetia.connect.healthmanager.core.json;

/// <summary>
/// Model class for the DeviceClassInfo
/// </summary>
public class DeviceClassInfo
{
	 /**
	  * Info, Culture and Type are plain strings with no format check or validation.
	  */
	 int Id;
     String  Info;
     String  Culture;
     String Type;
     String CreatedDate;
     /**
      * Unlike the other models, this one records who created, updated and deleted the record as
      * well as when.
      */
     String CreatedBy;
     String UpdatedDate;
     String UpdatedBy;
     String DeletedDate;
     String DeletedBy;
     /**
      * Setting IsDeleted does not fill DeletedDate or DeletedBy; callers must set them themselves.
      */
     boolean IsDeleted;
     int Revision;

     /// <summary>
     /// Get or set the ID attribute
     /// </summary>
     public int getId()
     {
         return Id;
     }
     public void setId(int value)
     {
         Id = value;
     }

     /// <summary>
     /// Gets or sets the Info attribute
     /// </summary>
     public String getInfo()
     {
         return Info;
     }
     public void setInfo(String value)
     {
         Info = value;
     }

     /// <summary>
     /// Gets or sets Culture Attribute
     /// </summary>
     public String getCulture()
     {
         return Culture;
     }
     public void setCulture(String value)
     {
         Culture = value;
     }

     /// <summary>
     /// Gets or sets Type attribute
     /// </summary>
     public String getType()
     {
         return Type;
     }
     public void setType(String value)
     {
         Type = value;
     }

     /// <summary>
     /// Gets or set CreatedDate attribute
     /// </summary>
     public String getCreatedDate()
     {
         return CreatedDate;
     }
     public void setCreatedDate(String value)
     {
         CreatedDate = value;
     }

     /// <summary>
     /// Gets or set the CreatedBy attribute
     /// </summary>
     public String getCreatedBy()
     {
         return CreatedBy;
     }
     public void setCreatedBy(String value)
     {
         CreatedBy = value;
     }

     /// <summary>
     /// Gets or sets UpdatedDate attribute
     /// </summary>
     public String getUpdatedDate()
     {
         return UpdatedDate;
     }
     public void setUpdatedDate(String value)
     {
         UpdatedDate = value;
     }

     /// <summary>
     /// Get or sets the UpdatedBy attribute
     /// </summary>
     public String getUpdatedBy()
     {
         return UpdatedBy;
     }
     public void setUpdatedBy(String value)
     {
         UpdatedBy = value;
     }

     /// <summary>
     /// Get or sets DeletedDate attribute
     /// </summary>
     public String getDeletedDate()
     {
         return DeletedDate;
     }
     public void setDeletedDate(String value)
     {
         DeletedDate = value;
     }

     /// <summary>
     /// Gets or sets DeletedBy attribute
     /// </summary>
     public String getDeletedBy()
     {
         return DeletedBy;
     }
     public void setDeletedBy(String value)
     {
         DeletedBy = value;
     }

     /// <summary>
     /// Gets or sets IsDeleted attribute
     /// </summary>
     public boolean isIsDeleted()
     {
         return IsDeleted;
     }
     public void setIsDeleted(boolean value)
     {
         IsDeleted = value;
     }

     /// <summary>
     /// Gets or set Revision attribute
     /// </summary>
     public int getRevision()
     {
         return Revision;
     }
     public void setRevision(int value)
     {
         Revision = value;
     }
}
