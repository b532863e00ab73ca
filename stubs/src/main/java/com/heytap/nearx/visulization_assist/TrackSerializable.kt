// Stand-in for the outside tracking library: marker for extra key-value crash properties.
package com.heytap.nearx.visulization_assist

/** Marker for objects the crash collector can attach as properties. */
interface TrackSerializable
