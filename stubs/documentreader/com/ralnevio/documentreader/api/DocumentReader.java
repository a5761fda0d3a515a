/*
 * Stand-in for the document reader SDK (a camera and recognition engine with a licence check),
 * which is not served here. Only the members the app calls. Its licence check stays in force:
 * initializeReader always refuses, so the reader never becomes ready.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;

import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.completions.IDocumentReaderInitCompletion;
import com.ralnevio.documentreader.api.completions.IDocumentReaderPrepareCompletion;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;

public class DocumentReader {
    /** The action reported to a completion when scanning ends with an error. */
    public static final int ACTION_ERROR = 4;

    private static final DocumentReader INSTANCE = new DocumentReader();

    private final ProcessParams processParams = new ProcessParams();
    private final Settings customization = new Settings();
    private final Settings functionality = new Settings();
    private boolean documentReaderIsReady = false;

    public static DocumentReader Instance() {
        return INSTANCE;
    }

    public boolean getDocumentReaderIsReady() {
        return documentReaderIsReady;
    }

    /** There is no database to fetch: preparation completes at once. */
    public void prepareDatabase(Context context, String databaseId, IDocumentReaderPrepareCompletion completion) {
        completion.onPrepareProgressChanged(100);
        completion.onPrepareCompleted(true, null);
    }

    public void runAutoUpdate(Context context, String databaseId, IDocumentReaderPrepareCompletion completion) {
        prepareDatabase(context, databaseId, completion);
    }

    /** Refuses every licence: the reader stays not ready. */
    public void initializeReader(Context context, byte[] license, IDocumentReaderInitCompletion completion) {
        documentReaderIsReady = false;
        completion.onInitCompleted(false, new DocumentReaderException("Licence refused"));
    }

    /** Without an initialised reader no scan can run; the completion gets the error. */
    public void showScanner(Context context, IDocumentReaderCompletion completion) {
        completion.onCompleted(ACTION_ERROR, null, new DocumentReaderException("Reader is not initialised"));
    }

    public ProcessParams processParams() {
        return processParams;
    }

    public Settings customization() {
        return customization;
    }

    public Settings functionality() {
        return functionality;
    }

    public static class ProcessParams {
        public String scenario;
    }

    /** Scanner screen options, edited in place. */
    public static class Settings {
        public boolean showResultStatusMessages;
        public boolean showStatusMessages;
        public boolean videoCaptureMotionControl;

        public Settings edit() {
            return this;
        }

        public Settings setShowResultStatusMessages(boolean value) {
            showResultStatusMessages = value;
            return this;
        }

        public Settings setShowStatusMessages(boolean value) {
            showStatusMessages = value;
            return this;
        }

        public Settings setVideoCaptureMotionControl(boolean value) {
            videoCaptureMotionControl = value;
            return this;
        }
    }
}
