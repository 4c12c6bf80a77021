/*
 * Serializable holder for a student in a class: userClassId and userId, name, nickname, photo
 * address and attendance count.
 */
package com.norberel.soulspaceyoga.Model;

import java.io.Serializable;

public class Student implements Serializable
{
    public String userClassId;
    public String userId;
    public String name;
    public String nickname;
    public String photoUrl;
    public int attendance;

    public Student()
    {
    }
}
