package com.obbetia.connect.healthmanager.core.json;

/// <summary>
/// Model class for ObbetiaDevices
/// </summary>
public class ObbetiaDevices
{
	 /**
	  * Plain model for one device record; it has no logic beyond getters and setters.
	  */
	 private int ID;
     private int DeviceClass;
     private String DeviceCategory;
     private String DeviceName;
     private String CreatedDate;
     private String UpdatedDate;
     /**
      * Revision, GlobalTime, Source and UpdatedSource sit next to the delete flags, the same group
      * of fields the other models in this package carry.
      */
     private int Revision;
     private String DeletedDate;
     /**
      * IsDeleted and DeletedDate are separate fields; the setters do not keep them consistent with
      * each other.
      */
     private boolean IsDeleted;
     private String GlobalTime;
     private boolean IsNewRecord;
     private String Source;
     private String UpdatedSource;

     /// <summary>
     /// Gets or sets the ID attribute
     /// </summary>
     public int getID()
     {
         return ID;
     }
     public void setID(int value)
     {
        ID = value;
     }

     /// <summary>
     /// Gets or sets the DeviceClass
     /// </summary>
     public int getDeviceClass()
     {
         return DeviceClass;
     }
     public void setDeviceClass(int value)
     {
         DeviceClass = value;
     }

     /// <summary>
     /// Gets or sets the DeviceCategory
     /// </summary>
     public String getDeviceCategory()
     {
         return DeviceCategory;
     }
     public void setDeviceCategory(String value)
     {
         DeviceCategory = value;
     }

     /// <summary>
     /// Gets or sets DeviceName
     /// </summary>
     public String getDeviceName()
     {
         return DeviceName;
     }
     public void setDeviceName(String value)
     {
         DeviceName = value;
     }

     /// <summary>
     /// Gets or sets CreatedDate attribute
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
     /// Gets or sets Revision attribute
     /// </summary>
     public int getRevision()
     {
         return Revision;
     }
     public void setRevision(int value)
     {
         Revision = value;
     }

     /// <summary>
     /// Gets or sets DeletedDate attribute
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
     /// Gets or sets the IsDeleted Attribute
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
     /// Gets or sets the GlobalTime attribute
     /// </summary>
     public String getGlobalTime()
     {
         return GlobalTime;
     }
     public void setGlobalTime(String value)
     {
         GlobalTime = value;
     }

     /// <summary>
     /// Gets or sets the IsNewRecord attribute
     /// </summary>
     public boolean isIsNewRecord()
     {
         return IsNewRecord;
     }
     public void setIsNewRecord(boolean value)
     {
         IsNewRecord = value;
     }

     /// <summary>
     /// Gets or sets the Source attribute
     /// </summary>
     public String getSource()
     {
         return Source;
     }
     public void setSource(String value)
     {
         Source = value;
     }

     /// <summary>
     /// Gets or sets the UpdatedSource attribute
     /// </summary>
     public String getUpdatedSource()
     {
         return UpdatedSource;
     }
     public void setUpdatedSource(String value)
     {
         UpdatedSource = value;
     }

}
