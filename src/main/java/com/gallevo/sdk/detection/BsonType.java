/*
 * Names the BSON element kinds as TypeDescriptor constants; each body is empty, so the constants
 * add no members and differ only by name and ordinal.
 */
package com.gallevo.sdk.detection;

enum BsonType implements TypeDescriptor {
    DOCUMENT {

    },

    FIELD {

    },

    KEY {
    },

    DOUBLE {

    },

    STRING {

    },

    ARRAY {

    },

    BINARY {

    },

    GENERIC {

    },

    OBJECT_ID {

    },

    BOOLEAN {

    },

    UTC_DATE_TIME {

    },

    NULL {

    },

    REGULAR_EXPRESSION {

    },

    SYMBOL {

    },

    INT32 {

    },

    TIMESTAMP {

    },

    INT64 {

    }
}
