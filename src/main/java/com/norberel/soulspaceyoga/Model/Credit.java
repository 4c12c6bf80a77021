/*
 * Serializable holder for one credit record: credit as text, reference, class name, three dates,
 * attendance count and centre ID.
 */
package com.norberel.soulspaceyoga.Model;

import java.io.Serializable;

//Credit details
public class Credit implements Serializable
{
    public String credit;
    public String referenceId;
    public String className;
    public String createdDate;
    public String updatedDate;
    public String startDate;
    public int attendance;
    public int centreId;

    public Credit()
    {
    }
}
