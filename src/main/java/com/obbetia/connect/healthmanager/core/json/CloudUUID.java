package com.obbetia.connect.healthmanager.core.json;

/// <summary>
/// Model class for CloudUUID
/// </summary>
public class CloudUUID
{
	/**
	 * The two identifiers are ints here, while DeviceClientDetails keeps its UUID values as longs.
	 */
	int New_UUID ;
   int Old_UUID ;
   String Source;      
  
   /// <summary>
   /// Gets or sets the new UUID
   /// </summary>
   public int getNewUUID()
   {
       return New_UUID;
   }
   public void setNewUUID(int value)
   {
	   New_UUID = value;
   }

   /// <summary>
   /// Get or sets the old UUID
   /// </summary>
   public int getOldUUID()
   {
       return Old_UUID;
   }
   public void setOldUUID(int  value)
   {
	   Old_UUID = value;
   }
   /// <summary>
   /// Get or sets the Source
   /// </summary>
   public String getSource()
   {
       return Source;
   }
   public void setSource(String  value)
   {
	   Source = value;
   }
   
  
}
