// Stand-in for the REST module's multipart support: fills a @MultipartFormParam("name") Collection<CommonsFileUploadFilePart> with the parts of that name, read by commons-fileupload.
package com.atlassian.plugins.rest.common.multipart;

import com.atlassian.plugins.rest.common.multipart.fileupload.CommonsFileUploadFilePart;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

@Provider
public class MultipartFormParamProvider implements InjectableProvider<MultipartFormParam, Type> {
    private static final String PARTS = MultipartFormParamProvider.class.getName() + ".parts";

    @Context
    private HttpContext httpContext;

    @Override
    public ComponentScope getScope() {
        return ComponentScope.PerRequest;
    }

    @Override
    public Injectable<Collection<CommonsFileUploadFilePart>> getInjectable(ComponentContext componentContext,
            final MultipartFormParam param, Type type) {
        return new Injectable<Collection<CommonsFileUploadFilePart>>() {
            @Override
            public Collection<CommonsFileUploadFilePart> getValue() {
                List<CommonsFileUploadFilePart> parts = new ArrayList<>();
                for (FileItem item : parse()) {
                    if (item.getFieldName().equals(param.value())) {
                        parts.add(new CommonsFileUploadFilePart(item));
                    }
                }
                return parts;
            }
        };
    }

    /** All parts of the request, read once per request. */
    @SuppressWarnings("unchecked")
    private List<FileItem> parse() {
        List<FileItem> items = (List<FileItem>) httpContext.getProperties().get(PARTS);
        if (items == null) {
            try {
                items = new FileUpload(new DiskFileItemFactory()).parseRequest(new RequestContext(httpContext));
            } catch (FileUploadException e) {
                throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
            }
            httpContext.getProperties().put(PARTS, items);
        }
        return items;
    }

    /** The Jersey request as commons-fileupload reads it. */
    private static final class RequestContext implements UploadContext {
        private final HttpContext httpContext;

        RequestContext(HttpContext httpContext) {
            this.httpContext = httpContext;
        }

        @Override
        public String getCharacterEncoding() {
            MediaType mediaType = httpContext.getRequest().getMediaType();
            return mediaType == null ? null : mediaType.getParameters().get("charset");
        }

        @Override
        public String getContentType() {
            return httpContext.getRequest().getHeaderValue(HttpHeaders.CONTENT_TYPE);
        }

        @Override
        public int getContentLength() {
            return (int) Math.min(contentLength(), Integer.MAX_VALUE);
        }

        @Override
        public long contentLength() {
            String length = httpContext.getRequest().getHeaderValue(HttpHeaders.CONTENT_LENGTH);
            return length == null ? -1 : Long.parseLong(length);
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return httpContext.getRequest().getEntity(InputStream.class);
        }
    }
}
