/*
 * Stand-in for the document reader SDK: what a scan read, text fields and images by field type
 * (e.g. 51 MRZ, 2 document number; 207 document image, 201 portrait).
 */
package com.ralnevio.documentreader.api.results;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class DocumentReaderResults {
    public final Map<Integer, String> textFields = new HashMap<>();
    public final Map<Integer, Bitmap> graphicFields = new HashMap<>();

    public String getTextFieldValueByType(int fieldType) {
        return textFields.get(fieldType);
    }

    public Bitmap getGraphicFieldImageByType(int fieldType) {
        return graphicFields.get(fieldType);
    }
}
