package com.cysavio.primum.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the storage app behind the system document picker (another app): a provider of
 * documents-contract URIs over one directory, root. A document's id is "root" for that directory
 * and "root/" followed by the path below it for what it holds. It answers document and children
 * queries, document creation and opening. (Android's DocumentsProvider base class cannot serve
 * here: Robolectric's content resolver asks in the pre-Android-O query form, which it refuses.)
 * A run or test registers it for its authority with Robolectric and hands out its tree URIs as
 * the picker would.
 */
public class DirectoryDocumentsProvider extends ContentProvider {

    public static final String ROOT_ID = "root";
    public static File root;

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File file(String documentId) {
        return documentId.equals(ROOT_ID) ? root : new File(root, documentId.substring(ROOT_ID.length() + 1));
    }

    private static String id(File file) {
        return file.equals(root) ? ROOT_ID : ROOT_ID + "/" + root.toPath().relativize(file.toPath());
    }

    private static void addRow(MatrixCursor cursor, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, id(file));
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File file = file(DocumentsContract.getDocumentId(uri));
        boolean children = uri.getPath().endsWith("/children");
        File[] rows = children ? file.listFiles() : file.exists() ? new File[] {file} : null;
        for (File row : rows != null ? rows : new File[0])
            addRow(cursor, row);
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method))
            return null;
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        File created = new File(file(DocumentsContract.getDocumentId(parent)), extras.getString(Document.COLUMN_DISPLAY_NAME));
        try {
            if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? !created.mkdir() : !created.createNewFile())
                return null;
        } catch (IOException e) {
            return null;
        }
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id(created)));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
