package com.gallevo.sdk.detection;

public enum PhonePositionType implements ValueHolder
{
    Unknown(0),
    Mount(1);

    public final int value;

    private PhonePositionType(int value){
        this.value = value;
    }

    /**
     * Get the integer value of this enum value.
     */
    @Override
    public int getValue(){
        return value;
    }
}
