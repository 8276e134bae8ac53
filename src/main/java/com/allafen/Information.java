/*
 * Plain data holder for one player's record, with public fields and an empty constructor so
 * Firebase can map a snapshot onto it. The field names match keys Fight reads under users, such as
 * name, countrocket and idplanet.
 */
package com.allafen;

public class Information {
    public String name;
    public int countrocket;
    public float money;
    public String idplanet;
    public boolean online;
    public boolean shield;
    public boolean attacked;

    public Information() {

    }

    public Information(String name,int countrocket, float money, String idplanet, boolean online, boolean shield, boolean attacked) {
        this.name = name;
        this.countrocket = countrocket;
        this.money = money;
        this.idplanet = idplanet;
        this.online = online;
        this.shield = shield;
        this.attacked = attacked;
    }

}
