/*
 * Wraps a single UserInfo under the key user, for decoding a reply of that shape.
 */
package com.velberel.dating.model;

public class AnonymousUserInfo {

    public UserInfo user;

}
