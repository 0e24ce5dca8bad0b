/*
 * Plain holder for one lookup entry, its key, name, value and sort position, with no logic beyond
 * getters and setters; both int fields start at 0.
 */
package com.obbetia.connect.healthmanager.core.json;

/**
 * One entry of the LookUp.json asset. Field names are the JSON keys.
 */
public class LookUpUpgrade {
    /**
     * Unlike LookUp, the deleted flag here is an Int rather than a Boolean.
     */
    private int IsDeleted = 0;

    private String LookUpKey;

    private String Name;

    /**
     * Starts at 0, so an entry read without a sequence reports 0.
     */
    private int Sequence = 0;

    private String Value;

    /**
     * Reads 0 when never set; any other stored int is returned as is, with no mapping to a
     * boolean.
     */
    public int getIsDeleted() { return IsDeleted; }
    public void setIsDeleted(int isDeleted) { IsDeleted = isDeleted; }
    public String getLookUpKey() { return LookUpKey; }
    public void setLookUpKey(String lookUpKey) { LookUpKey = lookUpKey; }
    public String getName() { return Name; }
    public void setName(String name) { Name = name; }
    public int getSequence() { return Sequence; }
    public void setSequence(int sequence) { Sequence = sequence; }
    public String getValue() { return Value; }
    public void setValue(String value) { Value = value; }
}
