package com.gallevo.sdk.detection;

public enum DebugSubType implements ValueHolder
{
    LocationManager(0),
    CollisionCallbackDelay(1);

    public final int value;

    private DebugSubType(int value){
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
