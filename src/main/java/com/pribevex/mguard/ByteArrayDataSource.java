package com.pribevex.mguard;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Read-only in-memory mail body source.
 */
public class ByteArrayDataSource implements DataSource {
    private byte[] data;
    private String contentType;

    public ByteArrayDataSource( byte[] data, String contentType )
    {
        this.data = data;
        this.contentType = contentType;
    }

    public String getContentType() {
        // A null type falls back to generic binary.
        return (contentType == null) ? "application/octet-stream" : contentType;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream( data );
    }

    public String getName() {
        return "ByteArrayDataSource";
    }

    public OutputStream getOutputStream() throws IOException {
        // Only reading is supported.
        throw new IOException( "Not Supported" );
    }
}
