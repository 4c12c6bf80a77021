/*
 * Plain Serializable holder for an advert: sort order, ID, title, text, image address and link.
 */
package com.norberel.soulspaceyoga.Model;

import java.io.Serializable;

public class Ads implements Serializable
{
    public int ordering;
    public String id;
    public String title;
    public String description;
    public String imageUrlString;
    public String urlString;

    public Ads()
    {
    }
}
