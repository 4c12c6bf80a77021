/*
 * Serializable holder for a trainer's ID, name, description, photo address and phone.
 */
package com.norberel.soulspaceyoga.Model;

import java.io.Serializable;

public class Trainer implements Serializable
{
    public String id;
    public String name;
    public String description;
    public String photoUrl;
    public String phone;

    public Trainer()
    {
    }
}
