package com.dalnenor.bleapi.events;

/**
 * This file is to get the new user's details
 */

public class CreateNewUserResponse {
    public int userIndex;
    public int consentCode;
    public int responseValue;

    /**
     * The arguments are in the order index, consent code, response. All three are ints, so
     * swapping two of them still compiles.
     */
    public CreateNewUserResponse(int userIndex, int consentCode, int responseValue) {
        this.userIndex = userIndex;
        this.consentCode = consentCode;
        this.responseValue = responseValue;
    }
}
