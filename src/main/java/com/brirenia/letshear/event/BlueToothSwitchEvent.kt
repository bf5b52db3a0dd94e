/*
 * Empty marker class; an instance carries nothing beyond its type.
 */
package com.brirenia.letshear.event

class BlueToothSwitchEvent
