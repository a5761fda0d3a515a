/* Stand-in for the document reader SDK: the documents database a version names. */
package com.ralnevio.documentreader.api.results;

import org.json.JSONObject;

public class DocReaderDocumentsDatabase {
    public final String id;
    public final String version;
    public final String description;

    private DocReaderDocumentsDatabase(String id, String version, String description) {
        this.id = id;
        this.version = version;
        this.description = description;
    }

    /** Null for empty or bad input. */
    public static DocReaderDocumentsDatabase fromJson(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            JSONObject object = new JSONObject(json);
            return new DocReaderDocumentsDatabase(object.optString("ID"), object.optString("Version"),
                    object.optString("Description"));
        } catch (Exception e) {
            return null;
        }
    }
}
