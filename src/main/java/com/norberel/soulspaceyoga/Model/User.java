/*
 * Serializable holder for a user profile: username, nickname and name, gender, contact and postal
 * details, wechatId, wechatUsername and fbid, newsletter and notification settings as ints,
 * profile photo, member ID, and credit with its expiry date.
 */
package com.norberel.soulspaceyoga.Model;

import java.io.Serializable;

public class User implements Serializable
{
    public String id;
    public String username;
    public String nickname;
    public String name;
    public String gender;
    public String phone;
    public String email;
    public String add1;
    public String add2;
    public String city;
    public String postcode;
    public String state;
    public String country;
    public String wechatId;
    public String wechatUsername;
    public String fbid;
    public int newsletter;
    public int notification;
    public String profilePhotoUrl;
    public String memberId;
    public String creditExpiryDate;
    public int credit;

    public User()
    {

    }
}
