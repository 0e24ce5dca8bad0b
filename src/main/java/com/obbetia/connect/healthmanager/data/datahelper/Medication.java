/*
 * A Serializable value holder for one medication entry. It carries dose and strength details, each
 * with its own unit string, next to display state: a checked flag, a selected flag, a list
 * position and a color. Every accessor reads or writes its field directly, with no validation,
 * trimming or null check.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import java.io.Serializable;

public class Medication implements Serializable {

    /**
     * The String fields start as "" rather than null, so their getters return an empty string
     * until a setter stores something else.
     */
    private String  medicationName         = "";
    private int     medicationId           = 0;
    /**
     * Holds the amount only; doseUnit gives it meaning, and nothing here checks that the two
     * agree.
     */
    private double  doseValue              = 0;
    private String  doseUnit               = "";
    private String  howOftenTaken          = "";
    private boolean isChecked              = false;
    /**
     * These three have no initializer, so they start at Java's defaults: 0, false and 0.
     */
    private int    medicationPosition;
    private boolean isSelectedMedication;
    private int medicationColor;

    /**
     * These fields begin with a capital letter, unlike the ones above, so their setters assign
     * them without this.
     */
    private String ReasonForTaking = "";
    private String Note = "";
    /**
     * Strength and StrengthUnit are separate from doseValue and doseUnit, and each pair is set on
     * its own.
     */
    private double Strength = 0;
    private String StrengthUnit = "";
    private String HowTaken = "";
    private String Source = "";


    public String getSource() {
        return Source;
    }

    public void setSource(String source) {
        Source = source;
    }

    public double getStrength() {
        return Strength;
    }

    public void setStrength(double strength) {
        Strength = strength;
    }

    public String getStrengthUnit() {
        return StrengthUnit;
    }

    public void setStrengthUnit(String strengthUnit) {
        StrengthUnit = strengthUnit;
    }

    public String getHowTaken() {
        return HowTaken;
    }

    public void setHowTaken(String howTaken) {
        HowTaken = howTaken;
    }

    public String getReasonForTaking() {
        return ReasonForTaking;
    }

    public void setReasonForTaking(String reasonForTaking) {
        ReasonForTaking = reasonForTaking;
    }

    public String getNote() {
        return Note;
    }

    public void setNote(String note) {
        Note = note;
    }

    public String getMedicationName() {
        return medicationName;
    }

    public void setMedicationName(String medicationName) {
        this.medicationName = medicationName;
    }

    public int getMedicationId() {
        return medicationId;
    }

    public void setMedicationId(int medicationId) {
        this.medicationId = medicationId;
    }

    public double getDoseValue() {
        return doseValue;
    }

    public void setDoseValue(double doseValue) {
        this.doseValue = doseValue;
    }

    public String getDoseUnit() {
        return doseUnit;
    }

    public void setDoseUnit(String doseUnit) {
        this.doseUnit = doseUnit;
    }

    public String getHowOftenTaken() {
        return howOftenTaken;
    }

    public void setHowOftenTaken(String howOftenTaken) {
        this.howOftenTaken = howOftenTaken;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public int getMedicationPosition() {
        return medicationPosition;
    }

    public void setMedicationPosition(int medicationPosition) {
        this.medicationPosition = medicationPosition;
    }

    public boolean isSelectedMedication() {
        return isSelectedMedication;
    }

    public void setSelectedMedication(boolean selectedMedication) {
        isSelectedMedication = selectedMedication;
    }

    public int getMedicationColor() {
        return medicationColor;
    }

    public void setMedicationColor(int medicationColor) {
        this.medicationColor = medicationColor;
    }

}
