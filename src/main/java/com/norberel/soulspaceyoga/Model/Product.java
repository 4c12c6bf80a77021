package com.norberel.soulspaceyoga.Model;

import java.io.Serializable;

/**
 * Plain public-field model; Serializable so it can travel in fragment arguments.
 */
public class Product implements Serializable
{
    public String id;
    public String name;
    public String category;
    public String description;
    public String photoURLString;
    public String createdDateString;
    public String updatedDateString;

    public Product()
    {
    }
}
