/*
 * Serializable holder for a news item: ID, title, creation date and content.
 */
package com.norberel.soulspaceyoga.Model;

import java.io.Serializable;

public class News implements Serializable
{
    public String id;
    public String title;
    public String createDate;
    public String content;

    public News()
    {
    }
}
