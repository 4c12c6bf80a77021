/*
 * Serializable holder for a large advert: its ID, image address and link.
 */
package com.norberel.soulspaceyoga.Model;

import java.io.Serializable;

public class BigAds implements Serializable
{
    public String id;
    public String imageUrlString;
    public String urlString;

    public BigAds()
    {
    }
}
