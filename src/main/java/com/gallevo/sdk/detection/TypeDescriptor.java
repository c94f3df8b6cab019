package com.gallevo.sdk.detection;

/**
 * A kind of value in the SDK's BSON encoding (BsonType); FieldKind pairs each with its writer.
 */
interface TypeDescriptor extends DriveEventListener {
}
