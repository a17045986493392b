/*
 * Holds a version check reply: an integer usability flag, the newer version string and a message.
 */
package com.velberel.dating.model;

public class AppVersion {
    public int can_use;
    public String new_version;
    public String version_message;
}
