package com.solrera.sniffle;

/**
 * Screen for the echo list: the kill list's screen, kept under "EchoList" and sent with the
 * letter "E".
 */
public class SetEchoList extends SetKillList {

    public SetEchoList() {
        sListName = "EchoList";
        sRequest = "E";
        nLayout = R.layout.activity_set_echo_list;
    }
}
