package com.talviria.gameServer.mail;

/**
 * One mail as the server sends it in the mail list. fastjson fills the public fields by name.
 */
public class WarriorGameServerMailInfo {
    public String id;
    public String title;
    public String content;
    public int state;
}
