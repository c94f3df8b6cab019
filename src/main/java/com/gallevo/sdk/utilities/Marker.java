/*
 * Empty interface with no methods; implementing it adds only the type.
 */
package com.gallevo.sdk.utilities;

public interface Marker {
}
