// Stand-in for the JSON marshalling library's Jsonable: a value that writes itself as JSON.
package com.atlassian.json.marshal;

import java.io.IOException;
import java.io.Writer;

public interface Jsonable {
    void write(Writer writer) throws IOException;
}
