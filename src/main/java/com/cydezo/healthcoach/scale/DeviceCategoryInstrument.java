/*
 * Holds what one device-category entry needs: a device, an image resource id, a users-selection
 * label and an optional activity to open. The device is fixed at construction, and the activity is
 * the only field a setter can change afterwards.
 */
package com.cydezo.healthcoach.scale;

import com.obbetia.connect.healthmanager.core.json.Device;
import com.cydezo.deviceClass.dashboard.BaseActivity;

/**
 * This class used to provide instruments images,to display in device category adapter
 */
public class DeviceCategoryInstrument {


    private int deviceInstrumentImgResId;
    private BaseActivity frgToOpen;
    private final Device device;
    private String lblUsersSelectionValidation;

    public String getLblUsersSelectionValidation() {
        return lblUsersSelectionValidation;
    }

    /**
     * @param device
     */
    public DeviceCategoryInstrument(Device device) {
        super();
        this.device = device;
    }
    public DeviceCategoryInstrument(int deviceInstrumentImgResId,String lblUsersSelectionValidation,Device device) 
    {
        super();
        this.deviceInstrumentImgResId = deviceInstrumentImgResId;
        this.lblUsersSelectionValidation = lblUsersSelectionValidation;
        this.device = device;
    }
    

    /**
     * Full form of the constructor. The three-argument form leaves frgToOpen null until
     * setFrgToOpen is called.
     */
    public DeviceCategoryInstrument(int deviceInstrumentImgResId, String lblUsersSelectionValidation, Device device, BaseActivity frgToOpen) {
        super();
        this.deviceInstrumentImgResId = deviceInstrumentImgResId;
        this.lblUsersSelectionValidation = lblUsersSelectionValidation;
        this.device = device;
        this.frgToOpen = frgToOpen;
    }

    public Device getDevice() {
        return device;
    }

    public int getDeviceInstrumentImgResId() {
        return deviceInstrumentImgResId;
    }

    public BaseActivity getFrgToOpen() {
        return frgToOpen;
    }

    public void setFrgToOpen(BaseActivity frgToOpen) {
        this.frgToOpen = frgToOpen;
    }
}
