/*
 * Serializable holder for the company profile: contact details, postal address, social handles,
 * map coordinates, five photo addresses and its trainers.
 */
package com.norberel.soulspaceyoga.Model;

import java.io.Serializable;

public class Company implements Serializable
{
    public String name;
    public String description;
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String postcode;
    public String phone;
    public String email;
    public String wechat;
    public String facebook;
    public String country;
    /**
     * Latitude and longitude are doubles, so if never set they read as 0.0 rather than null.
     */
    public double latitude;
    public double longitude;
    public String photo1Url;
    public String photo2Url;
    public String photo3Url;
    public String photo4Url;
    public String photo5Url;

    public Trainer[] trainers;

    public Company()
    {
    }
}
