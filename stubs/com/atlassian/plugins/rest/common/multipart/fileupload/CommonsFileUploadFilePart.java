// Stand-in for the REST module's CommonsFileUploadFilePart: one part of a multipart request, as commons-fileupload read it.
package com.atlassian.plugins.rest.common.multipart.fileupload;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;

public class CommonsFileUploadFilePart {
    private final FileItem fileItem;

    public CommonsFileUploadFilePart(FileItem fileItem) {
        this.fileItem = fileItem;
    }

    /** The file name the browser sent, or null for a plain form field. */
    public String getName() {
        return fileItem.getName();
    }

    public InputStream getInputStream() throws IOException {
        return fileItem.getInputStream();
    }
}
