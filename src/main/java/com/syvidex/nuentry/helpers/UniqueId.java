/*
 * Builds storage keys by joining an id and a server id with "---", so login "demo" on server "s1"
 * becomes "demo---s1".
 */
package com.syvidex.nuentry.helpers;

public class UniqueId {

    private static String identifier(String identifier, String serverId) {
        return identifier + "---" + serverId;
    }

    public static String company(String identifier, String serverId) {
        return identifier(identifier, serverId);
    }

    public static String user(String login, String serverId) {
        return identifier(login, serverId);
    }

}
