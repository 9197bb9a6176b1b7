// Stand-in for the web resource manager's WebResourceDataProvider: data a plugin hands to its page scripts as JSON.
package com.atlassian.webresource.api.data;

import com.atlassian.json.marshal.Jsonable;

public interface WebResourceDataProvider {
    Jsonable get();
}
