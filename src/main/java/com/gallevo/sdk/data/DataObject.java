package com.gallevo.sdk.data;

import com.gallevo.sdk.utilities.ParcelableBase;

/**
 * Root of the SDK's stored and uploaded records. Its public fields travel in parcels by
 * reflection; the fields that are stored and uploaded are those of DataPoint and below.
 */
public abstract class DataObject extends ParcelableBase {
}
