/*
 * Serializable holder for a class category with its ID, name, description, photo address and the
 * yoga classes under it.
 */
package com.norberel.soulspaceyoga.Model;

import java.io.Serializable;

public class ClassCategory implements Serializable
{
    public String id;
    public String name;
    public String description;
    public String photoUrl;
    public YogaClass[] yogaClass;

    public ClassCategory()
    {
    }
}
