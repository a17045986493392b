/*
 * Holds a single like count, num, read from a reply.
 */
package com.velberel.dating.model;

public class LikeInfo {
    public int num;
}
