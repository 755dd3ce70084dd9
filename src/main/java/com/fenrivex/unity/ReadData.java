package com.fenrivex.unity;

/**
 * What MyPlugin.PickUpImageCallback hands back; nothing reads a member of it.
 */
public class ReadData {
}
