/*
 * Serializable holder with an ID, a title and a content string.
 */
package com.norberel.soulspaceyoga.Model;

import java.io.Serializable;

//other content
public class Others implements Serializable
{
    public String id;
    public String title;
    public String content;

    public Others()
    {
    }
}
