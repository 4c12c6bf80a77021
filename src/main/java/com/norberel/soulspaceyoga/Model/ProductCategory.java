package com.norberel.soulspaceyoga.Model;

import java.io.Serializable;

/**
 * Plain public-field model; id is an int because it is sent back as productcategoryid.
 */
public class ProductCategory implements Serializable
{
    public int id;
    public String name;

    public ProductCategory()
    {
    }
}
