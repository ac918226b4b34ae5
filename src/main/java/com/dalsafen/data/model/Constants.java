package com.dalsafen.data.model;

public class Constants {

    public enum IntentValues {
        ISUPDATERUNNING, ISUPTODATE
    }

    public enum SerializeFileName {
        SAVEMALWARES
    }

    public static final String updateInfo = "updateInfo";

    /**
     * The update and feedback server: the system property server.url, else the vendor's host.
     */
    public static String getServerUrl() {
        return System.getProperty("server.url", "https://updates.vendor.example");
    }

    public static String getMalwareDBUrl() {
        return getServerUrl() + "/malwaredb/updateinfo.json";
    }
}
