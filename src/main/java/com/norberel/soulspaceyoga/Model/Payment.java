/*
 * Serializable holder for one payment: ID, an int named positive, reference, credit and amount as
 * text, payment date and centre ID.
 */
package com.norberel.soulspaceyoga.Model;

import java.io.Serializable;

//Payment details
public class Payment implements Serializable
{
    public String id;
    public int positive;
    public String referenceId;
    public String credit;
    public String amount;
    public String paymentDate;
    public int centreId;

    public Payment()
    {
    }
}
