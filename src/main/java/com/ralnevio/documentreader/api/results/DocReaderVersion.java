package com.ralnevio.documentreader.api.results;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

public class DocReaderVersion {
    /**
     * DocReader version
     */
    public final String api;
    /**
     * DocReader core version
     */
    public final String core;
    /**
     * DocReader core mode
     */
    public final String coreMode;
    /**
     * DocReader documents database
     */
    public final DocReaderDocumentsDatabase database;

    /**
     * Private, so instances come only from fromJson.
     */
    private DocReaderVersion(String api, String core, String coreMode, DocReaderDocumentsDatabase database) {
        this.api = api;
        this.core = core;
        this.coreMode = coreMode;
        this.database = database;
    }

    /**
     * Converts from a specified JSON string
     *
     * @param json JSON in string format
     */
    public static DocReaderVersion fromJson(String json) {
        if (json != null && !json.isEmpty()) {
            try {
                return fromJson(new JSONObject(json));
            } catch (Exception e) {
                // Any parse failure is logged and reported as null, never thrown to the caller.
                RegulaLog.d(e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Converts from specified JSON object
     *
     * @param json JSON object
     */
    public static DocReaderVersion fromJson(JSONObject json) {
        if (json != null) {
            // optString yields an empty string for a missing key, so absent fields become ""
            // rather than null.
            String coreMode = json.optString("CoreMode");
            String core = json.optString("CoreVersion");
            DocReaderDocumentsDatabase database = DocReaderDocumentsDatabase.fromJson(json.optString("DocList"));
            // The api value is a fixed literal, not read from the JSON, so it reports this
            // library's version regardless of the input.
            return new DocReaderVersion("5.7.4947", core, coreMode, database);
        } else {
            return null;
        }
    }
}
